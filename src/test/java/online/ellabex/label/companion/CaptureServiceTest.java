/*
 * Exercises CaptureService through a live session opened by startSession, which walks the
 * signed-in dashboard, a start-task link for PROJECT and the capture consent. Tests put a frame
 * where the projection reads it, tap the floating ball and press menu slots. They then check the
 * upload the stub portal received, the PendingStore queue and capture files, the ball and menu
 * overlay, and the events the service sent to the page, read back from the scripts PageEvents
 * kept. Service intents, as the page would send them, steer pausing, focus and dropping of tasks;
 * the session's claim shows CREAM first, then TISSUE.
 */
package online.ellabex.label.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest extends Flows {
    private static final String START_PROJECT = "chongjishan://start-task?projectId=" + PROJECT;

    /**
     * Builds a page-style command for the service; a null assignment id just puts a null extra,
     * for actions that need none.
     */
    private static Intent command(String action, String assignmentId) {
        return new Intent("online.ellabex.label.companion." + action).putExtra("assignment_id", assignmentId);
    }

    /** The detail of the last event of that name sent to the page. */
    private static JSONObject event(String name) throws Exception {
        // The detail follows the "{detail:" marker, whose eight characters are skipped, and the
        // script ends with three closing characters that are cut off; the event must have been
        // sent, as last answers null otherwise.
        String script = PageEvents.last(name);
        return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.length() - 3));
    }

    private static String shownId() throws Exception {
        return event("cjs-native-foreground").getJSONObject("task").getString("id");
    }

    private File[] captures() {
        File[] files = new File(app().getFilesDir(), "captures").listFiles();
        // listFiles answers null while the captures folder does not exist, which counts here as no
        // files.
        return files == null ? new File[0] : files;
    }

    @Test
    public void sessionCapturesQueuesUploadsAndReportsToPage() throws Exception {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Granting policy access lets the session switch the interruption filter to priority while
        // it runs; the test checks it goes back to all on CLOSE.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        ServiceController<CaptureService> session = startSession(START_PROJECT);
        CaptureService service = session.get();
        assertTrue(CaptureService.isRunning());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertEquals(View.VISIBLE, ball(service).getVisibility());
        JSONObject shown = event("cjs-native-foreground").getJSONObject("task");
        assertEquals("山茶花保湿面霜 50g", shown.getString("productName"));
        assertEquals("花间旗舰店", shown.getString("merchantName"));
        assertTrue(visual(service).hasTask());

        Bitmap frame = showFrame(77);
        tapBall(service);
        assertEquals(View.VISIBLE, menu(service).getVisibility());
        // Slot 0 submits the shown task with selection 1; the upload finishes later, so the test
        // waits for the page's task-updated event.
        press(service, 0);
        await(() -> PageEvents.last("cjs-native-task-updated") != null);

        JSONObject upload = stub.uploads.get(0);
        assertEquals(CREAM, upload.getString("assignmentId"));
        assertEquals("submit", upload.getString("action"));
        assertEquals(1, upload.getInt("selection"));
        assertEquals("create", upload.getString("operation"));
        UUID.fromString(upload.getString("requestId"));
        byte[] png = stub.images.get(upload.getString("id"));
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Every pixel of the frame differs, so matching samples show this very frame was sent: at
        // (23, 15) it is rgb(230, 225, 77), at (5, 9) rgb(50, 135, 77).
        assertEquals(frame.getWidth(), sent.getWidth());
        assertEquals(frame.getPixel(23, 15), sent.getPixel(23, 15));
        assertEquals(frame.getPixel(5, 9), sent.getPixel(5, 9));
        // A delivered upload leaves no queued item and no capture file behind.
        assertTrue(new PendingStore(app()).list().isEmpty());
        assertEquals(0, captures().length);
        assertEquals(upload.getString("id"), event("cjs-native-task-image").getJSONArray("images").getJSONObject(0).getString("id"));
        assertEquals(CREAM, event("cjs-native-task-updated").getString("assignmentId"));
        // After submitting, the session moves on to TISSUE and names CREAM as retired.
        assertEquals(TISSUE, shownId());
        assertEquals(CREAM, event("cjs-native-foreground").getString("retiredId"));
        assertEquals(View.VISIBLE, ball(service).getVisibility());

        send(session, new Intent("online.ellabex.label.companion.CLOSE"));
        // CLOSE removes both overlay windows, ends the running state and restores the interruption
        // filter.
        assertTrue(overlay(service).isEmpty());
        assertFalse(CaptureService.isRunning());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void priceNeedsAValueAndTheEditorsCloseDeletesTheHeldCapture() throws Exception {
        CaptureService service = startSession(START_PROJECT).get();
        showFrame(3);
        tapBall(service);
        // Slot 2 opens the price editor, whose panel holds a header row with its close button at
        // index 1, then the price field, then the confirm button.
        press(service, 2);
        GenieMenuTouchView menu = menu(service);
        assertTrue(menu.isPriceMode());
        ViewGroup panel = (ViewGroup) menu.getChildAt(0);
        View close = ((ViewGroup) panel.getChildAt(0)).getChildAt(1);
        EditText price = (EditText) panel.getChildAt(1);
        View confirm = panel.getChildAt(2);
        // The capture is taken when the slot is pressed and held as one file while the editor is
        // open.
        assertEquals(1, captures().length);

        confirm.performClick();
        idle(0);
        // An empty price is refused with a toast and queues nothing.
        assertEquals("请输入价格后再提交", ShadowToast.getTextOfLatestToast());
        assertTrue(new PendingStore(app()).list().isEmpty());
        // Closing without submitting deletes the held file, so none is left.
        close.performClick();
        assertFalse(menu.isPriceMode());
        assertEquals(0, captures().length);

        press(service, 2);
        price.setText("19.9");
        confirm.performClick();
        await(() -> !stub.uploads.isEmpty());
        assertEquals("19.9", stub.uploads.get(0).getString("price"));
        assertEquals(3, stub.uploads.get(0).getInt("selection"));
        assertFalse(menu.isPriceMode());
    }

    @Test
    public void goingBackRecallsLastTaskAndItsNextCaptureIsAnUpdate() throws Exception {
        CaptureService service = startSession(START_PROJECT).get();
        showFrame(9);
        tapBall(service);
        // Slot 0 submits CREAM and shows TISSUE; slot 4 then goes back and shows CREAM again,
        // flagged as recalled.
        press(service, 0);
        assertEquals(TISSUE, shownId());
        tapBall(service);
        press(service, 4);
        assertEquals(CREAM, shownId());
        assertTrue(event("cjs-native-foreground").getBoolean("recalled"));
        tapBall(service);
        // Slot 1 on the recalled task sends an update with selection 2, after which the session
        // returns to TISSUE.
        press(service, 1);
        await(() -> stub.uploads.size() == 2);
        assertEquals(CREAM, stub.uploads.get(1).getString("assignmentId"));
        assertEquals("update", stub.uploads.get(1).getString("operation"));
        assertEquals(2, stub.uploads.get(1).getInt("selection"));
        assertEquals(TISSUE, shownId());
    }

    @Test
    public void failedUploadStaysForTheNextRoundOldestFirst() throws Exception {
        ServiceController<CaptureService> session = startSession(START_PROJECT);
        CaptureService service = session.get();
        SecureSessionStore sessions = new SecureSessionStore(app());
        String signedIn = sessions.loadCookie();
        // A revoked cookie makes the stub refuse this round's requests, so the capture stays
        // queued.
        sessions.saveCookie("cjs_session=revoked");
        showFrame(5);
        tapBall(service);
        press(service, 0);
        // The QR fetch of the next task comes before the upload round and that of CUP after it,
        // both refused like the upload.
        send(session, command("FOCUS_TASK", CUP));
        // Waiting on the toast count keeps the test from asserting before the refused round has
        // been reported.
        await(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(stub.uploads.isEmpty());
        assertEquals(1, new PendingStore(app()).list().size());

        // With the signed-in cookie back, slot 5 on CUP starts another round, which sends the
        // older queued CREAM upload before CUP's own with action return.
        sessions.saveCookie(signedIn);
        tapBall(service);
        press(service, 5);
        await(() -> stub.uploads.size() == 2);
        assertEquals(CREAM, stub.uploads.get(0).getString("assignmentId"));
        assertEquals(CUP, stub.uploads.get(1).getString("assignmentId"));
        assertEquals("return", stub.uploads.get(1).getString("action"));
    }

    @Test
    public void newSessionLeavesOutTasksQueuedButNotMovedOn() throws Exception {
        File file = new File(app().getFilesDir(), "left.png");
        showFrame(1).compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(file));
        // A CREAM capture is queued straight in PendingStore before any session, as one left
        // behind by an earlier run.
        new PendingStore(app()).add(CREAM, "{}", "submit", 1, "create", "", file, false, UUID.randomUUID().toString());
        startSession(START_PROJECT);
        // The new session skips CREAM and shows TISSUE first, yet still uploads the queued
        // capture.
        assertEquals(TISSUE, shownId());
        await(() -> stub.uploads.size() == 1);
    }

    @Test
    public void pauseForegroundAndPipelineIntentsSteerTheBall() throws Exception {
        ServiceController<CaptureService> session = startSession(START_PROJECT);
        GenieBallView ball = ball(session.get());
        // PAUSE hides the ball, and APP_BACKGROUND does not show it again while paused; RESUME
        // shows it.
        send(session, command("PAUSE", null));
        assertEquals(View.GONE, ball.getVisibility());
        send(session, command("APP_BACKGROUND", null));
        assertEquals(View.GONE, ball.getVisibility());
        send(session, command("RESUME", null));
        assertEquals(View.VISIBLE, ball.getVisibility());
        // APP_FOREGROUND hides the ball while the dashboard is in front, and the next
        // APP_BACKGROUND brings it back.
        send(session, command("APP_FOREGROUND", null));
        assertEquals(View.GONE, ball.getVisibility());
        send(session, command("APP_BACKGROUND", null));
        assertEquals(View.VISIBLE, ball.getVisibility());

        // DROP_TASK retires CREAM and moves to TISSUE; FOCUS_TASK then brings CUP forward and
        // CLEAR_TASK_CONTEXT for it returns to TISSUE.
        send(session, command("DROP_TASK", CREAM));
        assertEquals(TISSUE, shownId());
        assertEquals(CREAM, event("cjs-native-foreground").getString("retiredId"));
        send(session, command("FOCUS_TASK", CUP));
        assertEquals(CUP, shownId());
        send(session, command("CLEAR_TASK_CONTEXT", CUP));
        assertEquals(TISSUE, shownId());
        send(session, command("PAUSE", null));
        send(session, command("CAPTURE_RETURN", TISSUE));
        assertEquals(View.VISIBLE, ball.getVisibility());
    }

    @Test
    public void shownTasksQrGoesToGalleryAndOneOffDouyinIsRefused() throws Exception {
        ShadowContentResolver gallery = shadowOf(app().getContentResolver());
        ServiceController<CaptureService> session = startSession(START_PROJECT);
        // The first task's product QR is saved through MediaStore as a PNG, announced by a toast.
        await(() -> "商品二维码已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("image/png", gallery.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The saved image is read back from the uri with id 1, the row of the first insert.
        Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        try (InputStream image = app().getContentResolver().openInputStream(saved)) {
            assertEquals(232, ImageIO.read(image).getWidth());
        }

        // A focus-only claim for SUGAR arrives while the session runs; SUGAR is shown, but its QR
        // is refused with a toast and no second image is inserted.
        send(session, new Intent("online.ellabex.label.companion.ADOPT_CLAIM").putExtra("claim",
                "{\"focusOnly\":true,\"pipeline\":[{\"id\":\"" + SUGAR + "\",\"productName\":\"手工红糖 500g\","
                        + "\"qrImageUrl\":\"/api/v1/mobile/tasks/" + SUGAR + "/product-qr\"}]}"));
        assertEquals(SUGAR, shownId());
        await(() -> "抖音二维码地址来源校验失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, gallery.getInsertStatements().size());
    }
}
