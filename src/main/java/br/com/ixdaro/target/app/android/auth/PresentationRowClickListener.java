/*
 * Opens the details pane for a tapped presentation row and follows the same steps as the offline
 * row listener. The row's tag indexes the task's presentations list. The task's downloadItem
 * records the list type and index the pane is showing. A repeat tap on the visible presentation is
 * ignored, while any other item cancels the pane's image load and replaces it.
 */
package br.com.ixdaro.target.app.android.auth;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.model.ErrorInfo;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DetailsNavigator;
import br.com.ixdaro.target.app.android.view.fragments.DetailsFragment;

final class PresentationRowClickListener implements View.OnClickListener {
    final MetaDadosLoadTask task;
    private final TableRow row;
    private final Activity activity;

    PresentationRowClickListener(MetaDadosLoadTask task, TableRow row,
            Activity activity) {
        this.task = task;
        this.row = row;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int rowId = (Integer) row.getTag();
        MetaDados md = this.task.presentations.get(rowId);
        String type = AppConstants.typePresentation;
        FragmentManager fm = this.activity.getFragmentManager();
        DetailsFragment dtlFrag = (DetailsFragment) fm
                .findFragmentById(R.id.details_frag);
        ErrorInfo tag = new ErrorInfo(rowId, type);
        // When the pane is hidden, it is filled, the old image rows are cleared, images load and
        // the user is taken to it; the method returns without cancelling anything.
        if (!dtlFrag.isVisible()) {
            dtlFrag.showDetails(md);
            ((TableLayout) this.activity.findViewById(R.id.images_info))
                    .removeAllViews();
            dtlFrag.loadImages(md);
            DetailsNavigator.showDetails(this.activity, fm, dtlFrag);
            // Recorded so later taps can tell whether the pane already shows this row.
            this.task.downloadItem = tag;
            return;
        }
        if (!dtlFrag.isVisible()
                || this.task.downloadItem.position != rowId
                || !this.task.downloadItem.type
                        .equals(AppConstants.typePresentation)) {
            // The pane was showing an offline item, so its image load is stopped before this
            // presentation takes over.
            if (dtlFrag.isVisible()
                    && this.task.downloadItem.type.equals(AppConstants.typeFull)) {
                dtlFrag.cancelImageLoad();
                dtlFrag.showDetails(md);
                ((TableLayout) this.activity
                        .findViewById(R.id.images_info)).removeAllViews();
                dtlFrag.loadImages(md);
                this.task.downloadItem = tag;
                return;
            } else if (dtlFrag.isVisible() && tag != this.task.downloadItem) {
                // For a different presentation index, the same stop-and-replace steps run, and the
                // new row is recorded in downloadItem.
                dtlFrag.cancelImageLoad();
                dtlFrag.showDetails(md);
                ((TableLayout) this.activity
                        .findViewById(R.id.images_info)).removeAllViews();
                dtlFrag.loadImages(md);
                this.task.downloadItem = tag;
            }
        }
    }
}
