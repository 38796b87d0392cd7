/*
 * Click handler that asks the help dialog to open the fmm_links.html page.
 */
package unnamed;

import android.view.View;

final class LinksListener implements View.OnClickListener
{

	private HelpDialog host;

	LinksListener(HelpDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.openHelpPage("fmm_links.html");
	}

}
