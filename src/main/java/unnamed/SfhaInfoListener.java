/*
 * Long-press handler for the special flood hazard area icon in the map settings dialog: assembles
 * an owner, link and About table as one HTML string and shows it in a new ReportDialog.
 */
package unnamed;

import android.view.View;

final class SfhaInfoListener implements View.OnLongClickListener
{

	private MapSettingsDialog host;

	SfhaInfoListener(MapSettingsDialog host)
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
				.append("<td>Special Flood Hazard Areas (SFHA) are obtained from the Federal Emergency Management Agency's (FEMA) National Flood Hazard Layer (NFHL).  These flood hazard areas are computed from vary techniques including advanced hydrology and hydraulic analysis.  This data is the digital representation of the flood hazard zones found on FEMA's Flood Insurance Rate Maps (FIRM).");
		sb.append("</td></tr>");

		sb.append("</table>");

		// The report is built on the settings dialog's stored Context, and a new dialog is created
		// on every press.
		ReportDialog dlg = new ReportDialog(host.context, sb.toString(), false, null);
		dlg.show();

		// Returns false, so the press is not reported as consumed.
		return false;
	}

}
