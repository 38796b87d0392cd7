/*
 * Sends the report shown in a ReportDialog through a chooser of send apps. It converts the
 * report's HTML to styled text and attaches the dialog's image when one is set.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;

final class EmailReportListener implements OnClickListener {
	private ReportDialog reportDialog;

	EmailReportListener(ReportDialog reportDialog) {
		this.reportDialog = reportDialog;
	}

	public void onClick(View v) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String html = this.reportDialog.html;
		// Starts the text at the first heading, dropping the style block before it; a heading at
		// index 0, or no heading, leaves the text whole.
		if (reportDialog.html.indexOf("<h3>") > 0) {
			html = reportDialog.html.substring(reportDialog.html.indexOf("<h3>"));
		}
		// Adds a break after every row, so each row ends on its own line in the converted text.
		html = html.replace("</tr>", "</tr><br>");

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Flood Map Report");
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));

		emailIntent.setType("text/html");

		// attach the image when one was given
		if ((reportDialog.imageUri != null) && (!reportDialog.imageUri.equalsIgnoreCase(""))) {
			Uri uri = Uri.parse(reportDialog.imageUri);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.setType("image/png");
		}
		Context context = v.getContext();
		context.startActivity(Intent.createChooser(emailIntent, "Email:"));
	}

}
