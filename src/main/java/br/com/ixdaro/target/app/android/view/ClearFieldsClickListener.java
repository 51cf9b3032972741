/*
 * Fills the login form with the app's fixed visitor email and key when the visitor button is
 * clicked, replacing whatever was typed.
 */
package br.com.ixdaro.target.app.android.view;

import android.view.View;
import android.widget.EditText;

import br.com.ixdaro.target.app.android.storage.AppConstants;

final class ClearFieldsClickListener implements android.view.View.OnClickListener
{
	final LoginActivity activity;
	private final EditText
         emailField,
         passwordField;

	ClearFieldsClickListener(LoginActivity a, EditText e, EditText p)
	{
		activity       = a;
		emailField    = e;
		passwordField   = p;
	}

	public final void onClick(View v)
	{
		// Leituras da tag de log sem uso
		String logTag = AppConstants.tagLoginActivity;
		logTag = AppConstants.tagLoginActivity;
		logTag = AppConstants.tagLoginActivity;

		// Preenche os campos com o usuário visitante
		emailField.setText(AppConstants.visitorEmail);
		// This does not submit the form; the login still needs the login button or the password
		// field's Done action.
		passwordField.setText(AppConstants.visitorKey);
	}
}
