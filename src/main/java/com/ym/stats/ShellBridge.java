/*
 * Bridges JavaScript calls from a WebView to the host activity and sends results back as named JS
 * callbacks. Each entry point parses its JSON argument, checks required fields, and posts the real
 * work to the main thread, where the matching MainActivity method runs. Parse and validation
 * failures are reported at once under _onSaveFileResult, _onShareResult, _onClipboardResult or
 * _onClearCacheResult. The activity is held only weakly: every method looks it up again and stops
 * if it is gone. The shared TokenManager is passed only to the operations that take a URL or
 * server path.
 */
package com.ym.stats;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * JS → 原生 方法
 *
 * 连接方式：JS调用 → @JavascriptInterface 方法 → 在主线程交给 MainActivity 处理
 * ← 原生回调 JS：通过 MainActivity.callJsCallback() 执行回调
 */
public class ShellBridge {
    /**
     * Counted in Java chars (UTF-16 units), so a 25000-char clip is returned as its first 20000
     * chars.
     */
    private static final int MAX_CLIP_TEXT = 20000; // 剪切板文本最大读取长度
    /**
     * Weak so the bridge does not keep the activity alive; each method and callJsCallback read it
     * again and return quietly once it has been cleared.
     */
    private final WeakReference<MainActivity> activityRef;
    private final TokenManager tokenManager;
    /**
     * Bound to the main looper: JavascriptInterface methods are called on a WebView background
     * thread, so activity work is posted here instead of run directly.
     */
    private final Handler mainHandler;

    public ShellBridge(MainActivity activity, TokenManager tokenManager) {
        this.activityRef = new WeakReference<>(activity);
        this.tokenManager = tokenManager;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ========================
    // 文件操作
    // ========================

    /**
     * 通过 URL 保存文件
     * 参数：JSON.stringify({ url, fileType, fileName })
     */
    @JavascriptInterface
    public void saveFile(String jsonStr) {
        // Captured once and used by the posted lambda, which keeps a strong reference until the
        // lambda has run.
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        try {
            JSONObject params = new JSONObject(jsonStr);
            // Missing keys become empty strings; only url is required, so fileType and fileName
            // may reach the activity empty.
            String url = params.optString("url", "");
            String fileType = params.optString("fileType", "");
            String fileName = params.optString("fileName", "");
            if (url.isEmpty()) {
                callJsCallback("_onSaveFileResult",
                        "{\"success\":false,\"error\":\"url is required\"}");
                return;
            }
            // Only posted, not awaited: the outcome of the save itself is reported by the
            // activity, while this method reports only parse and validation failures.
            mainHandler.post(() -> activity.startSaveFile(url, fileType, fileName, tokenManager));
        } catch (Exception e) {
            // Reached mainly through a JSONException from malformed input; the message is escaped
            // because it is spliced into a hand-built JSON string literal.
            callJsCallback("_onSaveFileResult",
                    "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
    }

    /**
     * 从 Base64 数据保存文件
     * 参数：JSON.stringify({ base64, fileName })
     */
    @JavascriptInterface
    public void saveFileFromBase64(String jsonStr) {
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        try {
            JSONObject params = new JSONObject(jsonStr);
            String base64 = params.optString("base64", "");
            String fileName = params.optString("fileName", "");
            if (base64.isEmpty()) {
                callJsCallback("_onSaveFileResult",
                        "{\"success\":false,\"error\":\"base64 is required\"}");
                return;
            }
            // Same flow as saveFile, but no token is passed because the data arrives inline rather
            // than from the server.
            mainHandler.post(() -> activity.startSaveFileFromBase64(base64, fileName));
        } catch (Exception e) {
            callJsCallback("_onSaveFileResult",
                    "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
    }

    /**
     * 从 Base64 数据分享文件
     * 参数：JSON.stringify({ base64, fileName })
     */
    @JavascriptInterface
    public void shareFileFromBase64(String jsonStr) {
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        try {
            JSONObject params = new JSONObject(jsonStr);
            String base64 = params.optString("base64", "");
            String fileName = params.optString("fileName", "");
            if (base64.isEmpty()) {
                callJsCallback("_onShareResult",
                        "{\"success\":false,\"error\":\"base64 is required\"}");
                return;
            }
            // Share variants report failures under _onShareResult rather than _onSaveFileResult.
            mainHandler.post(() -> activity.startShareFileFromBase64(base64, fileName));
        } catch (Exception e) {
            callJsCallback("_onShareResult",
                    "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
    }

    /**
     * 从 Base64 数据分享文件到微信
     * 参数：JSON.stringify({ base64, fileName })
     */
    @JavascriptInterface
    public void shareFileToWeChatFromBase64(String jsonStr) {
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        try {
            JSONObject params = new JSONObject(jsonStr);
            String base64 = params.optString("base64", "");
            String fileName = params.optString("fileName", "");
            if (base64.isEmpty()) {
                callJsCallback("_onShareResult",
                        "{\"success\":false,\"error\":\"base64 is required\"}");
                return;
            }
            mainHandler.post(() -> activity.startShareFileToWeChatFromBase64(base64, fileName));
        } catch (Exception e) {
            callJsCallback("_onShareResult",
                    "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
    }

    /**
     * 下载文件
     * 参数：JSON.stringify({ path, params, fileName })
     */
    @JavascriptInterface
    public void downloadFile(String jsonStr) {
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        try {
            JSONObject params = new JSONObject(jsonStr);
            // Unlike the other entry points, getString throws when path is absent, so a missing
            // path is reported through the catch with the parser's message; an empty path is not
            // rejected.
            String path = params.getString("path");
            // Null when the caller sends no params object; it is passed on unchanged.
            JSONObject queryParams = params.optJSONObject("params");
            String fileName = params.optString("fileName", "download");
            mainHandler.post(() -> activity.startDownloadFile(path, queryParams, fileName, tokenManager));
        } catch (Exception e) {
            // Download failures share the save callback, while shareFile below reports under
            // _onShareResult.
            callJsCallback("_onSaveFileResult",
                    "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
    }

    /**
     * 下载并分享文件
     * 参数：JSON.stringify({ path, params, fileName })
     */
    @JavascriptInterface
    public void shareFile(String jsonStr) {
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        try {
            JSONObject params = new JSONObject(jsonStr);
            String path = params.getString("path");
            JSONObject queryParams = params.optJSONObject("params");
            String fileName = params.optString("fileName", "download");
            mainHandler.post(() -> activity.startShareFile(path, queryParams, fileName, tokenManager));
        } catch (Exception e) {
            callJsCallback("_onShareResult",
                    "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
    }

    /**
     * 读取系统剪切板文本（结果通过 _onClipboardResult 回调）
     * 回调数据：{ success: boolean, text: string, version: string }
     * 文本超过 {@link #MAX_CLIP_TEXT} 字符时截断
     */
    @JavascriptInterface
    public void getClipboardText() {
        MainActivity activity = activityRef.get();
        if (activity == null) {
            callJsCallback("_onClipboardResult", "{\"success\":false}");
            return;
        }
        // The whole clipboard read runs on the main thread and sends its result from inside the
        // lambda.
        mainHandler.post(() -> {
            try {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                String text = "";
                String version = "0";
                // With no primary clip the result is still success true, with text "" and version
                // "0", so JS sees an empty clipboard rather than an error.
                if (cm != null && cm.hasPrimaryClip()) {
                    ClipData clip = cm.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        // Only the first item is read; coerceToText gives a text form for items
                        // that hold a URI or intent rather than plain text.
                        CharSequence cs = clip.getItemAt(0).coerceToText(activity);
                        text = cs != null ? cs.toString() : "";
                    }
                    // API 26+ 使用剪切板时间戳作为版本
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ClipDescription desc = cm.getPrimaryClipDescription();
                        if (desc != null) {
                            // The time the clip was set, as a string; below API 26, or without a
                            // description, version stays "0".
                            version = String.valueOf(desc.getTimestamp());
                        }
                    }
                }
                if (text.length() > MAX_CLIP_TEXT) {
                    text = text.substring(0, MAX_CLIP_TEXT);
                }
                // Built with JSONObject so arbitrary clipboard text is escaped correctly, unlike
                // the hand-built error strings.
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("text", text);
                result.put("version", version);
                callJsCallback("_onClipboardResult", result.toString());
            } catch (Exception e) {
                // Any failure during the read yields a bare failure with no error text.
                callJsCallback("_onClipboardResult", "{\"success\":false}");
            }
        });
    }

    /**
     * 清理 WebView 缓存
     */
    @JavascriptInterface
    public void clearCache() {
        MainActivity activity = activityRef.get();
        if (activity == null) {
            callJsCallback("_onClearCacheResult", "{\"success\":false}");
            return;
        }
        mainHandler.post(() -> {
            // No callback is sent from this method on the main-thread path.
            activity.clearWebViewCache();
        });
    }

    // ========================
    // 分享
    // ========================

    /**
     * 分享到微信
     * params: { type: string（默认 'text'）, content: string, title?: string, description?: string }
     */
    @JavascriptInterface
    public void shareToWeChat(String jsonStr) {
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        try {
            JSONObject params = new JSONObject(jsonStr);
            // Only content is required; type defaults to "text", and title and description default
            // to empty strings.
            String type = params.optString("type", "text");
            String content = params.optString("content", "");
            String title = params.optString("title", "");
            String description = params.optString("description", "");
            if (content.isEmpty()) {
                callJsCallback("_onShareResult",
                        "{\"success\":false,\"error\":\"content is required\"}");
                return;
            }
            mainHandler.post(() -> activity.startShareToWeChat(type, content, title, description, tokenManager));
        } catch (Exception e) {
            callJsCallback("_onShareResult",
                    "{\"success\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
    }

    // ========================
    // 工具方法
    // ========================

    /**
     * 执行 JS 回调（统一委托给 MainActivity.callJsCallback）
     */
    void callJsCallback(String callbackName, String resultJson) {
        // Called both from JS-invoked threads for validation errors and from the main thread for
        // clipboard results, so the activity receives callbacks from either thread.
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        activity.callJsCallback(callbackName, resultJson);
    }

    /** 转义 JSON 字符串中的特殊字符 */
    private String escapeJson(String str) {
        // Exception messages may be null; that case gives an empty error string.
        if (str == null) return "";
        // Backslashes are doubled first so the backslashes added for quotes and control characters
        // are not doubled again; for example a"b becomes a\"b.
        return str.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
