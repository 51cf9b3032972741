/*
 * Runs the login screen: it prepares storage, shows the email and token fields, and offers a list
 * of saved accounts read from the offline users file. Each saved login becomes a row map with the
 * keys email, institution and uuidInstitution, which a two-line SimpleAdapter shows over the
 * accounts list. The small listener classes wired up at the end of onCreate share this activity
 * and its package-visible loginButton and emailListView. They use them to show or hide the list,
 * fill the fields, remove rows and start the login. The static fields carry the session across
 * screens, and BrowserActivity saves and restores them.
 */
package br.com.ixdaro.target.app.android.view;

import lib.startup.core.Initializer;

import org.json.simple.parser.ParseException;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.storage.DeviceUtil;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.storage.ViewUtils;
import br.com.ixdaro.target.app.android.model.Gateway;
import br.com.ixdaro.target.app.android.model.Login;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gerencia o login do usuário no app
 */
public class LoginActivity extends Activity
{
	/**
	 * Session state reached statically from other screens; targetAppLogin and isLoggedIn are reset
	 * on each onCreate, and a saved-account match in LoginClickListener sets targetAppLogin.
	 */
	public static Login targetAppLogin;
	public static Gateway gateway;
	public static Login gatewayLogin;

	public static boolean isLoggedIn;

	ImageButton loginButton;
	/**
	 * Container of the account list; the field listeners test and toggle its VISIBLE or INVISIBLE
	 * state.
	 */
	LinearLayout	emailListView;

	private Button    visitorButton;

	private SimpleAdapter accountAdapter;
	/**
	 * Row maps that back the adapter; this stays null when no users file exists.
	 */
	private ArrayList accounts;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Leituras da tag de log sem uso
		String logTag = AppConstants.tagLoginActivity;
		logTag = AppConstants.tagLoginActivity;
		logTag = AppConstants.tagLoginActivity;

		super.onCreate(savedInstanceState);
		Initializer.start(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The storage root comes from the preference chosen in settings, with the external storage
        // directory as the default, and is passed to createNoMediaFile.
        String storage = preferences.getString(DeviceUtil.getStringResource(getApplicationContext(), R.string.op_select_storage_key),
                                                 Environment.getExternalStorageDirectory().getAbsolutePath());

        DeviceUtil.createNoMediaFile(getApplicationContext(),storage);

		setContentView(R.layout.activity_login);

		// Inicializa os dados
		isLoggedIn  	  = false;
		targetAppLogin  = null;

		RelativeLayout backgroundLayout   				   = (RelativeLayout) findViewById( R.id.fundoLogin);
		this.loginButton  = (ImageButton) findViewById(R.id.btnEntrar );
		this.visitorButton    							 = (Button)		findViewById(R.id.btnTeste  );
		final EditText emailTextbox  = (EditText)    findViewById(R.id.txtFieldLogin);
		final EditText passwordTextbox    = (EditText)    findViewById(R.id.txtFieldSenha);
		final ListView emailListView = (ListView)    findViewById(R.id.listEmails   );
		this.emailListView  = (LinearLayout)  findViewById( R.id.listEmailsView );

		// Só tenta popular a lista (a partir do arquivo) se ele existir
		if (OfflineStorage.usersFile.exists())
		{
			// Any read or parse failure is only logged; if it happens before the adapter is built,
			// the list gets no adapter and stays empty.
			try
			{
				List savedLogins = OfflineStorage.loadLogins();

				// Sized to the number of saved logins, since each login gives exactly one row.
				this.accounts = new ArrayList(savedLogins.size());
				Map currentAccount;

				for (Object o: savedLogins)
				{
					// loadLogins returns a raw List, so each element is cast to Login.
					Login currentLogin = (Login) o;

					currentAccount = new HashMap();

					currentAccount.put("email",
							currentLogin.getEmail());
					currentAccount.put("institution",
							currentLogin.getInstitution());
					currentAccount.put("uuidInstitution",
							currentLogin.getUuidInstituicao());

					this.accounts.add(currentAccount);

					// Só atualiza o adaptador de lista se ele já existe
					this.refreshAccounts();
				}

				// from and to pair up by index: the email key fills text1 and the institution key
				// fills text2 of each row.
				final String[] from  = new String[] { "email",
                                                      "institution" };
				final int[]    to = new int[]    { android.R.id.text1,
												   android.R.id.text2 };

				this.accountAdapter = new SimpleAdapter(this,
														this.accounts,
														R.layout.two_line_list_item,
														from,
														to);

				emailListView.setAdapter(this.accountAdapter);

				// Refreshes once more now that the adapter exists, since the calls made inside the
				// loop found it null.
				this.refreshAccounts();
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

		// Each listener below gets this activity so it can reach loginButton, emailListView and
		// the list methods.
		backgroundLayout.setOnClickListener(new KeyboardDismissListener(this));

		emailTextbox.setOnClickListener(new FieldClickListener(this));

		emailTextbox.setOnFocusChangeListener(new FieldFocusListener(this, emailTextbox));

		emailTextbox.setOnKeyListener(new FieldKeyListener(this));

		emailTextbox.setOnEditorActionListener(new LoginFieldEditorListener(this, passwordTextbox));

		emailListView.setOnItemClickListener(new AccountItemClickListener(this, emailListView, emailTextbox,
																				passwordTextbox));

		emailListView.setOnItemLongClickListener(new AccountLongClickListener(this, emailListView));

		this.visitorButton.setOnClickListener(new ClearFieldsClickListener(this, emailTextbox, passwordTextbox));

		this.loginButton.setOnClickListener(new LoginClickListener(this, emailTextbox, passwordTextbox));

		passwordTextbox.setOnEditorActionListener(new PasswordEditorListener(this));
	}

	//
	// MANIPULAÇÃO DE LISTA DE EMAILS DO LOGIN
	//
	public final void removeAccount(final int position)
	{
		// Drops the row at the long-pressed position and redraws the list; removing a row shifts
		// every later row down by one index.
		this.accounts.remove(position);
		this.refreshAccounts();
	}

	private void refreshAccounts()
	{
		// Notifies only once the adapter exists, which is why the calls made while the rows are
		// still being built do nothing.
		if ( ViewUtils.isNotNull(this.accountAdapter) )
		{
			this.accountAdapter.notifyDataSetChanged();
		}
	}

	public final void showAccountList()
	{
		// The list is refreshed before it is shown, so earlier removals are visible.
		this.refreshAccounts();
		this.emailListView.setVisibility(View.VISIBLE);
	}

	public final void hideAccountList()
	{
		// INVISIBLE keeps the list's layout space, and it is the state FieldClickListener checks
		// before reopening the list.
		this.emailListView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Landscape pans the window over the keyboard and portrait resizes it; any other
		// orientation leaves the input mode unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			String logTag = AppConstants.tagLoginActivity;
			logTag = AppConstants.tagLoginActivity;
			logTag = AppConstants.tagLoginActivity;

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		else
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			String logTag = AppConstants.tagLoginActivity;
			logTag = AppConstants.tagLoginActivity;
			logTag = AppConstants.tagLoginActivity;

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}
}
