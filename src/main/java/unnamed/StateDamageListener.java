/*
 * Click handler that has the data reports dialog open the damage_state.html report page.
 */
package unnamed;

import android.view.View;

final class StateDamageListener implements View.OnClickListener
{

	private DataReportsDialog host;

	StateDamageListener(DataReportsDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.openReportPage("damage_state.html");
	}

}
