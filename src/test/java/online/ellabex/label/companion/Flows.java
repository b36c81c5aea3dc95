/*
 * What the tests share: the stub portal reset before each test, and the steps a person takes
 * through the app (start the dashboard, click a page link, consent to the capture, tap the ball,
 * press a menu button), played through the app's own classes.
 */
package online.ellabex.label.companion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.AppHost;
import stubs.PortalStub;
import stubs.ShadowScreen;

abstract class Flows {
    static final String PROJECT = "6f1c2a40-5d3e-4b8a-9c71-0a2b3c4d5e01";
    static final String OTHER_PROJECT = "6f1c2a40-5d3e-4b8a-9c71-0a2b3c4d5e02";
    static final String CREAM = "a1e0c6d2-1f3b-4c5d-8e9f-000000000001";
    static final String TISSUE = "a1e0c6d2-1f3b-4c5d-8e9f-000000000002";
    static final String CUP = "a1e0c6d2-1f3b-4c5d-8e9f-000000000003";
    static final String SUGAR = "b2f1d7e3-2a4c-4d6e-9f0a-000000000001";
    static final String LOGIN_PREFIX = "https://portal.example/?androidDeviceId=";

    PortalStub stub;
    DashboardActivity dashboard;
    ActivityController<DashboardActivity> dashboardLife;
    ServiceController<CaptureService> session;

    @Before
    public void resetHost() throws Exception {
        stub = PortalStub.start();
        stub.versionCode = 12;
        stub.packageFile = Path.of(System.getProperty("stub.package"));
        stub.uploads.clear();
        CaptureSessionGate.markStopped();
        for (String id : new String[]{CREAM, TISSUE, CUP, SUGAR}) MainActivity.closePendingViewerContext(id);
        DashboardActivity.clearWebSession();
        ShadowScreen.show(null);
        ShadowSettings.setCanDrawOverlays(true);
        PageEvents.scripts.clear();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static WebView webView(Activity activity) {
        return AppHost.webView(activity);
    }

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        AppHost.await(condition);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    DashboardActivity dashboard(boolean signedIn) throws Exception {
        if (signedIn) new SecureSessionStore(app()).saveCookie(stub.login());
        dashboardLife = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity started = dashboardLife.get();
        await(() -> webView(started) != null && webView(started).getUrl() != null);
        dashboard = started;
        return started;
    }

    /** A main-frame navigation of the page, as a click on a link makes it. */
    boolean click(String url) {
        return navigate(url, true);
    }

    boolean navigate(String url, boolean mainFrame) {
        WebView web = webView(dashboard);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, mainFrame));
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    /** The consent screen's answer: it carries the projection's binder, as the system's does. */
    static Intent consent() {
        Binder binder = new Binder();
        binder.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Opens the coordinator that the dashboard launched and plays its system screens. */
    static MainActivity coordinate(Intent launch, int consentResult) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        await(() -> asked(main) != null || main.isFinishing());
        if (!main.isFinishing()) {
            shadowOf(main).receiveResult(asked(main), consentResult,
                    consentResult == Activity.RESULT_OK ? consent() : null);
        }
        return main;
    }

    /** The screen the activity opened for a result, past plain launches that share the record. */
    static Intent asked(Activity activity) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).peekNextStartedActivityForResult()) != null && next.requestCode < 0) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        return next == null ? null : next.intent;
    }

    /** From a start-task link on the signed-in dashboard to the running capture session. */
    ServiceController<CaptureService> startSession(String link) throws Exception {
        dashboard(true);
        assertTrue(click(link));
        coordinate(shadowOf(dashboard).getNextStartedActivity(), Activity.RESULT_OK);
        session = Robolectric.buildService(CaptureService.class, nextService()).create().startCommand(0, 1);
        // The first task's product QR is saved or refused, with a toast, before the test goes on.
        await(() -> ShadowToast.shownToastCount() > 0);
        return session;
    }

    /** Ends the test's session and lets its worker finish, so nothing of it reaches the next test. */
    @After
    public void endSession() throws Exception {
        if (session == null) return;
        session.destroy();
        Field worker = CaptureService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(session.get())).awaitTermination(10, TimeUnit.SECONDS);
        idle(0);
    }

    static void send(ServiceController<CaptureService> service, Intent intent) {
        service.withIntent(intent).startCommand(0, 2);
    }

    /** The overlay's windows: the menu surface, then the ball; activities' windows are passed over. */
    static List<View> overlay(CaptureService service) {
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        List<View> found = new ArrayList<>();
        for (View view : windows.getViews()) {
            if (view instanceof GenieBallView || view instanceof ViewGroup
                    && ((ViewGroup) view).getChildAt(0) instanceof GenieVisualOverlayView) found.add(view);
        }
        return found;
    }

    static GenieVisualOverlayView visual(CaptureService service) {
        return (GenieVisualOverlayView) ((ViewGroup) overlay(service).get(0)).getChildAt(0);
    }

    static GenieMenuTouchView menu(CaptureService service) {
        return (GenieMenuTouchView) ((ViewGroup) overlay(service).get(0)).getChildAt(1);
    }

    static GenieBallView ball(CaptureService service) {
        return (GenieBallView) overlay(service).get(1);
    }

    static void tapBall(CaptureService service) {
        touch(ball(service), MotionEvent.ACTION_DOWN, 20, 20);
        touch(ball(service), MotionEvent.ACTION_UP, 20, 20);
        idle(300);
    }

    /** Presses the menu button in grid slot slot (two columns, as GenieHitTarget lays them out). */
    static void press(CaptureService service, int slot) {
        float density = service.getResources().getDisplayMetrics().density;
        GenieMenuTouchView menu = menu(service);
        float buttonWidth = (menu.getLayoutParams().width - 35f * density) / 2f;
        float x = 14f * density + (slot % 2) * (buttonWidth + 7f * density) + buttonWidth / 2f;
        float y = visual(service).getGridTopPx() + (slot / 2) * 78f * density + 30f * density;
        touch(menu, MotionEvent.ACTION_DOWN, x, y);
        touch(menu, MotionEvent.ACTION_UP, x, y);
        idle(400);
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A small screen whose every pixel differs, put where the projection reads it. */
    static Bitmap showFrame(int blue) {
        Bitmap frame = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 24; x++) frame.setPixel(x, y, Color.rgb(x * 10, y * 15, blue));
        }
        ShadowScreen.show(frame);
        return frame;
    }
}
