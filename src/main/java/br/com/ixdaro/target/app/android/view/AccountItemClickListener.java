/*
 * Fills the login form from a saved account picked in the account list. The row's map supplies the
 * email and institution id. The stored token for that pair goes into the password field, and then
 * the list and the soft keyboard are hidden. Any storage or parse failure is only logged, so the
 * fields and the list stay as they were.
 */
package br.com.ixdaro.target.app.android.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.json.simple.parser.ParseException;

import br.com.ixdaro.target.app.android.storage.DeviceUtil;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

final class AccountItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
	final LoginActivity activity;
	private final ListView
         accountList;
	private final EditText
         emailField,
         passwordField;

	AccountItemClickListener(LoginActivity a, ListView l, EditText e, EditText p)
	{
		activity       = a;
		accountList       = l;
		emailField       = e;
		passwordField   = p;
	}

	public final void onItemClick( AdapterView parent,
		         			 		  View view,
		         			 		  int position,
		         			 		  long id )
	{
		// Each row is a HashMap built by LoginActivity with the keys email, institution and
		// uuidInstitution, and position indexes the same accounts list the adapter shows.
		final HashMap itemValue         = (HashMap) accountList.getItemAtPosition(position);
		final String       email         =  (String) itemValue.get("email"),
		                   institutionUUID =  (String) itemValue.get("uuidInstitution");

		String token;

		try
		{
			// The token is read before any field changes, so a failed read leaves the form
			// untouched.
			token =  OfflineStorage.getToken(email, institutionUUID);
			emailField.setText(email);
			passwordField.setText(token);
			this.activity.hideAccountList();

			DeviceUtil.hideKeyboard(activity);
		}
		catch (FileNotFoundException ex)
		{
			Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (IOException ex)
		{
			Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (ParseException ex)
		{
			Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
