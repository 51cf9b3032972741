/*
 * Shows the saved-account list while the email field has focus and hides it when focus leaves, but
 * only when a saved users file exists.
 */
package br.com.ixdaro.target.app.android.view;

import android.view.View;
import android.widget.EditText;

import br.com.ixdaro.target.app.android.storage.OfflineStorage;

final class FieldFocusListener implements android.view.View.OnFocusChangeListener
{
	final LoginActivity activity;
	private final EditText emailField;

	FieldFocusListener(LoginActivity a, EditText e)
	{
		activity       = a;
		emailField       = e;
	}

	public final void onFocusChange(View v, boolean hasFocus)
	{
		if (OfflineStorage.usersFile.exists())
		{
			// Checks the field's own focus state rather than the hasFocus argument.
			if (this.emailField.isFocused())
		    {
		    	this.activity.showAccountList();
			}
			else
			if (!this.emailField.isFocused())
			{
				this.activity.hideAccountList();
			}
		}
	}
}
