package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import br.com.ixdaro.target.app.android.R;

import java.util.Map;

/**
 * The load-more click for offline items moves the window forward by one and fetches it off the UI
 * thread.
 */
final class OfflineLoadMoreListener implements View.OnClickListener {
    final MetaDadosLoadTask task;
    private final LinearLayout layout;
    private final String query;
    private final int page;
    private final Map params;
    private final Map extras;
    private final Activity activity;

    OfflineLoadMoreListener(MetaDadosLoadTask task, LinearLayout layout,
            String query, int page, Map params, Map extras, Activity activity) {
        this.task = task;
        this.layout = layout;
        this.query = query;
        this.page = page;
        this.params = params;
        this.extras = extras;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // A second tap while this window loads is ignored; the refresh draws a new row.
        view.setOnClickListener(null);
        // The old limit becomes the new offset and the window is one item wide. For example, a
        // limit of 10 gives offset 10 and limit 11.
        this.task.offlineOffset = this.task.offlineLimit;
        this.task.offlineLimit = this.task.offlineOffset + 1;
        ((ProgressBar) this.layout.findViewById(R.id.load_more))
                .setVisibility(0);
        // The progress bar is made visible before the thread starts.
        new Thread(new OfflineLoadRunnable(this, this.query, this.page,
                this.params, this.extras, this.activity)).start();
    }
}
