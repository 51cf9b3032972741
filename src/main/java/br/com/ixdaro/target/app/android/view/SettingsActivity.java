/*
 * Shows SettingsFragment as the whole content view; because replace runs on every onCreate, a
 * recreated activity gets a new fragment instance in place of the restored one.
 */
package br.com.ixdaro.target.app.android.view;

import android.app.Activity;
import android.os.Bundle;

import br.com.ixdaro.target.app.android.view.fragments.SettingsFragment;

/**
 * Tela de configurações: mostra o SettingsFragment.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
	}
}
