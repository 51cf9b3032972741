/*
 * Asks the user to confirm removing a saved account when its row is long-pressed. The row's email,
 * institution id and position go to a RemoveAccountListener, which acts only when the dialog is
 * confirmed; nothing is removed in this class.
 */
package br.com.ixdaro.target.app.android.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.storage.DeviceUtil;
import br.com.ixdaro.target.app.android.storage.DialogUtil;

import java.util.HashMap;

final class AccountLongClickListener implements AdapterView.OnItemLongClickListener
{
	final LoginActivity activity;
	private final ListView accountList;

	AccountLongClickListener(LoginActivity a, ListView l)
	{
		activity       = a;
		accountList       = l;
	}

	public final boolean onItemLongClick( AdapterView parent,
										  View view,
										  int position,
										  long id )
	{
		// Reads the same keys that LoginActivity put in each row map, and keeps the position so
		// the later removal can find the matching entry.
		HashMap itemValue = (HashMap) accountList.getItemAtPosition(position);
		String	email     = (String) itemValue.get("email"),
				instUUID  = (String) itemValue.get("uuidInstitution");

		// The application context is used only to look up the dialog's title and question strings.
		Context c = this.activity.getApplicationContext() ;

		DialogUtil.showConfirmDialog(this.activity,
                                     DeviceUtil.getStringResource(c, 
                                                                  R.string.title_remover_user),
                                     DeviceUtil.getStringResource(c, 
                                                                  R.string.ask_deseja_remover_user),
                                     new RemoveAccountListener(this, 
                                                               email,
                                                               instUUID,
                                                               position));

		// The long click is consumed, so it is not also handled as a click.
		return true;
	}
}
