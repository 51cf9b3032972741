package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;

import br.com.ixdaro.target.app.android.storage.AppConstants;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Runs on a background thread and appends the next presentation window to task.presentations. It
 * uses the offset and limit the listener has already advanced.
 */
final class PresentationLoadRunnable implements Runnable {
    final PresentationLoadMoreListener listener;
    private final String query;
    private final int page;
    private final Map params;
    private final Map extras;
    private final Activity activity;

    PresentationLoadRunnable(PresentationLoadMoreListener listener,
            String query, int page, Map params, Map extras, Activity activity) {
        this.listener = listener;
        this.query = query;
        this.page = page;
        this.params = params;
        this.extras = extras;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            this.listener.task.presentations
                    .addAll(MetaDadosLoadTask.fetchMetaDados(
                            AppConstants.typePresentation, this.query,
                            this.page, this.params, this.extras,
                            this.listener.task.year,
                            this.listener.task.presentationOffset,
                            this.listener.task.presentationLimit));
        } catch (JSONException e) {
            // With no data the list is left unchanged and only a toast is shown.
            this.activity.runOnUiThread(new PresentationNoNewFilesToast(
                    this, this.activity));
            Logger.getLogger(MetaDadosLoadTask.class.getName()).log(Level.SEVERE, null, e);
        } catch (Exception e2) {
            // Any other failure is logged and the window moves back, so the load-more row returns.
            this.listener.task.presentationLimit = this.listener.task.presentationOffset;
            this.listener.task.presentationOffset = this.listener.task.presentationLimit - 5;
            Logger.getLogger(MetaDadosLoadTask.class.getName()).log(Level.SEVERE, null, e2);
        }
        // A refresh is posted in every case, including after either failure, so the table is
        // always redrawn.
        this.activity.runOnUiThread(new PresentationRefreshRunnable(this,
                this.activity));
    }
}
