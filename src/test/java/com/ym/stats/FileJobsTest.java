/*
 * These tests drive MainActivity through the ShellBridge that Robolectric found on the WebView,
 * against a PathServer listening on the port of server_url. They check what each bridge call
 * leaves behind: the saved file in the app's external Downloads folder, the share intent that was
 * started, and the JSON the page receives through _onSaveFileResult or _onShareResult. Each test
 * starts with the page finishing its load with token tok, so authorized requests should carry
 * Bearer tok. Page.callback pumps the main looper until the executor's callback script appears.
 * WeChat counts as installed only after installWeChat.
 */
package com.ym.stats;

import static com.ym.stats.MainActivityTest.failure;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saving, downloading and sharing files, also to WeChat, as the page asks through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    private PathServer server;
    /**
     * A fresh activity and page for each test, so started activities and callbacks never carry
     * over between tests.
     */
    private Page page;

    @Before
    public void start() throws Exception {
        server = new PathServer(R.string.server_url);
        page = new Page();
        // The token arrives JSON-encoded, as evaluateJavascript returns it. MainActivity unwraps
        // it to tok.
        page.finishLoading("\"tok\"");
    }

    @After
    public void stop() throws Exception {
        // Shutting down frees the fixed port, so the next test's PathServer can bind it again.
        server.close();
    }

    @Test
    public void saveFileNamesByFileNameOrUrlAndSendsToken() throws Exception {
        server.serve("/files/report", "pdf").serve("/files/photo.png", "png");
        // fileName report has no dot, so fileType pdf is added to give report.pdf.
        page.bridge.saveFile(json("url", url("/files/report"), "fileType", "pdf", "fileName", "report"));
        assertSaved("report.pdf", "pdf");
        // Without fileName, the name comes from the URL's last segment. photo.png already has a
        // dot, so no extension is added.
        page.bridge.saveFile(json("url", url("/files/photo.png")));
        assertSaved("photo.png", "png");
        assertEquals("Bearer tok", server.last.get("/files/report").getHeader("Authorization"));
    }

    @Test
    public void saveFileFromBase64DropsDataPrefix() throws Exception {
        // The data URL prefix is stripped before decoding.
        page.bridge.saveFileFromBase64(json("base64", "data:text/plain;base64," + base64("hi"), "fileName", "a.txt"));
        assertSaved("a.txt", "hi");
    }

    @Test
    public void downloadFileJoinsServerPathAndParams() throws Exception {
        server.serve("/api/export", "csv");
        page.bridge.downloadFile("{\"path\":\"/api/export\",\"params\":{\"m\":\"12\",\"q\":\"a b\"},\"fileName\":\"e.csv\"}");
        assertSaved("e.csv", "csv");
        // getPath includes the query. The space in a b is sent as %20.
        assertEquals("/api/export?m=12&q=a%20b", server.last.get("/api/export").getPath());
    }

    @Test
    public void shareFileAndShareFileFromBase64OpenChooser() throws Exception {
        server.serve("/api/report", "%PDF");
        // The path has no leading slash here, yet it joins to the same kind of URL. The .pdf name
        // gives the stream type application/pdf.
        page.bridge.shareFile(json("path", "api/report", "fileName", "r.pdf"));
        assertStream(chosen(), "application/pdf", "%PDF");
        page.bridge.shareFileFromBase64(json("base64", base64("text"), "fileName", "t.txt"));
        assertStream(chosen(), "text/plain", "text");
    }

    @Test
    public void saveFailuresReachThePage() throws Exception {
        // Nothing is served at this path, so PathServer answers 404 and the page sees HTTP 404.
        page.bridge.saveFile(json("url", url("/missing.txt")));
        assertEquals("HTTP 404", failure(page.callback("_onSaveFileResult")));
        // Five characters cannot form whole Base64 groups, so decoding fails and its message
        // reaches the page.
        page.bridge.saveFileFromBase64(json("base64", "abcde", "fileName", "x.bin"));
        assertTrue(failure(page.callback("_onSaveFileResult")).contains("base-64"));
    }

    @Test
    public void shareToWeChatSendsTextWithTitle() throws Exception {
        installWeChat();
        // With no type, the text branch is used. The missing description is dropped, leaving title
        // and content joined by a newline.
        page.bridge.shareToWeChat(json("content", "https://example.com/a", "title", "Report"));
        Intent intent = sharedToWeChat();
        assertEquals("text/plain", intent.getType());
        assertEquals("Report\nhttps://example.com/a", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareToWeChatSendsImageDownloadedWithToken() throws Exception {
        installWeChat();
        server.serve("/img/chart.png", "PNG");
        page.bridge.shareToWeChat(json("type", "image", "content", url("/img/chart.png")));
        assertStream(sharedToWeChat(), "image/png", "PNG");
        assertEquals("Bearer tok", server.last.get("/img/chart.png").getHeader("Authorization"));
    }

    @Test
    public void shareFileToWeChatFromBase64() throws Exception {
        installWeChat();
        page.bridge.shareFileToWeChatFromBase64(json("base64", base64("doc"), "fileName", "d.txt"));
        assertStream(sharedToWeChat(), "text/plain", "doc");
    }

    @Test
    public void shareToWeChatFailsWithoutWeChat() throws Exception {
        // WeChat is not installed here, so the failure comes back and no activity is started.
        page.bridge.shareFileToWeChatFromBase64(json("base64", base64("doc"), "fileName", "d.txt"));
        assertEquals("WeChat is not installed", failure(page.callback("_onShareResult")));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    private static String json(String... pairs) throws Exception {
        JSONObject json = new JSONObject();
        // Takes alternating keys and values; an odd count would index past the end.
        for (int i = 0; i < pairs.length; i += 2) json.put(pairs[i], pairs[i + 1]);
        return json.toString();
    }

    private String url(String path) {
        // An absolute URL on the mock server, which listens on the port from server_url.
        return page.activity.getString(R.string.server_url) + path;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    private void assertSaved(String name, String content) throws Exception {
        JSONObject result = page.callback("_onSaveFileResult");
        File file = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        assertEquals(file.getAbsolutePath(), result.getString("path"));
        assertEquals(content, new String(Files.readAllBytes(file.toPath())));
    }

    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering the package name makes MainActivity's getPackageInfo lookup succeed.
        shadowOf(page.activity.getPackageManager()).installPackage(weChat);
    }

    private Intent chosen() throws Exception {
        assertTrue(page.callback("_onShareResult").getBoolean("success"));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        // The chooser wraps the real share intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private Intent sharedToWeChat() throws Exception {
        assertTrue(page.callback("_onShareResult").getBoolean("success"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        // A direct WeChat share has no chooser; the intent itself names the package.
        assertEquals("com.tencent.mm", intent.getPackage());
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    /** The intent streams a granted content:// URI of this type whose bytes read back as content. */
    private static void assertStream(Intent intent, String type, String content) throws Exception {
        assertEquals(type, intent.getType());
        // The grant flag must be set, since the provider is not exported.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(content.getBytes(), read(intent.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    static byte[] read(Uri uri) throws Exception {
        // Reads through the content resolver, which reaches ShareFileProvider.openFile in the
        // share folder.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
