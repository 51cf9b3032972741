/*
 * Removes the shared metadata task's progress bar from the layout when run; as a view change, it
 * belongs on the UI thread.
 */
package br.com.ixdaro.target.app.android.auth;

import android.view.View;

/**
 * Hides the progress bar with GONE.
 */
final class HideProgressAfterRunnable implements Runnable {
    final MetaDadosLoadTask task;

    HideProgressAfterRunnable(MetaDadosLoadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.progressBar.setVisibility(View.GONE);
    }
}
