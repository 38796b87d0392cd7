/*
 * Long-press handler for the base flood elevation icon in the map settings dialog: builds a
 * three-row HTML table of owner, link and description, and shows it in a new ReportDialog each
 * time the icon is pressed.
 */
package unnamed;

import android.view.View;

final class BfeInfoListener implements View.OnLongClickListener
{

	private MapSettingsDialog host;

	BfeInfoListener(MapSettingsDialog host)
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
		sb
				.append("<td>Base Flood Elevations (BFE) are obtained from the Federal Emergency Management Agency's (FEMA) National Flood Hazard Layer (NFHL).  The BFE represents flood elevation for the 1% annual chance flood event (100yr flood).  The elevation is measured in reference to the North American Vertical Datum of 1988 (NAVD88).");
		sb.append("</td></tr>");

		sb.append("</table>");

		// The report is built on the settings dialog's stored Context, the same one passed to that
		// dialog's constructor.
		ReportDialog dlg = new ReportDialog(host.context, sb.toString(), false, null);
		dlg.show();

		// Returning false reports the long press as not consumed.
		return false;
	}

}
