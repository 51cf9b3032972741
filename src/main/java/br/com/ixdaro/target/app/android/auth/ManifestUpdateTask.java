/*
 * Rewrites a JSON manifest on disk so that every entry in its "files" array carries a "directory"
 * path on the device. onPreExecute shows a non-cancellable progress dialog if the activity is
 * still alive. doInBackground then runs updateManifest on the worker thread, and onPostExecute
 * dismisses the dialog. The dialog field is the only state shared between the UI-thread callbacks.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.view.MainViewActivity;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;

public class ManifestUpdateTask extends AsyncTask<Void, Void, Boolean> {
	File manifestFile;
	/**
	 * Held weakly so the running task does not keep the activity alive; when it has already been
	 * collected, no dialog is created and progressDialog stays null.
	 */
	WeakReference<Activity> activityRef;
	ProgressDialog progressDialog;

	public ManifestUpdateTask(MainViewActivity target, File manifestFile) {
		this.activityRef = new WeakReference<Activity>(target);
		this.manifestFile = manifestFile;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Activity activity = activityRef.get();
		if (activity != null) {
			this.progressDialog = new ProgressDialog(activity,
					ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			this.progressDialog.setTitle("Aguarde");
			this.progressDialog.setMessage("Carregando Arquivos");
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return updateManifest();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);

		// progressDialog is null when the activity was gone in onPreExecute, so this check keeps
		// the dismissal from failing.
		if (this.progressDialog != null
				&& this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
	}

	/**
	 * Returns false when the file is absent or when reading, parsing or writing throws one of the
	 * caught exceptions, and true otherwise, including when the "files" array is empty.
	 */
	private Boolean updateManifest() {
		if (!this.manifestFile.exists()) {
			return false;
		}
		String jsonString;

		try {
			jsonString = FileUtils.readFileToString(this.manifestFile);

			if (null != jsonString) {

				JSONObject root = new JSONObject(jsonString);

				JSONArray files = root.getJSONArray("files");
				JSONObject jfile;

				// Fill in the local directory of every entry that lacks one
				for (int i = 0; i < files.length(); i++) {
					jfile = files.getJSONObject(i);

					if (!jfile.has("directory")) {

						String uuidInstituicao = (String) jfile
								.get("uuidInstituicao");
						String offlineUuid = (String) jfile
								.get("offlineUuid");
						String type = (String) jfile.get("type");

						StringBuilder pathBuilder = new StringBuilder();
						// The path is pathAppRoot/uuidInstituicao/type/offlineUuid, and
						// presentation entries get offlineUuid appended a second time, so they end
						// in offlineUuid/offlineUuid.
						pathBuilder.append(AppConstants.pathAppRoot);
						pathBuilder.append(File.separator);
						pathBuilder.append(uuidInstituicao);
						pathBuilder.append(File.separator);
						pathBuilder.append(type);
						pathBuilder.append(File.separator);
						pathBuilder.append(offlineUuid);

						if (type.equals(AppConstants.typePresentation)) {
							pathBuilder.append(File.separator);
							pathBuilder.append(offlineUuid);
						}

						jfile.put("directory", pathBuilder.toString());
					} else {
						continue;
					}
				}

				// The whole document is written back, so entries that already had a directory are
				// saved unchanged next to the filled-in ones.
				FileUtils.writeStringToFile(this.manifestFile, root.toString(), Charset.forName(
						"UTF-8").displayName());
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
