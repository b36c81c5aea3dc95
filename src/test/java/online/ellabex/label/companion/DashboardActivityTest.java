/*
 * Checks how DashboardActivity keeps the portal session between SecureSessionStore and the
 * WebView's CookieManager: which page a launch opens, when a finished page stores the cookie, and
 * when the session is ended and the login page, carrying this device's id, is loaded again.
 */
package online.ellabex.label.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest extends Flows {
    @Test
    public void launchWithoutSessionOpensLoginWithThisDevicesId() throws Exception {
        dashboard(false);
        // Without a stored cookie the start page is the login page with SecureSessionStore's
        // device id appended.
        assertEquals(LOGIN_PREFIX + new SecureSessionStore(app()).deviceId(), webView(dashboard).getUrl());
    }

    @Test
    public void launchWithStoredSessionRestoresCookieAndOpensDashboard() throws Exception {
        dashboard(true);
        String stored = new SecureSessionStore(app()).loadCookie();
        assertEquals("https://portal.example/dashboard", webView(dashboard).getUrl());
        // The stored cookie is put back into CookieManager for the portal before the dashboard
        // loads.
        assertTrue(CookieManager.getInstance().getCookie("https://portal.example").contains(stored));
    }

    @Test
    public void trustedPageKeepsSessionAndUntrustedOneDoesNot() throws Exception {
        dashboard(false);
        WebView web = webView(dashboard);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String session = stub.login();
        CookieManager.getInstance().setCookie("https://portal.example", session);
        // A page finished over plain http leaves the store empty; the same page over https saves
        // the cookie.
        client.onPageFinished(web, "http://portal.example/tasks");
        assertNull(new SecureSessionStore(app()).loadCookie());
        client.onPageFinished(web, "https://portal.example/tasks");
        assertEquals(session, new SecureSessionStore(app()).loadCookie());
    }

    @Test
    public void mainFrame401Or403EndsSessionButSubresourceDoesNot() throws Exception {
        for (int status : new int[]{401, 403}) {
            dashboard(true);
            WebView web = webView(dashboard);
            WebViewClient client = shadowOf(web).getWebViewClient();
            WebResourceResponse denied = new WebResourceResponse("text/html", "utf-8", status, "Denied", null, null);
            // An error on a subresource keeps the stored cookie; the main-frame error ends the
            // session, sends the page to login and shows an expired-login toast.
            client.onReceivedHttpError(web, request("https://portal.example/api/x", false), denied);
            assertTrue(new SecureSessionStore(app()).loadCookie() != null);
            client.onReceivedHttpError(web, request("https://portal.example/dashboard", true), denied);
            assertNull(new SecureSessionStore(app()).loadCookie());
            assertTrue(web.getUrl().startsWith(LOGIN_PREFIX));
            assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void dashboardPageWithoutCookieReturnsToLogin() throws Exception {
        dashboard(true);
        // With the web cookies cleared, a finished dashboard page drops the stored cookie too and
        // goes back to login.
        DashboardActivity.clearWebSession();
        WebView web = webView(dashboard);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://portal.example/dashboard");
        assertNull(new SecureSessionStore(app()).loadCookie());
        assertTrue(web.getUrl().startsWith(LOGIN_PREFIX));
    }
}
