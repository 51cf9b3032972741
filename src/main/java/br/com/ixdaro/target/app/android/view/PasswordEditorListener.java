/*
 * Submits the login when Enter or the Done action comes from the password field. It clicks the
 * login button, so LoginClickListener runs the same checks as a tap.
 */
package br.com.ixdaro.target.app.android.view;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class PasswordEditorListener implements android.widget.TextView.OnEditorActionListener
{
	final LoginActivity activity;

	PasswordEditorListener(LoginActivity a)
	{
		activity = a;
	}

	public final boolean onEditorAction( TextView textView,
				  						 int actionId,
										 KeyEvent keyEvent )
	{
		if (   (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			||  actionId  == EditorInfo.IME_ACTION_DONE )
		{
			this.activity.loginButton.performClick();
		}

		// Returning false lets the default editor handling continue.
		return false;
	}
}
