/*
 * Runs one capture session as a foreground service. START takes the screen-capture consent into a
 * MediaProjection that mirrors the screen into an ImageReader, puts the floating ball over other
 * apps and adopts the claimed tasks. The first task of the pipeline is the shown one; each menu
 * action screenshots the app below, queues the PNG in PendingStore, moves on to the next task and
 * uploads the queue on one worker thread, reporting to the page through DashboardActivity. The
 * other intents steer the pipeline and the ball; CLOSE, or the projection stopping, ends it all.
 */
package online.ellabex.label.companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CaptureService extends Service implements GenieOverlayView.Listener {
    private static final String ACTION_PREFIX = "online.ellabex.label.companion.";
    private static final String CHANNEL = "capture_session";
    private static final int NOTIFICATION_ID = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so uploads and QR downloads never overlap and the queue goes out in order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Claimed tasks in order; the first is the shown one.
     */
    private final List<TaskItem> pipeline = new ArrayList<>();
    /**
     * Tasks shown recalled, whose captures are updates rather than new answers.
     */
    private final Set<String> recalledIds = new HashSet<>();
    private final Set<String> qrFetchedIds = new HashSet<>();
    private PendingStore store;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private GenieOverlayView overlay;
    private TaskItem shown;
    private TaskItem lastCaptured;
    /**
     * The screenshot taken for action 3 and its task, held until a price is confirmed or the
     * editor is closed.
     */
    private File heldCapture;
    private TaskItem heldTask;
    private boolean paused;

    static boolean isRunning() {
        return CaptureSessionGate.isRunning();
    }

    static boolean isStarting() {
        return CaptureSessionGate.isStarting();
    }

    @Override public void onCreate() {
        super.onCreate();
        store = new PendingStore(this);
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = String.valueOf(intent.getAction()).replace(ACTION_PREFIX, "");
        if ("START".equals(action)) {
            start(intent);
            return START_NOT_STICKY;
        }
        // Without a session there is nothing to steer.
        if (overlay == null) {
            if (!CaptureSessionGate.isActiveOrStarting()) stopSelf(startId);
            return START_NOT_STICKY;
        }
        String assignmentId = intent.getStringExtra("assignment_id");
        switch (action) {
            case "ADOPT_CLAIM":
                adopt(intent.getStringExtra("claim"), new HashSet<>());
                break;
            case "FOCUS_TASK":
                focus(assignmentId);
                break;
            case "CAPTURE_RETURN":
                focus(assignmentId);
                overlay.restoreCollapsed();
                break;
            case "CLEAR_TASK_CONTEXT":
            case "DROP_TASK":
                drop(assignmentId);
                break;
            case "PAUSE":
                paused = true;
                overlay.hideForScriptPause();
                break;
            case "RESUME":
                paused = false;
                overlay.restoreCollapsed();
                break;
            case "APP_FOREGROUND":
                overlay.hideForScriptPause();
                break;
            case "APP_BACKGROUND":
                if (!paused) overlay.restoreCollapsed();
                break;
            case "CLOSE":
                endSession();
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "手机做题",
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("冲积扇正在截图做题")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // A second START while a session runs only brings its tasks.
        if (overlay != null) {
            adopt(intent.getStringExtra("claim"), new HashSet<>());
            return;
        }
        projection = getSystemService(MediaProjectionManager.class).getMediaProjection(
                intent.getIntExtra("result_code", 0), intent.getParcelableExtra("result_data"));
        if (projection == null) {
            toast("屏幕截图授权已失效，请重新开始");
            endSession();
            return;
        }
        MediaProjection owned = projection;
        // Registered before the virtual display, as the platform requires; the system or the user
        // stopping the projection ends the session.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() {
                if (projection == owned) endSession();
            }
        }, main);
        WindowManager windows = getSystemService(WindowManager.class);
        DisplayMetrics metrics = new DisplayMetrics();
        windows.getDefaultDisplay().getRealMetrics(metrics);
        reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        display = projection.createVirtualDisplay("冲积扇截图", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, main);
        DndSession.prepare(this);
        overlay = new GenieOverlayView(this, windows, getSharedPreferences("genie_overlay", MODE_PRIVATE),
                metrics.widthPixels, metrics.heightPixels, this);
        overlay.attachAtSavedPosition();
        // A queued capture that never moved on means the last session ended right after it; its
        // task is done and stays out of the pipeline.
        Set<String> unfinished = new HashSet<>();
        for (PendingStore.PendingCapture capture : store.list()) {
            if (!capture.advanced) unfinished.add(capture.assignmentId);
        }
        adopt(intent.getStringExtra("claim"), unfinished);
        CaptureSessionGate.markRunning();
        uploadPending();
    }

    /**
     * focusOnly puts the claimed tasks first, else they go to the end; startAsUpdate makes them
     * recalled. A task already in the pipeline is replaced by the claimed copy.
     */
    private void adopt(String claimText, Set<String> skipped) {
        try {
            JSONObject claim = new JSONObject(claimText);
            JSONArray items = claim.getJSONArray("pipeline");
            boolean asUpdate = claim.optBoolean("startAsUpdate");
            List<TaskItem> claimed = new ArrayList<>();
            for (int index = 0; index < items.length(); index++) {
                TaskItem task = TaskItem.from(items.getJSONObject(index));
                if (skipped.contains(task.id)) continue;
                pipeline.remove(find(task.id));
                claimed.add(task);
                if (asUpdate) recalledIds.add(task.id);
                else recalledIds.remove(task.id);
            }
            pipeline.addAll(claim.optBoolean("focusOnly") ? 0 : pipeline.size(), claimed);
            showFront(null);
        } catch (Exception error) {
            toast(MainActivity.message(error));
        }
    }

    private void focus(String assignmentId) {
        TaskItem task = find(assignmentId);
        if (task == null) return;
        pipeline.remove(task);
        pipeline.add(0, task);
        showFront(null);
    }

    private void drop(String assignmentId) {
        TaskItem task = find(assignmentId);
        if (task == null) return;
        pipeline.remove(task);
        recalledIds.remove(task.id);
        showFront(task == shown ? task.id : null);
    }

    private TaskItem find(String assignmentId) {
        for (TaskItem task : pipeline) if (task.id.equals(assignmentId)) return task;
        return null;
    }

    /**
     * Shows the first task when it is not the one already shown, tells the page, and saves the
     * task's product QR once a session.
     */
    private void showFront(String retiredId) {
        TaskItem task = pipeline.isEmpty() ? null : pipeline.get(0);
        if (task == shown && retiredId == null) return;
        shown = task;
        boolean recalled = task != null && recalledIds.contains(task.id);
        overlay.showTask(task, recalled, lastCaptured);
        DashboardActivity.notifyForegroundTask(task, recalled, retiredId);
        if (task != null && qrFetchedIds.add(task.id)) saveProductQr(task);
    }

    @Override public void onAction(int action) {
        TaskItem task = shown;
        if (action == 5) {
            // The last captured task comes back first, recalled; the one it replaces follows it.
            if (lastCaptured != null) {
                TaskItem previous = lastCaptured;
                lastCaptured = null;
                pipeline.remove(find(previous.id));
                pipeline.add(0, previous);
                recalledIds.add(previous.id);
                showFront(null);
            }
            overlay.restoreCollapsed();
            return;
        }
        File capture = task == null ? null : capture();
        if (capture == null) {
            if (task != null) toast("没有获取到屏幕画面，请重试");
            overlay.restoreCollapsed();
            return;
        }
        if (action == 3) {
            heldCapture = capture;
            heldTask = task;
            overlay.showPriceEditor();
            return;
        }
        queue(task, action, "", capture);
        overlay.restoreCollapsed();
    }

    @Override public void onPriceConfirmed(String value) {
        if (value == null || value.isEmpty()) {
            toast("请输入价格后再提交");
            return;
        }
        File capture = heldCapture;
        heldCapture = null;
        if (capture != null) queue(heldTask, 3, value, capture);
        overlay.finishPriceEditor();
    }

    /**
     * The editor's × means: cancel and take the screenshot again, so the held one is deleted.
     */
    @Override public void onPriceCancelled() {
        if (heldCapture != null) heldCapture.delete();
        heldCapture = null;
    }

    /**
     * Copies the latest mirrored frame into a PNG under files/captures; null when there is no
     * frame or it can't be written.
     */
    private File capture() {
        try (Image image = reader.acquireLatestImage()) {
            if (image == null) return null;
            Image.Plane plane = image.getPlanes()[0];
            // Rows may be padded beyond the width, so the bitmap takes the padded width first and
            // is then cropped.
            Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(),
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            Bitmap screen = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
            File folder = new File(getFilesDir(), "captures");
            folder.mkdirs();
            File file = new File(folder, UUID.randomUUID() + ".png");
            try (FileOutputStream output = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            return file;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Queues the capture, moves on to the next task and starts an upload round.
     */
    private void queue(TaskItem task, int action, String price, File file) {
        PendingStore.PendingCapture capture = store.add(task.id, task.rawJson,
                action == 4 ? "return" : "submit", action,
                recalledIds.contains(task.id) ? "update" : "create", price, file, false,
                UUID.randomUUID().toString());
        pipeline.remove(task);
        recalledIds.remove(task.id);
        lastCaptured = task;
        showFront(task.id);
        store.markAdvanced(capture.id);
        uploadPending();
    }

    /**
     * Sends every queued capture, oldest first; a failed one stays for the next round.
     */
    private void uploadPending() {
        worker.execute(() -> {
            for (PendingStore.PendingCapture capture : store.list()) {
                try {
                    byte[] png = Files.readAllBytes(new File(capture.filePath).toPath());
                    JSONObject uploaded = MainActivity.callPortal(this, "POST",
                            "/api/v1/mobile/tasks/" + Uri.encode(capture.assignmentId) + "/captures"
                                    + "?requestId=" + Uri.encode(capture.requestId)
                                    + "&action=" + Uri.encode(capture.action)
                                    + "&selection=" + capture.selection
                                    + "&operation=" + Uri.encode(capture.operation)
                                    + "&price=" + Uri.encode(capture.price), png);
                    store.remove(capture);
                    DashboardActivity.notifyTaskImage(capture.assignmentId, uploaded);
                    DashboardActivity.notifyTaskChanged(capture.assignmentId);
                } catch (Exception failed) {
                    // Kept in the queue; the next capture or session sends it again.
                }
            }
        });
    }

    /**
     * Asks the portal where the task's product QR is, downloads it through DouyinQrDownloader's
     * checks and inserts it into the gallery's Pictures.
     */
    private void saveProductQr(TaskItem task) {
        String path = task.json().optString("qrImageUrl");
        if (path.isEmpty()) return;
        worker.execute(() -> {
            try {
                String url = MainActivity.callPortal(this, "GET", path, null).getString("url");
                byte[] image = new DouyinQrDownloader().download(url);
                String type = DouyinQrDownloader.validImageSignature(image, "image/png") ? "image/png"
                        : DouyinQrDownloader.validImageSignature(image, "image/jpeg") ? "image/jpeg" : "image/webp";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "商品二维码-" + task.id);
                values.put(MediaStore.Images.Media.MIME_TYPE, type);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IllegalStateException("无法写入相册");
                try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                    output.write(image);
                }
                toast("商品二维码已保存到相册");
            } catch (Exception error) {
                toast(MainActivity.message(error));
            }
        });
    }

    private void toast(String text) {
        main.post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Ends the session: the ball goes, the projection is released, Do Not Disturb is given back
     * and the gate opens for the next session.
     */
    private void endSession() {
        release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void release() {
        if (overlay != null) overlay.detach();
        overlay = null;
        if (display != null) display.release();
        display = null;
        if (reader != null) reader.close();
        reader = null;
        MediaProjection stopping = projection;
        projection = null;
        if (stopping != null) stopping.stop();
        DndSession.restore(this);
        CaptureSessionGate.markStopped();
    }

    @Override public void onDestroy() {
        release();
        worker.shutdown();
        super.onDestroy();
    }
}
