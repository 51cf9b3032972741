/*
 * Static helpers for the screen that holds the file list (files_frag) and the details pane
 * (details_frag). showDetails hides the list only in portrait, and goBack shows the list again in
 * any orientation. Both commit with commitAllowingStateLoss, so they do not throw after the state
 * was saved, but such a change may be lost on restore. The download helpers build the logged-in
 * user's institution folder and find the tempDownload file that matches an offline uuid and an
 * institution uuid.
 */
package br.com.ixdaro.target.app.android.storage;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.fragments.DetailsFragment;

import java.io.File;
import java.io.IOException;

/**
 * Mostra e esconde o painel de detalhes, e acha os arquivos de download pendente do usuário.
 */
public final class DetailsNavigator {

    /**
     * Em retrato a lista de arquivos some enquanto os detalhes aparecem.
     */
    public static void showDetails(Activity activity, FragmentManager fragmentManager, DetailsFragment details) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ft.hide(fragmentManager.findFragmentById(R.id.files_frag));
        }
        // In landscape the list is left as it was, and only the details pane is shown.
        ft.show(details).commitAllowingStateLoss();
    }

    public static void goBack(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction()
                .hide(fragmentManager.findFragmentById(R.id.details_frag))
                .show(fragmentManager.findFragmentById(R.id.files_frag))
                .commitAllowingStateLoss();
    }

    /**
     * Pasta da instituição do usuário, onde ficam os tempDownload*.json.
     */
    public static File getDownloadDirectory() {
        // Needs targetAppLogin set by a login; the institution uuid is read at call time, so
        // switching accounts changes the folder.
        return new File(AppConstants.pathAppRoot + File.separator + LoginActivity.targetAppLogin.getUuidInstituicao());
    }

    /**
     * O tempDownload*.json de dir que guarda o download deste metaDados, ou null.
     */
    public static File findDownloadFile(File dir, MetaDados metaDados) throws IOException {
        // listFiles returns null when dir is missing or is not a folder, which ends as null here;
        // with two matching files, whichever listFiles returns first wins.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("tempDownload")
                        && OfflineStorage.matchesDownloadFile(metaDados.getOfflineUuid(), metaDados.getUuidInstituicao(), file)) {
                    return file;
                }
            }
        }
        return null;
    }
}
