// Stand-in for the Google Maps add-on (com.google.android.maps), used to run the app under
// Robolectric. It renders no map of its own.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between positions and view pixels for a {@link MapView}'s current centre and zoom
 * (spherical Mercator, a world 256 * 2^(zoom - 1) pixels square, so map zoom z shows tile zoom z - 1 at 256 px, the map centre at the view's centre).
 */
public interface Projection {
	/**
	 * Fills {@code out} (a new Point if null) with the pixel of {@code in} and returns it.
	 */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
