/*
 * Robolectric tests of the login screen: online login through the test content server, offline
 * login from the accounts saved in users.json, the error dialogs, the list of saved accounts under
 * the e-mail field, the visitor button and keyboard handling. typeLogin and open come from the
 * base class and bring up the screen, and startedActivity reads which screen it opened next.
 * Logins that run in the background are awaited by peeking at the started intent before it is
 * consumed. Tests reach the offline paths by clearing the shadowed active network, and check
 * results through LoginActivity's static fields and OfflineStorage.
 */
package br.com.ixdaro.target.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.MainViewActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class LoginScreenTest extends AppTestBase {

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call sees a later
     * start. Returns the started class name, or null when the screen started nothing.
     */
    private static String startedActivity(LoginActivity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void onlineLoginSavesTheAccountAndOpensTheMainScreen() throws Exception {
        LoginActivity login = typeLogin(PROFESSOR, PROFESSOR_KEY);
        // peekNextStartedActivity leaves the intent in place, so startedActivity can still read it
        // after the wait.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainViewActivity.class.getName(), startedActivity(login));
        assertTrue(LoginActivity.isLoggedIn);
        // The session's gateway points at the test server's port.
        assertEquals(server.getPort(), LoginActivity.gateway.getPort());
        // Online login stores the account together with the test institution's UUID.
        assertEquals(INSTITUTION_UUID, OfflineStorage.findLogin(PROFESSOR, PROFESSOR_KEY).getUuidInstituicao());

        // A second account is appended to users.json, and logging in again adds no copy.
        LoginActivity visitor = typeLogin(AppConstants.visitorEmail, AppConstants.visitorKey);
        waitFor(() -> shadowOf(visitor).peekNextStartedActivity() != null);
        // Two logins with different e-mails give two saved accounts.
        assertEquals(2, OfflineStorage.loadLogins().size());
        LoginActivity.isLoggedIn = false;
        // Starts over from a users.json holding only the professor, then logs in again. The count
        // stays at one, so a known account is not appended twice.
        OfflineStorage.usersFile.delete();
        OfflineStorage.saveUser(PROFESSOR, PROFESSOR_KEY, "Escola Estadual Exemplo", INSTITUTION_UUID);
        LoginActivity again = typeLogin(PROFESSOR, PROFESSOR_KEY);
        assertEquals(MainViewActivity.class.getName(), startedActivity(again));
        assertEquals(1, OfflineStorage.loadLogins().size());
    }

    @Test
    public void loginErrorsAreShown() throws Exception {
        // A key of only a space counts as empty and gives the check-fields message.
        typeLogin(PROFESSOR, " ");
        assertEquals(AppConstants.messageCheckFields, dialogMessage());

        LoginActivity login = typeLogin(PROFESSOR, "errada");
        // A wrong key is refused by the server, and the refusal is shown as a dialog; the wait
        // covers the background request.
        waitFor(() -> "Não autorizado".equals(dialogMessage()));
        assertNull(startedActivity(login));
        assertFalse(LoginActivity.isLoggedIn);
        // A failed login writes no users.json.
        assertFalse(OfflineStorage.usersFile.exists());

        Context context = RuntimeEnvironment.getApplication();
        // With no network and no saved account, only online login could succeed, and its message
        // is shown.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        typeLogin(PROFESSOR, PROFESSOR_KEY);
        assertEquals("Uma conexão com a internet é necessaria para autenticar esse usuário", dialogMessage());

        // A users.json that is not valid JSON gives a read error instead of a login. The network
        // is still off, so the saved accounts are what gets read.
        FileUtils.writeStringToFile(OfflineStorage.usersFile, "{", "UTF-8");
        typeLogin(PROFESSOR, PROFESSOR_KEY);
        assertEquals("Erro ao ler as contas salvas", dialogMessage());
    }

    @Test
    public void offlineLoginUsesTheSavedAccount() throws Exception {
        // With a saved account and no network, login runs from users.json alone.
        OfflineStorage.saveUser(PROFESSOR, PROFESSOR_KEY, "Escola Estadual Exemplo", INSTITUTION_UUID);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        LoginActivity login = typeLogin(PROFESSOR, PROFESSOR_KEY);

        assertEquals(MainViewActivity.class.getName(), startedActivity(login));
        assertEquals(INSTITUTION_UUID, LoginActivity.targetAppLogin.getUuidInstituicao());
        // The offline login takes the institution from the saved account but opens no server
        // session, so isLoggedIn stays false.
        assertFalse(LoginActivity.isLoggedIn);
    }

    @Test
    public void savedAccountsFillTheFieldsAndAreRemoved() throws Exception {
        OfflineStorage.saveUser(PROFESSOR, PROFESSOR_KEY, "Escola Estadual Exemplo", INSTITUTION_UUID);
        // Both saved accounts share one institution, whose folder gets a full subfolder so its
        // removal can be checked.
        OfflineStorage.appendUser(AppConstants.visitorEmail, AppConstants.visitorKey, "Escola Estadual Exemplo", INSTITUTION_UUID);
        File institutionDir = new File(Environment.getExternalStorageDirectory() + AppConstants.appFolderName, INSTITUTION_UUID);
        new File(institutionDir, "full").mkdirs();

        LoginActivity login = open(LoginActivity.class, null);
        EditText email = login.findViewById(R.id.txtFieldLogin);
        EditText key = login.findViewById(R.id.txtFieldSenha);
        ListView list = login.findViewById(R.id.listEmails);
        View listBox = login.findViewById(R.id.listEmailsView);
        // The e-mail field has focus as the screen opens, so the saved accounts show at once.
        assertTrue(email.isFocused());
        // Tells the shadow which view is focused, so the activity's getCurrentFocus returns the
        // e-mail field.
        shadowOf(login).setCurrentFocus(email);
        assertEquals(View.VISIBLE, listBox.getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        // Picking the second account fills both fields with it and hides the list; tapping the
        // field shows the list again.
        list.performItemClick(null, 1, 1);
        assertEquals(AppConstants.visitorEmail, email.getText().toString());
        assertEquals(AppConstants.visitorKey, key.getText().toString());
        assertEquals(View.INVISIBLE, listBox.getVisibility());
        email.performClick();
        assertEquals(View.VISIBLE, listBox.getVisibility());

        // Removing one account keeps the other, and the institution's folder while it is in use.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertNull(OfflineStorage.findLogin(PROFESSOR, PROFESSOR_KEY));
        assertEquals(AppConstants.visitorEmail, OfflineStorage.loadLogins().get(0).getEmail());
        // The folder stays because the visitor account still uses that institution.
        assertTrue(institutionDir.exists());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the institution's last account also deletes its folder.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertFalse(institutionDir.exists());
    }

    @Test
    public void visitorButtonFillsTheVisitorAccount() {
        LoginActivity login = open(LoginActivity.class, null);
        // The btnTeste button fills both fields with the visitor account.
        login.findViewById(R.id.btnTeste).performClick();
        assertEquals(AppConstants.visitorEmail, ((EditText) login.findViewById(R.id.txtFieldLogin)).getText().toString());
        assertEquals(AppConstants.visitorKey, ((EditText) login.findViewById(R.id.txtFieldSenha)).getText().toString());
    }

    @Test
    public void enterMovesToTheKeyLogsInAndTheBackgroundHidesTheKeyboard() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        EditText email = login.findViewById(R.id.txtFieldLogin);
        EditText key = login.findViewById(R.id.txtFieldSenha);
        // The window gives the e-mail field focus as the screen opens, so a tap on the background
        // before any field is touched finds a focused view.
        assertEquals(email, login.getWindow().getDecorView().findFocus());
        // Set as current focus so that the first background tap runs its path for a focused view.
        shadowOf(login).setCurrentFocus(email);
        login.findViewById(R.id.fundoLogin).performClick();
        // With no view focused, a tap on the background does nothing.
        shadowOf(login).setCurrentFocus(null);
        login.findViewById(R.id.fundoLogin).performClick();
        // With no saved accounts, a tap on the field shows an empty list that covers nothing.
        email.performClick();
        // Runs the pending main-looper work so that the list box has been laid out before its
        // height is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, login.findViewById(R.id.listEmailsView).getHeight());

        email.setText(PROFESSOR);
        // Done on the e-mail field moves focus to the key field.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(key.isFocused());

        InputMethodManager keyboard = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard for the key field so the background tap can be seen hiding it.
        keyboard.showSoftInput(key, 0);
        shadowOf(login).setCurrentFocus(key);
        login.findViewById(R.id.fundoLogin).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        key.setText(PROFESSOR_KEY);
        // Done on the key field submits the login, which finishes in the background.
        key.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainViewActivity.class.getName(), startedActivity(login));
    }
}
