// Stand-in for the Google Maps add-on (com.google.android.maps), used to run the app under
// Robolectric. It renders no map of its own.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Follows the device location from the GPS and network providers and draws it as a blue dot.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private static final String[] PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private static final float DOT_RADIUS = 6f;
	private static final int DOT_COLOR = 0xFF3366FF;

	private final Context context;
	private final MapView mapView;
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point dotPoint = new Point();
	private volatile Location lastFix;
	private volatile GeoPoint myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		dotPaint.setColor(DOT_COLOR);
		dotPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Asks for updates from each provider; a provider that is missing or not permitted is skipped.
	 *
	 * @return whether any provider was registered
	 */
	public boolean enableMyLocation() {
		LocationManager manager = locationManager();
		if (manager == null) {
			return false;
		}
		boolean registered = false;
		for (String provider : PROVIDERS) {
			try {
				manager.requestLocationUpdates(provider, 0L, 0f, this);
				registered = true;
			} catch (IllegalArgumentException | SecurityException e) {
				// skip this provider
			}
		}
		return registered;
	}

	/** Stops the updates; the last fix is kept. */
	public void disableMyLocation() {
		LocationManager manager = locationManager();
		if (manager != null) {
			manager.removeUpdates(this);
		}
	}

	/** The last fix, or null before the first one. */
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		lastFix = location;
		myLocation = new GeoPoint((int) (location.getLatitude() * 1e6),
				(int) (location.getLongitude() * 1e6));
		mapView.postInvalidate();
	}

	/** Draws the location through {@link #drawMyLocation} once there is a fix (not in the shadow pass). */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		Location fix = lastFix;
		GeoPoint point = myLocation;
		if (!shadow && fix != null && point != null) {
			drawMyLocation(canvas, mapView, fix, point, when);
		}
		return false;
	}

	/** Draws a plain blue filled dot at the fix. */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		mapView.getProjection().toPixels(myLocation, dotPoint);
		// This stub draws only a plain dot with a fixed six-pixel radius, whereas the real
		// add-on's drawMyLocation draws its animated blue dot with a circle around it showing the
		// fix's accuracy.
		canvas.drawCircle(dotPoint.x, dotPoint.y, DOT_RADIUS, dotPaint);
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
