/*
 * Long-press handler for the dams icon in the map settings dialog: assembles an owner, link and
 * About table as one HTML string and shows it in a new ReportDialog.
 */
package unnamed;

import android.view.View;

final class DamsInfoListener implements View.OnLongClickListener
{

	private MapSettingsDialog host;

	DamsInfoListener(MapSettingsDialog host)
	{
		this.host = host;
	}

	public final boolean onLongClick(View v)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("<table>");

		sb.append("<tr>");
		sb.append("<td>Owner:</td><td>United States Army Corps of Engineers (USACE)</td>");
		sb.append("</tr>");

		sb.append("<tr>");
		// The link cell shows the same address that it points to, so the visible text and the href
		// must be edited together.
		sb.append("<td>Link:</td><td><a href=\"http://www.usace.army.mil/Library/Maps/Pages/NationalInventoryofDams.aspx\">http://www.usace.army.mil/Library/Maps/Pages/NationalInventoryofDams.aspx</a></td>");
		sb.append("</tr>");

		sb.append("<tr>");
		sb.append("<td>About:</td>");
		sb
				.append("<td>Dam location data are obtained from the United States Army Corps of Engineers (USACE) as part of the National Inventory of Dams.  Data are presented for informational and awareness purposes.");
		sb.append("</td></tr>");

		sb.append("</table>");

		ReportDialog dlg = new ReportDialog(host.context, sb.toString(), false, null);
		dlg.show();

		return false;
	}

}
