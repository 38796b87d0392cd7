/*
 * Opens the finished comparison report in a ReportDialog when ComparisonDialog posts a message,
 * then re-enables the Compare button that CompareClickListener disabled; the message content is
 * ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.pbsj.floodmap.R;

final class ReportHandler extends Handler {
	private ComparisonDialog dialog;

	ReportHandler(ComparisonDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		ReportDialog dlg = new ReportDialog(dialog.context, dialog.report.toString(), false, null);
		dlg.show();
		Button compareButton = (Button) dialog.findViewById(R.id.btnCompare);
		compareButton.setEnabled(true);
	}
}
