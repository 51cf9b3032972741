/*
 * Tests that call OfflineStorage's static methods directly on files under the base class's root,
 * with no activity. Each test builds its data with the save and append calls, then checks lookups,
 * updates and removals in order. Later assertions therefore depend on the calls made before them.
 */
package br.com.ixdaro.target.app.android;

import static org.junit.Assert.*;

import br.com.ixdaro.target.app.android.model.Login;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.model.MetaDadosEntries;
import br.com.ixdaro.target.app.android.model.PendingComponent;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** OfflineStorage's users.json, files.json and tempDownload*.json as the app uses them. */
public class OfflineStorageTest extends AppTestBase {

    /**
     * Institution, type and start time vary. Every record has two image sizes, 3 and 4, so their
     * round trip can be checked.
     */
    static MetaDados meta(String uuid, String institution, String type, String started) {
        return new MetaDados("", 7, 2014, institution, uuid, "EEE", "Escola", started, "Nome " + uuid, started,
                type, 10L, new ArrayList<>(Arrays.asList(3L, 4L)), 2);
    }

    @Test
    public void usersFileKeepsTheSavedAccounts() throws Exception {
        assertNull(OfflineStorage.findLogin(PROFESSOR, PROFESSOR_KEY));
        // saveUser replaces the whole list while appendUser adds to it, so the first account is
        // gone once the professor is saved.
        OfflineStorage.saveUser("antigo@x", "k0", "Outra", "u2");
        OfflineStorage.saveUser(PROFESSOR, PROFESSOR_KEY, "Escola", INSTITUTION_UUID);
        OfflineStorage.appendUser(PROFESSOR, "k2", "Outra", "u2");
        OfflineStorage.appendUser("b@x", "k3", "Escola", INSTITUTION_UUID);
        // hasUser matches e-mail and institution UUID together; the professor is under u2 only
        // through the appended entry.
        assertFalse(OfflineStorage.hasUser("antigo@x", "u2"));
        assertTrue(OfflineStorage.hasUser(PROFESSOR, "u2"));
        assertFalse(OfflineStorage.hasUser("b@x", "u2"));
        // findLogin matches e-mail and key. The same e-mail with another key finds its other
        // institution, and a key saved for another e-mail finds nothing.
        Login login = OfflineStorage.findLogin(PROFESSOR, "k2");
        assertEquals("Outra u2", login.getInstitution() + " " + login.getUuidInstituicao());
        assertNull(OfflineStorage.findLogin(PROFESSOR, "k3"));
        // getToken returns the key saved for an e-mail and institution, or an empty string when
        // there is none.
        assertEquals("k2", OfflineStorage.getToken(PROFESSOR, "u2"));
        assertEquals("", OfflineStorage.getToken("b@x", "u2"));
        // Removal drops only the professor's entry for that institution, and the other entries
        // keep their order.
        OfflineStorage.removeUser(PROFESSOR, INSTITUTION_UUID);
        List<String> left = new ArrayList<>();
        for (Login l : OfflineStorage.loadLogins()) {
            left.add(l.getEmail() + " " + l.getInstitution() + " " + l.getUuidInstituicao());
        }
        assertEquals(Arrays.asList(PROFESSOR + " Outra u2", "b@x Escola " + INSTITUTION_UUID), left);
    }

    @Test
    public void filesJsonIndexesTheDownloads() throws Exception {
        // With no files.json yet, the list is empty and there is no latest offline.
        assertTrue(OfflineStorage.listDownloadsByInstitution(INSTITUTION_UUID).isEmpty());
        assertNull(OfflineStorage.findLatestOfflineUuid(INSTITUTION_UUID));
        for (MetaDados m : new MetaDados[] {meta("f1", INSTITUTION_UUID, "full", "2014-03-10T08:00:00.000-0300"),
                meta("f2", INSTITUTION_UUID, "full", "2014-04-07T08:00:00.000-0300"),
                meta("p1", INSTITUTION_UUID, "pres", "2014-05-07T09:00:00.000-0300"),
                meta("f3", "outra", "full", "2014-06-02T08:00:00.000-0300")}) {
            OfflineStorage.saveMetaData(RuntimeEnvironment.getApplication(), m, AppConstants.pathAppRoot);
        }
        // Downloads are matched by UUID and institution together.
        assertTrue(OfflineStorage.hasDownload("f1", INSTITUTION_UUID));
        assertFalse(OfflineStorage.hasDownload("f3", INSTITUTION_UUID));
        List<MetaDados> list = OfflineStorage.listDownloadsByInstitution(INSTITUTION_UUID);
        // Only the institution's three records are listed, in the order saved, with their image
        // sizes kept.
        assertEquals(3, list.size());
        assertEquals(Arrays.asList(3L, 4L), list.get(0).getSizeImages());
        String dir = root + File.separator + INSTITUTION_UUID + File.separator;
        assertEquals(dir + "full" + File.separator + "f1", OfflineStorage.findDirectory(list.get(0)));
        // A presentation's directory repeats its UUID, and a record whose institution does not
        // match gives an empty string.
        assertEquals(dir + "pres" + File.separator + "p1" + File.separator + "p1", OfflineStorage.findDirectory(list.get(2)));
        assertEquals("", OfflineStorage.findDirectory(meta("f1", "outra", "full", "")));
        // The latest full offline of the institution.
        assertEquals(Date.from(Instant.parse("2014-04-07T11:00:00Z")), OfflineStorage.findLatestStartedDate(INSTITUTION_UUID));
        assertEquals("f2", OfflineStorage.findLatestOfflineUuid(INSTITUTION_UUID));
        // Once f2 is removed, f1 is the latest remaining offline.
        OfflineStorage.removeDownload(list.get(1));
        assertFalse(OfflineStorage.hasDownload("f2", INSTITUTION_UUID));
        assertEquals("f1", OfflineStorage.findLatestOfflineUuid(INSTITUTION_UUID));
    }

    @Test
    public void tempDownloadFileTracksThePendingComponents() throws Exception {
        File temp = new File(root, "tempDownload.json");
        // A missing file loads as null.
        assertNull(OfflineStorage.loadDownloadContent(temp));
        OfflineStorage.saveDownloadContent(new MetaDadosEntries(meta("f1", INSTITUTION_UUID, "full", "d"),
                Arrays.asList(new PendingComponent("html", "/a/h.zip", "f1", null, 10, 0, 0),
                        new PendingComponent("images", "/a/i0.zip", "f1", null, 3, 0, 0))), temp);
        // The file matches only the download's UUID together with its institution.
        assertTrue(OfflineStorage.matchesDownloadFile("f1", INSTITUTION_UUID, temp));
        assertFalse(OfflineStorage.matchesDownloadFile("f1", "outra", temp));
        assertFalse(OfflineStorage.hasNoDownloadContent(temp));
        // Progress is looked up by file name, so i0.zip updates the entry saved for /a/i0.zip.
        OfflineStorage.updateProgress("i0.zip", 40, temp);
        // In this save the html entry for h.zip stays as first saved, with no second copy, while
        // i1.zip is appended.
        OfflineStorage.savePendingComponents(Arrays.asList(new PendingComponent("html", "/b/h.zip", "f1", null, 1, 0, 0),
                new PendingComponent("images", "/b/i1.zip", "f1", "d", 4, 1, 0)), temp);
        MetaDadosEntries entries = OfflineStorage.loadDownloadContent(temp);
        assertEquals("Nome f1", entries.metaDados.getName());
        List<String> saved = new ArrayList<>();
        for (PendingComponent c : entries.entries) {
            saved.add(c.type + " " + c.filePath + " " + c.size + " " + c.index + " " + c.progress);
        }
        assertEquals(Arrays.asList("html /a/h.zip 10 0 0", "images /a/i0.zip 3 0 40", "images /b/i1.zip 4 1 0"), saved);
        // Components are removed by file name, and once the last one goes the file itself is
        // deleted.
        OfflineStorage.removePendingComponent("h.zip", temp);
        OfflineStorage.removePendingComponent("i0.zip", temp);
        assertEquals(1, OfflineStorage.loadPendingComponents(temp).size());
        OfflineStorage.removePendingComponent("i1.zip", temp);
        assertFalse(temp.exists());
        // A file with no content entries counts as empty.
        FileUtils.write(temp, "{}", "UTF-8");
        assertTrue(OfflineStorage.hasNoDownloadContent(temp));
    }
}
