/*
 * Checks that a simulated GPS fix with 50 m accuracy changes the drawn map at the fix's own screen
 * point. The pixel there is first asserted to hold its value with no fix, and the test then waits
 * until that pixel changes after the LocationManager shadow delivers the fix.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyLocationTest extends AppHarness {

	@Test
	public void locationFixIsDrawnOnTheMap() {
		startApp();
		GeoPoint at = new GeoPoint(40000000, -100000000);
		centre(at, 15);
		Point p = map.getProjection().toPixels(at, null);
		assertEquals(0xFFF2EFE9, drawMap().getPixel(p.x, p.y));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40);
		fix.setLongitude(-100);
		fix.setAccuracy(50);
		fix.setTime(System.currentTimeMillis());
		// The fix is timestamped now so it is not ignored as stale.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> drawMap().getPixel(p.x, p.y) != 0xFFF2EFE9);
	}
}
