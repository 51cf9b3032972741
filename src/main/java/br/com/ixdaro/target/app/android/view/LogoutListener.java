/*
 * Handles the confirm button of BrowserActivity's logout dialog: it clears the session flag first,
 * then starts a LogoutTask for that activity.
 */
package br.com.ixdaro.target.app.android.view;

import android.content.DialogInterface;

import br.com.ixdaro.target.app.android.auth.LogoutTask;

final class LogoutListener implements DialogInterface.OnClickListener
{
	final BrowserActivity activity;

	LogoutListener(BrowserActivity b)
	{
		activity = b;
	}

	public final void onClick(DialogInterface dialog,
							  int which)
	{
		// Encerra a sessao do usuario
		LoginActivity.isLoggedIn = false;

		new LogoutTask(activity).execute();
	}
}
