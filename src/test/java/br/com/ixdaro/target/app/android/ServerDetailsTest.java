/*
 * Walks one offline through the Downloads tab of MainViewActivity in a single test, where each
 * step depends on the ones before it. A tapped row opens DetailsFragment, and a download tap made
 * before DetailsFragment.packagesReady only raises a dialog. Once the packages are ready, the
 * fragment shows the offline's fields and two image package rows. A second tap records the
 * download and its pending components in tempDownload.json, and asks for a service whose Intent
 * names the saved zip. Then a presentation row replaces the details, the panel is hidden, and
 * reopening the saved offline is refused.
 */
package br.com.ixdaro.target.app.android;

import static br.com.ixdaro.target.app.android.DownloadsTabTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.ixdaro.target.app.android.model.PendingComponent;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.view.MainViewActivity;
import br.com.ixdaro.target.app.android.view.fragments.DetailsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ServerDetailsTest extends AppTestBase {

    /**
     * Casts the view found by id to TextView, so an id that names another kind of view fails the
     * test with a ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The click goes to the ds_trow view inside the table's index-th child, not to the child
     * itself.
     */
    private static void tapRow(Activity activity, int table, int index) {
        ((ViewGroup) activity.findViewById(table)).getChildAt(index).findViewById(R.id.ds_trow).performClick();
    }

    @Test
    public void showsDetailsAndImagePackagesThenBaixarSavesAndStartsTheHtmlDownload() throws Exception {
        MainViewActivity main = DownloadsTabTest.downloadsTab();
        tapRow(main, R.id.full_table, 0);
        main.findViewById(R.id.btn_download).performClick();
        // This tap comes before the image packages are loaded, so it only raises this dialog.
        assertEquals("Os Pacotes necessários ainda não foram totalmente carregados", dialogMessage());
        waitFor(() -> DetailsFragment.packagesReady);
        android.app.Fragment details = main.getFragmentManager().findFragmentById(R.id.details_frag);
        assertTrue(details.isVisible());
        // The fields are joined with | so that one assertion shows every mismatch at once.
        assertEquals("Offline de Março|Offline|Escola Estadual Exemplo de Goiás|10/03/2014 08:00|0 MB",
                text(main, R.id.title_conteudo) + "|" + text(main, R.id.typeContent) + "|"
                + text(main, R.id.institutionContent) + "|" + text(main, R.id.dateContent) + "|"
                + text(main, R.id.tamanhoContent));
        ViewGroup images = (ViewGroup) main.findViewById(R.id.images_info);
        assertEquals(2, images.getChildCount());
        assertEquals("0 MB", ((TextView) images.getChildAt(1).findViewById(R.id.images_size)).getText());

        main.findViewById(R.id.btn_download).performClick();
        // Peeked, not taken, so the Intent is still there for getNextStartedService below.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
        String uuid = "0ff10000-2014-4000-8000-000000000001";
        assertTrue(OfflineStorage.hasDownload(uuid, INSTITUTION_UUID));
        List<String> pending = new ArrayList<String>();
        for (PendingComponent c : OfflineStorage.loadDownloadContent(
                new File(root, INSTITUTION_UUID + "/tempDownload.json")).entries) {
            // Each component becomes its type, its index and whether it belongs to this offline;
            // for example html0true is the html at index 0.
            pending.add(c.type + c.index + c.uuidOwner.equals(uuid));
        }
        assertEquals("[html0true, images0true, images1true]", pending.toString());
        Intent unzip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        File zip = new File(unzip.getStringExtra("filePath"));
        // The zip sits in the institution's full folder and already holds bytes when the service
        // is asked for.
        assertEquals(new File(root, INSTITUTION_UUID + "/full"), zip.getParentFile());
        assertTrue(zip.length() > 0);

        main.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> rows(main, R.id.pres_table).size() > 0);
        tapRow(main, R.id.pres_table, 0);
        waitFor(() -> DetailsFragment.packagesReady);
        // The same images group is read again; the presentation has no package rows, so its count
        // drops from 2 to 0.
        assertEquals("Apresentação de Física|Apresentação|0", text(main, R.id.title_conteudo) + "|"
                + text(main, R.id.typeContent) + "|" + images.getChildCount());
        main.findViewById(R.id.btn_hide).performClick();
        waitFor(() -> !details.isVisible());
        tapRow(main, R.id.full_table, 0);
        main.findViewById(R.id.btn_download).performClick();
        // The offline saved above is now reported as already owned.
        assertEquals("Você já possui este arquivo", dialogMessage());
    }
}
