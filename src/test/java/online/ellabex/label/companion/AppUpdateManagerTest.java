/*
 * Checks the forced-update path of DashboardActivity. The blocked helper raises the version code
 * the stub portal reports from the default 12 to 13, denies install permission and launches the
 * dashboard, which then shows a must-update dialog in place of the web view. The positive button
 * leads through the unknown-sources settings screen to a download that is checked against its
 * manifest and handed to the installer through UpdateApkProvider. A package whose bytes no longer
 * match is deleted and the dialog is shown again. The negative button closes a running capture
 * session and finishes the activity.
 */
package online.ellabex.label.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest extends Flows {
    private DashboardActivity blocked() throws Exception {
        stub.versionCode = 13;
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The dialog may not exist right after setup, so the helper polls until it does.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    @Test
    public void newerVersionBlocksThenDownloadsChecksAndOpensInstaller() throws Exception {
        DashboardActivity activity = blocked();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("必须更新到最新版", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        assertNull(webView(activity));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With install permission denied, the positive button first opens this package's
        // unknown-sources settings, for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:online.ellabex.label.companion", settings.intent.getDataString());
        // Robolectric records a launch for result in the plain started list too; this drains it so
        // the install intent is the next one read below.
        shadowOf(activity).getNextStartedActivity();

        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Permission is granted before the settings result arrives, so the returning flow goes on
        // to the download instead of asking again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateApkProvider.uri(activity), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the provider uri must give exactly the served package bytes.
        try (InputStream apk = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(stub.packageFile), apk.readAllBytes());
        }
        assertNull(webView(activity));
    }

    @Test
    public void packageNotMatchingManifestIsDeletedAndDialogReturns() throws Exception {
        // The package is served from a temporary copy, so overwriting it below leaves the shared
        // stub.package file intact.
        Path served = Files.createTempFile("update", ".apk");
        Files.write(served, Files.readAllBytes(stub.packageFile));
        stub.packageFile = served;
        DashboardActivity activity = blocked();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The server's file changes after its manifest was read.
        Files.write(served, new byte[]{1, 2, 3});
        // With permission already granted, the click goes straight to the download and check.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("更新包下载或校验失败：文件大小或 SHA-256 不匹配", ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertEquals("必须更新到最新版", shadowOf(again).getTitle().toString());
        // The rejected download must not stay in the cache, and no installer is started.
        assertFalse(new File(activity.getCacheDir(), "chongjishan-update.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exitClosesRunningSessionAndTheTask() throws Exception {
        DashboardActivity activity = blocked();
        // With a session marked running, the exit button has to send CLOSE to the service as well
        // as finishing.
        CaptureSessionGate.markRunning();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper work posted by the click before the started service is read.
        idle(0);
        assertEquals("online.ellabex.label.companion.CLOSE", nextService().getAction());
        assertTrue(activity.isFinishing());
    }
}
