/*
 * Shows the saved-account list on any key event in the email field, as long as a saved users file
 * exists.
 */
package br.com.ixdaro.target.app.android.view;

import android.view.KeyEvent;
import android.view.View;

import br.com.ixdaro.target.app.android.storage.OfflineStorage;

final class FieldKeyListener implements android.view.View.OnKeyListener
{
	final LoginActivity activity;

	FieldKeyListener(LoginActivity a)
	{
		activity = a;
	}

	public final boolean onKey(View v,
							   int keyCode,
							   KeyEvent event)
	{
		if (OfflineStorage.usersFile.exists())
		{
			this.activity.showAccountList();
		}
		// Returning false leaves the key to normal handling, so typing still reaches the field.
		return false;
	}
}
