/*
 * Shows a progress dialog, hands it to the site and runs the site as a Runnable on a new thread,
 * so the click returns at once.
 */
package unnamed;

import android.app.ProgressDialog;
import android.view.View;
import android.view.View.OnClickListener;

final class PdfReportListener implements OnClickListener {
	private LocationInfoDialog dialog;

	PdfReportListener(LocationInfoDialog dialog) {
		this.dialog = dialog;
	}

	// The site downloads the report on its own thread and dismisses the progress dialog.
	public void onClick(View v) {
		ProgressDialog progress = ProgressDialog.show(dialog.context, "PDF Report", "Downloading the report...");
		dialog.site.setProgressDialog(progress);
		new Thread(dialog.site).start();
	}

}
