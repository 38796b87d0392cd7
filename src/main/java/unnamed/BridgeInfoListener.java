/*
 * Builds the HTML as a table with one row per field, closing each row before the next opens, and
 * passes the finished string to a ReportDialog created on the settings dialog's Context.
 */
package unnamed;

import android.view.View;

/**
 * Long-press handler that shows the owner, link and description for the bridge location layer.
 */
final class BridgeInfoListener implements View.OnLongClickListener
{

	private MapSettingsDialog host;

	BridgeInfoListener(MapSettingsDialog host)
	{
		this.host = host;
	}

	public final boolean onLongClick(View v)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("<table>");

		sb.append("<tr>");
		sb.append("<td>Owner:</td><td>Federal Highway Administration (FHWA)</td>");
		sb.append("</tr>");

		sb.append("<tr>");
		sb.append("<td>Link:</td><td><a href=\"http://www.fhwa.dot.gov/bridge/nbi.cfm\">http://www.fhwa.dot.gov/bridge/nbi.cfm</a></td>");
		sb.append("</tr>");

		sb.append("<tr>");
		sb.append("<td>About:</td>");
		// The description fills one cell, and its closing tags come with the row end in the next
		// append.
		sb
				.append("<td>Bridge location data are obtained from the Federal Highway Administration (FHWA) as part of the National Bridge Inventory (NBI).  Data are presented for informational and awareness purposes.");
		sb.append("</td></tr>");

		sb.append("</table>");

		ReportDialog dlg = new ReportDialog(host.context, sb.toString(), false, null);
		dlg.show();

		// Returning false leaves the long press unconsumed as far as the framework is concerned.
		return false;
	}

}
