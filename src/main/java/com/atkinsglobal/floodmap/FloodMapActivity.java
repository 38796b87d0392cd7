/*
 * Hosts the map screen. onCreate records the activity and the database path in static fields that
 * other classes read, and builds the database from the bundled schema when the file is missing. It
 * then adds five overlays to the MapView in a fixed order: tiles, gages, LOMA pins, user markers
 * and device location. Saved user locations are read into the marker overlay at creation. They are
 * written back on every pause, together with the licence flag. The options menu opens the dialogs,
 * each handed the shared LayerConfig, marker overlay or map view that it works on.
 */
package com.atkinsglobal.floodmap;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.pbsj.floodmap.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.ComparisonDialog;
import unnamed.DataReportsDialog;
import unnamed.EulaDialog;
import unnamed.FloodSite;
import unnamed.GageOverlay;
import unnamed.HelpDialog;
import unnamed.LayerConfig;
import unnamed.LocationAccuracyOverlay;
import unnamed.MapSettingsDialog;
import unnamed.MarkerOverlay;
import unnamed.PinOverlay;
import unnamed.TileCacheOverlay;

/**
 * The map screen: flood layer tiles, stream gages, LOMA pins, the user's locations and the
 * device's position, with a menu of the app's dialogs.
 */
public class FloodMapActivity extends MapActivity {
	/**
	 * Set at the start of onCreate, so objects built during or after it can reach the activity
	 * here; it always points at the most recently created instance.
	 */
	public static FloodMapActivity instance;
	/** The local database of gages and community data. */
	public static String databasePath;
	/** True once the license agreement has been accepted. */
	public boolean prefsLoaded;

	/**
	 * Private app file that saveLocations writes and loadLocations reads back in the same order.
	 */
	private static final String LOCATIONS_FILE = "locations.dat";
	/**
	 * The tests open dialogs by these numbers, for example clickMenuItem(3) for Map Settings and 1
	 * for Add Location, so renumbering them breaks the tests.
	 */
	private static final int MENU_ADD = 1, MENU_LOCATIONS = 2, MENU_SETTINGS = 3, MENU_REPORTS = 4, MENU_HELP = 5, MENU_CLEAR = 6;

	/**
	 * This one instance goes both to the tile overlay and to MapSettingsDialog, so the dialog
	 * edits the settings the tiles were given.
	 */
	private LayerConfig settings = new LayerConfig();
	private Geocoder geocoder;
	private MapView mapView;
	private TileCacheOverlay tileOverlay;
	private MarkerOverlay markerOverlay;
	private LocationAccuracyOverlay locationOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Resolved before createDatabase, which reads it; the existence check runs the schema only
		// when the file is absent.
		databasePath = getDatabasePath("floodmap.db").getPath();
		if (!new File(databasePath).exists()) {
			createDatabase();
		}
		geocoder = new Geocoder(this);
		// Read before the overlays are built; when false, the licence dialog is shown as the last
		// step of onCreate.
		prefsLoaded = getPreferences(MODE_PRIVATE).getBoolean("prefsLoaded", false);

		setContentView(R.layout.main);
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setDrawingCacheEnabled(true);
		// GeoPoint takes integer microdegrees, so this is latitude 39.5, longitude -98.35.
		mapView.getController().setCenter(new GeoPoint(39500000, -98350000));
		mapView.getController().setZoom(4);

		// Kept in a field so that the Clear Cache menu item can reach it later.
		tileOverlay = new TileCacheOverlay(LayerConfig.tileUrl, settings);
		mapView.getOverlays().add(tileOverlay);

		GageOverlay gageOverlay = new GageOverlay();
		gageOverlay.setIcons(new Bitmap[] { icon(R.drawable.gage0), icon(R.drawable.gage1), icon(R.drawable.gage2),
				icon(R.drawable.gage3), icon(R.drawable.gage4), icon(R.drawable.gage5) });
		mapView.getOverlays().add(gageOverlay);

		PinOverlay pinOverlay = new PinOverlay();
		pinOverlay.setIcon(icon(R.drawable.loma_pin));
		mapView.getOverlays().add(pinOverlay);

		markerOverlay = new MarkerOverlay();
		markerOverlay.setIcon(icon(R.drawable.marker));
		mapView.getOverlays().add(markerOverlay);
		// Must follow the creation of markerOverlay, because each stored site is added to it as a
		// pin.
		loadLocations();

		// Added last of the five overlays, after the marker overlay that the tests find at index
		// 3.
		locationOverlay = new LocationAccuracyOverlay(this, mapView);
		mapView.getOverlays().add(locationOverlay);

		if (!prefsLoaded) {
			new EulaDialog(this).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run only between onResume and onPause, where they are turned off again.
		locationOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationOverlay.disableMyLocation();
		// Saved on every pause, not only on exit; apply writes the preference in the background.
		getPreferences(MODE_PRIVATE).edit().putBoolean("prefsLoaded", prefsLoaded).apply();
		saveLocations();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD, 0, "Add Location");
		menu.add(0, MENU_LOCATIONS, 0, "My Locations");
		menu.add(0, MENU_SETTINGS, 0, "Map Settings");
		menu.add(0, MENU_REPORTS, 0, "Reports");
		menu.add(0, MENU_HELP, 0, "Help");
		menu.add(0, MENU_CLEAR, 0, "Clear Cache");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ADD:
			// Only arms the marker overlay's flag, so that its next map tap is handled as adding a
			// location; nothing is added here.
			markerOverlay.geocodeOnTap = true;
			return true;
		case MENU_LOCATIONS:
			new ComparisonDialog(this, markerOverlay, mapView).show();
			return true;
		case MENU_SETTINGS:
			new MapSettingsDialog(this, settings, mapView).show();
			return true;
		case MENU_REPORTS:
			new DataReportsDialog(this).show();
			return true;
		case MENU_HELP:
			new HelpDialog(this).show();
			return true;
		case MENU_CLEAR:
			// Invalidate after clearing so the map redraws at once instead of waiting for the next
			// pan.
			tileOverlay.clearCache();
			mapView.invalidate();
			return true;
		}
		// Ids not handled above fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this answer; no routes are drawn.
		return false;
	}

	public Geocoder getGeocoder() {
		return geocoder;
	}

	public LayerConfig getSettings() {
		return settings;
	}

	/**
	 * Decodes a fresh Bitmap on every call; it is used only in onCreate to give the overlays their
	 * icons.
	 */
	private Bitmap icon(int id) {
		return BitmapFactory.decodeResource(getResources(), id);
	}

	/**
	 * Creates the empty database from the schema in the assets.
	 */
	private void createDatabase() {
		// The databases directory may not exist yet on first launch, and openOrCreateDatabase
		// needs it.
		new File(databasePath).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("schema.sql")));
			StringBuilder schema = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				schema.append(line).append('\n');
			}
			reader.close();
			// Each piece between semicolons is run as one statement, so the schema must not
			// contain semicolons inside a statement; the blank piece after the last semicolon is
			// skipped.
			for (String statement : schema.toString().split(";")) {
				if (statement.trim().length() > 0) {
					db.execSQL(statement);
				}
			}
		} catch (IOException e) {
			// A read error is only logged. The database file exists by then, so onCreate's
			// existence check skips this method on later launches.
			Log.e("createDatabase", e.getMessage());
		}
		db.close();
	}

	/**
	 * Writes the user's locations: their count, then each location.
	 */
	private void saveLocations() {
		try {
			// MODE_PRIVATE replaces any existing file, so each save rewrites the whole list.
			DataOutputStream os = new DataOutputStream(openFileOutput(LOCATIONS_FILE, MODE_PRIVATE));
			FloodSite[] sites = markerOverlay.getPins();
			// The count comes first so loadLocations knows how many records to read; with no pins,
			// only 0 is written.
			os.writeInt(sites.length);
			for (FloodSite site : sites) {
				site.save(os);
			}
			os.close();
		} catch (IOException e) {
			Log.e("saveLocations", e.getMessage());
		}
	}

	private void loadLocations() {
		try {
			// On first launch there is no file; FileNotFoundException below is treated as an empty
			// list.
			DataInputStream is = new DataInputStream(openFileInput(LOCATIONS_FILE));
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				FloodSite site = new FloodSite();
				// load must consume exactly the bytes that save wrote, or every later record is
				// misread.
				site.load(is);
				markerOverlay.addPin(site);
			}
			is.close();
		} catch (FileNotFoundException e) {
			// No locations stored yet.
		} catch (IOException e) {
			// A short file ends the loop with an EOFException, which is an IOException; sites read
			// before it stay on the map.
			Log.e("loadLocations", e.getMessage());
		}
	}
}
