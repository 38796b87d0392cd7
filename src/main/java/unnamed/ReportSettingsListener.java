/*
 * Click handler that passes the fixed page name fmm_reportsettings.html to the help dialog's
 * openHelpPage method.
 */
package unnamed;

import android.view.View;

final class ReportSettingsListener implements View.OnClickListener
{

	private HelpDialog host;

	ReportSettingsListener(HelpDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.openHelpPage("fmm_reportsettings.html");
	}

}
