/*
 * Click handler that has the data reports dialog open the damage_stateclaims.html report page.
 */
package unnamed;

import android.view.View;

final class StateClaimsListener implements View.OnClickListener
{

	private DataReportsDialog host;

	StateClaimsListener(DataReportsDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.openReportPage("damage_stateclaims.html");
	}

}
