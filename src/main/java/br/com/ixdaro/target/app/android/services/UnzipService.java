/*
 * Extracts, on the IntentService worker, the archive that DownloadTask hands over, and reports to
 * the same receiver. onHandleIntent reads the paths and the download identity from the Intent and
 * stores the identity in static fields. It counts the entries with ZipFile, then streams them with
 * ZipInputStream and writes each one inside the destination folder. Before each entry it checks
 * the static cancelled flag and MainViewActivity.destroyed; either one raises JsonMapException to
 * leave the loop. metaDados is cleared on success and on most failures, and that alone makes
 * isSameDownload return false.
 */
package br.com.ixdaro.target.app.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import br.com.ixdaro.target.app.android.errors.JsonMapException;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.view.MainViewActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Extracts a downloaded archive and reports to the caller's ResultReceiver: 8344 for progress,
 * 2000 for an unreadable archive or a failed write, 3000 for cancellation. Static fields record
 * the current extraction so that isSameDownload can match against it.
 */
public class UnzipService extends IntentService {

    /**
     * Static, so a single flag covers every instance; it is checked before each entry and reset by
     * the constructor and after a reported cancellation.
     */
    public static boolean cancelled = false;

    /**
     * Kept only so the 2000 failure bundle can report it.
     */
    private String jsonTempPath;

    /**
     * typeDownload, rowTagId and metaDados identify the extraction in progress for isSameDownload
     * and are overwritten by each Intent.
     */
    static String typeDownload = null;

    static String rowTagId = null;

    static MetaDados metaDados = null;

    public UnzipService() {
        super("UnzipService");

        // A new instance resets the flag, so a cancel set before the instance was created is
        // dropped.
        cancelled = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // When the main activity is gone the Intent is dropped and the receiver gets no message.
        if (MainViewActivity.destroyed)
            return;

        String filePath = intent.getStringExtra("filePath");
        String destinationPath = intent.getStringExtra("destinationPath");
        String mTypeDownload = intent.getStringExtra("typeDownload");
        jsonTempPath = intent.getStringExtra("jsonTempPath");
        typeDownload = mTypeDownload;
        MetaDados mMetaDados = intent.getParcelableExtra("metaDado");
        metaDados = mMetaDados;
        String mRowTagId = intent.getStringExtra("rowTagId");
        rowTagId = mRowTagId;
        ResultReceiver receiver = intent.getParcelableExtra("receiver");

        // The static identity is already set at this point, so a return here leaves it in place.
        if (MainViewActivity.destroyed)
            return;

        try {

            File destinationFolder = new File(destinationPath);

            // mkdir creates only the last level; file entries later call mkdirs on their parent,
            // which also creates any missing levels.
            if (!destinationFolder.exists())
                destinationFolder.mkdir();

            File filePathZip = new File(filePath);

            // ZipFile reads the archive's entry count, which becomes the progress denominator. An
            // unreadable archive throws here and ends in the 2000 report.
            ZipFile zipFile = new ZipFile(filePathZip);
            int zipLength = zipFile.size();
            zipFile.close();
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(filePathZip)));
            ZipEntry zipEntry;
            // Counts every entry read, including directories and skipped entries.
            int currentEntry = 0;

            // Progress is throttled to one 8344 message per second at most, measured from the last
            // one sent.
            long currentTime = System.currentTimeMillis();

            while (((zipEntry = zipInputStream.getNextEntry()) != null)) {

                if (cancelled) {
                    zipInputStream.closeEntry();
                    zipInputStream.close();
                    // JsonMapException only signals leaving the loop; the catch tells cancellation
                    // from a destroyed activity by checking the flags again.
                    throw new JsonMapException();
                }

                if (MainViewActivity.destroyed) {
                    zipInputStream.closeEntry();
                    zipInputStream.close();
                    throw new JsonMapException();
                }

                currentEntry++;

                // Separators are converted for the platform, and ":" and "?" become "_", so
                // "a:b?.txt" becomes "a_b_.txt".
                String entryName = FilenameUtils.separatorsToSystem(zipEntry.getName()).trim();
                if (entryName.contains(":"))
                    entryName = entryName.replaceAll(":", "_");
                if (entryName.contains("?"))
                    entryName = entryName.replaceAll("\\?", "_");

                // normalize collapses "." and ".." segments before the containment check.
                File outputFile = new File(FilenameUtils.normalize(destinationFolder
                        + File.separator + entryName));

                // Example: an entry "../x" under folder /d normalizes to /x, falls outside /d and
                // is skipped with no message.
                if (!isInsideFolder(destinationFolder, outputFile)) {
                    // entradas que resolvem para fora do diretório de destino são ignoradas
                } else if (entryName.endsWith("/")) {

                    try

                    {

                        // An existing folder is left as it is; forceMkdir is a second attempt when
                        // mkdirs returns false.
                        if (!outputFile.exists()) {
                            if (!outputFile.mkdirs())
                                FileUtils.forceMkdir(outputFile);

                        }

                    } catch (Exception ex) {
                        // falha ao criar o diretório não interrompe a descompactação
                    }
                } else {

                    // A new file gets its parent folders first; an existing file is overwritten
                    // from the start by the stream below.
                    if (!outputFile.exists()) {
                        outputFile.getParentFile().mkdirs();
                        outputFile.createNewFile();
                    }

                    BufferedOutputStream outputStream = null;

                    try {
                        outputStream = new BufferedOutputStream(
                                new FileOutputStream(outputFile));

                        // The copy stops at the end of the current entry, because ZipInputStream
                        // ends each entry's data separately.
                        IOUtils.copy(zipInputStream, outputStream);

                    } catch (Exception ex) {
                        // a falha na extração de uma entrada interrompe a descompactação
                        throw ex;
                    } finally {
                        // Closes the file on both success and failure, ignoring a null stream and
                        // errors on close.
                        IOUtils.closeQuietly(outputStream);
                    }

                }

                if (System.currentTimeMillis() - currentTime > 1000) {
                    Bundle resultData = new Bundle();
                    // Example: entry 30 of 120 gives 30 * 100 / 120 = 25; integer division rounds
                    // down.
                    resultData.putInt("progress", currentEntry * 100 / zipLength);
                    resultData.putString("typeDownload", mTypeDownload);
                    resultData.putString("rowTagId", mRowTagId);
                    resultData.putParcelable("metaDado", mMetaDados);
                    receiver.send(8344, resultData);

                    currentTime = System.currentTimeMillis();
                }

            }

            zipInputStream.closeEntry();
            zipInputStream.close();

            // Bytes before the first entry hide the entries from the stream: a bad archive (2000).
            if (currentEntry < zipLength)
                throw new ZipException();

            // A final 8344 is always sent after a full pass, reading 100 when every entry was
            // read.
            Bundle resultData = new Bundle();
            // An archive with no entries is complete at once.
            resultData.putInt("progress", (zipLength == 0) ? 100 : currentEntry * 100 / zipLength);
            resultData.putString("typeDownload", mTypeDownload);
            resultData.putString("rowTagId", mRowTagId);
            resultData.putParcelable("metaDado", mMetaDados);
            receiver.send(8344, resultData);

            // Closing the already closed ZipFile again has no effect.
            zipFile.close();
            // The archive is deleted only after a complete extraction; on any other failure it
            // stays at filePath.
            filePathZip.delete();
            // Clearing metaDados makes isSameDownload false, while typeDownload and rowTagId keep
            // their values.
            metaDados = null;

        } catch (IOException ze) {
            // An unreadable archive or a failed write (2000). Reports the archive path and the temp
            // JSON path along with the download identity.
            Bundle bundle = new Bundle();
            bundle.putString("filePath", filePath);
            bundle.putString("jsonTempPath", jsonTempPath);
            bundle.putString("typeDownload", mTypeDownload);
            bundle.putString("rowTagId", mRowTagId);
            bundle.putParcelable("metaDado", mMetaDados);
            receiver.send(2000, bundle);
            // This path also clears typeDownload, unlike the success path.
            metaDados = null;
            typeDownload = null;
            Logger.getLogger(UnzipService.class.getName()).log(
                    Level.SEVERE, null, ze);
        } catch (JsonMapException e) {

            // A cancellation sends 3000, resets the flag for the next extraction and drops the
            // identity; the archive stays on disk.
            if (cancelled) {
                Bundle bundle = new Bundle();
                bundle.putString("typeDownload", mTypeDownload);
                bundle.putString("rowTagId", mRowTagId);
                receiver.send(3000, bundle);
                cancelled = false;
                metaDados = null;
                Logger.getLogger(UnzipService.class.getName()).log(
                        Level.SEVERE, null, e);
            }

            // The two checks are independent, so a cancellation during teardown both sends 3000
            // and stops the service.
            if (MainViewActivity.destroyed) {

                Logger.getLogger(UnzipService.class.getName()).log(
                        Level.SEVERE, null, e);
                stopSelf();
            }

        } catch (Exception ire) {
            // Other failures are only logged; the receiver gets no message.
            metaDados = null;
            Logger.getLogger(UnzipService.class.getName()).log(
                    Level.SEVERE, null, ire);
        }

    }

    /**
     * Both paths are canonical, so ".." and symbolic links are resolved first. The added separator
     * stops a sibling such as /data/out2 from matching /data/out. A failure to resolve throws and
     * ends in the 2000 report.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.equals(folderPath) || filePath.startsWith(prefix);
    }

    /**
     * Matches only while metaDados and typeDownload are set, and the offline uuid, type and row
     * all match, ignoring case.
     */
    public static boolean isSameDownload(MetaDados metaDado, String typeDownload, String rowTagId) {
        return (metaDados != null
                && UnzipService.typeDownload != null
                && metaDados.getOfflineUuid().equalsIgnoreCase(metaDado.getOfflineUuid())
                && UnzipService.typeDownload.equalsIgnoreCase(typeDownload)
                && UnzipService.rowTagId.equalsIgnoreCase(rowTagId));
    }
}
