/*
 * Click handler that passes the license page name fmm_eula.html to the help dialog's openHelpPage.
 */
package unnamed;

import android.view.View;

final class EulaLinkListener implements View.OnClickListener
{

	private HelpDialog host;

	EulaLinkListener(HelpDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.openHelpPage("fmm_eula.html");
	}

}
