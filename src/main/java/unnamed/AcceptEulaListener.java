/*
 * Accept-button handler for the license dialog: sets the activity's shared prefsLoaded flag, then
 * closes the dialog.
 */
package unnamed;

import android.view.View;

import com.atkinsglobal.floodmap.FloodMapActivity;

final class AcceptEulaListener implements View.OnClickListener
{

	private EulaDialog host;

	AcceptEulaListener(EulaDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		FloodMapActivity.instance.prefsLoaded = true;
		host.dismiss();
	}

}
