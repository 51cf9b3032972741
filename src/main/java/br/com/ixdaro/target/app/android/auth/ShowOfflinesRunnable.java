/*
 * Wraps the task's showOfflines call in a Runnable, so the offline rows can be drawn from a task
 * posted to the UI thread.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;

final class ShowOfflinesRunnable implements Runnable {
    final MetaDadosLoadTask task;
    private final Activity activity;

    ShowOfflinesRunnable(MetaDadosLoadTask task, Activity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.task.showOfflines(this.activity);
    }
}
