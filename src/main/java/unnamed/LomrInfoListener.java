/*
 * Long-press handler for the LOMR icon in the map settings dialog: assembles an owner, link and
 * About table as one HTML string and shows it in a new ReportDialog built on the settings dialog's
 * Context.
 */
package unnamed;

import android.view.View;

final class LomrInfoListener implements View.OnLongClickListener
{

	private MapSettingsDialog host;

	LomrInfoListener(MapSettingsDialog host)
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
		// Only this About text differs from the other layer info listeners; the table frame and
		// the dialog call are the same.
		sb
				.append("<td>Letter of Map Revision (LOMR) data are obtained from the Federal Emergency Management Agency's (FEMA) National Flood Hazard Layer (NFHL).  A LOMR represents a significant portion of FEMA's Special Flood Hazard Areas (SFHA) that have been revised with updated flood hazard modeling information since the last Flood Insurance Rate Map (FIRM) was published.  These areas are effective governing floodplains superceeding other data for the same area.");
		sb.append("</td></tr>");

		sb.append("</table>");

		ReportDialog dlg = new ReportDialog(host.context, sb.toString(), false, null);
		dlg.show();

		// Returns false, so the press is not reported as consumed.
		return false;
	}

}
