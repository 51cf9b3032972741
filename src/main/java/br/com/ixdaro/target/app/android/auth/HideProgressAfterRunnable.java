package br.com.ixdaro.target.app.android.auth;

/**
 * Hides the progress bar with GONE (8).
 */
final class HideProgressAfterRunnable implements Runnable {
    final MetaDadosLoadTask task;

    HideProgressAfterRunnable(MetaDadosLoadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.progressBar.setVisibility(8);
    }
}
