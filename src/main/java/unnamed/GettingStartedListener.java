/*
 * Click handler that passes the fixed page name fmm_gettingstarted.html to the help dialog's
 * openHelpPage.
 */
package unnamed;

import android.view.View;

final class GettingStartedListener implements View.OnClickListener
{

	private HelpDialog host;

	GettingStartedListener(HelpDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.openHelpPage("fmm_gettingstarted.html");
	}

}
