/*
 * Redraws the offline table after a load-more fetch, but only while action-bar navigation index 1
 * is selected. The table is emptied first, so showOfflines draws onto a table with no rows.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;

final class OfflineRefreshRunnable implements Runnable {
    final OfflineLoadRunnable loader;
    private final Activity activity;

    OfflineRefreshRunnable(OfflineLoadRunnable loader, Activity activity) {
        this.loader = loader;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.getActionBar()
                .getSelectedNavigationIndex() == 1) {
            this.loader.listener.task.offlinesTable.removeAllViews();
            this.loader.listener.task.showOfflines(this.activity);
        }
    }
}
