/*
 * Click handler that has the data reports dialog build and open the damage_occupancylosses.html
 * report page.
 */
package unnamed;

import android.view.View;

final class OccupancyLossesListener implements View.OnClickListener
{

	private DataReportsDialog host;

	OccupancyLossesListener(DataReportsDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.openReportPage("damage_occupancylosses.html");
	}
}
