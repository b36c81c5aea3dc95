/*
 * Switches Do Not Disturb to priority-only for a session and later undoes it, keeping in private
 * preferences whether this code made the change and which filter was active before. prepare must
 * run first; restore only acts when prepare recorded a takeover.
 */
package online.ellabex.label.companion;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

final class DndSession {
    private static final String PREFS = "managed_dnd_session";
    private static final String MANAGED = "managed";
    private static final String ORIGINAL = "original_filter";
    private DndSession() {}

    static boolean prepare(Context context) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        // Without policy access nothing is recorded and false is returned.
        if (!manager.isNotificationPolicyAccessGranted()) return false;
        int original = manager.getCurrentInterruptionFilter();
        // Only take over when no Do Not Disturb mode is already active.
        boolean managed = original == NotificationManager.INTERRUPTION_FILTER_ALL;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(MANAGED, managed)
                .putInt(ORIGINAL, original)
                .apply();
        if (managed) {
            manager.setInterruptionFilter(NotificationManager
                    .INTERRUPTION_FILTER_PRIORITY);
        }
        return true;
    }

    static void restore(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        if (!preferences.getBoolean(MANAGED, false)) return;
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        // If access was revoked since prepare, the filter is left as is, but the record is still
        // cleared below so a later restore does nothing.
        if (manager.isNotificationPolicyAccessGranted()) {
            manager.setInterruptionFilter(preferences.getInt(
                    ORIGINAL, NotificationManager.INTERRUPTION_FILTER_ALL));
        }
        preferences.edit().clear().apply();
    }
}
