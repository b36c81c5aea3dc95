/*
 * Test shadow of WebView (named in robolectric.properties) that keeps every script the dashboard
 * evaluates, so a test can read each event sent to the page, not only the last.
 */
package online.ellabex.label.companion;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageEvents extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    static String last(String event) {
        String found = null;
        for (String script : scripts) if (script.contains("\"" + event + "\"")) found = script;
        return found;
    }
}
