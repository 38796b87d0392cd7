/*
 * Robolectric tests for adding a flood location by tapping the map, and for the lookups attached
 * to it. After menu item 1, a tap adds a FloodSite pin to the MarkerOverlay. The site's name and
 * zip are available at once, while its case link, base flood elevation, flood distance and nearest
 * gage fill in later. One test repeats the lookups under a German locale. Another runs
 * NearestFeatureFinder against a local HTTP server serving a long GML line. The last drives the
 * pin's callout: Zoom, then Delete with both answers.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.widget.TextView;

import com.atkinsglobal.map.MapCallout;
import com.google.android.maps.GeoPoint;
import com.pbsj.floodmap.R;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationTapTest extends AppHarness {

	@Test
	public void tapAddsGeocodedLocationWithItsLookups() throws Exception {
		startApp();
		addGage();
		centre(AE_CENTRE, 15);
		// Menu item 1 arms Add Location, so the next tap places a pin instead of opening a
		// callout.
		shadowOf(activity).clickMenuItem(1);
		Point p = map.getProjection().toPixels(AE_CENTRE, null);
		tap(p.x, p.y);

		// The name and zip are asserted straight after the tap, so they are set before the
		// asynchronous lookups finish.
		FloodSite[] sites = markers().getPins();
		assertEquals(1, sites.length);
		FloodSite site = sites[0];
		assertEquals("100 Main St, Standin City, TX 78799", site.getName());
		assertEquals("78799", site.getZipCode());
		// These values come from background lookups, so the test waits for all four before
		// checking them.
		waitFor(() -> site.getCaseLink() != null && site.getCaseLink().endsWith("</a>") && site.getBaseFloodElevation() > 0
				&& site.getDistanceToFlood() > 0);
		// A short extra pause after the wait, so the exact values checked next are the settled
		// ones.
		Thread.sleep(300);
		assertTrue(site.getCaseLink(), site.getCaseLink().endsWith("&id=standin0001\">00-00-0001A-STANDIN</a>"));
		assertEquals(512, site.getBaseFloodElevation(), 0);
		// Expected distance is the geodesic distance from the site to 30.305, -97.745 in feet,
		// within 30 ft.
		assertEquals(feet(site, 30.305, -97.745), site.getDistanceToFlood(), 30);
		// The nearest gage is an anchor. Group 1 is its link and group 2 its distance in feet.
		Matcher gage = Pattern.compile("<a href=\"(.*)\">Standin Creek \\((.*) ft\\)</a>").matcher(site.getNearestGage());
		assertTrue(site.getNearestGage(), gage.matches());
		assertEquals(GAGE_URL, gage.group(1));
		assertEquals(feet(site, 30.31, -97.75), Double.parseDouble(gage.group(2)), 5);
		// Read by reflection. Waiting for a pool size of 0 makes sure no lookup thread outlives
		// the test.
		ScheduledThreadPoolExecutor lookups = (ScheduledThreadPoolExecutor) field(site, "executor");
		waitFor(() -> lookups.getPoolSize() == 0);
	}

	@Test
	public void queriesKeepTheirDecimalPointUnderACommaLocale() throws Exception {
		Locale before = Locale.getDefault();
		// A German default locale formats decimals with a comma. The original locale is restored
		// in finally so later tests are not affected.
		Locale.setDefault(Locale.GERMANY);
		try {
			startApp();
			addGage();
			centre(AE_CENTRE, 15);
			// Overlay 1 holds gauges and overlay 2 LOMA pins. Both must be loaded before the tap
			// so the site's lookups find them.
			waitFor(() -> count(map.getOverlays().get(1), "items") == 1 && count(map.getOverlays().get(2), "pins") >= 3);
			shadowOf(activity).clickMenuItem(1);
			tapAbove(AE_CENTRE, 0);
			FloodSite site = markers().getPin(0);
			assertNotNull(site.getNearestGage());
			waitFor(() -> site.getCaseLink() != null && site.getBaseFloodElevation() > 0);
			// Getting AE back from the WMS report shows the query coordinates were still
			// understood under the comma locale.
			assertEquals("AE", loadReport(LayerConfig.wmsUrl, site).getFieldValue("Flood Zone"));
		} finally {
			Locale.setDefault(before);
		}
	}

	/**
	 * Turns reflective failures into AssertionError so the helper can be called inside waitFor
	 * lambdas, which cannot throw checked exceptions.
	 */
	private static int count(Object overlay, String list) {
		try {
			return ((List<?>) field(overlay, list)).size();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void nearestVertexOfALongLineIsFound() throws Exception {
		StringBuilder list = new StringBuilder();
		// 3000 vertices near 31, -98, far from AE_CENTRE; for example i = 8 gives 31.001 -98.008.
		// The final vertex, 30.3001 -97.7501, is the nearest one, so the search must scan the
		// whole list.
		for (int i = 0; i < 3000; i++)
			list.append(31 + i % 7 / 1000.0).append(' ').append(-98 - i % 11 / 1000.0).append(' ');
		list.append("30.3001 -97.7501");
		byte[] gml = ("<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\""
				+ " xmlns:nfhl=\"urn:nfhl\"><gml:featureMember><nfhl:s_fld_haz_ln><gml:LineString><gml:posList>" + list
				+ "</gml:posList></gml:LineString></nfhl:s_fld_haz_ln></gml:featureMember></wfs:FeatureCollection>").getBytes("US-ASCII");
		HttpServer http = serve(gml, false);
		double[] nearest = { -1 };
		try {
			// The callback gets the distance in feet. The one-element array lets the lambda store
			// it.
			new NearestFeatureFinder(AE_CENTRE, url(http), "nfhl:s_fld_haz_ln", null, (point, feet, type, element, value) -> nearest[0] = feet).run();
		} finally {
			http.stop(0);
		}
		float[] metres = new float[1];
		// The expected value treats AE_CENTRE as 30.3, -97.75 and converts metres to feet with the
		// 3.281 factor, within 1 ft.
		Location.distanceBetween(30.3, -97.75, 30.3001, -97.7501, metres);
		assertEquals(metres[0] * 3.281, nearest[0], 1);
	}

	@Test
	public void locationCalloutZoomsAndDeletesOnYes() {
		startApp();
		// A point away from the sample data, so the pin's lookups find nothing nearby.
		GeoPoint at = new GeoPoint(30400000, -97600000);
		centre(at, 15);
		shadowOf(activity).clickMenuItem(1);
		Point p = map.getProjection().toPixels(at, null);
		tap(p.x, p.y);
		FloodSite site = markers().getPins()[0];
		// Tapping an existing pin opens its callout; the next assertion checks that no second pin
		// was added.
		tapAbove(site.getPoint(), 10);
		assertEquals("one pin per Add Location", 1, markers().getPins().length);
		MapCallout callout = callout();
		assertEquals("My Flood Location", ((TextView) callout.findViewById(R.id.txtCalloutName)).getText().toString());
		// The description shows latitude and longitude rounded to two decimals.
		assertEquals("Lat: 30.40, Lon: -97.60", ((TextView) callout.findViewById(R.id.txtCalloutDescription)).getText().toString());

		callout.findViewById(R.id.btnZoom).performClick();
		// The first Zoom goes to level 17 with the pin centred. A second Zoom from a fresh callout
		// goes back to level 3.
		assertEquals(17, map.getZoomLevel());
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), map.getProjection().toPixels(site.getPoint(), null));
		tapAbove(site.getPoint(), 10);
		callout().findViewById(R.id.btnZoom).performClick();
		assertEquals(3, map.getZoomLevel());

		tapAbove(site.getPoint(), 10);
		callout().findViewById(R.id.btnDelete).performClick();
		// Answering No keeps the pin. idle() runs the tasks posted by the dialog before the pin
		// count is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, markers().getPins().length);
		tapAbove(site.getPoint(), 10);
		callout().findViewById(R.id.btnDelete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, markers().getPins().length);
	}

	MarkerOverlay markers() {
		// The MarkerOverlay is the fourth overlay.
		return (MarkerOverlay) map.getOverlays().get(3);
	}

	static double feet(FloodSite site, double lat, double lon) {
		float[] d = new float[1];
		Location.distanceBetween(site.getLatitude(), site.getLongitude(), lat, lon, d);
		// Geodesic distance in metres from Location.distanceBetween, converted to feet.
		return d[0] * 3.281;
	}
}
