/*
 * Runs when the removal dialog is confirmed: it starts a UserRemoveTask with the login activity,
 * reached through the long-click listener, and the account's email, institution id and list
 * position.
 */
package br.com.ixdaro.target.app.android.view;

import android.content.DialogInterface;

import br.com.ixdaro.target.app.android.auth.UserRemoveTask;

final class RemoveAccountListener implements DialogInterface.OnClickListener
{
	final AccountLongClickListener outer;

	private final String
         email,
         uuidInstitution;

	/**
	 * Row index captured at the long press and passed on unchanged.
	 */
	private final int position;

	RemoveAccountListener(AccountLongClickListener o,
						  String e,
						  String u,
						  int p)
	{
		outer       = o;
		email          = e;
		uuidInstitution = u;
		position       = p;
	}

	public final void onClick( DialogInterface dialog,
							   int which )
	{
        new UserRemoveTask(outer.activity, this.email,
                           this.uuidInstitution, this.position).execute();
	}
}
