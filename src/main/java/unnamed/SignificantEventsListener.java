/*
 * Click handler that has the data reports dialog build and open the damage_significantevents.html
 * report page.
 */
package unnamed;

import android.view.View;

final class SignificantEventsListener implements View.OnClickListener
{

	private DataReportsDialog host;

	SignificantEventsListener(DataReportsDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.openReportPage("damage_significantevents.html");
	}

}
