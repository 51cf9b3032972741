/*
 * Finishes a metadata load: unless the task was cancelled, it draws the offline rows and then
 * dismisses the progress dialog.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.widget.Toast;

final class LoadCompleteRunnable implements Runnable {
    final MetaDadosLoadTask task;
    private final Activity activity;

    LoadCompleteRunnable(MetaDadosLoadTask task, Activity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // On cancellation no rows are drawn and this runnable leaves the dialog alone, showing
        // only a short toast.
        if (!this.task.isCancelled()) {
            this.task.showOfflines(this.activity);
            this.task.progressDialog.dismiss();
            return;
        }
        Toast.makeText(this.activity, "Cancelado", Toast.LENGTH_SHORT)
                .show();
    }
}
