package br.com.ixdaro.target.app.android.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DeviceUtil;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.model.MetaDados;

public class BrowserActivity
		extends Activity
{
	WebView webView;
	String	currentUrl;
	/**
	 * Package-visible so PageClient can show it when a page starts loading and hide it when the
	 * page finishes.
	 */
	ProgressBar progressBar;

	private MetaDados metaData;

	/**
	 * Default shared preferences, read in onResume for the keep-screen-on option.
	 */
	SharedPreferences preferences;

	@Override
	public boolean onCreateOptionsMenu(Menu menuPrincipal)
	{
		super.onCreateOptionsMenu(menuPrincipal);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.browser_menu, menuPrincipal);
		return true;
	}

	@Override
	public boolean onMenuItemSelected( int featureId,
			                           MenuItem item )
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// Home finishes this activity; the transition override comes after finish() so it
				// applies to this exit.
				finish();
				overridePendingTransition(R.anim.slide_in_left,
										  R.anim.slide_out_right);
				break;
			}

			case R.id.back:
			{
				// Back and forward move only within the WebView's own history and do nothing at
				// either end.
				if (webView.canGoBack())
				{
					webView.goBack();
				}
				break;
			}

			case R.id.forward:
			{
				if (webView.canGoForward())
				{
					webView.goForward();
				}
				break;
			}

			case R.id.settings:
			{
				Intent intent = new Intent(BrowserActivity.this,
                                           SettingsActivity.class);
				startActivity(intent);
				break;
			}

			case R.id.sobre_browser:
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(AppConstants.urlWebsite));
				startActivity(i);
				break;
			}

			case R.id.sair_browser:
			{
				// A logout is confirmed only when the device is online and a session is active;
				// otherwise the session is ended locally with no network call.
				if (DeviceUtil.isNetworkAvailable(getApplicationContext())
				    && LoginActivity.isLoggedIn)
				{
					DialogUtil.showConfirmDialog(this,
												 "Sair",
												 "Deseja realmente sair?",
												 new LogoutListener(this));
				}
				else
				{
					// Encerra a sessão do usuario
					LoginActivity.isLoggedIn = false;

					finish();
					overridePendingTransition( R.anim.fadeout,
			           								  R.anim.fadein );

					Intent intent = new Intent( BrowserActivity.this,
				           								LoginActivity.class );
		            // CLEAR_TOP brings an existing LoginActivity to the front and removes the
		            // activities above it, instead of stacking a new login screen over the
		            // browser.
		            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		            startActivity( intent );
				}
				break;
			}
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Leituras da tag de log sem uso
		String logTag = AppConstants.tagBrowserActivity;
		logTag = AppConstants.tagBrowserActivity;
		logTag = AppConstants.tagBrowserActivity;

		super.onCreate(savedInstanceState);
		  preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		setContentView(R.layout.activity_browser);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		this.progressBar = (ProgressBar) findViewById(R.id.progressUrl);

		String index = null;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// The extras must carry metaDado, because its name becomes the action bar title below;
			// index is the local path of the page to load.
			this.metaData = extras.getParcelable("metaDado");
			index = extras.getString("index");
			this.currentUrl = "file://" + index;
		}

		actionBar.setTitle(this.metaData.getName());

		webView = (WebView) findViewById(R.id.webView1);

		// JavaScript, zoom, and a wide viewport with overview mode let the local page run its
		// scripts and open fitted to the screen width.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

        logTag = AppConstants.tagBrowserActivity;
        logTag = AppConstants.tagBrowserActivity;
        logTag = AppConstants.tagBrowserActivity;
        logTag = AppConstants.tagBrowserActivity;
        String nameInfo = "Nome: " + this.metaData.getName();
        logTag = AppConstants.tagBrowserActivity;
        String typeInfo = "Tipo: " + this.metaData.getType();
        logTag = AppConstants.tagBrowserActivity;
        String offlineUuidInfo = "OfflineUuid: " + this.metaData.getOfflineUuid();
        logTag = AppConstants.tagBrowserActivity;
        String institutionInfo = "Instituição: " + this.metaData.getNameInst() + " - " + this.metaData.getSigla();
        logTag = AppConstants.tagBrowserActivity;
        String institutionUuidInfo = "Uuid Instituição: " + this.metaData.getUuidInstituicao();
        logTag = AppConstants.tagBrowserActivity;
        String downloadInfo = "Baixado em: " + this.metaData.getDataDownload();
        logTag = AppConstants.tagBrowserActivity;

		// The client is set before the first load, so that page already drives the progress bar
		// and keeps link clicks inside this WebView.
		webView.setWebViewClient( new PageClient(this) );
        webView.loadUrl(this.currentUrl);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
    	// Restores the static login state under the same four keys that onSaveInstanceState
    	// writes, so the state survives recreation such as a rotation.
    	super.onRestoreInstanceState(savedInstanceState);

    	// Reestabelece os valores das variaveis globais
    	LoginActivity.targetAppLogin = savedInstanceState.getParcelable("loginTargetApp");
    	LoginActivity.gateway        = savedInstanceState.getParcelable("gateway");
    	LoginActivity.gatewayLogin   = savedInstanceState.getParcelable("loginGateway");
    	LoginActivity.isLoggedIn 	 = savedInstanceState.getBoolean("isLoggedIn");
	}

	@Override
    protected void onSaveInstanceState(Bundle savedState)
	{
        // Salva o estado para persistir entre as orientações da tela (Vertical/Horizontal)
		savedState.putParcelable("loginTargetApp", LoginActivity.targetAppLogin);
		savedState.putParcelable("gateway",        LoginActivity.gateway);
		savedState.putParcelable("loginGateway",   LoginActivity.gatewayLogin);
		savedState.putBoolean   ("isLoggedIn", 	   LoginActivity.isLoggedIn);

		super.onSaveInstanceState (savedState);
	}

	@Override
    protected void onResume()
	{
        // This runs on every resume, so a change made in SettingsActivity takes effect on return;
        // the flag is set or cleared to match the option, which defaults to off.
        if (preferences.getBoolean(this.getString(R.string.op_keep_screen_on_key),
                                   false))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onResume();
	}
}
