/*
 * Common view of FloodSite and GageReport on the map: a name, a one-line description, a position,
 * and an activate action.
 */
package unnamed;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public interface MapItem {

	public String getName();

	public void activate(Context context, MapView mapView);

	public String getDescription();

	public GeoPoint getPoint();
	
}
