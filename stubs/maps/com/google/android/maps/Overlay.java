// Stand-in for the Google Maps add-on (com.google.android.maps), used to run the app under
// Robolectric. It renders no map of its own.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn over a {@link MapView} that may also take touches. Every method does nothing
 * until a subclass overrides it.
 */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Calls the three-argument draw.
	 *
	 * @return false: no further frame is asked for
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * @return true if the overlay used the event, which then goes to no overlay below it
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
