/*
 * Test shadow (named in robolectric.properties) for the one part of the WebView provider that
 * Robolectric lacks: FileChooserParams.parseResult, which answers a picked uri, or null when the
 * pick was cancelled or empty.
 */
package online.ellabex.label.companion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResults {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[]{data.getData()};
    }
}
