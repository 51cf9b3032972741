package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

/**
 * Shows the cancel toast and hides the progress bar with GONE, so it takes no space.
 */
final class CancelledProgressRunnable implements Runnable {
    final MetaDadosLoadTask task;
    private final Activity activity;

    CancelledProgressRunnable(MetaDadosLoadTask task,
            Activity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(this.activity, "Cancelado", Toast.LENGTH_LONG)
                .show();
        this.task.progressBar.setVisibility(View.GONE);
    }
}
