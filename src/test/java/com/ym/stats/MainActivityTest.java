/*
 * These tests cover the start of the activity and the bridge calls that involve no files: app URL
 * and JavaScript setup, token mirroring from localStorage, the clipboard read and its length cap,
 * cache clearing, and bridge validation errors that reach the page. failure() is shared with
 * FileJobsTest.
 */
package com.ym.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import okhttp3.Request;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: how the app runs here, with Robolectric as the host. */
    @Test
    public void startLoadsAppUrlWithBridge() {
        Page page = new Page();
        assertEquals(page.activity.getString(R.string.app_url), shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(page.bridge);
    }

    @Test
    public void pageTokenIsMirroredForRequests() {
        Page page = new Page();
        // Token abc yields Bearer abc. The JavaScript null then clears it, so requests go out with
        // no header.
        page.finishLoading("\"abc\"");
        assertEquals("Bearer abc", authorization(page));
        page.finishLoading("null");
        assertNull(authorization(page));
    }

    @Test
    public void clipboardTextComesBackCutTo20000Chars() throws Exception {
        Page page = new Page();
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "hello"));
        page.bridge.getClipboardText();
        JSONObject result = page.callback("_onClipboardResult");
        assertTrue(result.getBoolean("success"));
        assertEquals("hello", result.getString("text"));

        // 25000 characters come back cut to 20000.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "x".repeat(25000)));
        page.bridge.getClipboardText();
        assertEquals(20000, page.callback("_onClipboardResult").getString("text").length());
    }

    @Test
    public void clearCacheClearsWebViewAndReports() throws Exception {
        Page page = new Page();
        page.bridge.clearCache();
        assertTrue(page.callback("_onClearCacheResult").getBoolean("success"));
        assertTrue(shadowOf(page.webView).wasClearCacheCalled());
    }

    @Test
    public void bridgeValidationFailuresReachThePage() throws Exception {
        Page page = new Page();
        // An empty url fails validation before any download starts.
        page.bridge.saveFile("{\"url\":\"\"}");
        assertEquals("url is required", failure(page.callback("_onSaveFileResult")));
        // Malformed JSON still produces a failure with a non-empty error.
        page.bridge.shareFileFromBase64("{not json");
        assertFalse(failure(page.callback("_onShareResult")).isEmpty());
        page.bridge.downloadFile("{\"fileName\":\"a.txt\"}");
        assertTrue(failure(page.callback("_onSaveFileResult")).contains("path"));
    }

    static String failure(JSONObject result) throws Exception {
        // Asserts that the result is a failure and returns its error text for the caller to check.
        assertFalse(result.getBoolean("success"));
        return result.getString("error");
    }

    private static String authorization(Page page) {
        // A new TokenManager still sees the mirrored token, so the value is stored where any
        // instance can read it.
        return new TokenManager(page.activity).authorize(new Request.Builder().url("http://localhost/"))
                .build().header("Authorization");
    }
}
