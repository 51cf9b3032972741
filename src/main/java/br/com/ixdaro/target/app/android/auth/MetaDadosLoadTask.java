/*
 * Loads one year's list of downloadable offline packages and presentations from the gateway server
 * and renders them as rows in two tables. onPreExecute shows a cancellable dialog.
 * loadInBackground then fetches one page of offlines, posts showOfflines to the UI thread at once,
 * and fetches one page of presentations, which onPostExecute renders through showPresentations.
 * Both fetches go through the static fetchMetaDados, which builds the URL from the gateway host,
 * port and institution id, sends the session cookie and parses the reply into MetaDados. Each
 * table ends in a "load more" row only when its page came back full.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.errors.JsonException;
import br.com.ixdaro.target.app.android.model.ErrorInfo;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.storage.HttpClient;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.MainViewActivity;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaDadosLoadTask extends AsyncTask<Void, Void, Boolean> {

	int year;
	TableLayout offlinesTable;
	TableLayout presentationsTable;
	ProgressBar progressBar;
	TextView offlinesEmptyView;
	TextView presentationsEmptyView;

	/**
	 * Filled by loadInBackground on the worker thread and read by the show methods on the UI
	 * thread; row tags are indexes into these lists.
	 */
	ArrayList<MetaDados> offlines = new ArrayList<MetaDados>();
	ArrayList<MetaDados> presentations = new ArrayList<MetaDados>();

	/**
	 * Passed to fetchMetaDados as start and end, so the first offline request ends in ?s=0&e=1;
	 * offlineLimit is also the full-page size tested in addShowMoreRow.
	 */
	int offlineOffset = 0;
	int offlineLimit = 1;

	int presentationOffset = 0;
	/**
	 * Same role for presentations: the first request ends in ?s=0&e=5, and exactly five returned
	 * items make the load-more row appear.
	 */
	int presentationLimit = 5;

	/**
	 * Written on the worker thread when a fetch fails, and shown in onPostExecute as the body of
	 * the error dialog under defaultErrorMessage.
	 */
	String errorMessage;
	String defaultErrorMessage = "Erro ao carregar informações";

	ErrorInfo downloadItem = null;
	WeakReference<Activity> activityRef;

	ProgressDialog progressDialog;

	public MetaDadosLoadTask(Activity activity, int year,
			TableLayout offlinesTable, TableLayout presentationsTable,
			ProgressBar progressBar, TextView offlinesEmptyView,
			TextView presentationsEmptyView) {
		// The cast makes any argument that is not a MainViewActivity fail here with
		// ClassCastException, even though the field only needs an Activity.
		activityRef = new WeakReference<Activity>((MainViewActivity) activity);
		this.year = year;
		this.offlinesTable = offlinesTable;
		this.presentationsTable = presentationsTable;
		this.progressBar = progressBar;
		this.offlinesEmptyView = offlinesEmptyView;
		this.presentationsEmptyView = presentationsEmptyView;
	}

	@Override
	protected void onPreExecute() {
		Activity activity = activityRef.get();
		progressDialog = new ProgressDialog(activity,
				ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setTitle("Aguarde");
		progressDialog.setMessage("Carregando Informações de " + this.year);
		// Cancelling the dialog cancels the task with interruption, which the isCancelled checks
		// in loadInBackground see before each fetch.
		progressDialog.setCancelable(true);

		progressDialog.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}
		});
		progressDialog.show();
	}

	protected Boolean doInBackground(Void... args) {
		return loadInBackground();
	}

	/**
	 * On success the presentations are rendered and then the dialog is dismissed. On failure the
	 * dialog is dismissed first; presentations is still the initial empty list, so
	 * showPresentations shows the empty message before the error dialog with errorMessage appears.
	 * The progress bar is hidden on every path.
	 */
	protected void onPostExecute(Boolean result) {
		Activity activity = activityRef.get();
		if (result) {
			if (!isCancelled()) {
				this.progressBar.setVisibility(View.GONE);
				this.showPresentations(activity);
			} else {
				this.progressBar.setVisibility(View.GONE);
			}
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
		} else {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
			if (!isCancelled()) {
				this.progressBar.setVisibility(View.GONE);
				this.showPresentations(activity);
				DialogUtil
						.showMessageDialog(activity, defaultErrorMessage,
								this.errorMessage);
			} else {
				this.progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs the two fetches in order with separate error handling. Any non-JSON failure on the
	 * offline fetch returns false before presentations are requested. A JSONException there only
	 * records a message and falls through to the presentation fetch, whose success still yields
	 * true.
	 */
	private Boolean loadInBackground() {
		String serverIP = LoginActivity.gateway.getHost();
		int serverPort = LoginActivity.gateway.getPort();

		Map<String, String> headers = new HashMap<String, String>();
		headers.put(AppConstants.headerUserAgent, AppConstants.userAgent);

		Map<String, String> cookies = new HashMap<String, String>();
		// The JSESSIONID cookie carries the session id obtained at login, so these requests run
		// under that session.
		cookies.put("JSESSIONID", LoginActivity.gatewayLogin.getSessionId());

		final Activity activity = activityRef.get();
		try {
			if (!isCancelled()) {
				offlines = fetchMetaDados(AppConstants.typeFull, serverIP,
						serverPort, headers, cookies, this.year,
						offlineOffset, offlineLimit);
				// Views may only be touched on the UI thread, so rendering is posted; it reads the
				// offlines field assigned just above, while the presentation fetch continues here.
				activity.runOnUiThread(new Runnable() {

					public void run() {
						showOfflines(activity);
					}
				});
			} else {
				activity.runOnUiThread(new CancelledToastRunnable(this, activity));
			}

		} catch (JSONException jpe) {
			activity.runOnUiThread(new HideProgressRunnable(this));
			this.errorMessage = "Não há arquivos disponíveis para download referente à "
					+ this.year;
			Logger.getLogger(MetaDadosLoadTask.class.getName()).log(
					Level.SEVERE, null, jpe);
		} catch (Exception e) {
			this.errorMessage = e.getMessage();
			Logger.getLogger(MetaDadosLoadTask.class.getName()).log(
					Level.SEVERE, null, e);
			return false;
		}

		try {
			if (!isCancelled())
				presentations = fetchMetaDados(
						AppConstants.typePresentation,
						serverIP, serverPort, headers, cookies, this.year,
						presentationOffset, presentationLimit);
			else {
				activity.runOnUiThread(new CancelledProgressRunnable(this, activity));
			}
		} catch (JSONException jpe) {
			// Returning false here makes onPostExecute show the error dialog with this text, or
			// with the exception's message in the branch below.
			this.errorMessage = "Não há arquivos disponíveis para download referente à "
					+ this.year;
			activity.runOnUiThread(new HideProgressAfterRunnable(this));
			Logger.getLogger(MetaDadosLoadTask.class.getName()).log(
					Level.SEVERE, null, jpe);

			return false;
		} catch (Exception e) {
			this.errorMessage = e.getMessage();
			activity.runOnUiThread(new HideProgressAfterRunnable(this));
			Logger.getLogger(MetaDadosLoadTask.class.getName()).log(
					Level.SEVERE, null, e);
			return false;
		}

		return true;
	}

	/**
	 * Adds one inflated row per offline and tags each clickable row with its list index for its
	 * click listener, then appends the load-more row; an empty list instead reveals the empty view
	 * with a message naming the year.
	 */
	void showOfflines(Activity activity) {

		if (this.offlines.size() > 0) {
			// Inflar o layout passado para cada elemento da lista de forma a
			// mostrar a informação correta em cada elemento
			LayoutInflater laif = activity.getLayoutInflater();

			for (int i = 0; i < this.offlines.size(); i++) {
				LinearLayout tlayout = (LinearLayout) laif.inflate(
						R.layout.row_download_selection_table,
						offlinesTable, false);

				// Define children da view
				TableRow trow = (TableRow) tlayout.findViewById(R.id.ds_trow);
				TextView name = (TextView) tlayout
						.findViewById(R.id.row_download_selection_name);
				TextView size = (TextView) tlayout
						.findViewById(R.id.row_download_selection_size);

				name.setText(this.offlines.get(i).getName());
				// Integer division rounds down to whole mebibytes: 5,500,000 bytes gives 5371 and
				// then 5, so anything under 1,048,576 bytes shows as 0 MB.
				long sizeLong = this.offlines.get(i).getSize() / 1024 / 1024;
				size.setText(sizeLong + " MB");

				this.offlinesTable.addView(tlayout);
				// The index tag ties the row back to its position in offlines.
				trow.setTag(i);
				trow.setOnClickListener(new OfflineRowClickListener(this, trow, activity));

			}

			addShowMoreRow(activity, laif, AppConstants.typeFull);
		} else {
			this.offlinesEmptyView.setVisibility(View.VISIBLE);
			this.offlinesEmptyView
					.setText("Não há arquivos disponíveis para download referente à "
							+ this.year);
		}
	}

	/**
	 * Mirrors showOfflines for the presentations list and table, but is called from onPostExecute
	 * rather than posted from loadInBackground.
	 */
	final void showPresentations(Activity activity) {

		if (this.presentations.size() > 0) {
			// Inflar o layout passado para cada elemento da lista de forma a
			// mostrar a informação correta em cada elemento
			LayoutInflater laif = activity.getLayoutInflater();

			for (int i = 0; i < this.presentations.size(); i++) {
				LinearLayout tlayout = (LinearLayout) laif.inflate(
						R.layout.row_download_selection_table,
						presentationsTable, false);

				// Define children da view
				TableRow trow = (TableRow) tlayout.findViewById(R.id.ds_trow);
				TextView name = (TextView) tlayout
						.findViewById(R.id.row_download_selection_name);
				TextView size = (TextView) tlayout
						.findViewById(R.id.row_download_selection_size);

				name.setText(this.presentations.get(i).getName());
				long sizeLong = this.presentations.get(i).getSize() / 1024 / 1024;
				size.setText(sizeLong + " MB");

				this.presentationsTable.addView(tlayout);
				trow.setTag(i);
				trow.setOnClickListener(new PresentationRowClickListener(this, trow, activity));

			}

			addShowMoreRow(activity, laif, AppConstants.typePresentation);
		} else {
			this.presentationsEmptyView.setVisibility(View.VISIBLE);
			this.presentationsEmptyView
					.setText("Não há arquivos disponíveis para download referente à "
							+ this.year);
		}
	}

	/**
	 * Builds a fresh header and cookie map from the current gateway session for the listener's
	 * later request. The row is inflated either way but is added and wired only when the list size
	 * equals its limit: with presentationLimit 5, five items add the row and three do not.
	 */
	final void addShowMoreRow(Activity activity, LayoutInflater laif,
			String type) {
		String serverIP = LoginActivity.gateway.getHost();
		int serverPort = LoginActivity.gateway.getPort();

		Map<String, String> headers = new HashMap<String, String>();
		headers.put(AppConstants.headerUserAgent, AppConstants.userAgent);

		Map<String, String> cookies = new HashMap<String, String>();
		cookies.put("JSESSIONID", LoginActivity.gatewayLogin.getSessionId());

		TextView load;
		TableRow trow;

		if (type.equals(AppConstants.typeFull)) {
			LinearLayout tlayout = (LinearLayout) laif.inflate(
					R.layout.row_show_more, offlinesTable, false);

			trow = (TableRow) tlayout.findViewById(R.id.row_show_more);
			load = (TextView) tlayout.findViewById(R.id.txt_show_more);
			load.setText("Carregar mais offlines");

			// Only offer more rows when the last page came back full
			if (this.offlines.size() == this.offlineLimit) {
				this.offlinesTable.addView(tlayout);
				trow.setOnClickListener(new OfflineLoadMoreListener(this, tlayout,
						serverIP, serverPort, headers, cookies, activity));
			}
		} else {
			LinearLayout tlayout = (LinearLayout) laif.inflate(
					R.layout.row_show_more, presentationsTable, false);

			trow = (TableRow) tlayout.findViewById(R.id.row_show_more);
			load = (TextView) tlayout.findViewById(R.id.txt_show_more);
			load.setText("Carregar mais apresentações");

			if (this.presentations.size() == this.presentationLimit) {
				this.presentationsTable.addView(tlayout);

				trow.setOnClickListener(new PresentationLoadMoreListener(this, tlayout,
						serverIP, serverPort, headers, cookies, activity));
			}
		}
	}

	/**
	 * Throws JsonException with HttpClient's status text when the reply's statusCode is not 200,
	 * and JSONException when an expected key is missing. start and end go into the s and e query
	 * parameters; for example, offset 0 and limit 5 give ?s=0&e=5.
	 */
	public static ArrayList<MetaDados> fetchMetaDados(String type,
			String serverIP, int serverPort, Map<String, String> headers,
			Map<String, String> cookies, int year, int start, int end)
			throws JSONException, JsonException,
			UnsupportedEncodingException {
		ArrayList<MetaDados> metaDados = new ArrayList<MetaDados>();

		int instID = LoginActivity.gateway.getInstitutionId();
		String url = "";
		// Only typeFull uses pathOfflineAll; any other type string, not just typePresentation, is
		// sent to pathOfflinePresentation.
		if (type.equals(AppConstants.typeFull)) {

			url = "http://"
					+ serverIP
					+ ":"
					+ serverPort
					+ AppConstants.pathOfflineAll
					+ instID
					+ "/"
					+ year
					+ "?s=" + start + "&e=" + end;
		} else {
			url = "http://"
					+ serverIP
					+ ":"
					+ serverPort
					+ AppConstants.pathOfflinePresentation
					+ instID
					+ "/"
					+ year
					+ "?s=" + start + "&e=" + end;
		}
		// Consulta servidor
		JSONObject jsonReturn = HttpClient.request(url, headers, cookies);

		// The reply is read as an object holding the HTTP status under statusCode and the payload
		// under body.
		int status = jsonReturn.getInt("statusCode");

		if (status != HttpStatus.SC_OK) {
			// Há erro
			throw new JsonException(HttpClient.getStatusMessage(status));
		}

		JSONObject jsonBody = jsonReturn.getJSONObject("body");
		JSONObject filesObject = jsonBody.getJSONObject("fileList");
		// Um único arquivo vem como objeto em vez de array
		Object fileObject = filesObject.get("file");

		// A "file" value that is neither array nor object leaves the list empty, while a missing
		// "file" key has already thrown JSONException from get.
		if (fileObject instanceof JSONArray) {
			JSONArray files = filesObject.getJSONArray("file");
			for (int i = 0; i < files.length(); i++) {
				JSONObject jFile = files.getJSONObject(i);
				JSONObject jInstituicao = jFile.getJSONObject("instituicaoModel");

				int instituicaoId = jFile.getInt("codigoInstituicao");
				int ano = jFile.getInt("ano");
				String instituicaoUuid = jInstituicao.getString("uuid");
				String offlineUuid = jFile.getString("offlineUuid");
				String instituicaoSigla = jInstituicao.getString("sigla");
				// Encoding as ISO-8859-1 and decoding as UTF-8 restores text whose UTF-8 bytes had
				// been read as one character per byte; the file name below gets the same
				// treatment.
				String instituicaoNome = new String(jInstituicao.getString("name").getBytes("ISO-8859-1"), "UTF-8");
				String dataIni = jFile.getString("startedDate");
				String dataFim = jFile.getString("finishedDate");
				long size = jFile.getLong("size");

				String name = new String(jFile.getString("name").getBytes("ISO-8859-1"), "UTF-8");

				ArrayList<Long> sizeImages = new ArrayList<Long>();

				// The first argument is always an empty string, the image-size list starts empty
				// and the last argument is 0; type is copied from the request, not read from the
				// reply.
				MetaDados metaDado = new MetaDados("", instituicaoId, ano,
						instituicaoUuid, offlineUuid, instituicaoSigla,
						instituicaoNome, dataIni, name, dataFim, type, size,
						sizeImages, 0);

				metaDados.add(metaDado);
			}
		} else if (fileObject instanceof JSONObject) {
			// Uses the same field mapping as one array element and produces a one-item list.
			JSONObject jFile = filesObject.getJSONObject("file");
			JSONObject jInstituicao = jFile.getJSONObject("instituicaoModel");

			int instituicaoId = jFile.getInt("codigoInstituicao");
			int ano = jFile.getInt("ano");
			String instituicaoUuid = jInstituicao.getString("uuid");
			String offlineUuid = jFile.getString("offlineUuid");
			String instituicaoSigla = jInstituicao.getString("sigla");
			String instituicaoNome = new String(jInstituicao.getString("name").getBytes("ISO-8859-1"), "UTF-8");
			String dataIni = jFile.getString("startedDate");
			String dataFim = jFile.getString("finishedDate");
			long size = jFile.getLong("size");

			String name = new String(jFile.getString("name").getBytes("ISO-8859-1"), "UTF-8");

			ArrayList<Long> sizeImages = new ArrayList<Long>();

			MetaDados metaDado = new MetaDados("", instituicaoId, ano,
					instituicaoUuid, offlineUuid, instituicaoSigla,
					instituicaoNome, dataIni, name, dataFim, type, size, sizeImages,
					0);

			metaDados.add(metaDado);
		}

		return metaDados;
	}
}
