/*
 * Keeps the portal's session cookie pair (cjs_session=...) and this installation's device id in
 * app-private preferences, so a later launch can restore the web session and the native flow can
 * call the portal with it. The device id is a random UUID made on first use and kept.
 */
package online.ellabex.label.companion;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

final class SecureSessionStore {
    private static final String PREFS = "secure_session";
    private static final String COOKIE = "session_cookie";
    private static final String DEVICE_ID = "device_id";

    private final SharedPreferences preferences;

    SecureSessionStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored name=value pair, or null when no session has been saved.
     */
    String loadCookie() {
        return preferences.getString(COOKIE, null);
    }

    void saveCookie(String cookie) {
        preferences.edit().putString(COOKIE, cookie).apply();
    }

    void clearCookie() {
        preferences.edit().remove(COOKIE).apply();
    }

    synchronized String deviceId() {
        String id = preferences.getString(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }
}
