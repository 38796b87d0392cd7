/*
 * Click handler that has the data reports dialog open the damage_insbystate.html report page.
 */
package unnamed;

import android.view.View;

final class InsurPolEffectListener implements View.OnClickListener
{

	private DataReportsDialog host;

	InsurPolEffectListener(DataReportsDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.openReportPage("damage_insbystate.html");
	}

}
