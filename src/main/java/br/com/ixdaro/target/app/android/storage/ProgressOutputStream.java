package br.com.ixdaro.target.app.android.storage;

import android.os.Bundle;
import android.os.ResultReceiver;

import br.com.ixdaro.target.app.android.errors.JsonIoException;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.view.MainViewActivity;

import org.apache.commons.io.output.ProxyOutputStream;
import org.json.simple.parser.ParseException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts bytes as they pass through, reports progress at most once per second, and stops the write
 * by throwing JsonIoException when cancelled or when the main activity is destroyed.
 */
public class ProgressOutputStream extends ProxyOutputStream {

    private File file;

    private MetaDados metaDado;

    private String downloadType;

    private String rowTagId;

    private long totalSize;

    private ResultReceiver resultReceiver;

    private long bytesWritten;

    private long lastReportBytes;

    private long lastReportTime;

    private long currentTime;

    private boolean cancelled;

    public ProgressOutputStream(File file, MetaDados metaDado, String downloadType, String rowTagId, long totalSize,
            Long keptBytes, ResultReceiver resultReceiver, OutputStream outputStream) {
        super(outputStream);
        // The timer starts at construction, so the first report comes after at least one second.
        this.lastReportTime = System.nanoTime();
        this.cancelled = false;
        this.file = file;
        this.metaDado = metaDado;
        this.downloadType = downloadType;
        this.rowTagId = rowTagId;
        this.totalSize = totalSize;
        this.resultReceiver = resultReceiver;

        if (keptBytes == null) {
            bytesWritten = 0;
        } else {
            // The count starts from keptBytes when given, so percentages and getBytesWritten
            // include it.
            bytesWritten = keptBytes;
            // The first speed report counts only the bytes of this run.
            lastReportBytes = keptBytes;
        }
    }

    /**
     * Sinaliza cancelamento da gravação.
     */
    public final void cancel() {
        // The flag is checked only at the next write, so the chunk already passing completes.
        this.cancelled = true;
    }

    /**
     * Intercepta cada escrita para calcular o progresso de cada download.
     */
    @Override
    protected final void beforeWrite(int bytesRead) throws IOException {
        if (cancelled) {
            throw new JsonIoException(); // encerra a gravação
        }

        // Quando a atividade está destruída, persiste o percentual já gravado e encerra a gravação.
        if (MainViewActivity.destroyed) {
            // Long division happens before the conversion to double, e.g. 2,500 of 10,000 bytes
            // gives 25. totalSize must be above zero, or this throws ArithmeticException.
            double progress = bytesWritten * 100 / totalSize;
            int percentage = (int) progress;
            try {
                OfflineStorage.updateProgress(rowTagId, percentage, file);
            } catch (ParseException e) {
                Logger.getLogger(ProgressOutputStream.class.getName()).log(Level.SEVERE, null, e);
            }
            // The chunk that triggered this is neither written nor counted.
            throw new JsonIoException();
        }

        super.beforeWrite(bytesRead);
        // The chunk is counted before it reaches the underlying stream.
        this.bytesWritten += bytesRead;

        // Atualiza os dados a cada segundo.
        currentTime = System.nanoTime();
        long duration = currentTime - lastReportTime;
        // 1,000,000,000 ns is one second.
        if (duration > 1000000000) {
            long bytesWrittenSinceLastReport = bytesWritten - lastReportBytes;
            // The interval can be longer than a second, so this is bytes since the last report in
            // KB, e.g. 512,000 bytes gives "500 KB/s".
            long speed = bytesWrittenSinceLastReport / 1024;
            String speedStr = speed + " KB/s";
            Bundle bundle = new Bundle();
            bundle.putString("typeDownload", downloadType);
            bundle.putString("rowTagId", rowTagId);
            bundle.putLong("size", totalSize);
            bundle.putLong("bytesWritten", bytesWritten);
            bundle.putParcelable("metaDado", metaDado);
            bundle.putString("speed", speedStr);
            resultReceiver.send(8345, bundle);
            lastReportBytes = bytesWritten;
            lastReportTime = currentTime;
        }
    }

    /**
     * Quantidade de bytes gravados, contando o valor inicial informado no construtor.
     */
    public final long getBytesWritten() {
        return bytesWritten;
    }
}
