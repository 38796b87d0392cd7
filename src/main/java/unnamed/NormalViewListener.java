/*
 * Click handler for the street button: turns off both satellite imagery and street view on the
 * settings dialog's MapView.
 */
package unnamed;

import android.view.View;

final class NormalViewListener implements View.OnClickListener
{

	private MapSettingsDialog host;

	NormalViewListener(MapSettingsDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.mapView.setSatellite(false);
		host.mapView.setStreetView(false);
	}

}
