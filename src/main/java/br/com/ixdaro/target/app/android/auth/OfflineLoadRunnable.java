/*
 * Background half of the offline load-more. It fetches the current offline window from the server,
 * appends the result to the task's offlines list, then posts a redraw to the UI thread. A JSON
 * parse failure posts a no-new-files toast and keeps the advanced window. Any other caught failure
 * rolls the window back. The redraw is posted in either case.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;

import br.com.ixdaro.target.app.android.storage.AppConstants;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

final class OfflineLoadRunnable implements Runnable {
    final OfflineLoadMoreListener listener;
    private final String serverIP;
    private final int serverPort;
    private final Map headers;
    private final Map cookies;
    private final Activity activity;

    OfflineLoadRunnable(OfflineLoadMoreListener listener, String serverIP,
            int serverPort, Map headers, Map cookies, Activity activity) {
        this.listener = listener;
        this.serverIP = serverIP;
        this.serverPort = serverPort;
        this.headers = headers;
        this.cookies = cookies;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            // Offset and limit are read as OfflineLoadMoreListener left them; results are appended
            // after the items already loaded.
            this.listener.task.offlines.addAll(MetaDadosLoadTask
                    .fetchMetaDados(AppConstants.typeFull, this.serverIP,
                            this.serverPort, this.headers, this.cookies,
                            this.listener.task.year, this.listener.task.offlineOffset,
                            this.listener.task.offlineLimit));
        } catch (JSONException e) {
            // The window is not rolled back here, so the next tap moves past it.
            this.activity.runOnUiThread(new OfflineNoNewFilesToast(this,
                    this.activity));
            Logger.getLogger(MetaDadosLoadTask.class.getName()).log(Level.SEVERE, null, e);
        } catch (Exception e) {
            // Any other failure is logged and the window moves back, so the load-more row returns.
            this.listener.task.offlineLimit = this.listener.task.offlineOffset;
            // Example: offset 3, limit 4 becomes limit 3, offset 2, which restores the limit from
            // before the tap.
            this.listener.task.offlineOffset = this.listener.task.offlineLimit - 1;
            Logger.getLogger(MetaDadosLoadTask.class.getName()).log(Level.SEVERE, null, e);
        }
        // Posted after success and after either caught failure, so the table is redrawn
        // afterwards.
        this.activity.runOnUiThread(new OfflineRefreshRunnable(this,
                this.activity));
    }
}
