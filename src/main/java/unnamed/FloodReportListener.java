/*
 * Builds a fresh report loader on each click and stores it on the dialog before loading, because
 * the dialog's onReportLoaded reads it.
 */
package unnamed;

import android.view.View;
import android.view.View.OnClickListener;

final class FloodReportListener implements OnClickListener {
	private LocationInfoDialog dialog;

	FloodReportListener(LocationInfoDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(View v) {
		dialog.loader = LayerConfig.createLayers();
		dialog.loader.load(LayerConfig.wmsUrl, dialog.site, dialog);
	}

}
