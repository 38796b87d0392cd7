/*
 * Click handler that has the data reports dialog open the damage_national.html report page.
 */
package unnamed;

import android.view.View;

final class NationalDamageListener implements View.OnClickListener
{

	private DataReportsDialog host;

	NationalDamageListener(DataReportsDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.openReportPage("damage_national.html");
	}

}
