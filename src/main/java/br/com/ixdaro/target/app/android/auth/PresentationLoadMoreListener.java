/*
 * Handles a tap on the presentation list's load-more row. It moves the task's shared presentation
 * window forward by five, shows the row's spinner and starts PresentationLoadRunnable on a new
 * thread. That runnable reads the window fields set here and may roll them back.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import br.com.ixdaro.target.app.android.R;

import java.util.Map;

final class PresentationLoadMoreListener implements View.OnClickListener {
    final MetaDadosLoadTask task;
    private final LinearLayout layout;
    private final String serverIP;
    private final int serverPort;
    private final Map headers;
    private final Map cookies;
    private final Activity activity;

    PresentationLoadMoreListener(MetaDadosLoadTask task,
            LinearLayout layout, String serverIP, int serverPort, Map headers, Map cookies,
            Activity activity) {
        this.task = task;
        this.layout = layout;
        this.serverIP = serverIP;
        this.serverPort = serverPort;
        this.headers = headers;
        this.cookies = cookies;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // A second tap while this window loads is ignored; the refresh draws a new row.
        view.setOnClickListener(null);
        // Example: a limit of 5 gives offset 5 and limit 10, a window of five.
        this.task.presentationOffset = this.task.presentationLimit;
        this.task.presentationLimit = this.task.presentationOffset + 5;
        ((ProgressBar) this.layout.findViewById(R.id.load_more))
                .setVisibility(View.VISIBLE);
        // The fetch runs off the UI thread; only the spinner change above happens here.
        new Thread(new PresentationLoadRunnable(this, this.serverIP, this.serverPort,
                this.headers, this.cookies, this.activity)).start();
    }
}
