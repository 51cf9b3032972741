/*
 * Lists the offline downloads of the logged-in user's institution in two tables, one for
 * AppConstants.typeFull items and one for AppConstants.typePresentation items, with an optional
 * accent- and case-insensitive name search. Each row's button opens the item's local index.html in
 * BrowserActivity, and tapping the row shows the item in the DetailsFragment. populateYearSpinner
 * switches the same tables to an online mode, where a year spinner starts a MetaDadosLoadTask that
 * fills them. setupViews must run after onCreateView and before any other method, because it
 * assigns the two tables that every other method uses.
 */
package br.com.ixdaro.target.app.android.view.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.auth.MetaDadosLoadTask;
import br.com.ixdaro.target.app.android.model.ErrorInfo;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DetailsNavigator;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.view.BrowserActivity;
import br.com.ixdaro.target.app.android.view.LoginActivity;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilesFragment extends Fragment {

	/**
	 * Root view from onCreateView; setupViews searches it for the titles, tables and empty-list
	 * labels.
	 */
	View rootView;
	/**
	 * Items behind the rows currently shown. Row and button tags hold indexes into these lists,
	 * and click listeners read them at click time, so they must match the rows built by the last
	 * loadFiles call.
	 */
	List fullFiles = new ArrayList();
	List presFiles = new ArrayList();

	/**
	 * Position and type of the item currently shown in the details pane, or null before the first
	 * row click.
	 */
	ErrorInfo selection = null;
	/**
	 * Null until setupViews assigns them.
	 */
	TableLayout fullTable;
	TableLayout presTable;
	/**
	 * Kept from onCreateView so loadFiles can inflate rows later.
	 */
	LayoutInflater inflater;
	/**
	 * Latest online load; the spinner listener cancels it before starting a new one, and
	 * cancelLoading cancels it too.
	 */
	MetaDadosLoadTask loadTask = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_files, null);
		this.inflater = inflater;

		return rootView;
	}

	/**
	 * Rebuilds both tables from the offline downloads of the institution of
	 * LoginActivity.targetAppLogin. Items of any other type are dropped. When isSearch is true,
	 * only names containing query are kept; for example, a query of "aula" matches the name "Aulá
	 * 3".
	 */
	public final void loadFiles(boolean isSearch, String query) {

		List<MetaDados> filesForList = OfflineStorage
				.listDownloadsByInstitution(LoginActivity.targetAppLogin.getUuidInstituicao());

		// Clearing the lists and tables first stops a reload or a new search from appending rows
		// to the previous ones.
		fullFiles.clear();
		presFiles.clear();
		fullTable.removeAllViews();
		presTable.removeAllViews();

		for (MetaDados metaDados : filesForList) {
			if (metaDados.getType().equals(AppConstants.typeFull)) {
				if (isSearch) {
					// Name and query both lose their accents before the case-insensitive match.
					if (StringUtils.containsIgnoreCase(StringUtils.stripAccents(metaDados.getName()), StringUtils.stripAccents(query))) {
						fullFiles.add(metaDados);
					}
				} else {
					fullFiles.add(metaDados);
				}
			} else if (metaDados.getType().equals(AppConstants.typePresentation)) {
				if (isSearch) {
					if (StringUtils.containsIgnoreCase(StringUtils.stripAccents(metaDados.getName()), StringUtils.stripAccents(query))) {
						presFiles.add(metaDados);
					}
				} else {
					presFiles.add(metaDados);
				}
			}
		}

		// Monta Conteúdos Principais
		for (int i = 0; i < fullFiles.size(); i++) {
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.row_table, fullTable, false);
			TableRow t = (TableRow) layout.findViewById(R.id.trow);
			Button btnAbrir = (Button) layout.findViewById(R.id.btn_abrir);
			TextView rowName = (TextView) layout.findViewById(R.id.row_name);
			
			String fileType = ((MetaDados) fullFiles.get(i)).getType();

			rowName.setText(fileType + " - "
					+ ((MetaDados) fullFiles.get(i)).getName());

			// Each row is inserted at the top, so the list order is reversed on screen: for
			// fullFiles [A, B, C] the table shows C, B, A, and the top row carries tag 2.
			fullTable.addView(layout, 0);
			// The same index goes on the row and on its button, so both listeners find the same
			// item.
			t.setTag(i);
			btnAbrir.setTag(i);

			btnAbrir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MetaDados metaDado = null;
					int position = (Integer) btnAbrir.getTag();
					metaDado = (MetaDados) fullFiles.get(position);

					String directory = OfflineStorage
							.findDirectory(metaDado);
					// An offline item counts as ready only once index.html exists in its storage
					// directory.
					String pathIndex = directory + File.separator + "index.html";

					if (new File(pathIndex).exists()) {
						Toast.makeText(getActivity(), metaDado.getName(),
								Toast.LENGTH_LONG).show();
						
						// BrowserActivity gets the MetaDados object and the full path of the index
						// page.
						Intent i = new Intent(getActivity(),
								BrowserActivity.class);

						// Carrega as informações referentes ao metaDado clicado
						i.putExtra("metaDado", metaDado);

						// Carrega as informações referentes à aula selecionada no offline
						i.putExtra("index", pathIndex);

						startActivity(i);
						// Called right after startActivity so the slide animations apply to this
						// transition.
						getActivity().overridePendingTransition(
								R.anim.slide_out_left, R.anim.slide_in_right);
					} else {
						// Erro arquivo não existe
						DialogUtil
								.showMessageDialog(
										getActivity(),
										AppConstants.titleError,
										"Conteúdo Principal ainda não está pronto");
					}
				}
			});

			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					int position = (Integer) t.getTag();
					String fileType = AppConstants.typeFull;
					FragmentManager fm = getFragmentManager();

					// Get Details Fragment
					DetailsFragment details = (DetailsFragment) fm
							.findFragmentById(R.id.details_frag);

					ErrorInfo itemClicked = new ErrorInfo(
							position, fileType);
					MetaDados metaDado = (MetaDados) fullFiles.get(position);

					// When the pane is hidden, its content is filled before it is shown, so it
					// opens with this item already loaded.
					if (!details.isVisible()) {
						details.showContent(metaDado);

						// Launch Details Fragment
						DetailsNavigator.showDetails(getActivity(), fm,
								details);
						selection = itemClicked;
					} else if (details.isVisible() && selection != null
							&& selection.type.equals(AppConstants.typePresentation)) {
						details.showContent(metaDado);
						selection = itemClicked;
					} else if (details.isVisible() && itemClicked != selection) {
						details.showContent(metaDado);
						selection = itemClicked;
					}
				}
			});
		}

		// Monta Apresentação Consulta
		for (int i = 0; i < presFiles.size(); i++) {
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.row_table, presTable, false);
			TableRow t = (TableRow) layout.findViewById(R.id.trow);
			Button btnAbrir = (Button) layout.findViewById(R.id.btn_abrir);
			TextView rowName = (TextView) layout.findViewById(R.id.row_name);

			String fileType = ((MetaDados) presFiles.get(i)).getType();
			rowName.setText(fileType + " - "
					+ ((MetaDados) presFiles.get(i)).getName());

			presTable.addView(layout, 0);
			t.setTag(i);
			btnAbrir.setTag(i);

			btnAbrir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					MetaDados metaDado = null;
					int position = (Integer) btnAbrir.getTag();

					metaDado = (MetaDados) presFiles.get(position);

					String directory = OfflineStorage
							.findDirectory(metaDado);
					String pathIndex = directory + File.separator + "index.html";

					if (new File(pathIndex).exists()) {
						Toast.makeText(getActivity(), metaDado.getName(),
								Toast.LENGTH_LONG).show();

						Intent i = new Intent(getActivity(),
								BrowserActivity.class);
						i.putExtra("metaDado", metaDado);
						i.putExtra("index", pathIndex);

						startActivity(i);
						getActivity().overridePendingTransition(
								R.anim.slide_out_left, R.anim.slide_in_right);
					} else {
						// Erro arquivo não existe
						DialogUtil
								.showMessageDialog(
										getActivity(),
										AppConstants.titleError,
										"Conteúdo Principal ainda não está pronto");
					}
				}
			});
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					int position = (Integer) t.getTag();
					MetaDados metaDado = (MetaDados) presFiles.get(position);
					String fileType = AppConstants.typePresentation;
					FragmentManager fm = getFragmentManager();

					// Get Details Fragment
					DetailsFragment details = (DetailsFragment) fm
							.findFragmentById(R.id.details_frag);

					ErrorInfo itemClicked = new ErrorInfo(
							position, fileType);

					if (!details.isVisible()) {
						details.showContent(metaDado);

						// Launch Details Fragment
						DetailsNavigator.showDetails(getActivity(), fm,
								details);
						selection = itemClicked;
					} else if (details.isVisible() && selection != null
							&& selection.type.equals(AppConstants.typeFull)) {
						details.showContent(metaDado);
						selection = itemClicked;
					} else if (details.isVisible() && itemClicked != selection) {
						details.showContent(metaDado);
						selection = itemClicked;
					}
				}
			});
		}

	}

	/**
	 * Resets the screen to offline mode. It sets the offline titles, finds and empties both
	 * tables, and hides the empty-list labels.
	 */
	public final void setupViews() {

		TextView offlineTitle = (TextView) rootView
				.findViewById(R.id.offline_title);
		offlineTitle.setText(R.string.meu_offline);

		TextView presTitle = (TextView) rootView
				.findViewById(R.id.pres_title);
		presTitle.setText(R.string.minha_apresentao);

		fullTable = (TableLayout) rootView.findViewById(R.id.full_table);
		presTable = (TableLayout) rootView.findViewById(R.id.pres_table);

		//Zera tabelas
		fullTable.removeAllViews();
		presTable.removeAllViews();

		//Labels de mensagem de tabela vazia
		final TextView labelEmptyFullTable = (TextView) rootView.findViewById(R.id.label_no_files_full);
		labelEmptyFullTable.setText("");
		labelEmptyFullTable.setVisibility(View.GONE);

		final TextView labelEmptyPresTable = (TextView) rootView.findViewById(R.id.label_no_files_pres);
		labelEmptyPresTable.setText("");
		labelEmptyPresTable.setVisibility(View.GONE);

		// Rows are listed only when the downloads file exists; otherwise the tables stay empty.
		if (OfflineStorage.downloadsFile.exists()) {
			loadFiles(false, "");
		}
	}
	/**
	 * Switches to online mode and fills the year spinner. The listener casts the selected item to
	 * Integer, so years must hold Integer values. Requires setupViews to have run first.
	 */
	public final void populateYearSpinner(final ArrayList years) {

		//Limpa tabelas
		fullTable.removeAllViews();
		presTable.removeAllViews();
		TextView offlineTitle = (TextView) rootView
				.findViewById(R.id.offline_title);
		offlineTitle.setText(R.string.offline);

		TextView presTitle = (TextView) rootView
				.findViewById(R.id.pres_title);
		presTitle.setText(R.string.apresentacao);

		// Found through the activity rather than rootView, so these views must be in the
		// activity's layout.
		final ProgressBar progressBar = (ProgressBar)getActivity().findViewById(R.id.progressBarPres);
		progressBar.setVisibility(View.VISIBLE);

		//Labels de mensagem de tabela vazia
		final TextView labelEmptyFullTable = (TextView) getActivity().findViewById(R.id.label_no_files_full);
		labelEmptyFullTable.setText("");
		labelEmptyFullTable.setVisibility(View.GONE);

		final TextView labelEmptyPresTable = (TextView) getActivity().findViewById(R.id.label_no_files_pres);
		labelEmptyPresTable.setText("");
		labelEmptyPresTable.setVisibility(View.GONE);
		
		//Limpa Detalhes de Aula da tela
		DetailsNavigator.goBack(getFragmentManager());
		
		final Spinner spinner = (Spinner) getActivity().findViewById(R.id.spiner_anos_menu);
		final TextView lblAnos = (TextView) getActivity().findViewById(R.id.lbl_anos);

		ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, years);

		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(spinnerArrayAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
				int year = (Integer)spinner.getSelectedItem();

				//Limpa a tabela
				fullTable.removeAllViews();
				presTable.removeAllViews();

				progressBar.setVisibility(View.VISIBLE);

				labelEmptyFullTable.setText("");
				labelEmptyFullTable.setVisibility(View.GONE);

				labelEmptyPresTable.setText("");
				labelEmptyPresTable.setVisibility(View.GONE);
				
				//Fecha detalhes
				DetailsNavigator.goBack(getFragmentManager());

				//Cancel the previous task
				if (loadTask != null) {
					loadTask.cancel(true);
				}

				//Execute the new loadTask
				loadTask = new MetaDadosLoadTask(getActivity(), year, fullTable, presTable ,progressBar, labelEmptyFullTable, labelEmptyPresTable);
				loadTask.execute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//Se a quantidade de anos for igual a 1 oculta os itens de ano
		if(years.size() == 1) {
			lblAnos.setVisibility(View.INVISIBLE);
			spinner.setVisibility(View.INVISIBLE);
		}else {
			lblAnos.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An empty query lists everything. A null query is not accepted, because equals is called on
	 * it. Unlike setupViews, this does not check that the downloads file exists.
	 */
	public final void filterFiles(String query) {
		if(query.equals("")){
			loadFiles(false, "");
		} else {
			loadFiles(true, query);
		}
	}

    /**
     * Hides the progress bar and cancels the current online load, if one has been started.
     */
    public final void cancelLoading() {
        ((ProgressBar) getActivity().findViewById(R.id.progressBarPres)).setVisibility(View.GONE);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
