package br.com.ixdaro.target.app.android.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for resources, wake locks, connectivity, keyboard and storage paths.
 */
public class DeviceUtil {

    public static String getStringResource(Context context, int id) {
        return context.getString(id);
    }

    /**
     * Checking isHeld first makes repeated calls acquire only once.
     */
    public static void acquireWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Releasing a lock that is not held throws, so the check makes extra calls harmless.
     */
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and this reports false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //converte 10 DP em pixel
    public static float getDensityFactor(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // converte as "Density Independent Pixels" para "Pixels" equivalente...
        int dpAsPixels = (int) (10 * dm.density + 0.5f);
        return dpAsPixels;
    }

    //escoder o teclado
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With no view holding focus there is no keyboard to hide.
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    /**
     * Lista as pastas raízes de armazenamento de disco que possam ser lidas e não estejam vazias.
     */
    public static List<String> listStorageRoots() {

        //teste de escrita no cartão interno
        try {
            // Failures of this write test are only printed and never stop the listing below.
            File f = new File("/storage/emulated/legacy/TargetApp");
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    System.out.println("error");
                }
            }
            // teste de gravacao do arquivo
            File f2 = new File(f, "test.txt");
            f2.createNewFile();
            FileWriter fw = new FileWriter(f2);
            try {
                fw.append("teste de escrita");
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String status = Environment.getExternalStorageState();
        List<String> storageRoots = new ArrayList<String>();
        // If external storage is not mounted, the list is empty, so callers that loop over the
        // roots do nothing.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            File firstStorage = Environment.getExternalStorageDirectory();
            // For example, "/storage/emulated/0" has the parent "/storage/emulated", and each
            // readable, non-empty folder beside it counts as a root.
            String mountParent = firstStorage.getParent();
            if (mountParent == null) {
                //não tem para onde subir, usa este mesmo
                storageRoots.add(firstStorage.getAbsolutePath());
            } else {
                //lista pastas com mídia
                File mountParentDir = new File(mountParent);
                File[] mounts = mountParentDir.listFiles();
                if (mounts == null) {
                    //a pasta acima não pode ser listada (Android recente), usa este mesmo
                    storageRoots.add(firstStorage.getAbsolutePath());
                    mounts = new File[0];
                }
                for (File mount : mounts) {
                    // Empty folders are skipped. Paths are added without a trailing separator, and
                    // callers append appFolderName directly.
                    if (mount.isDirectory() && mount.canRead() && mount.listFiles().length > 0) {
                        storageRoots.add(mount.getAbsolutePath());
                    }
                }
            }
        }
        return storageRoots;
    }

    /**
     * Cria o arquivo que indica para o Android que não deve indexar o diretório como mídia.
     */
    public static void createNoMediaFile(Context context, String storageRoot) {
        // storageRoot must not end in a separator, because appFolderName already starts with one.
        String noMediaPath = storageRoot + AppConstants.appFolderName + File.separator + ".nomedia";
        File noMediaFile = new File(noMediaPath);
        // The file and the broadcast happen only the first time; later calls do nothing.
        if (!noMediaFile.exists()) {
            try {
                String folderPath = noMediaFile.getParent();
                File folder = new File(folderPath);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                noMediaFile.createNewFile();
                //indica para o sistema que há nova mídia a ser buscada
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                        + Environment.getExternalStorageDirectory()));
                context.sendBroadcast(intent);
            } catch (Exception ex) {
            }
        }
    }
}
