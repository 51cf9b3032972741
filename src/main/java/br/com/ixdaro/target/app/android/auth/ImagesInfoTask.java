/*
 * Background task that asks the gateway for the sizes of the image packages described by a
 * MetaDados record and lists them, in megabytes, in a table on the calling activity. onPreExecute
 * shows a progress bar. doInBackground runs fetchInfo, which decides between a full fetch, a
 * partial fetch or no fetch. fetchData performs the HTTP call and writes the count and sizes back
 * into the shared MetaDados. onPostExecute renders the rows and, on every path, publishes a
 * StatusFlags to DetailsFragment.downloadState and sets DetailsFragment.packagesReady. The static
 * login and gateway fields on LoginActivity must be populated before the task executes.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.errors.JsonException;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.model.StatusFlags;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.storage.HttpClient;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.MainViewActivity;
import br.com.ixdaro.target.app.android.view.fragments.DetailsFragment;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagesInfoTask extends AsyncTask<Object, Integer, Boolean> {
	/**
	 * Held weakly so the task does not keep a finished activity alive; onPostExecute checks for
	 * null before touching any view.
	 */
	private WeakReference<Activity> activityRef;
	private String errorMessage;
	private String loadErrorMessage = "Erro ao carregar informações de imagens";
	private MetaDados metaData;
	/**
	 * Set by fetchInfo and passed to StatusFlags, so the UI knows whether only the difference from
	 * the local offline package was requested.
	 */
	private boolean usedPartialData = false;
	/**
	 * Empty when no partial fetch is needed; otherwise holds the local offline uuid that is
	 * appended to the partial-download URL.
	 */
	private String uuidDifference = "";
	private ProgressBar progressBar;

	@Override
	protected Boolean doInBackground(Object... params) {
		// Runs on the worker thread; true means metaData now holds a count and a sizes list that
		// onPostExecute can render.
		return this.fetchInfo();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Activity activity = this.activityRef.get();
		if (!this.isCancelled() && activity != null) {
			if (result) {
				if (this.progressBar != null && this.progressBar.isShown()) {
					this.progressBar.setVisibility(ProgressBar.GONE);
				}

				// The loop indexes the sizes list by position up to getCountImages, so that list
				// must contain at least that many entries.
				if (this.metaData.getCountImages() > 0) {
					List<Long> lengths = metaData.getSizeImages();
					TableLayout table = (TableLayout) activity.findViewById(R.id.images_info);
					table.removeAllViews();
					LayoutInflater inflater = activity.getLayoutInflater();
					for (int i = 0; i < this.metaData.getCountImages(); i++) {
						LinearLayout row = (LinearLayout) inflater.inflate(
								R.layout.row_image_info, table, false);
						TextView realSize = (TextView) row.findViewById(R.id.images_size);
						realSize.setTextColor(activity.getResources().getColor(R.color.darkBlue));
						long bytes = this.metaData.getSizeImages().get(i);
						// Integer division truncates: 5,000,000 bytes gives 4 MB, and any package
						// under 1,048,576 bytes shows as 0 MB.
						long megaBytes = bytes / 1024 / 1024;
						realSize.setText(megaBytes + " MB");
						Log.d(AppConstants.tagLoadMetaDadosImagesTask,
								"Pacote " + (i + 1) + ": " + lengths.get(i));
						table.addView(row);
					}
					// Published only after the table is filled, so code that reads packagesReady
					// sees the final state.
					DetailsFragment.downloadState = new StatusFlags(this.usedPartialData, result, this.uuidDifference);
					DetailsFragment.packagesReady = true;
				} else {
					TableLayout table = (TableLayout) activity.findViewById(R.id.images_info);
					table.removeAllViews();
					Log.d(AppConstants.tagLoadMetaDadosImagesTask, "Atualizado.");
					DetailsFragment.downloadState = new StatusFlags(this.usedPartialData, result, this.uuidDifference);
					DetailsFragment.packagesReady = true;
				}
			} else {
				if (this.progressBar != null && this.progressBar.isShown()) {
					this.progressBar.setVisibility(ProgressBar.GONE);
				}
				DetailsFragment.downloadState = new StatusFlags(
						this.usedPartialData, result, this.uuidDifference);
				DetailsFragment.packagesReady = true;
				// errorMessage was captured by fetchData from the exception that made the fetch
				// fail.
				DialogUtil.showMessageDialog(activity, this.loadErrorMessage,
						this.errorMessage);
			}
		} else {
			// The task was cancelled or the activity is gone, so no views are touched, but a
			// failed state with no partial data is still published so packagesReady becomes true
			// on every path.
			DetailsFragment.downloadState = new StatusFlags(false, false, "");
			DetailsFragment.packagesReady = true;
		}
	}

	public ImagesInfoTask(Activity activity, MetaDados metaData) {
		// The argument must be a MainViewActivity; the cast throws ClassCastException for any
		// other activity.
		this.activityRef = new WeakReference<Activity>((MainViewActivity) activity);
		this.metaData = metaData;
	}

	@Override
	protected void onPreExecute() {
		Activity activity = this.activityRef.get();
		// Runs on the UI thread before doInBackground and assumes the activity's layout contains
		// this progress bar.
		this.progressBar = (ProgressBar) activity
				.findViewById(R.id.progress_load_images_info);
		this.progressBar.setVisibility(ProgressBar.VISIBLE);
	}

	private Boolean fetchInfo() {
		Log.d(AppConstants.tagLoadMetaDadosImagesTask, "Chamando status.");
		Log.d(AppConstants.tagLoadMetaDadosImagesTask, "Montando URL.");
		if (this.metaData == null || LoginActivity.gatewayLogin == null) {
			Log.d(AppConstants.tagLoadMetaDadosImagesTask,
					"MetaDados nulo ou Gateway login nulo.");
			return false;
		}
		String address = LoginActivity.gateway.getHost();
		int port = LoginActivity.gateway.getPort();
		// Full updates compare against the newest local offline package first; presentation
		// updates always fetch the complete list; any other type fails.
		String url;
		/** Download da atualização completa */
		if (this.metaData.getType().equals(AppConstants.typeFull)) {
			Date offlineStart = null;
			try {
				// A lookup failure is only logged, leaving offlineStart null, which falls through
				// to a complete download.
				offlineStart = OfflineStorage.findLatestStartedDate(LoginActivity.targetAppLogin.getUuidInstituicao());
			} catch (Exception ex) {
				Logger.getLogger(ImagesInfoTask.class.getName()).log(
						Level.SEVERE, null, ex);
			}
			if (offlineStart != null) {
				Date metaDadosStart = null;
				try {
					// The server's started date must match this pattern, including milliseconds
					// and a zone offset; a parse failure is logged and leaves uuidDifference at
					// its empty initial value.
					metaDadosStart = (new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ",
							AppConstants.localePtBr)).parse(this.metaData.getStartedDate());
					// If the local package started earlier than the server's, the latest local
					// uuid is used for a partial fetch; if it started at the same moment or later,
					// the empty string means nothing needs downloading.
					this.uuidDifference = offlineStart.before(metaDadosStart) ? OfflineStorage.findLatestOfflineUuid(LoginActivity.targetAppLogin.getUuidInstituicao()) 
							: (offlineStart.after(metaDadosStart)) ? "" : (offlineStart
									.equals(metaDadosStart)) ? "" : null;
				} catch (Exception ex) {
					Logger.getLogger(ImagesInfoTask.class.getName()).log(
							Level.SEVERE, null, ex);
				}
				if (this.uuidDifference != "") {
					/** Download parcial */
					url = "http://" + address + ":" + port
							+ AppConstants.pathOfflineMetaImages
							+ this.metaData.getOfflineUuid() + "/" + this.uuidDifference;
					Log.d(AppConstants.tagLoadMetaDadosImagesTask, "URL: "
							+ url);
					boolean success = this.fetchData(url);
					// Marked partial whether or not the request succeeded.
					this.usedPartialData = true;
					return success;
				} else {
					/** Disponível */
					this.metaData.setCountImages(0);
					List<Long> lengths = new ArrayList<Long>();
					this.metaData.setSizeImages(lengths);
					this.usedPartialData = false;
					return true;
				}
			} else {
				/** Download da atualização completa */
				url = "http://" + address + ":" + port
				+ AppConstants.pathOfflineMetaImages
						+ this.metaData.getOfflineUuid();
				Log.d(AppConstants.tagLoadMetaDadosImagesTask, "URL: "
						+ url);
				boolean success = this.fetchData(url);
				this.usedPartialData = false;
				return success;
			}

		}
		else if (this.metaData.getType().equals(AppConstants.typePresentation)) {
			url = "http://" + address + ":" + port
					+ AppConstants.pathOfflineMetaImages
					+ this.metaData.getOfflineUuid();
			Log.d(AppConstants.tagLoadMetaDadosImagesTask, "URL: " + url);
			boolean success = this.fetchData(url);
			this.usedPartialData = false;
			return success;
		}
		Log.d(AppConstants.tagLoadMetaDadosImagesTask, "Tipo não determinado.");
		return false;
	}

	private boolean fetchData(String url) {
		boolean returnSuccess = false;
		try {
			Map<String, String> cookies = new HashMap<String, String>();
			cookies.put("JSESSIONID",
					LoginActivity.gatewayLogin.getSessionId());
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(AppConstants.headerUserAgent, AppConstants.userAgent);
			JSONObject response = HttpClient.request(url, headers, cookies);
			int status = response.getInt("statusCode");
			/** Tem atualização */
			if (status == 200) {
				Log.d(AppConstants.tagLoadMetaDadosImagesTask, "Status Code: "
						+ status + " - Mensagem: " + HttpClient.getStatusMessage(status));
				JSONObject responseBody = response.getJSONObject("body");
				// Count and lengths are read independently and never checked against each other.
				int count = responseBody.getInt("count");
				metaData.setCountImages(count);
				JSONArray lengthsArray = responseBody.getJSONArray("lengths");
				List<Long> lengths = new ArrayList<Long>(lengthsArray.length());
				for (int i = 0; i < lengthsArray.length(); i++) {
					lengths.add(lengthsArray.getLong(i));
				}
				metaData.setSizeImages(lengths);
			}
			/** Não tem atualização */
			else if (status == 204) {
				Log.d(AppConstants.tagLoadMetaDadosImagesTask, "Status Code: "
						+ status + " - Mensagem: " + HttpClient.getStatusMessage(status));
				// 204 means no content to download, stored the same way as an up-to-date local
				// package.
				this.metaData.setCountImages(0);
				List<Long> lengths = new ArrayList<Long>();
				this.metaData.setSizeImages(lengths);
			}
			/** Credenciais inválidas */
			else if (status == 401) {
				Log.d(AppConstants.tagLoadMetaDadosImagesTask, "Status Code: "
						+ status + " - Mensagem: " + HttpClient.getStatusMessage(status)
						+ ". Efetue um novo Login.");
				// Throwing here routes the re-login message through the catch below into
				// errorMessage.
				throw new JsonException(
						HttpClient.getStatusMessage(status) + ". Efetue um novo Login.");
			}
			/** Algum erro */
			else {
				Log.d(AppConstants.tagLoadMetaDadosImagesTask, "Status Code: "
						+ status + " - Mensagem: " + HttpClient.getStatusMessage(status));
				throw new JsonException(HttpClient.getStatusMessage(status));
			}
			returnSuccess = true;
		} catch (Exception ex) {
			this.errorMessage = ex.getMessage();
			Logger.getLogger(ImagesInfoTask.class.getName()).log(Level.SEVERE,
					null, ex);
		}
		return returnSuccess;
	}
}
