/*
 * Background half of the presentation load-more. It fetches the current presentation window,
 * appends the result to the task's presentations list, then posts PresentationRefreshRunnable to
 * the UI thread. A JSON parse failure posts a no-new-files toast and leaves the window advanced.
 * Any other caught failure moves the window back by five. The redraw is posted in both cases.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;

import br.com.ixdaro.target.app.android.storage.AppConstants;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

final class PresentationLoadRunnable implements Runnable {
    final PresentationLoadMoreListener listener;
    private final String serverIP;
    private final int serverPort;
    private final Map headers;
    private final Map cookies;
    private final Activity activity;

    PresentationLoadRunnable(PresentationLoadMoreListener listener,
            String serverIP, int serverPort, Map headers, Map cookies, Activity activity) {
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
            // Offset and limit come from PresentationLoadMoreListener; results go after the
            // presentations already loaded.
            this.listener.task.presentations
                    .addAll(MetaDadosLoadTask.fetchMetaDados(
                            AppConstants.typePresentation, this.serverIP,
                            this.serverPort, this.headers, this.cookies,
                            this.listener.task.year,
                            this.listener.task.presentationOffset,
                            this.listener.task.presentationLimit));
        } catch (JSONException e) {
            // The window is not rolled back on this path, so the next tap moves past it.
            this.activity.runOnUiThread(new PresentationNoNewFilesToast(
                    this, this.activity));
            Logger.getLogger(MetaDadosLoadTask.class.getName()).log(Level.SEVERE, null, e);
        } catch (Exception e) {
            // Any other failure is logged and the window moves back, so the load-more row returns.
            this.listener.task.presentationLimit = this.listener.task.presentationOffset;
            // Example: offset 5, limit 10 becomes limit 5, offset 0, the window from before the
            // tap.
            this.listener.task.presentationOffset = this.listener.task.presentationLimit - 5;
            Logger.getLogger(MetaDadosLoadTask.class.getName()).log(Level.SEVERE, null, e);
        }
        this.activity.runOnUiThread(new PresentationRefreshRunnable(this,
                this.activity));
    }
}
