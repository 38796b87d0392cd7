// Stand-in for the Google Maps add-on (com.google.android.maps), used to run the app under
// Robolectric. It renders no map of its own.
package com.google.android.maps;

/**
 * Moves and zooms one {@link MapView}; each change lays the view out again and redraws it.
 */
public final class MapController {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on the point; null is ignored. */
	public void setCenter(GeoPoint point) {
		if (point != null) {
			mapView.moveTo(point);
		}
	}

	/** Same as {@link #setCenter}: the move happens at once, with no animation. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Sets the zoom level, kept within 1 to 21.
	 *
	 * @return the zoom level now in use
	 */
	public int setZoom(int zoomLevel) {
		int zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapView.zoomTo(zoom);
		return zoom;
	}
}
