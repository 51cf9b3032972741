/*
 * Moves focus from the email field to the password field when Enter is pressed or the keyboard's
 * Done action is sent.
 */
package br.com.ixdaro.target.app.android.view;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

final class LoginFieldEditorListener implements android.widget.TextView.OnEditorActionListener
{
	final LoginActivity activity;
	private final EditText passwordField;

	LoginFieldEditorListener(LoginActivity a, EditText p)
	{
		activity = a;
		passwordField = p;
	}

	public final   boolean onEditorAction(TextView textView,
										  int actionId,
										  KeyEvent keyEvent)
	{
		// keyEvent can be null for keyboard actions, so it is checked before its key code is read.
		if ( (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			|| actionId  == EditorInfo.IME_ACTION_DONE )
		{
			passwordField.requestFocus();
		}

		// Returning false lets the default editor handling run as well.
		return false;
	}
}
