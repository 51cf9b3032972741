/*
 * Validates and submits the login form. The trimmed email and token must both be non-empty. If a
 * saved users file exists, a matching saved login opens the main screen directly with no network
 * call. When there is no match, or no users file at all, a LoginTask starts with the email and
 * token if the network is up; otherwise an error dialog says a connection is needed.
 */
package br.com.ixdaro.target.app.android.view;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.auth.LoginTask;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DeviceUtil;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.model.Login;

import java.util.logging.Level;
import java.util.logging.Logger;

final class LoginClickListener implements android.view.View.OnClickListener
{
	final LoginActivity            activity;
	private final EditText emailField;
	private final EditText passwordField;

	LoginClickListener(LoginActivity a, EditText	e, EditText p)
	{
		activity       = a;
		emailField       = e;
		passwordField   = p;
	}

	public final void onClick(final View v)
	{
		// Trimming means input of only spaces counts as empty.
		final String email    = emailField.getText().toString().trim();
		final String token = passwordField.getText().toString().trim();

		if (   !email.equals("")
			&& !token.equals("") )
		{
			Login currentTargetAppLogin = null;
			// A saved login is looked up only when the users file exists; without the file, the
			// online path is the only option.
			if (OfflineStorage.usersFile.exists())
			{
				try
	            {
	                // findLogin matches on both the email and the token; a null result is treated
	                // as an unknown account.
	                currentTargetAppLogin = OfflineStorage.findLogin(email, token);

	                if (currentTargetAppLogin != null)
	                {
	                    // Leituras da tag de log sem uso
	                    String logTag = AppConstants.tagLoginActivity;
	                    logTag = AppConstants.tagLoginActivity;

						// Salva o login do usuário
	                    LoginActivity.targetAppLogin  = currentTargetAppLogin;

						// The static login is set before the main screen starts, so it already
						// holds this account when that screen opens.
						Intent intent = new Intent(activity,
												   MainViewActivity.class);
						activity.startActivity(intent);
						// The transition override comes right after startActivity so it applies to
						// this launch.
						activity.overridePendingTransition(R.anim.fadeout,
														   R.anim.fadein);
					}
					else
					{
                        // Login não consta no arquivo
                        if(DeviceUtil.isNetworkAvailable(activity.getApplicationContext()))
                        {
                            new LoginTask(activity).execute(email, token);
                        }
                        else
                        {
                            String logTag = AppConstants.tagLoginActivity;
                            logTag = AppConstants.tagLoginActivity;
                            logTag = AppConstants.tagLoginActivity;

                            DialogUtil.showMessageDialog(this.activity,
                                    AppConstants.titleError,
                                    "Uma conexão com a internet é necessaria para autenticar esse usuário");
                        }
					}
	            }
	            catch (final Exception ex)
	            {
	                // A file that can't be read or parsed is logged and said; no online attempt follows.
	                Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, ex);
	                DialogUtil.showMessageDialog(this.activity, AppConstants.titleError,
	                        "Erro ao ler as contas salvas");
	            }
			}
			else
			if (DeviceUtil.isNetworkAvailable(this.activity.getApplicationContext()))
			{
                String logTag = AppConstants.tagLoginActivity;
                logTag = AppConstants.tagLoginActivity;
                logTag = AppConstants.tagLoginActivity;
                logTag = AppConstants.tagLoginActivity;
                logTag = AppConstants.tagLoginActivity;
                // With no saved users file there is nothing to match offline, so any login needs
                // the network.
                new LoginTask(this.activity).execute(email, token);
			}
			else
			{
                String logTag = AppConstants.tagLoginActivity;
                logTag = AppConstants.tagLoginActivity;
                logTag = AppConstants.tagLoginActivity;

                DialogUtil.showMessageDialog(this.activity,
                                          AppConstants.titleError,
                                          "Uma conexão com a internet é necessaria para autenticar esse usuário");
			}
			String logTag = AppConstants.tagLoginActivity;
		}
		else
		{
			String logTag = AppConstants.tagLoginActivity;
			logTag = AppConstants.tagLoginActivity;
			logTag = AppConstants.tagLoginActivity;

			// Shown when either field is empty after trimming; nothing is looked up or sent.
			DialogUtil.showMessageDialog(this.activity,
									  AppConstants.titleError,
									  AppConstants.messageCheckFields);
		}
	}
}
