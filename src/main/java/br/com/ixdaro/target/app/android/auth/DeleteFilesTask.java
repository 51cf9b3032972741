/*
 * Deletes one downloaded item's files and its stored record on a background thread, behind a
 * progress dialog the user cannot dismiss. When it finishes, it either refreshes the file list and
 * detail panes or shows an error dialog. The constructor keeps the activity in a WeakReference.
 * onPreExecute shows the dialog, doInBackground runs runDeletion, and onPostExecute reads the
 * Boolean result along with the errorMessage field that the background step fills when it catches
 * an exception. When a service map is given, the matching downloads are cancelled before anything
 * is removed.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.model.MetaDadosEntries;
import br.com.ixdaro.target.app.android.model.PendingComponent;
import br.com.ixdaro.target.app.android.services.DownloadTask;
import br.com.ixdaro.target.app.android.services.UnzipService;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DetailsNavigator;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.storage.FileUtil;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.view.LoginActivity;
import br.com.ixdaro.target.app.android.view.MainViewActivity;
import br.com.ixdaro.target.app.android.view.fragments.DetailsFragment;
import br.com.ixdaro.target.app.android.view.fragments.FilesFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeleteFilesTask extends AsyncTask {

    /**
     * The download record being removed; its getType() value selects the full or presentation
     * branch in runDeletion.
     */
    MetaDados metaData;
    /**
     * Holds PendingComponent objects, cast when read; null when the short constructor is used, and
     * then the pending-file steps are skipped.
     */
    List files;
    ProgressDialog progressDialog;
    WeakReference<Activity> activityRef;
    /**
     * Maps a file UUID (the last path segment of a PendingComponent's filePath) to its running
     * DownloadTask; null when the short constructor is used.
     */
    Map serviceMap;
    /**
     * Written by the background thread only when an exception is caught and read later in
     * onPostExecute, so on other failures it stays null.
     */
    private String errorMessage;

    @Override
    protected void onPostExecute(Object o) {
        // runDeletion returns a non-null Boolean on every path, so unboxing here does not fail.
        Boolean result = (Boolean) o;
        Activity activity = activityRef.get();
        if (result) {
            //Normalizar a tela
            FragmentManager fm = activity.getFragmentManager();
            // The casts assume the hosting activity has both fragments in its layout under these
            // ids.
            FilesFragment filesFrag = (FilesFragment) fm.findFragmentById(R.id.files_frag);
            DetailsFragment detailsFrag = (DetailsFragment) fm.findFragmentById(R.id.details_frag);
            // Detail views are cleared before the list reloads, so no pane keeps showing the
            // deleted item.
            detailsFrag.resetDetailViews();
            filesFrag.loadFiles(false, "");
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The message is null when deletion failed without an exception, for example on an
            // unknown type or when a recursive delete returned false.
            DialogUtil.showMessageDialog(activity, AppConstants.titleError, errorMessage);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runDeletion();
    }

    /**
     * Used when there are no pending components and no downloads to cancel. The MainViewActivity
     * cast throws ClassCastException for any other activity type.
     */
    public DeleteFilesTask(Activity activity, MetaDados metaData) {
        this.activityRef = new WeakReference<Activity>((MainViewActivity) activity);
        this.metaData = metaData;
        this.files = null;
    }

    public DeleteFilesTask(Activity activity, MetaDados metaData, List files, Map serviceMap) {
        this.activityRef = new WeakReference<Activity>((MainViewActivity) activity);
        this.metaData = metaData;
        this.files = files;
        this.serviceMap = serviceMap;
    }

    @Override
    protected void onPreExecute() {
        Activity activity = activityRef.get();

        progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);//Criando o LoadingDialog
        progressDialog.setTitle("Aguarde");
        progressDialog.setMessage("Excluindo Arquivos");
        // Not cancelable, so the dialog stays until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Picks, among the full downloads of the institution, the one with the earliest start date
     * strictly after this download's start date. Example: this download started at 10:00 and the
     * list holds 09:00, 10:00, 11:00 and 12:00, so 11:00 is chosen. The pending files are then
     * written into that download's tempDownload record. If no entry is newer, nothing is written.
     */
    private void restoreNewerBackup(List downUUIDList) throws IOException, ParseException {
        // Formato a data
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", AppConstants.localePtBr);
        File tempFile = null;
        // Data inicial para comparar
        Date compDate = df.parse(metaData.getStartedDate());
        MetaDados newestMeta = null;
        for (int i = 0; i < downUUIDList.size(); i++) {
            // Data atual para comparar
            Date currentDate = df.parse(((MetaDados) downUUIDList.get(i)).getStartedDate());
            // Se ainda não tiver sido escolhido nenhum
            if (newestMeta == null) {
                // Se a data corrente for maior recebo ela no newestMeta
                if (currentDate.after(compDate)) {
                    newestMeta = ((MetaDados) downUUIDList.get(i));
                }
            } else {
                // Se a data for menor do q o atual menor
                if (currentDate.before(df.parse(newestMeta.getStartedDate()))) {
                    // Se a data for maior que a data inicial comparada
                    if (currentDate.after(compDate)) {
                        // Este se torna o novo newestMeta
                        newestMeta = ((MetaDados) downUUIDList.get(i));
                    }
                }
            }
        }
        if (newestMeta != null) {
            File[] fileList = DetailsNavigator.getDownloadDirectory().listFiles();
            String downloadPath = null;
            for (int i = 0; i < fileList.length; i++) {
                // Only files whose path contains tempDownload are checked; if several match, the
                // last one in listing order wins.
                if (fileList[i].getPath().contains("tempDownload")) {
                    try {
                        if (OfflineStorage.matchesDownloadFile(newestMeta.getOfflineUuid(), newestMeta.getUuidInstituicao(), fileList[i])) {
                            // Se foi achado arquivo anterior que bate então não tem que baixar
                            downloadPath = fileList[i].getAbsolutePath();
                        }
                    } catch (Exception ex) {
                        // A file whose match check throws is logged and skipped, and the scan
                        // continues with the remaining files.
                        Logger.getLogger(DeleteFilesTask.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            if (downloadPath != null) {
                tempFile = new File(downloadPath);
                // An existing record for the chosen download is reused, and only the pending
                // components are saved into it.
                OfflineStorage.savePendingComponents(this.files, tempFile);
            } else {
                // Procurar path dos downloads temporarios
                String newDown = AppConstants.pathAppRoot + File.separator + LoginActivity.targetAppLogin.getUuidInstituicao()
                        + File.separator + AppConstants.pathTempDownloadJson;
                tempFile = new File(newDown);
                // If the default path is taken, the loop tries tempDownload0.json,
                // tempDownload1.json and so on. Example: with the default file and
                // tempDownload0.json both present, tempDownload1.json is used.
                int i = 0;
                // Se existe temp
                if (tempFile.exists()) {
                    // Enquanto não criar um arquivo tempDownload[numerosequencial] que não exista
                    while (tempFile.exists()) {
                        newDown = AppConstants.pathAppRoot + File.separator + LoginActivity.targetAppLogin.getUuidInstituicao()
                                + File.separator + "tempDownload" + i + ".json";
                        tempFile = new File(newDown);
                        i++;
                    }
                }
                // Criar o novo obj metadados a partir do download mais recente
                MetaDadosEntries newMetaData = new MetaDadosEntries(newestMeta, this.files);
                // Salvar o conteudo no arquivo
                String filePath = tempFile.getParent();
                // The parent folder is created when missing; both branches then write the same
                // content to tempFile.
                File downloadsJSONsFile = new File(filePath);
                if (!downloadsJSONsFile.exists()) {
                    downloadsJSONsFile.mkdirs();
                    // Agora eu tenho o lugar onde tenho que salvar esses negocios
                    OfflineStorage.saveDownloadContent(newMetaData, tempFile);
                } else {
                    OfflineStorage.saveDownloadContent(newMetaData, tempFile);
                }
            }
        }

    }

    /**
     * Returns true only after the record is removed. On failure it returns false and sets
     * errorMessage only where an exception was caught.
     */
    private Boolean runDeletion() {
        List downUUIDList = new ArrayList<>();
        if (serviceMap != null) {
            // Downloads are cancelled before any directory is deleted.
            refreshServices();
        }
        if (metaData.getType().equals(AppConstants.typeFull)) {
            // The directory is resolved from metaData here, before removeDownload runs later in
            // this branch.
            String downloadImgPath = OfflineStorage.findDirectory(metaData);
            File downloadDir = new File(downloadImgPath);
            // Listar os downloads completos da mesma instituição
            List meta = OfflineStorage.listDownloadsByInstitution(metaData.getUuidInstituicao());
            for (int j = 0; j < meta.size(); j++) {
                if (((MetaDados) meta.get(j)).getType().equals(AppConstants.typeFull)) {
                    downUUIDList.add(meta.get(j));
                }
            }
            // When exactly one full download is listed for the institution, the shared images
            // folder and every pending component file are deleted. When several are listed, those
            // files stay and the pending list goes to restoreNewerBackup. With an empty list, that
            // call finds no newer entry and does nothing.
            if (downUUIDList.size() == 1) {
                // Caminho das imagens
                String images = AppConstants.pathAppRoot + File.separator + metaData.getUuidInstituicao() + File.separator + AppConstants.typeFull + File.separator + "images";
                File imagesDir = new File(images);
                if (imagesDir.exists()) {
                    FileUtil.deleteRecursive(imagesDir);
                }
                if (this.files != null) {
                    for (Object file : files) {
                        PendingComponent component = (PendingComponent) file;
                        String path = component.filePath;
                        File fileDelete = new File(path);
                        if (fileDelete.exists()) {
                            FileUtil.deleteRecursive(fileDelete);
                        }
                    }
                }
            } else if (this.files != null) {
                // A failure while carrying the pending files forward stops the deletion before the
                // record or its directory is touched.
                try {
                    restoreNewerBackup(downUUIDList);
                } catch (Exception ex) {
                    errorMessage = ex.getMessage();
                    Logger.getLogger(DeleteFilesTask.class.getName()).log(Level.SEVERE, null, ex);
                    return false;
                }
            }
            try {
                // The record is removed before the directory. Files deleted earlier in this method
                // stay deleted even if this step throws.
                OfflineStorage.removeDownload(metaData);
                if (downloadDir.exists()) {
                    FileUtil.deleteRecursive(downloadDir);
                }
                return true;
            } catch (Exception ex) {
                errorMessage = ex.getMessage();
                Logger.getLogger(DeleteFilesTask.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        } else if (metaData.getType().equals(AppConstants.typePresentation)) {
            String path = OfflineStorage.findDirectory(metaData);
            File file = new File(path);
            // For presentations the whole parent folder of the stored path is removed, not only
            // the path itself.
            File dir = new File(file.getParent());
            if (dir.exists()) {
                // If the recursive delete returns false, the record is kept and false is returned
                // with errorMessage left unset.
                if (FileUtil.deleteRecursive(dir)) {
                    try {
                        OfflineStorage.removeDownload(metaData);
                        return true;
                    } catch (FileNotFoundException ex) {
                        errorMessage = ex.getMessage();
                        Logger.getLogger(DeleteFilesTask.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        errorMessage = ex.getMessage();
                        Logger.getLogger(DeleteFilesTask.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (org.json.simple.parser.ParseException ex) {
                        errorMessage = ex.getMessage();
                        Logger.getLogger(DeleteFilesTask.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                return false;
            } else {
                // The folder is already gone, so only the stored record has to be removed.
                try {
                    OfflineStorage.removeDownload(metaData);
                    return true;
                } catch (FileNotFoundException ex) {
                    errorMessage = ex.getMessage();
                    Logger.getLogger(DeleteFilesTask.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    errorMessage = ex.getMessage();
                    Logger.getLogger(DeleteFilesTask.class.getName()).log(Level.SEVERE, null, ex);
                } catch (org.json.simple.parser.ParseException ex) {
                    errorMessage = ex.getMessage();
                    Logger.getLogger(DeleteFilesTask.class.getName()).log(Level.SEVERE, null, ex);
                }
                return false;
            }
        } else {
            // Any other type is reported as a failure without a message.
            return false;
        }
    }

    /**
     * Cancels each running download whose UUID matches a pending file and drops it from the
     * details pane. The inner pass reads files, so files must be non-null whenever the map is
     * non-empty.
     */
    private void refreshServices() {
        if (serviceMap.size() > 0) {
            FragmentManager fm = activityRef.get().getFragmentManager();
            DetailsFragment detailsFrag = (DetailsFragment) fm.findFragmentById(R.id.details_frag);
            for (int i = 0; i < serviceMap.size(); i++) {
                for (int j = 0; j < files.size(); j++) {
                    String path = ((PendingComponent) files.get(j)).filePath;
                    // The UUID is the text after the last '/', e.g. ".../abc123" gives "abc123"; a
                    // path without '/' yields the whole string.
                    String fileUUID = path.substring(path.lastIndexOf('/') + 1);
                    DownloadTask current = (DownloadTask) serviceMap.get(fileUUID);
                    if (current != null) {
                        current.cancel();
                        // For a download already marked finished, the static
                        // UnzipService.cancelled flag is set and the task's finished flag is
                        // reset.
                        if (current.finished) {
                            UnzipService.cancelled = true;
                            current.finished = false;
                        }
                        detailsFrag.removeDownload(fileUUID);
                    }
                }
            }
        }
    }

}
