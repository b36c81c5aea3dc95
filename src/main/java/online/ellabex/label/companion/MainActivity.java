/*
 * The native coordinator between the dashboard and the capture session. It has no layout of its
 * own: it gets a claim (from the portal for a start-task link, or from the waiting viewer contexts
 * for view-task links), hands it to a running session, or else asks for the overlay permission and
 * the screen-capture consent and starts CaptureService with them. Viewer contexts wait in a static
 * queue until the session takes them, so links clicked meanwhile join the same claim.
 */
package online.ellabex.label.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    static final String PORTAL_URL = "https://portal.example";
    private static final int REQUEST_OVERLAY = 0x2001;
    private static final int REQUEST_CAPTURE = 0x2002;
    /**
     * Viewer contexts by assignment id, oldest first, until a session takes them.
     */
    private static final Map<String, JSONObject> waitingViewerContexts = new LinkedHashMap<>();

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The portal's claim for a start-task link; null while the claim is the waiting viewer
     * contexts, which are drained only when a session takes them.
     */
    private JSONObject claim;

    /**
     * The error's message, or its class's simple name when the message is blank.
     */
    static String message(Throwable error) {
        String text = error.getMessage();
        return text == null || text.isBlank() ? error.getClass().getSimpleName() : text;
    }

    /**
     * Returns true when no context was waiting, so the caller launches the coordinator; a later
     * context with the same id replaces the earlier one.
     */
    static synchronized boolean enqueueViewerContext(JSONObject context) {
        boolean launch = waitingViewerContexts.isEmpty();
        waitingViewerContexts.put(context.optString("id"), context);
        return launch;
    }

    static synchronized void closePendingViewerContext(String assignmentId) {
        waitingViewerContexts.remove(assignmentId);
    }

    private static synchronized JSONArray drainViewerContexts() {
        JSONArray contexts = new JSONArray(waitingViewerContexts.values());
        waitingViewerContexts.clear();
        return contexts;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        if (intent.getBooleanExtra("auto_start", false)) {
            String projectId = intent.getStringExtra("project_id");
            String query = projectId != null ? "projectId=" + Uri.encode(projectId)
                    : "assignmentId=" + Uri.encode(intent.getStringExtra("assignment_id"));
            io.execute(() -> {
                try {
                    JSONObject claimed = callPortal(this, "POST", "/api/v1/mobile/claims?" + query, null);
                    runOnUiThread(() -> {
                        claim = claimed;
                        proceed();
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> fail(message(error)));
                }
            });
        } else if (intent.hasExtra("view_context")) {
            claim = null;
            proceed();
        } else {
            finish();
        }
    }

    /**
     * A running or starting session adopts the claim; otherwise the overlay permission comes
     * first, then the capture consent, each continuing in onActivityResult.
     */
    private void proceed() {
        if (CaptureService.isRunning() || CaptureService.isStarting()) {
            try {
                startService(new Intent(this, CaptureService.class)
                        .setAction("online.ellabex.label.companion.ADOPT_CLAIM")
                        .putExtra("claim", takeClaim().toString()));
            } catch (Exception error) {
                Toast.makeText(this, message(error), Toast.LENGTH_LONG).show();
            }
            finish();
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请允许“冲积扇”显示在其他应用上层，返回后会继续", Toast.LENGTH_LONG).show();
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY);
            return;
        }
        MediaProjectionManager projections = getSystemService(MediaProjectionManager.class);
        startActivityForResult(projections.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    /**
     * Builds the viewer claim as DashboardActivity builds it for ADOPT_CLAIM, from every waiting
     * context, and empties the queue.
     */
    private JSONObject takeClaim() throws JSONException {
        if (claim != null) return claim;
        JSONArray contexts = drainViewerContexts();
        JSONObject first = contexts.length() > 0 ? contexts.getJSONObject(0) : new JSONObject();
        return new JSONObject()
                .put("pipeline", contexts)
                .put("focusOnly", true)
                .put("startAsUpdate", first.optBoolean("startAsUpdate", first.optBoolean("viewer")));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY) {
            if (Settings.canDrawOverlays(this)) proceed();
            else fail("未允许悬浮窗权限，无法进入手机做题");
            return;
        }
        if (requestCode != REQUEST_CAPTURE) return;
        if (resultCode != RESULT_OK || data == null) {
            fail("未允许屏幕截图，无法进入手机做题");
            return;
        }
        try {
            String started = takeClaim().toString();
            CaptureSessionGate.markStarting();
            startForegroundService(new Intent(this, CaptureService.class)
                    .setAction("online.ellabex.label.companion.START")
                    .putExtra("claim", started)
                    .putExtra("result_code", resultCode)
                    .putExtra("result_data", data));
            finish();
        } catch (Exception error) {
            fail(message(error));
        }
    }

    /**
     * Gives up with a toast; waiting viewer contexts go too, so the next view-task link launches
     * a coordinator again.
     */
    private void fail(String text) {
        if (claim == null) drainViewerContexts();
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Calls the portal's API with the stored session cookie and returns its JSON answer; a POST
     * sends png as image/png, or an empty body. A non-2xx status throws.
     */
    static JSONObject callPortal(Context context, String method, String path, byte[] png)
            throws IOException, JSONException {
        String cookie = new SecureSessionStore(context).loadCookie();
        if (cookie == null) throw new IllegalStateException("登录凭据尚未准备好，请稍候再试");
        HttpURLConnection connection = (HttpURLConnection) new URL(PORTAL_URL + path).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Cookie", cookie);
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                if (png != null) connection.setRequestProperty("Content-Type", "image/png");
                try (OutputStream output = connection.getOutputStream()) {
                    if (png != null) output.write(png);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("服务器请求失败（HTTP " + status + "）");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) body.write(buffer, 0, read);
                return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
