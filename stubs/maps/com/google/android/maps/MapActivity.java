// Stand-in for the Google Maps add-on (com.google.android.maps), used to run the app under
// Robolectric. It renders no map of its own.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base class for an activity that shows a {@link MapView}.
 */
public abstract class MapActivity extends Activity {
	/** Whether the activity is showing route information. */
	protected abstract boolean isRouteDisplayed();
}
