/*
 * STAND-IN for the phone, not part of the app: the start command runs the app here, under
 * Robolectric, as a launcher tap would. It starts the stub servers (PortalStub), resolves the
 * launcher activity from the manifest, starts it and prints what it shows: the blocking update
 * dialog's title and message, or the URL its WebView loads. When that is the login page it plays
 * the page (the portal signs the worker in and the page finishes loading) and starts the app a
 * second time, now with the stored session. It asserts nothing. Tests share its waiting helpers.
 *
 *   mvn -B -q test -Dtest=AppHost -Dstub.versionCode=12
 */
package stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        PortalStub stub = PortalStub.start();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        System.out.println("start: " + launch.getComponent().flattenToShortString()
                + ", update server announces versionCode " + stub.versionCode);
        Activity first = launch(launch);
        WebView page = webView(first);
        if (page == null || !page.getUrl().contains("androidDeviceId=")) return;
        // The login page: the portal sets the session cookie and the page finishes loading.
        CookieManager.getInstance().setCookie("https://portal.example", stub.login());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://portal.example/dashboard");
        System.out.println("signed in on the login page; starting again");
        launch(launch);
    }

    private static Activity launch(Intent launch) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || webView(activity) != null && webView(activity).getUrl() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("shows dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
        } else {
            System.out.println("loads: " + webView(activity).getUrl());
        }
        return activity;
    }

    /** The dashboard's WebView, once its update check has let it be built; else null. */
    public static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildCount() == 0) return null;
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            Thread.sleep(5);
        }
    }
}
