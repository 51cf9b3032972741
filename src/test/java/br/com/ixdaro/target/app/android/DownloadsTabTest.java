/*
 * Robolectric tests of the main screen's second navigation tab, which lists a year's offlines and
 * presentations from the content server the base class runs. downloadsTab logs in and opens the
 * tab, rows reads the names a table shows, and loadMore clicks the load-more row at the table's
 * end. The lists fill in the background, so each step is followed by a waitFor poll on rows. The
 * tests also change LoginActivity's static session fields and the shadowed connectivity manager
 * directly to reach the no-session and offline paths.
 */
package br.com.ixdaro.target.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.MainViewActivity;

import contentserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsTabTest extends AppTestBase {

    /** Logs in online and opens the Downloads tab until the first year's tables are filled. */
    static MainViewActivity downloadsTab() throws InterruptedException {
        MainViewActivity main = loginOnline(PROFESSOR, PROFESSOR_KEY);
        // Navigation index 1 is the downloads tab; index 0 is the saved-files tab, which has no
        // year spinner.
        main.getActionBar().setSelectedNavigationItem(1);
        // rows stays empty until server items are shown, so this waits for the first window of
        // presentations rather than for the bare layout.
        waitFor(() -> rows(main, R.id.pres_table).size() > 0);
        return main;
    }

    /** The names (or load-more texts) of a table's rows, once it lists server items. */
    static List<String> rows(Activity activity, int table) {
        List<String> names = new ArrayList<String>();
        ViewGroup group = (ViewGroup) activity.findViewById(table);
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.row_download_selection_name);
            // Load-more rows have no name view, so their txt_show_more text is used instead.
            if (name == null) {
                name = (TextView) row.findViewById(R.id.txt_show_more);
            }
            // A row with neither view makes the whole result empty, so a table that still shows
            // anything other than server rows never counts as filled.
            if (name == null) {
                return new ArrayList<String>();
            }
            names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * Clicks row_show_more inside the table's last child, so callers must only use it while that
     * child is the load-more row.
     */
    private static void loadMore(Activity activity, int table) {
        ViewGroup group = (ViewGroup) activity.findViewById(table);
        group.getChildAt(group.getChildCount() - 1).findViewById(R.id.row_show_more).performClick();
    }

    @Test
    public void listsYearsAndPagesOfflinesOneAndPresentationsFive() throws Exception {
        MainViewActivity main = downloadsTab();
        Spinner years = (Spinner) main.findViewById(R.id.spiner_anos_menu);
        assertEquals(View.VISIBLE, years.getVisibility());
        // The spinner is the action bar's "Ano" item, which "Meus Arquivos" hides.
        assertSame(years.getParent(), shadowOf(main).getOptionsMenu().findItem(R.id.menu_spinner).getActionView());
        assertTrue(years.isShown());
        // Leaving the tab removes the spinner from the views. Coming back builds a new one, which
        // must be refilled with three years before the old reference is replaced.
        main.getActionBar().setSelectedNavigationItem(0);
        assertNull(main.findViewById(R.id.spiner_anos_menu));
        main.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> main.findViewById(R.id.spiner_anos_menu) != null
                && ((Spinner) main.findViewById(R.id.spiner_anos_menu)).getCount() == 3);
        waitFor(() -> rows(main, R.id.pres_table).size() > 0);
        years = (Spinner) main.findViewById(R.id.spiner_anos_menu);
        // Years are listed newest first.
        assertEquals("[2014, 2013, 2012]", List.of(years.getItemAtPosition(0), years.getItemAtPosition(1),
                years.getItemAtPosition(2)).toString());
        // The first window holds one offline and five presentations, and each table ends with its
        // load-more row.
        assertEquals("[Offline de Março, Carregar mais offlines]", rows(main, R.id.full_table).toString());
        assertEquals("[Apresentação de Física, Apresentação de Química, Matemática Básica, História do Brasil, "
                + "Língua Portuguesa, Carregar mais apresentações]", rows(main, R.id.pres_table).toString());

        // A second tap while a window loads fetches nothing more.
        loadMore(main, R.id.pres_table);
        loadMore(main, R.id.pres_table);
        // Seven rows are the five first presentations, one new item and the load-more row, so the
        // double tap added a single item.
        waitFor(() -> rows(main, R.id.pres_table).size() == 7);
        assertEquals("Ciências da Natureza", rows(main, R.id.pres_table).get(6));
        loadMore(main, R.id.full_table);
        loadMore(main, R.id.full_table);
        // The offlines grow one at a time: two items plus the load-more row, then three plus it.
        waitFor(() -> rows(main, R.id.full_table).size() == 3);
        loadMore(main, R.id.full_table);
        waitFor(() -> rows(main, R.id.full_table).size() == 4);
        loadMore(main, R.id.full_table);
        // When the server has nothing new, the load-more row is removed and a toast says so,
        // leaving three rows that are all items.
        waitFor(() -> rows(main, R.id.full_table).size() == 3);
        assertEquals("[Offline de Março, Offline de Abril, Offline de Maio]", rows(main, R.id.full_table).toString());
        assertEquals("Não há novos arquivos", ShadowToast.getTextOfLatestToast());

        // Choosing the second year without animation replaces both tables with that year's items.
        // Its presentations fit in one window, so that table has no load-more row.
        years.setSelection(1, false);
        waitFor(() -> rows(main, R.id.pres_table).equals(List.of("Revisão de Geometria")));
        assertEquals("[Offline de Novembro, Carregar mais offlines]", rows(main, R.id.full_table).toString());
    }

    @Test
    public void oneYearHidesTheSpinnerAndAnEmptyYearSaysSo() throws Exception {
        // Writes a data set with one account whose institution has a single, empty year, and
        // restarts the server on it. Port 0 takes a free port, which AppConstants.serverPort must
        // then carry so the app reaches the new server.
        File data = new File(root, "one-year");
        FileUtils.writeStringToFile(new File(data, "data.json"), "{\"accounts\":[{\"email\":\"a@b.example\","
                + "\"key\":\"k\",\"institution\":1}],\"institutions\":[{\"id\":1,\"name\":\"I\",\"sigla\":\"I\","
                + "\"uuid\":\"u\",\"path\":\"p\",\"years\":{\"2012\":{}}}]}", "UTF-8");
        server.stop();
        server = ContentServer.start("127.0.0.1", 0, data);
        AppConstants.serverPort = server.getPort();
        MainViewActivity main = loginOnline("a@b.example", "k");
        main.getActionBar().setSelectedNavigationItem(1);
        TextView empty = (TextView) main.findViewById(R.id.label_no_files_pres);
        // The empty-year message appears only once the background load ends, so the test polls for
        // it.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        String message = "Não há arquivos disponíveis para download referente à 2012";
        assertEquals(message, empty.getText().toString());
        // The same message is also shown as a dialog.
        assertEquals(message, dialogMessage());
        Spinner years = (Spinner) main.findViewById(R.id.spiner_anos_menu);
        assertEquals(1, years.getCount());
        // With a single year there is nothing to choose, so the spinner and its label are made
        // invisible while the spinner still holds that year.
        assertEquals(View.INVISIBLE, years.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lbl_anos).getVisibility());
    }

    @Test
    public void withoutSessionLogsInFirstAndOfflineGoesBackToFirstTab() throws Exception {
        // A first online login leaves the account saved; clearing the static session fields below
        // makes the next screen start without a session.
        loginOnline(PROFESSOR, PROFESSOR_KEY);
        LoginActivity.isLoggedIn = false;
        LoginActivity.gateway = null;
        LoginActivity.gatewayLogin = null;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Without a network the login goes through the saved account, so no session is opened.
        MainViewActivity main = loginOnline(PROFESSOR, PROFESSOR_KEY);
        assertFalse(LoginActivity.isLoggedIn);

        main.getActionBar().setSelectedNavigationItem(1);
        // Opening the downloads tab with neither a session nor a network shows the
        // check-connection message and returns to the first tab.
        assertEquals(AppConstants.messageCheckConnection, dialogMessage());
        assertEquals(0, main.getActionBar().getSelectedNavigationIndex());

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, opening the tab logs in first and then loads the years.
        main.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> rows(main, R.id.pres_table).size() > 0);
        assertTrue(LoginActivity.isLoggedIn);
        assertEquals(3, ((Spinner) main.findViewById(R.id.spiner_anos_menu)).getCount());
    }
}
