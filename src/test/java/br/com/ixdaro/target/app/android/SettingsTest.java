/*
 * Checks the storage choice in SettingsActivity against DeviceUtil.listStorageRoots. Entries and
 * values must follow the roots' order, and the default external storage must carry the recommended
 * label. A stored root is kept, while any other stored value falls back to the first root.
 */
package br.com.ixdaro.target.app.android;

import static org.junit.Assert.*;

import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import br.com.ixdaro.target.app.android.storage.DeviceUtil;
import br.com.ixdaro.target.app.android.view.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

public class SettingsTest extends AppTestBase {

    static ListPreference storage(String stored) {
        // commit writes synchronously, so the value is in place before the activity is built and
        // its preference reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("op_select_storage", stored).commit();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (ListPreference) ((PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("op_select_storage");
    }

    @Test
    public void storageRootsWithRecommendedDefault() throws Exception {
        String def = Environment.getExternalStorageDirectory().getPath();
        File card = new File(new File(def).getParent(), "cartao");
        new File(def, "TargetApp").mkdirs();
        // Both the default storage and its sibling folder get a TargetApp folder, and both must
        // then be listed among the roots.
        new File(card, "TargetApp").mkdirs();
        ListPreference pref = storage(card.getPath());
        List<String> roots = DeviceUtil.listStorageRoots();
        assertTrue(roots.contains(def) && roots.contains(card.getPath()));
        for (int i = 0; i < roots.size(); i++) {
            assertEquals(roots.get(i).equals(def) ? def + " (recomendado)" : roots.get(i), pref.getEntries()[i]);
            assertEquals(roots.get(i), pref.getEntryValues()[i]);
        }
        assertEquals(card.getPath(), pref.getValue());
        // A stored path that is no root, /sem/raiz here, is replaced by the first root; each call
        // to storage builds a new activity.
        assertEquals(roots.get(0), storage("/sem/raiz").getValue());

        // Where the folder above the storage can't be listed, the storage itself is the root.
        File alone = new File(root, "sem-pai/0");
        // alone is never created here, so there is no folder above it to list.
        ShadowEnvironment.setExternalStorageDirectory(alone.toPath());
        assertEquals(alone.getPath(), storage(alone.getPath()).getValue());
    }
}
