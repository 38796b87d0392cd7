/*
 * Long-press handler for the non-agency floodplain icon in the map settings dialog: builds an
 * owner, link and About table for a privately produced flood layer and shows it in a new
 * ReportDialog.
 */
package unnamed;

import android.view.View;

final class NonFemaInfoListener implements View.OnLongClickListener
{

	private MapSettingsDialog host;

	NonFemaInfoListener(MapSettingsDialog host)
	{
		this.host = host;
	}

	public final boolean onLongClick(View v)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("<table>");

		sb.append("<tr>");
		sb.append("<td>Owner:</td><td>Riverbend Engineering</td>");
		sb.append("</tr>");

		sb.append("<tr>");
		sb.append("<td>Link:</td><td><a href=\"http://www.riverbend.example\">http://www.riverbend.example</a></td>");
		sb.append("</tr>");

		sb.append("<tr>");
		sb.append("<td>About:</td>");
		sb
				.append("<td>Non-FEMA Floodplains are created by RIVERBEND FloodMap Data technology and include multiple flood frequencies, flood depth, and flood velocities.  This information is for informational purposes and does not represent flood zones for regulatory or insurance purposes.");
		sb.append("</td></tr>");

		sb.append("</table>");

		// Built on host.context, the Context the settings dialog was constructed with.
		ReportDialog dlg = new ReportDialog(host.context, sb.toString(), false, null);
		dlg.show();

		// Returns false, so the long press is not reported as consumed.
		return false;
	}

}
