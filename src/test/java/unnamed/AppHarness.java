/*
 * Base class for the Robolectric tests. A StandInServer built from the sample data file runs once
 * per test class, and startApp launches the activity and clicks Accept on the licence dialog when
 * it is shown. Helpers then drive the map as a user would: centre, tap and tapAbove turn map
 * points into pixels and touch events, and drawMap renders the map into a bitmap. waitFor spins
 * the main looper until a background result arrives. The other helpers serve raw HTTP answers,
 * load reports directly, read private fields and find the open callout.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.atkinsglobal.map.MapCallout;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pbsj.floodmap.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Starts the app as its user does, behind the licence, with the stand-in server as its network.
 */
abstract class AppHarness {
	/** Centre of the sample data's zone AE box. */
	static final GeoPoint AE_CENTRE = new GeoPoint(30300000, -97750000);
	/**
	 * The gage link stored by addGage; the flood report test expects it in the closest-gage cell.
	 */
	static final String GAGE_URL = "http://water.weather.gov/ahps2/hydrograph.php?gage=txau2";
	static StandInServer server;
	ActivityController<FloodMapActivity> controller;
	FloodMapActivity activity;
	MapView map;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInServer(new File("stubs/host/standin/sample-data.txt"));
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Starts the app and accepts the licence with its button. */
	FloodMapActivity startApp() {
		// setup runs create, start and resume, so onCreate has already shown any licence dialog
		// when it returns.
		controller = Robolectric.buildActivity(FloodMapActivity.class).setup();
		activity = controller.get();
		// Only when the flag is false was the licence dialog shown, so only then is there an
		// Accept button to click.
		if (!activity.prefsLoaded) {
			ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
		}
		map = (MapView) activity.findViewById(R.id.mapview);
		return activity;
	}

	/** Puts gage TXAU2 of the sample data into the local NWS gage table, about 1.1 km north of the AE centre. */
	static void addGage() {
		// Call after startApp: onCreate sets databasePath and creates the schema. The seven values
		// follow the table's column order, and the two coordinate pairs are equal.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(FloodMapActivity.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO GAGE_NWS VALUES (?,?,?,?,?,?,?)", new Object[] { "Standin Creek", "TXAU2", GAGE_URL, -97.75, 30.31, -97.75, 30.31 });
		db.close();
	}

	void centre(GeoPoint point, int zoom) {
		map.getController().setCenter(point);
		map.getController().setZoom(zoom);
		idle();
	}

	static void idle() {
		// Runs every task queued on the main looper, including those posted from background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the map, as the screen does, into a new picture. */
	Bitmap drawMap() {
		// The map must already be laid out; a zero width or height makes createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(picture));
		return picture;
	}

	/** Runs the main looper and redraws the map until the condition holds, for at most 20 s. */
	void waitFor(BooleanSupplier condition) {
		// Each round idles the looper and redraws, so work started by drawing also runs. The
		// condition is checked about every 50 ms until the 20-second deadline.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			// map is null until startApp has run.
			if (map != null) {
				drawMap();
			}
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Taps the map just above the point, where an item's icon stands. */
	void tapAbove(GeoPoint point, int dy) {
		// toPixels gives the point's screen pixel, and subtracting dy moves the tap up; dy 10 taps
		// 10 pixels above a pin's tip.
		Point pixel = map.getProjection().toPixels(point, null);
		tap(pixel.x, pixel.y - dy);
	}

	void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down and up use the same x and y, 50 ms apart, so the map sees a tap rather than a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Whether the icon is drawn with its bottom centre on the point. */
	boolean drawn(Bitmap screen, Bitmap icon, GeoPoint point) {
		// The icon's left edge is at p.x - width/2 and its top at p.y - height. A 20x30 icon at
		// (100, 200) covers x 90 to 109 and y 170 to 199.
		Point p = map.getProjection().toPixels(point, null);
		for (int x = 0; x < icon.getWidth(); x++)
			for (int y = 0; y < icon.getHeight(); y++) {
				int c = icon.getPixel(x, y);
				// c >>> 24 is the alpha byte; only fully opaque pixels are compared, so edges
				// blended with the map are ignored.
				if (c >>> 24 == 255 && screen.getPixel(p.x - icon.getWidth() / 2 + x, p.y - icon.getHeight() + y) != c) return false;
			}
		return true;
	}

	/**
	 * A local server, reached without the stand-in, that answers every request with the body, or
	 * with the body and no end, as a lost connection does.
	 */
	static HttpServer serve(byte[] body, boolean brokenOff) throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// A length of 0 makes HttpServer send a chunked body, so the client waits for a final
			// chunk. Throwing then aborts the exchange before that chunk is sent.
			ex.sendResponseHeaders(200, brokenOff ? 0 : body.length);
			ex.getResponseBody().write(body);
			if (brokenOff) {
				ex.getResponseBody().flush();
				throw new IOException("connection lost");
			}
			ex.close();
		});
		http.start();
		return http;
	}

	static String url(HttpServer http) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Loads the app's report fields around the site from the map server at the URL, as the report does. */
	static FeatureReportLoader loadReport(String url, FloodSite site) throws InterruptedException {
		FeatureReportLoader loader = LayerConfig.createLayers();
		CountDownLatch done = new CountDownLatch(1);
		// The method reference is the LoadListener. The latch waits up to 10 s on the test thread,
		// which does not block the main looper.
		loader.load(url, site, done::countDown);
		assertTrue("the listener is called", done.await(10, TimeUnit.SECONDS));
		return loader;
	}

	/** A private field's value, for state that no view shows. */
	static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		// getDeclaredField searches only the owner's own class, not its superclasses;
		// setAccessible opens the private field.
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The callout open on the map, or null. */
	MapCallout callout() {
		// Callouts are children of the MapView. A hidden one is skipped, so null means none is
		// showing.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof MapCallout && map.getChildAt(i).getVisibility() == View.VISIBLE)
				return (MapCallout) map.getChildAt(i);
		return null;
	}
}
