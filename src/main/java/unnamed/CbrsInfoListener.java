/*
 * Long-press handler for the CBRS icon in the map settings dialog: shows a table of owner, link
 * and an About cell holding only the text CBRS, in a new ReportDialog.
 */
package unnamed;

import android.view.View;

final class CbrsInfoListener implements View.OnLongClickListener
{

	private MapSettingsDialog host;

	CbrsInfoListener(MapSettingsDialog host)
	{
		this.host = host;
	}

	public final boolean onLongClick(View v)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("<table>");

		sb.append("<tr>");
		sb.append("<td>Owner:</td><td>Federal Emergency Management Agency (FEMA)</td>");
		sb.append("</tr>");

		sb.append("<tr>");
		sb.append("<td>Link:</td><td><a href=\"http://www.fema.gov\">http://www.fema.gov</a></td>");
		sb.append("</tr>");

		sb.append("<tr>");
		sb.append("<td>About:</td>");
		sb.append("<td>CBRS");
		sb.append("</td></tr>");

		sb.append("</table>");

		ReportDialog dlg = new ReportDialog(host.context, sb.toString(), false, null);
		dlg.show();

		// Returns false, so the press is not reported as consumed.
		return false;
	}

}
