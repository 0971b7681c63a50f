/*
 * Opens the web app in one WebView with ShellBridge attached, mirrors the page's token for
 * TokenManager, and does the bridge's file, share and WeChat work on one background executor,
 * sending each result back to the page through callJsCallback. At start it checks for an update,
 * on the main domain first and then the backup, and offers to download and install it.
 */
package com.ym.stats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The one screen of the app. Its public start methods return at once, and each later sends its
 * outcome to the page as a callback script, with success or error in the JSON.
 */
public class MainActivity extends Activity {

    /**
     * This package name serves two purposes: it checks that WeChat is installed, and it addresses
     * share intents straight to WeChat instead of opening the chooser.
     */
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    /**
     * Sent as the platform query value of every update check, as in ver=1&platform=android.
     */
    private static final String PLATFORM = "android";
    /**
     * The number of attempts for each server. The plan tries the main domain this many times, then
     * the backup as many times if one is set, so the check makes at most six requests.
     */
    private static final int UPDATE_ATTEMPTS = 3;

    /** 网络和磁盘操作都在这个线程上执行 */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One client serves file downloads, shares and update checks. It adds no credentials itself,
     * so file requests get their Authorization header from TokenManager.authorize before they are
     * built.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Assigned in onCreate. callJsCallback and clearWebViewCache dereference it, so they assume
     * the activity has already been created.
     */
    private WebView webView;

    /** 产生一个文件的后台任务 */
    private interface FileTask {
        /**
         * Runs on the executor and may throw anything. The wrapper that runs it turns any
         * exception into a failed result for the page, with the exception message as the error.
         */
        File run() throws Exception;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // The page and the bridge need JavaScript. DOM storage gives the page the localStorage
        // that the token is read back from.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        TokenManager tokenManager = new TokenManager(this);
        // Registered before loadUrl, so ShellBridge is there from the first load. The bridge
        // shares this TokenManager with the token mirroring below.
        webView.addJavascriptInterface(new ShellBridge(this, tokenManager), "ShellBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // 页面加载完成后同步 localStorage 中的 token，返回值是 JSON 字符串或 null
                view.evaluateJavascript("localStorage.getItem('" + TokenManager.KEY_TOKEN + "')", value -> {
                    Object token = null;
                    try {
                        // evaluateJavascript hands back the value JSON-encoded. For example,
                        // "\"abc\"" parses to the String abc. "null" parses to JSONObject.NULL,
                        // which is not a String. Text that fails to parse leaves token null.
                        token = value == null ? null : new JSONTokener(value).nextValue();
                    } catch (JSONException ignored) {
                    }
                    // Runs on every finished page load, so a logout that clears localStorage
                    // clears the stored token too.
                    tokenManager.saveToken(token instanceof String ? (String) token : null);
                });
            }
        });
        setContentView(webView);
        webView.loadUrl(getString(R.string.app_url));
        // Queued on the single-thread executor. File jobs asked for while the check is still
        // retrying wait behind it, because tasks run one at a time in submission order.
        executor.execute(this::checkForUpdate);
    }

    /** 执行 JS 回调 window.NAME(json)，可在任意线程调用 */
    public void callJsCallback(String callbackName, String resultJson) {
        // Example: _onShareResult with {"success":true} gives window._onShareResult &&
        // window._onShareResult({"success":true}). resultJson goes in as a raw JavaScript literal,
        // so it must be JSON text. The guard makes the call do nothing when the page has not
        // defined that function.
        String script = "window." + callbackName + " && window." + callbackName + "(" + resultJson + ")";
        // The script is posted to the UI thread, which is what lets executor tasks report through
        // this method.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    public void clearWebViewCache() {
        // Passing true also removes disk cache files. Success is reported without any check.
        webView.clearCache(true);
        callJsCallback("_onClearCacheResult", "{\"success\":true}");
    }

    // ========================
    // 文件操作
    // ========================

    public void startSaveFile(String url, String fileType, String fileName, TokenManager tokenManager) {
        saveInBackground(() -> {
            // Example: fileName report with fileType pdf gives report.pdf. An empty fileName with
            // url .../photo.png gives photo.png, which already has a dot, so fileType is not
            // added. This runs inside the task, so an unparseable URL becomes a failed
            // _onSaveFileResult.
            String name = fileName.isEmpty() ? lastPathSegment(url) : fileName;
            if (!fileType.isEmpty() && !name.contains(".")) {
                name += "." + fileType;
            }
            // The file lands in the app's external Downloads folder. Okio's sink opens it for
            // writing from the start, so an existing file of that name is replaced.
            return download(tokenManager.authorize(new Request.Builder().url(url)), new File(downloadsDir(), name));
        });
    }

    public void startSaveFileFromBase64(String base64, String fileName) {
        saveInBackground(() -> writeBase64(base64, new File(downloadsDir(), fileName)));
    }

    public void startDownloadFile(String path, JSONObject queryParams, String fileName, TokenManager tokenManager) {
        // The path is relative to server_url, and query params are appended. The page then gets
        // the saved file's absolute path.
        saveInBackground(() -> download(tokenManager.authorize(serverRequest(path, queryParams)),
                new File(downloadsDir(), fileName)));
    }

    public void startShareFile(String path, JSONObject queryParams, String fileName, TokenManager tokenManager) {
        // Shared files are written into the share folder, because ShareFileProvider serves only
        // files there, by bare name. A null target opens the system chooser.
        shareInBackground(() -> download(tokenManager.authorize(serverRequest(path, queryParams)),
                shareFile(fileName)), null);
    }

    public void startShareFileFromBase64(String base64, String fileName) {
        shareInBackground(() -> writeBase64(base64, shareFile(fileName)), null);
    }

    // ========================
    // 分享到微信
    // ========================

    public void startShareFileToWeChatFromBase64(String base64, String fileName) {
        // When WeChat is missing, weChatInstalled has already sent the failure result, so nothing
        // more happens here.
        if (weChatInstalled()) {
            shareInBackground(() -> writeBase64(base64, shareFile(fileName)), WECHAT_PACKAGE);
        }
    }

    public void startShareToWeChat(String type, String content, String title, String description,
                                   TokenManager tokenManager) {
        if (!weChatInstalled()) return;
        // For an image, content is the image URL. It is downloaded with the token and shared as a
        // stream named after its last path segment, for example chart.png, which yields image/png.
        if ("image".equals(type)) {
            shareInBackground(() -> download(tokenManager.authorize(new Request.Builder().url(content)),
                    shareFile(lastPathSegment(content))), WECHAT_PACKAGE);
            return;
        }
        String text = Stream.of(title, description, content)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining("\n"));
        // Text needs no download, so this share starts straight from the calling thread without
        // the executor.
        startShare(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                WECHAT_PACKAGE);
    }

    /**
     * Has a side effect: on false it reports the failure to the page itself, so callers only need
     * to stop.
     */
    private boolean weChatInstalled() {
        try {
            getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            callJsCallback("_onShareResult", failure("WeChat is not installed"));
            return false;
        }
    }

    // ========================
    // 工具方法
    // ========================

    /** 后台执行任务，结果通过 _onSaveFileResult 回调 */
    private void saveInBackground(FileTask task) {
        // The task, the success callback and the failure callback all run on the executor thread.
        // callJsCallback moves only the script itself onto the UI thread.
        executor.execute(() -> {
            try {
                String path = task.run().getAbsolutePath();
                callJsCallback("_onSaveFileResult",
                        new JSONObject().put("success", true).put("path", path).toString());
            } catch (Exception e) {
                callJsCallback("_onSaveFileResult", failure(e.getMessage()));
            }
        });
    }

    /** 后台生成文件后分享，targetPackage 为 null 时弹出系统分享面板 */
    private void shareInBackground(FileTask task, String targetPackage) {
        executor.execute(() -> {
            try {
                // The URI carries only the file name, so the task must have written into the share
                // folder for openFile to find it.
                Uri uri = ShareFileProvider.uriFor(task.run());
                Intent intent = new Intent(Intent.ACTION_SEND)
                        .setType(getContentResolver().getType(uri))
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // startActivity and its result callback are posted back to the UI thread.
                runOnUiThread(() -> startShare(intent, targetPackage));
            } catch (Exception e) {
                callJsCallback("_onShareResult", failure(e.getMessage()));
            }
        });
    }

    private void startShare(Intent intent, String targetPackage) {
        try {
            // With no target, a chooser wraps the intent. With a target, setPackage limits
            // handling to that app, and a missing handler throws into the catch below.
            startActivity(targetPackage == null ? Intent.createChooser(intent, null) : intent.setPackage(targetPackage));
            // Success means the activity started, not that the user finished sharing.
            callJsCallback("_onShareResult", "{\"success\":true}");
        } catch (Exception e) {
            callJsCallback("_onShareResult", failure(e.getMessage()));
        }
    }

    private static String failure(String message) {
        try {
            // A null message, as from an exception without one, becomes "". This way the page
            // always gets a string in error.
            return new JSONObject().put("success", false).put("error", message == null ? "" : message).toString();
        } catch (JSONException e) {
            // A JSONException is not expected here. It is rethrown unchecked so callers need not
            // declare it.
            throw new IllegalStateException(e);
        }
    }

    private File downloadsDir() {
        // This is the app-specific external folder. The page's save result reports paths inside
        // it.
        return getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    private File shareFile(String name) {
        File folder = ShareFileProvider.folder(this);
        // The folder is created before every share file is written. When it already exists, mkdirs
        // just returns false.
        folder.mkdirs();
        return new File(folder, name);
    }

    private static String lastPathSegment(String url) {
        List<String> segments = HttpUrl.get(url).pathSegments();
        return segments.get(segments.size() - 1);
    }

    /** server_url 与 path 以一个斜杠拼接，并加上查询参数 */
    private Request.Builder serverRequest(String path, JSONObject queryParams) {
        String base = UpdateUrls.trimTrailingSlash(getString(R.string.server_url));
        // Example: a server_url ending in a slash, with path /api/export, joins to
        // server/api/export. Leading slashes of path are stripped, so exactly one slash separates
        // the two parts.
        HttpUrl.Builder url = HttpUrl.get(base + "/" + path.replaceAll("^/+", "")).newBuilder();
        if (queryParams != null) {
            for (Iterator<String> keys = queryParams.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns numbers and other values into text. addQueryParameter
                // percent-encodes it, so q = "a b" is sent as q=a%20b.
                url.addQueryParameter(key, queryParams.optString(key));
            }
        }
        return new Request.Builder().url(url.build());
    }

    private File download(Request.Builder request, File file) throws IOException {
        try (Response response = httpClient.newCall(request.build()).execute()) {
            // Any non-2xx response becomes an IOException such as HTTP 404, before anything is
            // written to the file.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                // The body is streamed into the file, not read into memory first. The response is
                // closed by the outer try.
                sink.writeAll(response.body().source());
            }
        }
        return file;
    }

    /** 解码 Base64（可带 data:...;base64, 前缀）并写入文件 */
    private static File writeBase64(String base64, File file) throws IOException {
        // Example: data:text/plain;base64,aGk= loses its prefix and decodes to hi. Malformed
        // Base64 makes decode throw an IllegalArgumentException, which reaches the page as a
        // failure.
        byte[] bytes = Base64.decode(base64.replaceFirst("^data:[^,]*;base64,", ""), Base64.DEFAULT);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    // ========================
    // 检查更新
    // ========================

    /** 正式域名尝试 3 次后切换备用域名；无更新或全部失败时不提示 */
    private void checkForUpdate() {
        int versionCode;
        try {
            // The installed versionCode is sent as ver. If the app cannot look up its own package,
            // the check is skipped silently.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        String backup = getString(R.string.backup_server_url);
        // The backup server is planned only when backup_server_url is non-empty.
        UpdateAttemptPlan plan = new UpdateAttemptPlan(UPDATE_ATTEMPTS, !backup.isEmpty());
        for (UpdateAttemptPlan.Attempt attempt = plan.next(); attempt != null; attempt = plan.next()) {
            // DOMAIN attempts go to server_url. Every other attempt goes to the backup URL.
            String base = attempt.target == UpdateAttemptPlan.Target.DOMAIN ? getString(R.string.server_url) : backup;
            Request request = new Request.Builder().url(UpdateUrls.checkUrl(base, versionCode, PLATFORM)).build();
            UpdateResponseParser.Result result;
            try (Response response = httpClient.newCall(request).execute()) {
                // An HTTP error status and a thrown IOException both move on to the next planned
                // attempt.
                if (!response.isSuccessful()) continue;
                result = UpdateResponseParser.parse(response.body().string());
            } catch (IOException e) {
                continue;
            }
            if (result.status == UpdateResponseParser.Status.HAS_UPDATE) {
                // base is captured with the result, so the later download uses the same server
                // that answered.
                runOnUiThread(() -> showUpdateDialog(base, result));
            }
            // Only a parser ERROR tries again. HAS_UPDATE and NO_UPDATE both end the check, so the
            // first answer that parses is final.
            if (result.status != UpdateResponseParser.Status.ERROR) return;
        }
    }

    private void showUpdateDialog(String base, UpdateResponseParser.Result update) {
        // The confirm button sends installUpdate to the executor, because it downloads over the
        // network. Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_title, update.versionName))
                .setMessage(update.releaseNote)
                .setPositiveButton(R.string.update_confirm,
                        (dialog, which) -> executor.execute(() -> installUpdate(base, update.filePath)))
                .setNegativeButton(R.string.update_cancel, null)
                .show();
    }

    private void installUpdate(String base, String filePath) {
        try {
            // The APK is saved in the share folder as update.apk, so ShareFileProvider can hand
            // the installer a readable URI. Each update overwrites the previous file.
            File apk = download(new Request.Builder().url(UpdateUrls.downloadUrl(base, filePath)), shareFile("update.apk"));
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ShareFileProvider.uriFor(apk), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            runOnUiThread(() -> startActivity(intent));
        } catch (Exception e) {
            // A download or install failure is shown as a toast on the UI thread. The page is not
            // told.
            runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }
}
