/*
 * Robolectric tests of the main screen's saved-files tab and of the main screen's life cycle. save
 * writes downloads straight into OfflineStorage, and main logs in and builds the main activity
 * from the intent the login screen started, keeping its controller for state saving and
 * configuration changes. rows, tap and details read and drive the list and the details pane.
 * yesAndWait and waitTasks confirm a dialog and then poll until no progress dialog is showing,
 * which marks background work as done. The tests cover filtering, opening, deleting, the menu and
 * back key, the upkeep run at start-up, and recovery of the static login after recreation.
 */
package br.com.ixdaro.target.app.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.SearchView;

import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.view.BrowserActivity;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.MainViewActivity;
import br.com.ixdaro.target.app.android.view.SettingsActivity;
import br.com.ixdaro.target.app.android.view.fragments.DetailsFragment;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

public class MainScreenTest extends AppTestBase {

    /**
     * Fixed offline UUIDs, reused across tests so that dir can find each saved download again.
     */
    static final String MARCO = "0ff10000-2014-4000-8000-000000000001", ABRIL = "0ff10000-2014-4000-8000-000000000002",
            FISICA = "9e500000-2014-4000-8000-000000000001";

    /**
     * Only the UUID, name, type and institution vary; the other fields are fixed, with an empty
     * image-size list.
     */
    static MetaDados meta(String uuid, String name, String type, String inst) {
        return new MetaDados(null, 7, 2014, inst, uuid, "EEE", "Escola Estadual Exemplo", "2014-03-10T08:00:00.000-0300",
                name, "2014-03-14T18:00:00.000-0300", type, 2048L, new ArrayList<Long>(), 0);
    }

    /**
     * The test institution's folder under the app root, inside which downloads are stored by type.
     */
    static final String BASE = AppConstants.pathAppRoot + "/" + INSTITUTION_UUID;

    static String dir(String uuid) {
        // The lookup needs only the UUID and institution, which this minimal record carries; an
        // unknown download gives an empty string.
        return OfflineStorage.findDirectory(meta(uuid, "", "", INSTITUTION_UUID));
    }

    /** Saves a download as the details pane does; a ready one gets its index.html. */
    static void save(String uuid, String name, String type, boolean ready) throws Exception {
        OfflineStorage.saveMetaData(RuntimeEnvironment.getApplication(), meta(uuid, name, type, INSTITUTION_UUID), AppConstants.pathAppRoot);
        // Without index.html the download is listed but is not ready to open.
        if (ready) {
            FileUtils.writeStringToFile(new File(dir(uuid), "index.html"), "ok", "UTF-8");
        }
    }

    static ActivityController<MainViewActivity> main(boolean online) throws Exception {
        if (!online) {
            OfflineStorage.saveUser(PROFESSOR, PROFESSOR_KEY, "Escola Estadual Exemplo", INSTITUTION_UUID);
        }
        LoginActivity login = typeLogin(PROFESSOR, PROFESSOR_KEY);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Building from the started intent, instead of leaving it to the login screen, gives the
        // test the controller that recreation and orientation changes need.
        ActivityController<MainViewActivity> c = Robolectric.buildActivity(MainViewActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        // Runs the work the activity posted to the main looper during setup, before the test reads
        // its views.
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String rows(Activity a) {
        // Child counts of the offlines and presentations tables as "full/pres"; two offlines and
        // one presentation give "2/1".
        return ((ViewGroup) a.findViewById(R.id.full_table)).getChildCount() + "/"
                + ((ViewGroup) a.findViewById(R.id.pres_table)).getChildCount();
    }

    static void tap(Activity a, String name, int id) {
        ArrayList<View> found = new ArrayList<>();
        // Rows show the name after " - ", so the match is the name view, and its parent row holds
        // the view with the given id. A name with no row makes get(0) throw.
        a.findViewById(R.id.files_frag).findViewsWithText(found, " - " + name, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).findViewById(id).performClick();
        idle();
    }

    static DetailsFragment details(Activity a) {
        return (DetailsFragment) a.getFragmentManager().findFragmentById(R.id.details_frag);
    }

    static String started(Activity a) {
        // Consumes the next started intent, so each call reports a later start.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void yesAndWait() throws InterruptedException {
        // The positive button starts the task, and idling runs what it posted before the wait for
        // its progress dialog to close.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitTasks();
    }

    static void waitTasks() throws InterruptedException {
        // A ProgressDialog that is still showing means a background task is still running.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void myFilesListsFiltersAndOpens() throws Exception {
        save(MARCO, "Offline de Março", "full", true);
        save(ABRIL, "Offline de Abril", "full", false);
        save(FISICA, "Apresentação de Física", "pres", true);
        // A download of another institution is saved too but is never listed.
        OfflineStorage.saveMetaData(RuntimeEnvironment.getApplication(), meta("0ff1", "Outra", "full", "outra"), AppConstants.pathAppRoot);
        MainViewActivity main = main(false).get();
        assertEquals("2/1", rows(main));
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_busca).getActionView();
        // Filtering ignores case and accents and applies to both tables. "FISICA" keeps only the
        // physics presentation, "abríl" keeps only the April offline, and an empty query restores
        // all.
        search.setQuery("FISICA", false);
        assertEquals("0/1", rows(main));
        search.setQuery("abríl", false);
        assertEquals("1/0", rows(main));
        search.setQuery("", false);
        assertEquals("2/1", rows(main));

        // Opening a download without index.html shows a not-ready dialog instead of starting the
        // browser.
        tap(main, "Offline de Abril", R.id.btn_abrir);
        assertEquals("Conteúdo Principal ainda não está pronto", shadowOf(dialog()).getMessage());
        // Tapping a row's trow view opens the details pane.
        tap(main, "Offline de Março", R.id.trow);
        assertTrue(details(main).isVisible());
        tap(main, "Offline de Março", R.id.btn_abrir);
        // A ready download opens in BrowserActivity with its metadata and the full path of its
        // index.html.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(MARCO, ((MetaDados) open.getParcelableExtra("metaDado")).getOfflineUuid());
        assertEquals(dir(MARCO) + "/index.html", open.getStringExtra("index"));
    }

    @Test
    public void deleteRemovesEntryAndFolder() throws Exception {
        save(MARCO, "Offline de Março", "full", true);
        save(ABRIL, "Offline de Abril", "full", true);
        save(FISICA, "Apresentação de Física", "pres", true);
        // A presentation's files sit one folder deeper, so its outer folder is the one that must
        // go. images is a folder shared by the institution's offlines.
        File march = new File(dir(MARCO)), april = new File(dir(ABRIL)), physics = new File(dir(FISICA)).getParentFile();
        File images = new File(BASE + "/full/images");
        images.mkdirs();
        MainViewActivity main = main(false).get();
        // The presentation is deleted first, so once the March offline is deleted only April
        // remains, shown as 1/0.
        for (String name : new String[] {"Apresentação de Física", "Offline de Março", "Offline de Abril"}) {
            tap(main, name, R.id.trow);
            details(main).rootView.findViewById(R.id.btn_delete).performClick();
            yesAndWait();
            if (name.equals("Offline de Março")) {
                // The shared images folder stays while any offline of the institution is left.
                assertTrue(images.exists());
                assertEquals("1/0", rows(main));
            }
        }
        // Every entry is gone from files.json, so each lookup gives an empty string.
        assertEquals("", dir(MARCO) + dir(ABRIL) + dir(FISICA));
        // Deleting the last offline also removes the shared images folder.
        assertFalse(march.exists() || april.exists() || physics.exists() || images.exists());
    }

    @Test
    public void menuAndBackKey() throws Exception {
        save(MARCO, "Offline de Março", "full", true);
        MainViewActivity main = main(false).get();
        shadowOf(main).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), started(main));
        shadowOf(main).clickMenuItem(R.id.sobre);
        // The about item opens the website address as the intent's data.
        assertEquals(Uri.parse(AppConstants.urlWebsite), shadowOf(main).getNextStartedActivity().getData());
        tap(main, "Offline de Março", R.id.trow);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back key only closes the details pane; the second finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertFalse(details(main).isVisible());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void startUpUpkeep() throws Exception {
        File temp = new File(BASE + AppConstants.pathTempDownloadJson);
        // A leftover temporary download file holding a metaDado entry.
        FileUtils.writeStringToFile(temp, "{\"metaDado\":{}}", "UTF-8");
        // Single quotes are swapped for double quotes below to keep the JSON readable. The third
        // entry already has a directory, while the others have none.
        String e = "{'uuidInstituicao':'" + INSTITUTION_UUID + "','offlineUuid':'";
        FileUtils.writeStringToFile(OfflineStorage.downloadsFile, ("{'files':[" + e + MARCO + "','type':'full'}," + e + FISICA
                + "','type':'pres'}," + e + ABRIL + "','type':'full','directory':'/x'}]}").replace('\'', '"'), "UTF-8");
        main(false);
        waitTasks();
        // Entries without a directory get one at start-up: an offline under full/uuid and a
        // presentation under pres/uuid/uuid. A directory that is already set is kept.
        assertEquals(BASE + "/full/" + MARCO, dir(MARCO));
        assertEquals(BASE + "/pres/" + FISICA + "/" + FISICA, dir(FISICA));
        assertEquals("/x", dir(ABRIL));
        // That temporary file is deleted at start-up, and a dialog titled Nova Versão is shown.
        assertFalse(temp.exists());
        assertEquals("Nova Versão", shadowOf(dialog()).getTitle());

        FileUtils.writeStringToFile(temp, "{\"downloadContent\":{}}", "UTF-8");
        Robolectric.buildActivity(MainViewActivity.class).setup();
        waitTasks();
        // A temporary file with a downloadContent entry is kept and brings no Nova Versão dialog.
        assertTrue(temp.exists());
        assertNotEquals("Nova Versão", shadowOf(dialog()).getTitle());

        // An unreadable files.json still lets the wait dialog go.
        FileUtils.writeStringToFile(OfflineStorage.downloadsFile, "{", "UTF-8");
        Robolectric.buildActivity(MainViewActivity.class).setup();
        waitTasks();
    }

    /** The cleared session comes back from the saved state. */
    Activity recreate(ActivityController<? extends Activity> old) {
        // The session id is read before the static fields are cleared, so the restored one can be
        // compared with it.
        String session = LoginActivity.gatewayLogin.getSessionId();
        Bundle state = new Bundle();
        old.saveInstanceState(state);
        // Clearing the statics acts as a process restart, so the new activity must rebuild them
        // from the saved bundle alone.
        LoginActivity.isLoggedIn = false;
        LoginActivity.targetAppLogin = LoginActivity.gatewayLogin = null;
        LoginActivity.gateway = null;
        Activity again = Robolectric.buildActivity(old.get().getClass(), old.getIntent()).setup(state).get();
        assertTrue(LoginActivity.isLoggedIn);
        assertEquals(INSTITUTION_UUID, LoginActivity.targetAppLogin.getUuidInstituicao());
        assertEquals(session, LoginActivity.gatewayLogin.getSessionId());
        assertEquals(server.getPort(), LoginActivity.gateway.getPort());
        return again;
    }

    @Test
    public void recreationAndOrientation() throws Exception {
        // A login screen is built only to check its soft-input mode as the orientation changes.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        save(MARCO, "Offline de Março", "full", true);
        ActivityController<MainViewActivity> c = main(true);
        Fragment files = c.get().getFragmentManager().findFragmentById(R.id.files_frag);
        tap(c.get(), "Offline de Março", R.id.trow);
        // With the details pane open, the files list is hidden.
        assertTrue(files.isHidden());
        Configuration conf = new Configuration(c.get().getResources().getConfiguration());
        for (int orientation : new int[] {Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT}) {
            conf.orientation = orientation;
            c.configurationChange(conf);
            login.configurationChange(conf);
            idle();
            boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
            // Landscape shows the list beside the details and portrait hides it again. The login
            // window resizes for the keyboard in portrait and pans in landscape.
            assertEquals(portrait, files.isHidden());
            assertEquals(portrait ? LayoutParams.SOFT_INPUT_ADJUST_RESIZE : LayoutParams.SOFT_INPUT_ADJUST_PAN,
                    login.get().getWindow().getAttributes().softInputMode & LayoutParams.SOFT_INPUT_MASK_ADJUST);
        }

        tap(c.get(), "Offline de Março", R.id.btn_abrir);
        // The browser opened for the offline also restores the session from its saved state.
        recreate(Robolectric.buildActivity(BrowserActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup());
        Activity main = recreate(c);
        // Logging out asks for confirmation, then clears the session, finishes the main screen and
        // starts the login screen.
        shadowOf(main).clickMenuItem(R.id.sair);
        assertEquals("Deseja realmente sair?", shadowOf(dialog()).getMessage());
        yesAndWait();
        assertFalse(LoginActivity.isLoggedIn);
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), started(main));
    }
}
