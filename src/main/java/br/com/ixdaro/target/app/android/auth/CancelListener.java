/*
 * Cancels the shared metadata load task with cancel(true) whenever the dialog it listens to is
 * cancelled.
 */
package br.com.ixdaro.target.app.android.auth;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    final MetaDadosLoadTask task;

    CancelListener(MetaDadosLoadTask task) {
        this.task = task;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.task.cancel(true);
    }
}
