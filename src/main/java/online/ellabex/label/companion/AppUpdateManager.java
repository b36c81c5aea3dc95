/*
 * Makes the activity unusable until the installed app is at least as new as a remote JSON
 * manifest. check() fetches and parses the manifest on a single worker thread. If the app is
 * current, or the fetch fails, onCurrent runs once; otherwise the Update is stored and a
 * non-cancellable dialog is shown. The dialog's update button first makes sure this package may
 * request installs, then downloads the APK into the cache, checks its size and SHA-256, and opens
 * the system installer. The host must forward onResume and onActivityResult so the dialog comes
 * back and the flow resumes after the settings screen.
 */
package online.ellabex.label.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdateManager {
    private static final String MANIFEST_URL =
            "https://updates.example/downloads/chongjishan-android-latest.json";
    /**
     * Request code for the unknown-sources settings screen; onActivityResult ignores any other
     * code.
     */
    private static final int REQUEST_INSTALL = 0x1005;

    private final Activity activity;
    private final Runnable onCurrent;
    /**
     * A single thread, so the manifest fetch and APK downloads never run at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set only when the manifest reports a newer versionCode; while non-null and not completed,
     * the dialog keeps coming back.
     */
    private Update update;
    /**
     * Non-null while the dialog is built or shown; the dismiss listener clears it so
     * showRequiredUpdate can rebuild it.
     */
    private AlertDialog blockingDialog;
    /**
     * Set once onCurrent has run; from then on showRequiredUpdate does nothing.
     */
    private boolean completed;

    AppUpdateManager(Activity activity, Runnable onCurrent) {
        this.activity = activity;
        this.onCurrent = onCurrent;
    }

    void check() {
        io.execute(() -> {
            try {
                JSONObject json = readJson(MANIFEST_URL);
                // A missing key or a wrong type throws JSONException into the catch, so a
                // malformed manifest counts as current.
                Update candidate = new Update(
                        json.getInt("versionCode"),
                        json.getString("versionName"),
                        json.getString("apkUrl"),
                        json.getLong("bytes"),
                        json.getString("sha256")
                );
                // Example: manifest 12 with installed 12 is current, and 13 forces the update. If
                // package info can't be read, installed is 0, so any positive code forces it.
                if (candidate.versionCode <= installedVersionCode()) {
                    finishCurrent();
                    return;
                }
                update = candidate;
                activity.runOnUiThread(this::showRequiredUpdate);
            } catch (Exception ex) {
                // Network, HTTP and parse failures take the same path as an up-to-date install.
                finishCurrent();
            }
        });
    }

    /**
     * Brings the dialog back on resume if it was dismissed, for example after the installer was
     * opened.
     */
    void onResume() {
        if (update != null && !completed && blockingDialog == null) {
            showRequiredUpdate();
        }
    }

    /**
     * Returns true only for the install-permission request, so the caller knows the result was
     * handled here.
     */
    boolean onActivityResult(int requestCode) {
        if (requestCode != REQUEST_INSTALL) return false;
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            downloadAndInstall();
        } else {
            Toast.makeText(activity, "尚未允许安装更新，最新版安装完成前不能继续使用",
                    Toast.LENGTH_LONG).show();
            showRequiredUpdate();
        }
        return true;
    }

    /**
     * Runs on the UI thread like the other state changes, and the completed check makes onCurrent
     * run at most once.
     */
    private void finishCurrent() {
        activity.runOnUiThread(() -> {
            if (completed) return;
            completed = true;
            onCurrent.run();
            io.shutdown();
        });
    }

    private void showRequiredUpdate() {
        if (activity.isFinishing() || update == null || completed || blockingDialog != null) return;
        blockingDialog = new AlertDialog.Builder(activity)
                .setTitle("必须更新到最新版")
                .setMessage("当前版本 " + installedVersionName() + "，最新版本 "
                        + update.versionName + "。为确保任务格式与服务器一致，更新完成前不能继续使用。")
                .setCancelable(false)
                .setNegativeButton("退出应用", (dialog, which) -> exitApplication())
                .setPositiveButton("更新", null)
                .create();
        // Replacing the positive listener after show keeps the dialog open when the button is
        // tapped, so it is still there if the permission screen returns without a grant.
        blockingDialog.setOnShowListener(ignored -> blockingDialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> ensureInstallPermission()));
        blockingDialog.setOnDismissListener(ignored -> blockingDialog = null);
        blockingDialog.show();
    }

    /**
     * Sends the running CaptureService its CLOSE action before finishing and removing the task.
     */
    private void exitApplication() {
        if (CaptureService.isRunning()) {
            activity.startService(new Intent(activity, CaptureService.class)
                    .setAction("online.ellabex.label.companion.CLOSE"));
        }
        activity.finishAndRemoveTask();
    }

    private void ensureInstallPermission() {
        // If this package may not request installs, opens the unknown-sources settings screen for
        // it and continues in onActivityResult.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, "请允许“冲积扇”安装应用，返回后会继续更新",
                    Toast.LENGTH_LONG).show();
            activity.startActivityForResult(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())), REQUEST_INSTALL);
            return;
        }
        downloadAndInstall();
    }

    private void downloadAndInstall() {
        // Dismissing clears blockingDialog through its listener, so a failed download can show the
        // dialog again.
        if (blockingDialog != null) blockingDialog.dismiss();
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("正在下载最新版");
        progress.setMessage("下载完成并校验后将打开系统安装界面，请勿关闭应用。");
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        io.execute(() -> {
            try {
                // The name is fixed and opened without append, so each attempt overwrites the
                // previous file. The installer gets UpdateApkProvider.uri(activity) with a read
                // grant, not this File.
                File apk = new File(activity.getCacheDir(), "chongjishan-update.apk");
                download(update, apk);
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(UpdateApkProvider.uri(activity),
                                    "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                });
            } catch (Exception ex) {
                // On failure the progress dialog closes, the error is shown, and the update dialog
                // returns so the user can retry.
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    Toast.makeText(activity, "更新包下载或校验失败："
                            + MainActivity.message(ex), Toast.LENGTH_LONG).show();
                    showRequiredUpdate();
                });
            }
        });
    }

    /**
     * Buffers the whole body in memory and decodes it as UTF-8. A non-2xx status makes
     * getInputStream throw.
     */
    private static JSONObject readJson(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        // Asks caches along the way not to serve a stale manifest.
        connection.setRequestProperty("Cache-Control", "no-cache");
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) if (read > 0) output.write(buffer, 0, read);
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Hashes the same bytes it writes, so the digest and the count describe exactly the file on
     * disk.
     */
    private static void download(Update metadata, File target) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(metadata.apkUrl).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(30000);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) continue;
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                total += read;
            }
            // Forces the data to storage before the file is handed to the installer.
            output.getFD().sync();
        } finally {
            connection.disconnect();
        }
        StringBuilder actual = new StringBuilder();
        // Two lowercase hex digits per byte, so byte 0x0a becomes "0a" and the 32-byte digest
        // becomes 64 characters.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value));
        // Both the byte count and the hash must match; equalsIgnoreCase accepts an uppercase
        // manifest hash. A bad file is deleted rather than left in the cache.
        if (total != metadata.bytes || !actual.toString().equalsIgnoreCase(metadata.sha256)) {
            target.delete();
            throw new IllegalStateException("文件大小或 SHA-256 不匹配");
        }
    }

    /**
     * Returns 0 when package info can't be read, which makes any published version look newer.
     */
    private long installedVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
                    .getLongVersionCode();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private String installedVersionName() {
        try {
            String value = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
                    .versionName;
            return value != null ? value : "未知";
        } catch (Exception ignored) {
            return "未知";
        }
    }

    /**
     * Immutable copy of the manifest fields read in check().
     */
    private static final class Update {
        final int versionCode;
        final String versionName;
        final String apkUrl;
        final long bytes;
        final String sha256;

        Update(int versionCode, String versionName, String apkUrl, long bytes, String sha256) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }
}
