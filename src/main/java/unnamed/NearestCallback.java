package unnamed;

import com.google.android.maps.GeoPoint;

public interface NearestCallback {
	/**
	 * Called once for each closer point found, with its feature's value, on the finder's thread.
	 */
	public void onFound(GeoPoint point, double distance, String typeName, String valueElement, String value);
}
