/*
 * Hosts the web dashboard in a locked-down WebView and bridges it to the native capture flow.
 * onCreate runs an update check first, and only its callback builds the WebView, restores the
 * stored session cookie and loads either the dashboard or the login page. Custom-scheme links from
 * the page become intents for MainActivity or CaptureService. Session cookies are copied back to
 * SecureSessionStore after trusted pages load. The static notify methods reach the current
 * instance through a weak reference and push CustomEvents into the page. The two nativeCoordinator
 * flags carry state from a task launch to the next onResume and onStop.
 */
package online.ellabex.label.companion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DashboardActivity extends Activity {
    /**
     * Request code for the web file chooser, matched in onActivityResult.
     */
    private static final int REQUEST_FILE = 3001;
    private static final String DASHBOARD_URL = "https://portal.example/dashboard";
    private WebView webView;
    private SecureSessionStore sessions;
    private ValueCallback<Uri[]> fileCallback;
    private AppUpdateManager updates;
    /**
     * Set when a native task screen is launched from here, so onStop skips the background notice
     * and onResume can decide on a reload.
     */
    private boolean nativeCoordinatorOpen;
    /**
     * Remembers whether that launch opened an existing task; if so, onResume keeps the page as is
     * rather than reloading.
     */
    private boolean nativeExistingTaskOpen;
    /**
     * A weak reference, so the static notify methods can reach the visible dashboard without
     * keeping a destroyed activity alive; each onCreate replaces it.
     */
    private static WeakReference<DashboardActivity> activeDashboard = new WeakReference<>(null);

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        activeDashboard = new WeakReference<>(this);
        // The dashboard is built only from the update manager's callback, so nothing loads until
        // the update check lets it proceed.
        updates = new AppUpdateManager(this, this::startDashboard);
        updates.check();
    }

    private void startDashboard() {
        // Guards against a second callback or a callback after finish() rebuilding the WebView.
        if (webView != null || isFinishing()) return;
        sessions = new SecureSessionStore(this);
        String sessionCookie = sessions.loadCookie();
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(244, 248, 252));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUserAgentString(settings.getUserAgentString() + " ChongjishanAndroid/1.3.12");
        WebView.setWebContentsDebuggingEnabled(false);
        webView.setWebViewClient(new TrustedDashboardClient());
        webView.setWebChromeClient(new DashboardChromeClient());
        FrameLayout safeArea = new FrameLayout(this);
        safeArea.setBackgroundColor(Color.rgb(244, 248, 252));
        safeArea.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Pads the container by the system bars and cutout so page content is not drawn under
        // them; API 30+ uses the typed Insets, older levels the legacy per-side getters.
        safeArea.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets systemBars = windowInsets.getInsets(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            } else {
                view.setPadding(
                        windowInsets.getSystemWindowInsetLeft(),
                        windowInsets.getSystemWindowInsetTop(),
                        windowInsets.getSystemWindowInsetRight(),
                        windowInsets.getSystemWindowInsetBottom());
            }
            // Returns the insets unconsumed so child views still receive them.
            return windowInsets;
        });
        setContentView(safeArea);
        safeArea.requestApplyInsets();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, false);
        // No stored session: open the login page with this device's id in the query instead of the
        // dashboard.
        if (sessionCookie == null) {
            webView.loadUrl("https://portal.example/?androidDeviceId=" + sessions.deviceId());
            return;
        }
        // Restores the saved cookie with Secure, HttpOnly and Lax attributes; the dashboard only
        // loads after the asynchronous set reports success, and a rejected cookie clears
        // everything and falls back to login.
        cookies.setCookie("https://portal.example",
                sessionCookie + "; Path=/; Secure; HttpOnly; SameSite=Lax", accepted -> {
                    cookies.flush();
                    if (!accepted) {
                        returnToLogin();
                        return;
                    }
                    if (webView != null) webView.loadUrl(DASHBOARD_URL);
                });
    }

    /**
     * Wipes every WebView cookie and flushes, so the removal reaches storage and a later load
     * starts signed out.
     */
    static void clearWebSession() {
        CookieManager manager = CookieManager.getInstance();
        manager.removeAllCookies(null);
        manager.flush();
    }

    /**
     * A URL is trusted only with the https scheme and exactly the portal host, both compared
     * case-insensitively; subdomains and http fail.
     */
    private boolean trusted(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && "portal.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Returns true when the URL used the app's custom scheme with a known host and was handled
     * here (including when it failed with a toast); false hands the URL back to normal navigation.
     */
    private boolean openNativeTask(Uri uri) {
        if (!"chongjishan".equalsIgnoreCase(uri.getScheme())) return false;
        if ("view-task".equalsIgnoreCase(uri.getHost())) {
            try {
                // Any problem here, such as a missing or malformed context, no id, or an id that
                // is not a UUID, is caught below and shown as a toast, with the URL still
                // consumed.
                JSONObject context = new JSONObject(uri.getQueryParameter("context"));
                String id = context.getString("id");
                UUID.fromString(id);
                // Builds a relative QR path from the id, for example viewer=true gives
                // /api/v1/mobile/viewer-tasks/<id>/product-qr, otherwise /tasks/<id>/product-qr.
                context.put("qrImageUrl", "/api/v1/mobile/" + (context.optBoolean("viewer")
                        ? "viewer-tasks/" : "tasks/") + id + "/product-qr");
                // The current web session must be saved before native code takes over the task.
                if (!saveCurrentWebSession()) throw new IllegalStateException("登录凭据尚未准备好，请稍候重新打开任务");
                // A running or starting capture service takes the task as a single-item focus
                // claim instead of opening MainActivity; startAsUpdate falls back to the viewer
                // flag.
                if (CaptureService.isRunning() || CaptureService.isStarting()) {
                    startService(new Intent(this, CaptureService.class)
                            .setAction("online.ellabex.label.companion.ADOPT_CLAIM")
                            .putExtra("claim", new JSONObject()
                                    .put("pipeline", new JSONArray().put(context))
                                    .put("focusOnly", true)
                                    .put("startAsUpdate", context.optBoolean("startAsUpdate",
                                            context.optBoolean("viewer")))
                                    .toString()));
                    return true;
                }
                // The context is queued first; MainActivity is started only when the queue call
                // says it should be launched.
                boolean launchCoordinator = MainActivity.enqueueViewerContext(context);
                nativeCoordinatorOpen = true;
                nativeExistingTaskOpen = true;
                if (launchCoordinator) {
                    startActivity(new Intent(this, MainActivity.class).putExtra("view_context", context.toString()));
                }
                return true;
            } catch (Exception error) {
                Toast.makeText(this, MainActivity.message(error), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        if ("close-task".equalsIgnoreCase(uri.getHost())) {
            String assignmentId = uri.getQueryParameter("assignmentId");
            // Closes the pending viewer context, and also tells the capture service when it is
            // running or starting.
            MainActivity.closePendingViewerContext(assignmentId);
            if (CaptureService.isRunning() || CaptureService.isStarting()) {
                startService(new Intent(this, CaptureService.class)
                        .setAction("online.ellabex.label.companion.CLEAR_TASK_CONTEXT")
                        .putExtra("assignment_id", assignmentId));
            }
            return true;
        }
        if ("capture-return".equalsIgnoreCase(uri.getHost())) {
            startService(new Intent(this, CaptureService.class)
                    .setAction("online.ellabex.label.companion.CAPTURE_RETURN")
                    .putExtra("assignment_id", uri.getQueryParameter("assignmentId")));
            return true;
        }
        if ("focus-task".equalsIgnoreCase(uri.getHost())) {
            startService(new Intent(this, CaptureService.class)
                    .setAction("online.ellabex.label.companion.FOCUS_TASK")
                    .putExtra("assignment_id", uri.getQueryParameter("assignmentId")));
            return true;
        }
        if ("script".equalsIgnoreCase(uri.getHost())) {
            String action = uri.getQueryParameter("action");
            startService(new Intent(this, CaptureService.class).setAction(
                    "start".equalsIgnoreCase(action)
                            ? "online.ellabex.label.companion.RESUME" : "online.ellabex.label.companion.PAUSE"));
            return true;
        }
        if ("sync-task".equalsIgnoreCase(uri.getHost())) {
            startService(new Intent(this, CaptureService.class)
                    .setAction("online.ellabex.label.companion.DROP_TASK")
                    .putExtra("assignment_id", uri.getQueryParameter("assignmentId")));
            return true;
        }
        // Any other host on the custom scheme is not handled.
        if (!"start-task".equalsIgnoreCase(uri.getHost())) return false;
        if (!saveCurrentWebSession()) {
            Toast.makeText(this, "登录凭据尚未准备好，请稍候再试", Toast.LENGTH_LONG).show();
            return true;
        }
        String projectId = uri.getQueryParameter("projectId");
        String assignmentId = uri.getQueryParameter("assignmentId");
        // projectId wins over assignmentId; if both are missing the null id fails UUID parsing and
        // is reported as invalid.
        String taskId = projectId != null ? projectId : assignmentId;
        try { UUID.fromString(taskId); } catch (Exception invalid) {
            Toast.makeText(this, "项目编号无效，无法进入手机做题", Toast.LENGTH_LONG).show();
            return true;
        }
        Intent launch = new Intent(this, MainActivity.class)
                .putExtra("auto_start", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (projectId != null) launch.putExtra("project_id", projectId);
        else launch.putExtra("assignment_id", assignmentId);
        nativeCoordinatorOpen = true;
        // Only an assignment launch counts as an existing task, so returning from a project launch
        // reloads the page.
        nativeExistingTaskOpen = assignmentId != null;
        startActivity(launch);
        return true;
    }

    /**
     * Copies the live cookie into SecureSessionStore; false when there is no session cookie or
     * saving throws.
     */
    private boolean saveCurrentWebSession() {
        String cookie = CookieManager.getInstance().getCookie("https://portal.example");
        String session = extractSessionCookie(cookie);
        if (session == null) return false;
        try { sessions.saveCookie(session); return true; }
        catch (Exception error) { return false; }
    }

    private void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception unavailable) {
            Toast.makeText(this, "手机没有可打开该链接的应用", Toast.LENGTH_LONG).show();
        }
    }

    private void returnToLogin() {
        sessions.clearCookie();
        clearWebSession();
        if (webView != null) webView.loadUrl("https://portal.example/?androidDeviceId=" + sessions.deviceId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the update manager says it handled the request code, the result is not treated as a
        // file pick.
        if (updates != null && updates.onActivityResult(requestCode)) return;
        if (requestCode == REQUEST_FILE && fileCallback != null) {
            // A cancelled pick parses to null and is still passed back, so the page's file input
            // is released.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and only leaves the activity when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // A pending chooser is answered with null so the page is not left waiting after the
        // activity is gone.
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        if (webView != null) { webView.stopLoading(); webView.destroy(); webView = null; }
        super.onDestroy();
    }

    /**
     * Returns the whole name=value pair, e.g. "a=1; cjs_session=xyz" gives "cjs_session=xyz", or
     * null when the cookie is absent.
     */
    private static String extractSessionCookie(String cookies) {
        if (cookies == null) return null;
        for (String part : cookies.split(";")) {
            String value = part.trim();
            if (value.startsWith("cjs_session=")) return value;
        }
        return null;
    }

    private final class TrustedDashboardClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Custom-scheme links are intercepted only for main-frame navigations; trusted portal
            // URLs stay in the WebView, other main-frame URLs go to an outside app, and other
            // subframe loads are blocked.
            if (request.isForMainFrame() && openNativeTask(uri)) return true;
            if (trusted(uri)) return false;
            if (request.isForMainFrame()) openExternal(uri);
            return true;
        }
        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Uri uri = Uri.parse(url);
            if (!trusted(uri)) return;
            // After each trusted page load the session cookie is saved again so the stored copy
            // stays current; a dashboard page without a session sends the user back to login.
            String cookie = CookieManager.getInstance().getCookie("https://portal.example");
            String session = extractSessionCookie(cookie);
            if (session != null) {
                try { sessions.saveCookie(session); } catch (Exception ignored) {}
            } else if ("/dashboard".equals(uri.getPath())) {
                returnToLogin();
            }
        }
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                  WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only main-frame 401 or 403 responses end the session; failing subresources do not.
            if (request.isForMainFrame() && (errorResponse.getStatusCode() == 401
                    || errorResponse.getStatusCode() == 403)) {
                Toast.makeText(DashboardActivity.this, "登录已失效，请重新登录", Toast.LENGTH_LONG).show();
                returnToLogin();
            }
        }
    }
    private final class DashboardChromeClient extends WebChromeClient {
        @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                                   FileChooserParams fileChooserParams) {
            // A newer chooser request first answers the previous callback with null, since only
            // one can be held.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            Intent choose = fileChooserParams.createIntent();
            choose.addCategory(Intent.CATEGORY_OPENABLE);
            // The chooser is narrowed to openable images whatever the page asked for.
            choose.setType("image/*");
            try { startActivityForResult(choose, REQUEST_FILE); }
            catch (Exception error) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
                Toast.makeText(DashboardActivity.this, "无法打开手机文件选择器", Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (updates != null) updates.onResume();
        // The page is told about every resume, and only a return from a new native task reloads
        // it, after a 250 ms delay.
        sendWebEvent("cjs-native-resume", new JSONObject());
        if (nativeCoordinatorOpen && webView != null) {
            nativeCoordinatorOpen = false;
            boolean keepHistoryEditor = nativeExistingTaskOpen;
            nativeExistingTaskOpen = false;
            if (!keepHistoryEditor) {
                webView.postDelayed(webView::reload, 250);
            }
        }
    }

    static void notifyTaskImage(String assignmentId, JSONObject uploaded) {
        DashboardActivity dashboard = activeDashboard.get();
        if (dashboard == null) return;
        try {
            dashboard.sendWebEvent("cjs-native-task-image", new JSONObject()
                    .put("assignmentId", assignmentId)
                    .put("images", new JSONArray().put(uploaded)));
        } catch (Exception ignored) {}
    }

    static void notifyTaskChanged(String assignmentId) {
        DashboardActivity dashboard = activeDashboard.get();
        if (dashboard == null) return;
        try {
            dashboard.sendWebEvent("cjs-native-task-updated", new JSONObject()
                    .put("assignmentId", assignmentId));
        } catch (Exception ignored) {}
    }

    static void notifyForegroundTask(TaskItem task, boolean recalled, String retiredId) {
        DashboardActivity dashboard = activeDashboard.get();
        if (dashboard == null) return;
        try {
            // A null task is sent as JSON null so the page receives an explicit empty task.
            dashboard.sendWebEvent("cjs-native-foreground", new JSONObject()
                    .put("task", task == null ? JSONObject.NULL : task.json())
                    .put("recalled", recalled)
                    .put("retiredId", retiredId));
        } catch (Exception ignored) {}
    }

    private void sendWebEvent(String name, JSONObject detail) {
        // Runs on the UI thread because WebView may only be used there; events go only to a loaded
        // trusted page.
        runOnUiThread(() -> {
            if (webView == null || webView.getUrl() == null
                    || !trusted(Uri.parse(webView.getUrl()))) return;
            // JSONObject.quote makes the name a JavaScript string literal and the detail is
            // inserted as JSON text, producing window.dispatchEvent(new
            // CustomEvent("name",{detail:{...}})).
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent("
                    + JSONObject.quote(name) + ",{detail:" + detail + "}))", null);
        });
    }

    @Override protected void onStart() {
        super.onStart();
        if (CaptureService.isRunning()) {
            startService(new Intent(this, CaptureService.class)
                    .setAction("online.ellabex.label.companion.APP_FOREGROUND"));
        }
    }

    @Override protected void onStop() {
        // Rotation and the hand-off to a native task screen do not count as the app going to the
        // background.
        if (!isChangingConfigurations() && !nativeCoordinatorOpen
                && CaptureService.isRunning()) {
            startService(new Intent(this, CaptureService.class)
                    .setAction("online.ellabex.label.companion.APP_BACKGROUND"));
        }
        super.onStop();
    }
}
