/*
 * These tests cover the update check, from start-up to the install intent, against two PathServers
 * on the main and backup ports. They also cover the attempt plan's order, how the parser sorts
 * response bodies into ERROR, NO_UPDATE and HAS_UPDATE, and how UpdateUrls joins base URLs and
 * encodes queries.
 */
package com.ym.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import okhttp3.mockwebserver.MockResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void startChecksDomainThenBackupAndInstallsUpdate() throws Exception {
        try (PathServer domain = new PathServer(R.string.server_url);
             PathServer backup = new PathServer(R.string.backup_server_url)) {
            // The domain answers 500 every time, so all its attempts fail and the plan moves on to
            // the backup.
            domain.responses.put("/app/update/check", new MockResponse().setResponseCode(500));
            backup.serve("/app/update/check", "{\"code\":200,\"data\":{\"has_update\":true,\"version_name\":\"1.1\","
                    + "\"release_note\":\"Faster\",\"files\":[{\"path\":\"v/a b.apk\"}]}}")
                    .serve("/app/update/download", "APK");
            Page page = new Page();

            AlertDialog dialog = Page.await(ShadowAlertDialog::getLatestAlertDialog);
            // Three requests equal UPDATE_ATTEMPTS for the domain before the switch.
            assertEquals(3, domain.server.getRequestCount());
            // ver is the app's versionCode, 1 under this test setup.
            assertEquals("ver=1&platform=android", domain.last.get("/app/update/check").getRequestUrl().encodedQuery());
            assertTrue(shadowOf(dialog).getTitle().toString().contains("1.1"));
            assertEquals("Faster", shadowOf(dialog).getMessage().toString());

            // Confirming runs installUpdate on the executor, so the test waits for the started
            // activity.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent install = Page.await(() -> shadowOf(page.activity).getNextStartedActivity());
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertArrayEquals("APK".getBytes(), FileJobsTest.read(install.getData()));
            // The download goes to the backup that answered. The slash and space in v/a b.apk are
            // sent as %2F and %20.
            assertEquals("path=v%2Fa%20b.apk", backup.last.get("/app/update/download").getRequestUrl().encodedQuery());
        }
    }

    @Test
    public void planTriesDomainThenBackup() {
        UpdateAttemptPlan plan = new UpdateAttemptPlan(2, true);
        // Two domain attempts, then two backup attempts, and after that next returns null.
        assertEquals("DOMAIN1 DOMAIN2 BACKUP1 BACKUP2 ", trace(plan));
        assertNull(plan.next());
        assertEquals("DOMAIN1 DOMAIN2 ", trace(new UpdateAttemptPlan(2, false)));
        // Zero attempts per server is rejected.
        assertThrows(IllegalArgumentException.class, () -> new UpdateAttemptPlan(0, true));
    }

    private static String trace(UpdateAttemptPlan plan) {
        StringBuilder trace = new StringBuilder();
        for (UpdateAttemptPlan.Attempt a = plan.next(); a != null; a = plan.next()) {
            trace.append(a.target).append(a.index).append(' ');
        }
        return trace.toString();
    }

    @Test
    public void parserReportsErrors() {
        // These cover a blank body, a non-200 code with msg, code 201 without msg, and unparseable
        // JSON, whose message is a prefix plus the parse error.
        assertEquals("响应数据为空", error(" "));
        assertEquals("busy", error("{\"code\":500,\"msg\":\"busy\"}"));
        assertEquals("服务器返回错误", error("{\"code\":201}"));
        assertTrue(error("{oops").startsWith("检查更新失败: "));
    }

    private static String error(String body) {
        UpdateResponseParser.Result result = UpdateResponseParser.parse(body);
        assertEquals(UpdateResponseParser.Status.ERROR, result.status);
        return result.message;
    }

    @Test
    public void parserNeedsHasUpdateAndFilePath() {
        // Each body here gives NO_UPDATE: no data, has_update missing, an empty files list, or an
        // empty path.
        for (String data : new String[] {"", ",\"data\":{\"files\":[{\"path\":\"a\"}]}",
                ",\"data\":{\"has_update\":true,\"files\":[]}", ",\"data\":{\"has_update\":true,\"files\":[{\"path\":\"\"}]}"}) {
            assertEquals(data, UpdateResponseParser.Status.NO_UPDATE, UpdateResponseParser.parse("{\"code\":200" + data + "}").status);
        }
        UpdateResponseParser.Result update = UpdateResponseParser.parse("{\"code\":200,\"data\":{\"has_update\":true,"
                + "\"version_name\":\"2.0\",\"release_note\":null,\"files\":[{\"path\":\"b.apk\"}]}}");
        // A null release_note reads as an empty string, hence the two spaces between 2.0 and
        // b.apk.
        assertEquals("2.0  b.apk", update.versionName + " " + update.releaseNote + " " + update.filePath);
    }

    @Test
    public void urlsTrimSlashesAndEncodeQuery() {
        // Extra trailing slashes on the base are trimmed.
        assertEquals("http://h/app/update/check?ver=7&platform=android", UpdateUrls.checkUrl("http://h//", 7, "android"));
        // Characters are percent-encoded as UTF-8, so é becomes %C3%A9 and the slash becomes %2F.
        assertEquals("http://h/app/update/download?path=a%20b%2F%C3%A9", UpdateUrls.downloadUrl("http://h/", "a b/é"));
        // A null base leaves a relative path.
        assertEquals("/app/update/download?path=x", UpdateUrls.downloadUrl(null, "x"));
    }
}
