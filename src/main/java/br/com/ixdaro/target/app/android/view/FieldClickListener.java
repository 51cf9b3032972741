/*
 * Reopens the saved-account list when the email field is tapped while the list is hidden; a tap
 * while it is shown does nothing.
 */
package br.com.ixdaro.target.app.android.view;

import android.view.View;

final class FieldClickListener implements android.view.View.OnClickListener
{
	final LoginActivity activity;

	FieldClickListener(LoginActivity a)
	{
		activity = a;
	}

	public final void onClick(View v)
	{
		if (this.activity.emailListView.getVisibility() == View.INVISIBLE)
		{
			this.activity.showAccountList();
		}
	}
}
