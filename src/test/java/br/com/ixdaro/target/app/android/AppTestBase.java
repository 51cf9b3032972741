/*
 * Base for Robolectric tests that drive the real screens against a local ContentServer started for
 * each test. resetApp wipes the app folder, clears LoginActivity's static login state, and points
 * AppConstants.serverHost and serverPort at the new server, so the login requests reach it.
 * stopServer ends the server after each test. The helpers type and submit a login, run the main
 * looper until async results arrive, read the latest dialog, and build activities through their
 * lifecycle.
 */
package br.com.ixdaro.target.app.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.MainViewActivity;

import contentserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Each test starts with an empty app folder, no session, and the content server replacement on
 * 127.0.0.1 with the sample data. As on a device, windows start in touch mode, external storage is
 * mounted and the storage setting points at the folder above pathAppRoot.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PROFESSOR = "professor@escola.example";
    protected static final String PROFESSOR_KEY = "chave123";
    /**
     * Used as the institution uuid in the metadata the tests build.
     */
    protected static final String INSTITUTION_UUID = "1a5e7c00-0000-4000-8000-000000000007";

    protected ContentServer server;
    protected File root;

    @Before
    public void resetApp() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = new File(AppConstants.pathAppRoot);
        // Deleted before mkdirs so files left by an earlier test never leak into the next one.
        FileUtils.deleteQuietly(root);
        root.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("op_select_storage", root.getParent()).commit();
        // These statics outlive a test in the same JVM, so they are reset by hand; otherwise a
        // login in one test would leave the next test logged in.
        LoginActivity.isLoggedIn = false;
        LoginActivity.targetAppLogin = null;
        LoginActivity.gateway = null;
        LoginActivity.gatewayLogin = null;
        // The port the server reports is copied into serverPort below, so LoginTask's login URL
        // reaches this server.
        server = ContentServer.start("127.0.0.1", 0, new File("stubs/data"));
        AppConstants.serverHost = "127.0.0.1";
        AppConstants.serverPort = server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where tasks and threads post their results, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of idle plus a 50 ms sleep, about 10 seconds, giving background
        // threads time to post to the main looper.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs work posted during the final sleep; if the condition is still false,
        // the test fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The message of the latest dialog, or "" when none has shown. */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into the text "null", not "".
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Types the account on the login screen and taps the login button. */
    protected static LoginActivity typeLogin(String email, String key) {
        // setup runs create, start and resume, so the views exist before they are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtFieldLogin)).setText(email);
        ((EditText) login.findViewById(R.id.txtFieldSenha)).setText(key);
        login.findViewById(R.id.btnEntrar).performClick();
        return login;
    }

    /** Logs in online through the login screen and opens the main screen it asks for. */
    protected static MainViewActivity loginOnline(String email, String key) throws InterruptedException {
        LoginActivity login = typeLogin(email, key);
        // Success is detected by the intent that LoginTask.onPostExecute starts; a failed login
        // starts none and times out. peek leaves the intent in place for getNextStartedActivity
        // below.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return open(MainViewActivity.class, shadowOf(login).getNextStartedActivity());
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idles once so work posted during setup has run before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
