/*
 * Checks in the background for a temporary download list left by an earlier version and, when
 * OfflineStorage reports it holds no download content, deletes it and warns the user once the task
 * finishes. doInBackground sets message and returns the flag, and onPostExecute reads both on the
 * UI thread, so message is only set when the result is true. The activity is held weakly, and the
 * dialog helper skips showing when it has been collected.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.os.AsyncTask;

import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.MainViewActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MigrationTask extends AsyncTask<Void, Integer, Boolean> {

    WeakReference activityRef;
    private String message;

    @Override
    protected final Boolean doInBackground(Void... nothing) {
        return clearTempDownload();
    }

    @Override
    protected final void onPostExecute(Boolean warning) {
        if (warning) {
            DialogUtil.showMessageDialog((Activity) activityRef.get(), "Nova Versão", message);
        }
    }

    public MigrationTask(Activity activity) {
        // The cast means the constructor throws ClassCastException for any activity that is not a
        // MainViewActivity.
        this.activityRef = new WeakReference<>((MainViewActivity) activity);
    }

    //limpa os downloads pendentes se acharmos algum em formato de download de versão anterior
    private Boolean clearTempDownload() {
        Boolean removed = false;
        try {
            // For example, institution uuid "42" gives pathAppRoot + "/42//tempDownload.json"; File
            // collapses the doubled separator.
            String pathFile = AppConstants.pathAppRoot + File.separator
                    + LoginActivity.targetAppLogin.getUuidInstituicao() + File.separator + AppConstants.pathTempDownloadJson;
            File fileTempDownload = new File(pathFile);

            // A missing file leaves removed false, so nothing is deleted and no dialog is shown.
            if (fileTempDownload.exists()) {
                removed = OfflineStorage.hasNoDownloadContent(fileTempDownload);
            }

            // removed is true only when the file existed and hasNoDownloadContent returned true
            // for it.
            if (removed) {
                fileTempDownload.delete();
            }

            if (removed) {
                message = "Com atualização para o Target 2.0, alguns downloads pendentes podem ter sido perdidos.";
                return true;
            }

            return false;
        } catch (Exception ex) {
            // Any failure, including a null static login when the path is built, is logged and
            // treated as no warning.
            Logger.getLogger(MainViewActivity.class.getName()).log(Level.SEVERE, ex.getMessage());
            return false;
        }
    }
}
