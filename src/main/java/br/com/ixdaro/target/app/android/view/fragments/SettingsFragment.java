/*
 * Shows the settings screen from R.xml.settings and fills its storage-location list with the
 * storage roots reported by DeviceUtil.listStorageRoots. The root equal to the external storage
 * directory gets a "recommended" suffix in its label. The entry matching the stored choice is
 * preselected, with the external storage directory as the default choice.
 */
package br.com.ixdaro.target.app.android.view.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.storage.DeviceUtil;

import java.util.List;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * List preference whose stored value is the chosen storage root path.
	 */
	private ListPreference storagePref;
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);	
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		//Caminho padrão do armazenamento interno do dispositivo
		String defaultStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		// The stored path, or the external storage directory when nothing has been saved yet under
		// the storage key.
		String selectedStorageDirectory = prefs.getString(DeviceUtil.getStringResource(getActivity(), R.string.op_select_storage_key), defaultStorageDirectory);
		
		//Pega a list preference que representa a escolha do local de armazenamento
		storagePref = (ListPreference)getPreferenceScreen().findPreference(DeviceUtil.getStringResource(getActivity(), R.string.op_select_storage_key));
		
		List<String> storageLocations = DeviceUtil.listStorageRoots();
		String[] names = new String[storageLocations.size()];
		for (int i = 0; i < storageLocations.size(); i++) {
			// Labels start as the raw paths; only the default directory gets the recommended
			// suffix.
			String name = storageLocations.get(i);
			
			if(name.equals(defaultStorageDirectory)){
				name += " " + DeviceUtil.getStringResource(getActivity(), R.string.recommended);
			}
			
			names[i] = name;
		}
		// Values stay as plain paths, so the saved preference never includes the label suffix and
		// can be compared with storage paths later.
		String[] values = new String[storageLocations.size()];
		storageLocations.toArray(values);
		
		storagePref.setEntries(names);
		storagePref.setEntryValues(values);
		
		// Selects the stored path; when it is no longer among the roots, the first entry is
		// selected instead.
		int indexOfSelected = indexOfSelected(storageLocations, selectedStorageDirectory);
		storagePref.setValueIndex(indexOfSelected);
		
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {}
	
	/**
	 * Returns the position of selection in storageRoots. It returns 0 when there is no match or
	 * the list has one entry or none.
	 */
	private static int indexOfSelected(List<String> storageRoots, String selection) {
        int result = 0;


        if (storageRoots.size() > 1) {
            // The first match wins. For roots ["/a", "/b"] and selection "/b" the result is 1; for
            // selection "/c" it stays 0.
            for (int i = 0; i < storageRoots.size(); i++) {
                if (storageRoots.get(i).equals(selection)) {
                    result = i;
                    break;
                }
            }
        }


        return result;
    }
}
