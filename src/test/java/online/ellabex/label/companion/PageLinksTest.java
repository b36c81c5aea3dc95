/*
 * Checks what DashboardActivity does with the links the page clicks, through its WebViewClient's
 * shouldOverrideUrlLoading. Start-task and view-task links launch MainActivity as a coordinator,
 * which asks for the overlay permission when missing and for the capture consent, claims tasks
 * from the stub portal and starts CaptureService with the claim; coordinate in Flows plays those
 * system screens. Once a session is marked running, view-task, close-task and session links turn
 * into intents for the service instead. Portal links stay in the WebView, other main-frame links
 * go outside, and the file chooser answers through FileChooserResults.
 */
package online.ellabex.label.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageLinksTest extends Flows {
    /**
     * The context is JSON url-encoded into the link; with viewer true the tests expect the
     * viewer-tasks QR path and an update start, with false the tasks path.
     */
    private static String viewTask(String id, boolean viewer) {
        return "chongjishan://view-task?context=" + Uri.encode("{\"id\":\"" + id + "\",\"productName\":\"p\",\"viewer\":" + viewer + "}");
    }

    private static JSONObject claimOf(Intent intent) throws Exception {
        return new JSONObject(intent.getStringExtra("claim"));
    }

    @Test
    public void startTaskClaimsFromPortalAndStartsSessionOnConsent() throws Exception {
        dashboard(true);
        // Handled links return true, so the WebView does not load them itself.
        assertTrue(click("chongjishan://start-task?projectId=" + PROJECT));
        Intent launch = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PROJECT, launch.getStringExtra("project_id"));
        coordinate(launch, Activity.RESULT_OK);
        // After consent the coordinator starts the service with START, the consent's result code
        // and the claimed pipeline, CREAM first of three.
        Intent start = nextService();
        assertEquals("online.ellabex.label.companion.START", start.getAction());
        assertEquals(Activity.RESULT_OK, start.getIntExtra("result_code", 0));
        JSONArray pipeline = claimOf(start).getJSONArray("pipeline");
        assertEquals(3, pipeline.length());
        assertEquals(CREAM, pipeline.getJSONObject(0).getString("id"));
        // isStarting is already true though no service instance has been created yet.
        assertTrue(CaptureService.isStarting());
        // Back on the dashboard the page hears of it and, after a project launch, reloads.
        dashboardLife.pause().resume();
        assertTrue(PageEvents.last("cjs-native-resume") != null);
        // The reload is posted, so the looper is advanced 300 ms before counting it.
        idle(300);
        assertEquals(1, shadowOf(webView(dashboard)).getReloadInvocations());
    }

    @Test
    public void overlayPermissionComesFirstAndTheFlowGoesOnAfterIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        dashboard(true);
        assertTrue(click("chongjishan://start-task?assignmentId=" + CREAM));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        await(() -> asked(main) != null);
        // With overlays denied, the coordinator's first screen for a result is the overlay
        // settings.
        Intent overlay = asked(main);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The settings answer is a cancel, yet the flow goes on because the permission now holds,
        // so the coordinator checks the permission itself rather than the result code.
        shadowOf(main).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertTrue(asked(main) != overlay);
        // The next screen is the capture consent, and granting it starts the service with CREAM's
        // claim.
        shadowOf(main).receiveResult(asked(main), Activity.RESULT_OK, consent());
        assertEquals(CREAM, claimOf(nextService()).getJSONArray("pipeline").getJSONObject(0).getString("id"));
    }

    @Test
    public void badStartTaskLinksAndRefusalsGiveToastsAndStartNothing() throws Exception {
        dashboard(false);
        assertTrue(click("chongjishan://start-task?projectId=" + PROJECT));
        // Without a stored session the link is still handled, but only a toast follows.
        assertEquals("登录凭据尚未准备好，请稍候再试", ShadowToast.getTextOfLatestToast());
        dashboard(true);
        assertTrue(click("chongjishan://start-task?projectId=not-a-uuid"));
        // A project id that is not a UUID is refused before any coordinator is launched.
        assertEquals("项目编号无效，无法进入手机做题", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // A project with nothing to claim: the portal answers 404 and the coordinator gives up.
        assertTrue(click("chongjishan://start-task?projectId=00000000-0000-4000-8000-000000000000"));
        // The coordinator reports the HTTP status in a toast and finishes without starting
        // anything.
        MainActivity main = coordinate(shadowOf(dashboard).getNextStartedActivity(), Activity.RESULT_OK);
        assertEquals("服务器请求失败（HTTP 404）", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // Refusing the capture consent.
        assertTrue(click("chongjishan://start-task?assignmentId=" + CREAM));
        // Cancelling the consent gives its own toast and finishes the coordinator.
        main = coordinate(shadowOf(dashboard).getNextStartedActivity(), Activity.RESULT_CANCELED);
        assertEquals("未允许屏幕截图，无法进入手机做题", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // Refused for a viewed task: the next view-task link opens a coordinator again.
        assertTrue(click(viewTask(TISSUE, true)));
        coordinate(shadowOf(dashboard).getNextStartedActivity(), Activity.RESULT_CANCELED);
        assertTrue(click(viewTask(TISSUE, true)));
        assertTrue(shadowOf(dashboard).getNextStartedActivity().hasExtra("view_context"));
        // None of these paths started the service or left it marked as starting.
        assertNull(nextService());
        assertFalse(CaptureService.isStarting());
    }

    @Test
    public void viewTasksQueueBehindOneCoordinatorAndEndInOneClaim() throws Exception {
        dashboard(true);
        assertTrue(click(viewTask(CREAM, true)));
        Intent launch = shadowOf(dashboard).getNextStartedActivity();
        assertTrue(launch.hasExtra("view_context"));
        // A second view-task link while the first coordinator waits is queued and launches
        // nothing.
        assertTrue(click(viewTask(TISSUE, true)));
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        coordinate(launch, Activity.RESULT_OK);
        // Both contexts end in one focus-only claim that starts as an update, with TISSUE second
        // and its viewer-tasks QR path.
        JSONObject claim = claimOf(nextService());
        assertTrue(claim.getBoolean("focusOnly"));
        assertTrue(claim.getBoolean("startAsUpdate"));
        assertEquals(2, claim.getJSONArray("pipeline").length());
        assertEquals("/api/v1/mobile/viewer-tasks/" + TISSUE + "/product-qr",
                claim.getJSONArray("pipeline").getJSONObject(1).getString("qrImageUrl"));
        dashboardLife.pause().resume();
        idle(300);
        // Unlike a project launch, a view-task launch brings no reload on return.
        assertEquals(0, shadowOf(webView(dashboard)).getReloadInvocations());
    }

    @Test
    public void viewTaskGoesToRunningSessionAndBadContextGivesToast() throws Exception {
        dashboard(true);
        CaptureSessionGate.markRunning();
        // With a session running, the link skips the coordinator and sends ADOPT_CLAIM; viewer
        // false keeps startAsUpdate off and uses the tasks QR path.
        assertTrue(click(viewTask(CREAM, false)));
        Intent adopt = nextService();
        assertEquals("online.ellabex.label.companion.ADOPT_CLAIM", adopt.getAction());
        JSONObject claim = claimOf(adopt);
        assertTrue(claim.getBoolean("focusOnly"));
        assertFalse(claim.getBoolean("startAsUpdate"));
        assertEquals("/api/v1/mobile/tasks/" + CREAM + "/product-qr",
                claim.getJSONArray("pipeline").getJSONObject(0).getString("qrImageUrl"));
        // A context without an id shows the JSON parser's message as a toast and sends nothing.
        assertTrue(click("chongjishan://view-task?context=" + Uri.encode("{\"productName\":\"p\"}")));
        assertEquals("No value for id", ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
    }

    @Test
    public void closeTaskDropsWaitingContextAndClearsRunningSession() throws Exception {
        dashboard(true);
        // No session runs, so this context waits for a coordinator; closing its task drops it and
        // sends no intent.
        assertTrue(click(viewTask(CREAM, false)));
        assertTrue(click("chongjishan://close-task?assignmentId=" + CREAM));
        assertNull(nextService());
        // A context enqueued straight into MainActivity is accepted and closed the same way, so
        // nothing waits before the running case.
        assertTrue(MainActivity.enqueueViewerContext(new JSONObject().put("id", TISSUE)));
        MainActivity.closePendingViewerContext(TISSUE);
        CaptureSessionGate.markRunning();
        // While a session runs, close-task becomes CLEAR_TASK_CONTEXT for that assignment.
        assertTrue(click("chongjishan://close-task?assignmentId=" + CREAM));
        Intent clear = nextService();
        assertEquals("online.ellabex.label.companion.CLEAR_TASK_CONTEXT", clear.getAction());
        assertEquals(CREAM, clear.getStringExtra("assignment_id"));
    }

    @Test
    public void sessionLinksSendTheirIntents() throws Exception {
        dashboard(true);
        // Each session link paired with the service action it maps to; links with an assignmentId
        // pass it on as the assignment_id extra.
        String[][] links = {
                {"capture-return?assignmentId=" + CREAM, "CAPTURE_RETURN"},
                {"focus-task?assignmentId=" + CREAM, "FOCUS_TASK"},
                {"script?action=start", "RESUME"},
                {"script?action=pause", "PAUSE"},
                {"sync-task?assignmentId=" + CREAM, "DROP_TASK"}};
        for (String[] link : links) {
            assertTrue(click("chongjishan://" + link[0]));
            Intent sent = nextService();
            assertEquals("online.ellabex.label.companion." + link[1], sent.getAction());
            if (link[0].contains("assignmentId")) assertEquals(CREAM, sent.getStringExtra("assignment_id"));
        }
        CaptureSessionGate.markRunning();
        // With a session running, stopping the dashboard sends APP_BACKGROUND and restarting it
        // sends APP_FOREGROUND.
        dashboardLife.pause().stop();
        assertEquals("online.ellabex.label.companion.APP_BACKGROUND", nextService().getAction());
        dashboardLife.restart();
        assertEquals("online.ellabex.label.companion.APP_FOREGROUND", nextService().getAction());
    }

    @Test
    public void otherLinksOpenOutsideAndPortalStaysInside() throws Exception {
        dashboard(true);
        // A portal page in the main frame returns false, so the WebView loads it.
        assertFalse(click("https://portal.example/tasks"));
        // Another host's subframe navigation is blocked and opens nothing outside.
        assertTrue(navigate("https://ads.example/frame", false));
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // Another host's main-frame link is handed to an ACTION_VIEW intent for the same url.
        assertTrue(click("https://www.example.org/help"));
        Intent outside = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.org/help", outside.getDataString());
    }

    @Test
    public void fileChooserAnswersPickedImageOrNull() throws Exception {
        dashboard(true);
        WebView web = webView(dashboard);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        Uri picked = Uri.parse("content://media/external/images/media/7");
        assertTrue(chrome.onShowFileChooser(web, callback, params));
        Intent chooser = asked(dashboard);
        assertEquals("image/*", chooser.getType());
        // The picked uri reaches the callback as a one-element array through FileChooserResults;
        // the cancelled second chooser answers null.
        shadowOf(dashboard).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        chrome.onShowFileChooser(web, callback, params);
        shadowOf(dashboard).receiveResult(asked(dashboard), Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        assertNull(answers.get(1));
    }
}
