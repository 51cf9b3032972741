/*
 * Removes one saved login on a background thread for LoginActivity. onPreExecute shows a
 * non-cancellable progress dialog if the activity is active, doInBackground runs removeUser, and
 * onPostExecute dismisses that dialog, hides the account list and then either drops the row at
 * rowIndex or shows an error dialog. Both onPreExecute and onPostExecute read the activity through
 * a WeakReference and act only when it is still there.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.model.Login;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.storage.ActivityUtil;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DeviceUtil;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.storage.FileUtil;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.view.LoginActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Removes a saved login in the background. Downloads and the per-user storage folders go only when
 * no remaining login has the same institution uuid.
 */
public class UserRemoveTask extends AsyncTask<Void, String, Boolean> {

    /**
     * A weak reference keeps the task from holding a closed activity in memory, and onPostExecute
     * returns early once it has been collected.
     */
    private WeakReference<LoginActivity> activityRef;
    private String email;
    private String uuidInstitution;
    /**
     * Position of the account in the activity's list, handed back to removeAccount only when
     * removal succeeds.
     */
    private int rowIndex;

    /**
     * Stays null when the activity was inactive at start, which is why onPostExecute checks it
     * before dismissing.
     */
    private ProgressDialog progressDialog;

    public UserRemoveTask(LoginActivity activity, String email, String uuidInstitution, int rowIndex) {
        this.activityRef = new WeakReference<LoginActivity>(activity);
        this.email = email;
        this.uuidInstitution = uuidInstitution;
        this.rowIndex = rowIndex;
    }

    @Override
    protected void onPreExecute() {
        LoginActivity activity = activityRef.get();
        if (ActivityUtil.isActive(activity)) {
            progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setTitle(R.string.wait);
            progressDialog.setMessage(DeviceUtil.getStringResource(activity, R.string.removing_user));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return removeUser();
    }

    @Override
    protected void onProgressUpdate(String... message) {
        progressDialog.setMessage(message[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        LoginActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // The list is hidden for both outcomes, before the result is examined.
        activity.hideAccountList();
        if (result) {
            activity.removeAccount(rowIndex);
        } else {
            DialogUtil.showMessageDialog(activity,
                    DeviceUtil.getStringResource(activity, R.string.title_erro),
                    DeviceUtil.getStringResource(activity, R.string.erro_remover_user));
        }
    }

    private Boolean removeUser() {
        try {
            // The institution's downloads are listed before the login is removed, and the list is
            // used only if the scan below finds no other login for the same uuid.
            List<MetaDados> downloadsOf = OfflineStorage.listDownloadsByInstitution(uuidInstitution);
            OfflineStorage.removeUser(email, uuidInstitution);
            // os downloads só são apagados se nenhum outro login usa o mesmo identificador
            boolean removeDownloads = true;
            // The scan runs after removeUser, so with two saved logins for institution "7",
            // removing one still finds a match and keeps the downloads, while removing the last
            // lets them go.
            for (Login loginDB : OfflineStorage.loadLogins()) {
                if (loginDB.getUuidInstituicao().equals(uuidInstitution)) {
                    removeDownloads = false;
                    break;
                }
            }
            if (removeDownloads) {
                for (MetaDados downloaded : downloadsOf) {
                    OfflineStorage.removeDownload(downloaded);
                }
                // listStorageRoots returns an empty list when external storage is not mounted, and
                // then no folder is deleted.
                List<String> roots = DeviceUtil.listStorageRoots();
                for (String root : roots) {
                    // Roots carry no trailing separator and appFolderName starts with one, e.g.
                    // "/storage/sdcard1" gives "/storage/sdcard1/TargetApp/<uuidInstitution>".
                    File institutionDir = new File(root + AppConstants.appFolderName + File.separator + uuidInstitution);
                    FileUtil.deleteRecursive(institutionDir);
                }
            }
            return true;
        } catch (Exception ex) {
            Log.e(UserRemoveTask.class.getSimpleName(), ex.getMessage(), ex);
            return false;
        }
    }

}
