/*
 * Checks the page viewer. It must load the index extra as a file URL, take the action bar title
 * from the metadata, and show the progress bar only while a page loads. Its menu must drive
 * back/forward, the keep-screen-on setting, settings, the website and exit. A second test logs in
 * for real and checks that exit ends the session on the server, so the old cookie is rejected
 * afterwards.
 */
package br.com.ixdaro.target.app.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;

import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.HttpClient;
import br.com.ixdaro.target.app.android.view.BrowserActivity;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

public class BrowserTest extends AppTestBase {

    /**
     * Builds a viewer through setup with an index path and a sample MetaDados from MainScreenTest;
     * it is logged in only if the test logged in first.
     */
    static ActivityController<BrowserActivity> browser() {
        return Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("index", "/c/index.html")
                .putExtra("metaDado", MainScreenTest.meta(MainScreenTest.MARCO, "Offline de Março", "full", INSTITUTION_UUID))).setup();
    }

    /**
     * Leaving must start LoginActivity with exactly CLEAR_TOP, finish the viewer and leave
     * isLoggedIn false.
     */
    static void assertBackToLogin(BrowserActivity b) {
        Intent i = shadowOf(b).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());
        assertTrue(b.isFinishing());
        assertFalse(LoginActivity.isLoggedIn);
    }

    /**
     * Writes the preference, then pauses and resumes so the activity applies it, and returns only
     * the flag bit: FLAG_KEEP_SCREEN_ON when set, 0 when not.
     */
    static int keepScreenOn(ActivityController<BrowserActivity> c, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putBoolean("op_keep_screen_on", on).commit();
        return c.pause().resume().get().getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    @Test
    public void showsPageWithMenuAndKeepScreenOn() {
        ActivityController<BrowserActivity> c = browser();
        BrowserActivity b = c.get();
        WebView web = b.findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(web);
        // The index extra "/c/index.html" is expected to load as this file URL.
        String url = "file:///c/index.html";
        assertEquals(url, shadow.getLastLoadedUrl());
        assertEquals("Offline de Março", b.getActionBar().getTitle());
        shadow.getWebViewClient().onPageStarted(web, url, null);
        View bar = b.findViewById(R.id.progressUrl);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar lies over the top of the page while it loads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(web.getTop(), bar.getTop());
        shadow.getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, b.findViewById(R.id.progressUrl).getVisibility());
        // Two history entries give both back and forward something to act on.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory("file:///c/a.html");
        shadowOf(b).clickMenuItem(R.id.back);
        shadowOf(b).clickMenuItem(R.id.forward);
        // The product is 1 only if each was invoked exactly once; 1×1 passes, while 2×0 or 0×1
        // fails.
        assertEquals(1, shadow.getGoBackInvocations() * shadow.getGoForwardInvocations());

        assertEquals(LayoutParams.FLAG_KEEP_SCREEN_ON, keepScreenOn(c, true));
        assertEquals(0, keepScreenOn(c, false));
        shadowOf(b).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), MainScreenTest.started(b));
        shadowOf(b).clickMenuItem(R.id.sobre_browser);
        assertEquals(Uri.parse(AppConstants.urlWebsite), shadowOf(b).getNextStartedActivity().getData());
        shadowOf(b).clickMenuItem(R.id.sair_browser);
        assertBackToLogin(b);
    }

    @Test
    public void sairLogsOutOnTheServer() throws Exception {
        loginOnline(PROFESSOR, PROFESSOR_KEY);
        // Builds the years URL from the gateway path received at login; the request below with the
        // session cookie proves the session is live before leaving.
        String years = "http://127.0.0.1:" + server.getPort() + AppConstants.pathYearsAll + "/" + LoginActivity.gateway.getPath();
        Map<String, String> cookie = Map.of("JSESSIONID", LoginActivity.gatewayLogin.getSessionId());
        // request accepts null headers; only the cookie map is required.
        assertEquals(200, HttpClient.request(years, null, cookie).getInt("statusCode"));
        BrowserActivity b = browser().get();
        shadowOf(b).clickMenuItem(R.id.sair_browser);
        assertEquals("Deseja realmente sair?", shadowOf(MainScreenTest.dialog()).getMessage());
        MainScreenTest.yesAndWait();
        // Runs the looper until LogoutTask's onPostExecute has finished the viewer, which happens
        // only after the logout request returned.
        waitFor(b::isFinishing);
        assertBackToLogin(b);
        // The same cookie now gets 401, showing that the server ended the session and not just the
        // app forgetting it.
        assertEquals(401, HttpClient.request(years, null, cookie).getInt("statusCode"));
    }
}
