/*
 * Posted to the UI thread when parsing fetched presentation metadata fails; it shows a long toast
 * telling the user there are no new files.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.widget.Toast;

final class PresentationNoNewFilesToast implements Runnable {
    final PresentationLoadRunnable loader;
    private final Activity activity;

    PresentationNoNewFilesToast(PresentationLoadRunnable loader,
            Activity activity) {
        this.loader = loader;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(this.activity, "Não há novos arquivos",
                Toast.LENGTH_LONG).show();
    }
}
