package br.com.ixdaro.target.app.android.view;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.auth.LoginTask;
import br.com.ixdaro.target.app.android.auth.LogoutTask;
import br.com.ixdaro.target.app.android.auth.ManifestUpdateTask;
import br.com.ixdaro.target.app.android.auth.MigrationTask;
import br.com.ixdaro.target.app.android.auth.YearListTask;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DetailsNavigator;
import br.com.ixdaro.target.app.android.storage.DeviceUtil;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.view.fragments.DetailsFragment;
import br.com.ixdaro.target.app.android.view.fragments.FilesFragment;

import java.io.File;

/**
 * Main screen with two action-bar tabs, the file list and downloads. Login state lives in static
 * fields of LoginActivity and is copied through the Bundle so it survives recreation.
 */
public class MainViewActivity extends Activity {

	// Variáveis globais
	public static boolean destroyed = false;
	/**
	 * Kept so the tab listeners can rebuild the menu. It is null until the first call to
	 * onCreateOptionsMenu.
	 */
	Menu menu;
	FragmentManager fragmentManager = getFragmentManager();
	File cacheFile = new File(AppConstants.pathAppRoot + AppConstants.pathFilesJson);

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is static and outlives instances, so each new instance clears it. onDestroy
        // sets it back to true.
        MainViewActivity.destroyed = false;
        
        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
        	// Recupera as variáveis do Bundle
        	LoginActivity.isLoggedIn = savedInstanceState.getBoolean("isLoggedIn");
        	LoginActivity.targetAppLogin = savedInstanceState.getParcelable("loginTargetApp");
        	LoginActivity.gateway = savedInstanceState.getParcelable("gateway");
        	LoginActivity.gatewayLogin = savedInstanceState.getParcelable("loginGateway");
        }
        
        // Define o layout da Activity
        setContentView(R.layout.activity_mainview);
        
        // Referência à ActionBar
        ActionBar actionBar = getActionBar();
        
		// Estiliza a Action Bar
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Cria as tabs
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setStackedBackgroundDrawable(getResources().getDrawable(android.R.drawable.bottom_bar));
		
		/* Cria a tab "Meus Arquivos"
		 * Listener lida com evento de clique na tab */
		Tab tab1 = actionBar.newTab();
		tab1.setText("Meus Arquivos");
		tab1.setTabListener(new TabListener() {
			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {}
			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
				// Define o menu	
				if (menu != null) { onCreateOptionsMenu(menu); }
				
				// Determina se deve cancelar/fechar o Fragment de Detalhes ou seus recursos
				DetailsFragment detailsFragment = (DetailsFragment) fragmentManager.findFragmentById(R.id.details_frag);
				// Details are closed only when shown, but the image load is cancelled in every
				// case.
				if (!detailsFragment.isHidden()) { DetailsNavigator.goBack(getFragmentManager()); }
				detailsFragment.cancelImageLoad();
				
				// Recarrega a lista
				FilesFragment fragment = ((FilesFragment) getFragmentManager().findFragmentById(R.id.files_frag));
				// Stops any load in progress before the list views are set up again.
				fragment.cancelLoading();
				fragment.setupViews();
			}
			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {}
		});
		// Adding the first tab selects it, so onTabSelected runs here. The layout must already be
		// set for the fragment lookups, and menu is still null.
		actionBar.addTab(tab1, 0);
		
		/* Cria a tab "Downloads"
		 * Listener lida com evento de clique na tab */
		Tab tab2 = actionBar.newTab();
		tab2.setText("Downloads");
		tab2.setTabListener(new TabListener() {
			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {}
			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
				// Define o menu	
				if (menu != null) { onCreateOptionsMenu(menu); }
				
				// Exibe a lista de downloads
				if (DeviceUtil.isNetworkAvailable(getApplicationContext())) { // Valida a acessibilidade da rede
		    		// With a session the year list is fetched. Without one, a login is first run
		    		// with the stored credentials, so targetAppLogin must be non-null.
		    		if (LoginActivity.isLoggedIn) {
		        		new YearListTask(MainViewActivity.this).execute();
		    		} else {
		    			new LoginTask(MainViewActivity.this).execute( new String[] { LoginActivity.targetAppLogin.getEmail(), LoginActivity.targetAppLogin.getPassword() } );
		    		}
				} else {
		        	DialogUtil.showMessageDialog(MainViewActivity.this, AppConstants.titleError, AppConstants.messageCheckConnection);
		        	// Selects tab 0 again, so Downloads never stays selected while offline.
		        	getActionBar().setSelectedNavigationItem(0);
		        }
			}
			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {}
		});
		actionBar.addTab(tab2, 1);
		
		new MigrationTask(this).execute();
		
		// Atualiza a partir da cache de arquivos
		if (cacheFile.exists()) { // Se a cache de arquivos existe
			// The manifest is updated only when the cached file list exists.
			new ManifestUpdateTask(this, cacheFile).execute();
		}
	};
	
	/* Cria o menu ao ser chamado a partir do ActionBar
	 * Prepara o componente SearchView */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
			
		// Inicializa o menu
		this.menu = menu;
		// Cleared first so repeated calls do not add the items twice.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		
		// Infla o componente de busca no menu
		final MenuItem searchMenuItem = menu.findItem(R.id.menu_busca);
		final SearchView searchView = new SearchView(this);
		
		// Altera a cor do texto a ser inserido
		int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) searchView.findViewById(id);
		textView.setTextColor(Color.WHITE);
		
		// Define o listener para escuta de texto digitado
		searchView.setOnQueryTextListener(new OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				Toast.makeText(getApplicationContext(), "Texto: " + query, Toast.LENGTH_LONG).show();
				
				// Returning false leaves the default submit handling to SearchView.
				return false;
			}
			@Override
			public boolean onQueryTextChange(String query) {
				// Efetua a filtragem dos arquivos, mostrando apenas os resultados citados na busca
				((FilesFragment) getFragmentManager().findFragmentById(R.id.files_frag)).filterFiles(query);
				
				return false;
			}
		});
		searchMenuItem.setActionView(searchView);
		
		// Determina qual item do menu deve estar visível conforme o fragmento selecionado
		if (getActionBar().getSelectedNavigationIndex() == 0) {
			searchMenuItem.setEnabled(true);
			searchMenuItem.setVisible(true);
			MenuItem menuSpinner = menu.findItem(R.id.menu_spinner);
			menuSpinner.setEnabled(false);
			menuSpinner.setVisible(false);
		} else {
			searchMenuItem.setEnabled(false);
			searchMenuItem.setVisible(false);
			MenuItem menuSpinner = menu.findItem(R.id.menu_spinner);
			menuSpinner.setEnabled(true);
			menuSpinner.setVisible(true);
		}
		
		return true;
	}
	
	/* Efetua a ação selecionada a partir do menu
	 * Evento ativo via botão no menu */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			// Definições
			case R.id.settings:
				intent = new Intent(MainViewActivity.this, SettingsActivity.class);
				startActivity(intent);
	    	break;
	    	// Site
	    	case R.id.sobre:
		    	intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setData(Uri.parse(AppConstants.urlWebsite));
				startActivity(intent);
			break;
	    	// Sair
			case R.id.sair:
				// The up button and Sair both lead to the same exit flow.
				exitApp();
	    	break;
	    	// Voltar
	    	case android.R.id.home:
	    		exitApp();
			break;
	    }
        // Reports every item as handled, including ids not listed above.
        return true;
    }
    
    /* Realiza a finalização da aplicação */
    private void exitApp() {
    	// Verifica se é possível realizar o logout
    	if (DeviceUtil.isNetworkAvailable(getApplicationContext()) && LoginActivity.isLoggedIn) {
        	// Confirmação do usuário
    		DialogUtil.showConfirmDialog(this, "Sair", "Deseja realmente sair?",
    			new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// The flag is cleared before the logout request is started.
    					LoginActivity.isLoggedIn = false;
    					new LogoutTask(MainViewActivity.this).execute();
    				}
    			}
    		);
    	} else { // Sem rede ou sem sessão
    		LoginActivity.isLoggedIn = false;
        	// Without network or a session, no server logout is attempted.
        	finish(); // Finaliza a Activity sem realizar o logout
    		overridePendingTransition(R.anim.fadeout, R.anim.fadein);
    	}
    }
    
    /* Realiza as devidas operações caso a configuração de alguns componentes
     * seja alterada (Ex.: Orientação da tela) */
    @Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// Landscape always shows the list beside the details. Portrait hides the list while
		// details are visible.
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!((FilesFragment) fragmentManager.findFragmentById(R.id.files_frag)).isVisible()) { // Se a lista de arquivos não estiver visível
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.show( ((FilesFragment) fragmentManager.findFragmentById(R.id.files_frag)) );
				// Allows committing after state is saved. Visibility is worked out again on the
				// next change.
				ft.commitAllowingStateLoss();
			}
		} else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (((DetailsFragment) fragmentManager.findFragmentById(R.id.details_frag)).isVisible()) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.hide( ((FilesFragment) fragmentManager.findFragmentById(R.id.files_frag)) ).commitAllowingStateLoss();
			}
		}
	}
    
	/* Determina qual ação deve ser realizada ao clicar no botão de voltar */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOver = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DetailsFragment detailsFragment = ((DetailsFragment) getFragmentManager().findFragmentById(R.id.details_frag));
			// With details open, back only closes them and the superclass is skipped. Otherwise
			// the exit flow runs and the event goes to super.
			if (detailsFragment.isVisible()) { DetailsNavigator.goBack(getFragmentManager()); } else { exitApp(); isOver = true; }
			return isOver ? super.onKeyDown(keyCode, event) : false;
		}
		// Other keys are not passed to the superclass.
		return false;
	}
    
    /* Marca a Activity como destruída */
    @Override
    protected void onDestroy() {
    	// Set before super so the flag is already true during teardown.
    	MainViewActivity.destroyed = true;
    	super.onDestroy();
    };
    
    /* Armazena as variaveis quando a tela é destruída
     * Ex.: Quando orientação muda ou quando há chamada
     * de segundo plano */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Adiciona os valores no Bundle
    	outState.putParcelable("loginTargetApp", LoginActivity.targetAppLogin);
    	outState.putParcelable("gateway", LoginActivity.gateway);
    	outState.putParcelable("loginGateway", LoginActivity.gatewayLogin);
    	outState.putBoolean("isLoggedIn", LoginActivity.isLoggedIn);
    	
    	super.onSaveInstanceState(outState);
    }
}
