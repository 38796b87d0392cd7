/*
 * Click handler for the aerial button: clears street view first, then turns on satellite imagery
 * on the dialog's MapView.
 */
package unnamed;

import android.view.View;

final class SatelliteViewListener implements View.OnClickListener
{

	private MapSettingsDialog host;

	SatelliteViewListener(MapSettingsDialog host)
	{
		this.host = host;
	}

	public final void onClick(View v)
	{
		host.mapView.setStreetView(false);
		host.mapView.setSatellite(true);
	}

}
