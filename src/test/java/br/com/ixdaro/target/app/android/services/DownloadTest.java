/*
 * Runs DetailsFragment's downloads against a live ContentServer. downloadHtml logs in, opens the
 * first offline and reroutes the fragment's result receiver to the main looper. It then downloads
 * and unzips the html, leaving the fields details, md and rows set. The helpers pending, tempFile,
 * component, row and status read those fields, so they only work after downloadHtml has run.
 * Robolectric records started services without running them, so unzip runs UnzipService by hand
 * with the recorded Intent. The tests tap image package rows to start, pause and resume transfers
 * and read the pending components back from md's tempDownload file. The last test feeds
 * UnzipService crafted zips directly.
 */
package br.com.ixdaro.target.app.android.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.ixdaro.target.app.android.AppTestBase;
import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.model.Login;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.model.PendingComponent;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DetailsNavigator;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.MainViewActivity;
import br.com.ixdaro.target.app.android.view.fragments.DetailsFragment;

import contentserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** DetailsFragment's downloads through DownloadTask and UnzipService against ContentServer. */
public class DownloadTest extends AppTestBase {

    /**
     * Uuid of the first offline, used to place the large package files and to build a package URL
     * by hand.
     */
    static final String OFFLINE = "0ff10000-2014-4000-8000-000000000001";

    /**
     * details, md and rows are set only by downloadHtml; the other helpers read them and throw a
     * NullPointerException if it has not run.
     */
    DetailsFragment details;
    MetaDados md;
    TableLayout rows;

    /**
     * Logs in, opens the first 2014 offline from the Downloads tab, taps "Baixar", unzips the html
     * and shows the downloaded offline with its pending image packages.
     */
    void downloadHtml() throws Exception {
        MainViewActivity main = loginOnline(PROFESSOR, PROFESSOR_KEY);
        main.getActionBar().setSelectedNavigationItem(1);
        TableLayout offlines = main.findViewById(R.id.full_table);
        // The offline list fills in after the tab is selected, so the first row is tapped only
        // once it exists.
        waitFor(() -> offlines.getChildCount() > 0);
        offlines.getChildAt(0).findViewById(R.id.ds_trow).performClick();
        waitFor(() -> DetailsFragment.packagesReady);
        details = (DetailsFragment) main.getFragmentManager().findFragmentById(R.id.details_frag);
        // On a device the results arrive through the receiver's Handler, on the main looper;
        // Robolectric's ResultReceiver runs them on the sending thread, so they are posted here.
        ResultReceiver app = details.mDownloadReceiver;
        // The wrapper replaces the fragment's receiver before the download tap below, so every
        // result of that download passes through it. app keeps the original receiver, which then
        // gets each result on the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        details.mDownloadReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                handler.post(() -> app.send(code, data));
            }
        };
        details.rootView.findViewById(R.id.btn_download).performClick();
        // Returns once UnzipService has run on the html zip; the wait below covers the
        // tempDownload file being rewritten by another thread.
        String zip = unzip();
        md = (MetaDados) OfflineStorage.listDownloadsByInstitution(INSTITUTION_UUID).get(0);
        // With the html done, its two image packages are still pending.
        waitFor(() -> pending() == 2);
        assertTrue(new File(OfflineStorage.findDirectory(md), "index.html").exists());
        // UnzipService deletes the zip after a good extraction.
        assertFalse(new File(zip).exists());
        // Shows the downloaded offline, so images_info holds its two package rows.
        details.showContent(md);
        rows = details.rootView.findViewById(R.id.images_info);
        assertEquals(2, rows.getChildCount());
    }

    /** Runs UnzipService with the Intent the activity was asked to start; returns the zip's path. */
    static String unzip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The peek waits without consuming the Intent; getNextStartedService then takes it, so the
        // next call waits for the next service start.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // Called directly because Robolectric records a started service but never runs it.
        Robolectric.buildService(UnzipService.class, intent).create().get().onHandleIntent(intent);
        return intent.getStringExtra("filePath");
    }

    /** The pending components in md's tempDownload file, -1 while another thread rewrites it. */
    int pending() {
        try {
            return OfflineStorage.loadPendingComponents(tempFile()).size();
        } catch (Exception e) {
            // -1 equals none of the counts waited for, so waitFor keeps polling until the rewrite
            // is done.
            return -1;
        }
    }

    File tempFile() throws Exception {
        return DetailsNavigator.findDownloadFile(DetailsNavigator.getDownloadDirectory(), md);
    }

    PendingComponent component(int i) throws Exception {
        // Reads the file anew on each call, so the index refers to the components that are pending
        // right now.
        return (PendingComponent) OfflineStorage.loadPendingComponents(tempFile()).get(i);
    }

    View row(int i) {
        return rows.getChildAt(i).findViewById(R.id.dl_image_row);
    }

    String status(int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.images_status)).getText().toString();
    }

    /** Waits, without running the main looper, until a transfer has written to the file. */
    static void awaitBytes(File file) {
        // Spins for at most 10_000_000_000 ns, which is ten seconds, without sleeping, so the tap
        // that follows lands while the transfer is still under way. If nothing arrives in time,
        // the test fails with "no bytes".
        for (long end = System.nanoTime() + 10_000_000_000L; file.length() == 0; ) {
            assertTrue("no bytes", System.nanoTime() < end);
        }
    }

    @Test
    public void downloadsAnOfflineAndAnImagePackage() throws Exception {
        downloadHtml();
        // The path is read before the tap, because the component leaves the pending list once its
        // package is done.
        File zip = new File(component(0).filePath);
        row(0).performClick();
        unzip();
        // The finished package's row and its pending entry both go, leaving one of each.
        waitFor(() -> rows.getChildCount() == 1 && pending() == 1);
        // Package entries are stored under images/, so they land in an images folder beside the
        // zip.
        assertTrue(new File(zip.getParent(), "images/imagem-1.svg").exists());
        assertFalse(zip.exists());
    }

    @Test
    public void pausedPackageResumesFromItsKeptBytesAndALostConnectionPausesIt() throws Exception {
        // Packages large enough for a transfer to be paused or cut while it runs.
        File data = new File(root.getParent(), "data");
        FileUtils.copyDirectory(new File("stubs/data"), data);
        // 32 << 20 is 33,554,432 bytes per package. The seeded Random gives the same data on every
        // run, and random bytes barely shrink when zipped, so a transfer lasts long enough to
        // pause or cut.
        byte[] big = new byte[32 << 20];
        new Random(1).nextBytes(big);
        for (int i = 0; i < 2; i++) {
            FileUtils.writeByteArrayToFile(new File(data, "content/" + OFFLINE + "/images-" + i + "/big.bin"), big);
        }
        server.stop();
        // The new server takes a free port (0) and serves the enlarged folder; the app is pointed
        // at that port before logging in.
        server = ContentServer.start("127.0.0.1", 0, data);
        AppConstants.serverPort = server.getPort();
        downloadHtml();

        File zip = new File(component(0).filePath);
        // The first tap starts the package; the second, once bytes are on disk, pauses it.
        row(0).performClick();
        awaitBytes(zip);
        row(0).performClick();
        waitFor(() -> status(0).equals("Pausado"));
        long kept = zip.length();
        // The paused file holds only part of the package, whose full size md records.
        assertTrue(kept < md.getSizeImages().get(0));
        // A third tap resumes the transfer; a service start shows the package is complete.
        row(0).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Fetches the whole package straight from the server with the app's session cookie.
        // Matching bytes show that the resumed transfer continued exactly where the kept bytes
        // ended.
        URLConnection get = new URL("http://127.0.0.1:" + server.getPort() + AppConstants.pathOfflineImages
                + OFFLINE + "/?pos=0").openConnection();
        get.setRequestProperty("Cookie", "JSESSIONID=" + LoginActivity.gatewayLogin.getSessionId());
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals(in.readAllBytes(), FileUtils.readFileToByteArray(zip));
        }
        unzip();
        waitFor(() -> rows.getChildCount() == 1 && pending() == 1);

        // With the server out of reach the download pauses with a message.
        server.stop();
        // Only one row is left now, so row 0 is the second package.
        row(0).performClick();
        waitFor(() -> dialogMessage().startsWith("Seu download foi pausado por problemas com a internet"));
        waitFor(() -> status(0).equals("Pausado"));
    }

    @Test
    public void failuresShowTheirReasonAndABadZipSaysSo() throws Exception {
        downloadHtml();
        // Kept bytes past the package's end: the server's refusal is shown and the bytes stay.
        File kept = new File(component(0).filePath);
        // 1 << 20 is 1,048,576 zero bytes, more than this package holds, so the resume request
        // starts past its end.
        FileUtils.writeByteArrayToFile(kept, new byte[1 << 20]);
        row(0).performClick();
        waitFor(() -> dialogMessage().equals("Código: 416 - Mensagem: Erro 416"));
        waitFor(() -> status(0).equals("Pausado"));
        assertEquals(1 << 20, kept.length());

        // With a session the server no longer knows, its refusal is shown and not saved as the zip.
        String session = LoginActivity.gatewayLogin.getSessionId();
        // A session id that the server never issued.
        LoginActivity.gatewayLogin = new Login(PROFESSOR, PROFESSOR_KEY, "expirada");
        // Index 1 is the second package, as the first one is still pending.
        File zip = new File(component(1).filePath);
        row(1).performClick();
        waitFor(() -> dialogMessage().equals("Código: 401 - Mensagem: Não autorizado"));
        waitFor(() -> status(1).equals("Pausado"));
        assertFalse(zip.exists());
        // A refused transfer asks for no unzip.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Kept bytes that are not the start of this zip make a bad zip.
        LoginActivity.gatewayLogin = new Login(PROFESSOR, PROFESSOR_KEY, session);
        // The session is restored first, so the transfer itself succeeds and only the extraction
        // fails.
        FileUtils.writeStringToFile(zip, "não é zip", "UTF-8");
        row(1).performClick();
        unzip();
        waitFor(() -> dialogMessage().equals("Erro na descompactação") && !zip.exists());
        // The row shows its own error text, while the dialog reports the failed extraction.
        assertEquals("Erro. Tente novamente", status(1));
    }

    @Test
    public void unzipRenamesSkipsAndCreatesEntriesThenDeletesTheZip() throws Exception {
        // The flag is static and this test opens no activity, so it is set here before
        // UnzipService runs.
        MainViewActivity.destroyed = false;
        File zip = new File(root, "t.zip");
        File dest = new File(root, "dest");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // All entries are empty: a name with : and ?, one that climbs out of the folder, a
            // directory entry and a nested file.
            for (String name : new String[] {"a:b?.txt", "../fora.txt", "vazia/", "pasta/c.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.closeEntry();
            }
        }
        List<String> results = new ArrayList<>();
        // The receiver records each result as its code and progress. It has no Handler, so it runs
        // on the calling thread, and results is filled before onHandleIntent returns.
        Intent intent = new Intent().putExtra("filePath", zip.getPath())
                .putExtra("destinationPath", dest.getPath()).putExtra("typeDownload", "images")
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        results.add(code + " " + data.getInt("progress"));
                    }
                });
        new UnzipService().onHandleIntent(intent);
        // The : and ? in the entry name are replaced by _.
        assertTrue(new File(dest, "a_b_.txt").isFile());
        // The ../ entry is not written outside dest.
        assertFalse(new File(root, "fora.txt").exists());
        assertTrue(new File(dest, "vazia").isDirectory());
        assertTrue(new File(dest, "pasta/c.txt").isFile());
        // The last result carries code 8344 and progress 100, and the zip is gone.
        assertEquals("8344 100", results.get(results.size() - 1));
        assertFalse(zip.exists());

        // An entry that can't be written fails the extraction and keeps the zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // dest/vazia already exists as a folder from the first run, so this file entry of the
            // same name can't be written; the same Intent is reused.
            out.putNextEntry(new ZipEntry("vazia"));
            out.write(1);
        }
        new UnzipService().onHandleIntent(intent);
        // This time the last result is code 2000 with progress 0, and the zip stays.
        assertEquals("2000 0", results.get(results.size() - 1));
        assertTrue(zip.exists());
    }
}
