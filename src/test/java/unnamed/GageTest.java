/*
 * Robolectric tests for river gauges on the map and for how a gauge's hydrograph becomes a flood
 * level. The first test writes three NWS rows and one USGS row into the app's database, centres
 * the map and waits until each gauge shows its expected icon. It then taps one gauge and checks
 * that its callout's Open button starts a VIEW intent for that gauge's page. The second test feeds
 * site XML through GageReport using Xml.parse and reads floodLevel back.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;
import android.widget.TextView;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.atkinsglobal.map.MapCallout;
import com.google.android.maps.GeoPoint;
import com.pbsj.floodmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GageTest extends AppHarness {
	/**
	 * Gauge positions in microdegrees. Entries 0 to 2 become NWS rows and entry 3 the USGS row;
	 * entry 1 is AE_CENTRE.
	 */
	static final GeoPoint[] AT = { new GeoPoint(30300000, -97760000), AE_CENTRE, new GeoPoint(30300000, -97740000),
			new GeoPoint(30290000, -97750000) };
	/**
	 * Expected icon level for each AT entry, in the same order, so the USGS gauge should draw
	 * gage0.
	 */
	static final int[] LEVEL = { 1, 3, 5, 0 };

	@Test
	public void gagesShowTheirLevelAndOpenTheirPage() {
		startApp();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(FloodMapActivity.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		// Each NWS row is name, id, page link, then lon/lat twice. Gauge i gets id TXAU(i+1), so
		// the gauge at AT[1] is "Creek 1" with id TXAU2.
		for (int i = 0; i < 3; i++)
			db.execSQL("INSERT INTO GAGE_NWS VALUES (?,?,?,?,?,?,?)", new Object[] { "Creek " + i, "TXAU" + (i + 1),
					"http://water.weather.gov/ahps2/hydrograph.php?gage=txau" + (i + 1), lon(AT[i]), lat(AT[i]), lon(AT[i]), lat(AT[i]) });
		// The USGS table has six columns and no page link.
		db.execSQL("INSERT INTO GAGE_USGS VALUES (?,?,?,?,?,?)", new Object[] { "Standin River", "08000001", lon(AT[3]), lat(AT[3]), lon(AT[3]), lat(AT[3]) });
		db.close();
		centre(AE_CENTRE, 13);
		// Polls until all four icons are found, because the first draws may come before every
		// gauge level is known.
		waitFor(() -> {
			Bitmap screen = drawMap();
			for (int i = 0; i < 4; i++)
				if (!drawn(screen, icon(LEVEL[i]), AT[i])) return false;
			return true;
		});
		// AT[1] must show level 3. Not finding the level-1 icon there shows drawn() tells icons
		// apart rather than matching any gauge.
		assertFalse(drawn(drawMap(), icon(1), AT[1]));

		tapAbove(AT[1], 10);
		MapCallout callout = callout();
		assertEquals("Creek 1", ((TextView) callout.findViewById(R.id.txtCalloutName)).getText().toString());
		// The description is "Gage: " followed by the id inserted for i = 1.
		assertEquals("Gage: TXAU2", ((TextView) callout.findViewById(R.id.txtCalloutDescription)).getText().toString());
		callout.findViewById(R.id.btnOpen).performClick();
		// The intent recorded from the Open click carries the link stored in the gage's row.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://water.weather.gov/ahps2/hydrograph.php?gage=txau2", intent.getDataString());
	}

	@Test
	public void floodLevelFromHydrograph() throws Exception {
		// Thresholds are action 10, flood 12, moderate 15 and major 20. Each pair straddles one
		// threshold, so each threshold is inclusive: 9.9 gives 1, 10 gives 2, 12 gives 3, 15 gives
		// 4 and 20 gives 5.
		String[] stages = { "9.9", "10", "11.9", "12", "14.9", "15", "19.9", "20" };
		int[] levels = { 1, 2, 2, 3, 3, 4, 4, 5 };
		for (int i = 0; i < stages.length; i++)
			assertEquals(stages[i], levels[i], level("<primary>" + stages[i] + "</primary>"));
		// With no primary reading, the level stays at 1.
		assertEquals("no observation", 1, level(""));
		// The datum text closes the first datum and opens a second. Only 13 counts, which lies
		// between 12 and 15 and so gives 3; 21 would give 5.
		assertEquals("first primary only", 3, level("<primary>13</primary></datum><datum><primary>21</primary>"));
		// stages not given are never reached
		String below = "<action>10</action><flood>12</flood><moderate>15</moderate>";
		// An empty or blank major stage is never reached, so a reading of 25 stops at level 4.
		assertEquals("empty major", 4, level(below + "<major></major>", "<primary>25</primary>"));
		assertEquals("blank major", 4, level(below + "<major> </major>", "<primary>25</primary>"));
		assertEquals("no stages", 1, level("", "<primary>25</primary>"));
	}

	static int level(String datum) throws Exception {
		return level("<action>10</action><flood>12</flood><moderate>15</moderate><major>20</major>", datum);
	}

	static int level(String stages, String datum) throws Exception {
		GageReport report = new GageReport();
		// The stages sit in sigstages and the datum in observed, which is where GageReport reads
		// them.
		Xml.parse("<site><sigstages>" + stages + "</sigstages><observed><datum>" + datum + "</datum></observed></site>", report);
		return report.floodLevel;
	}

	Bitmap icon(int level) {
		// Indexed by level 0 to 5. Any other level throws ArrayIndexOutOfBoundsException.
		int[] ids = { R.drawable.gage0, R.drawable.gage1, R.drawable.gage2, R.drawable.gage3, R.drawable.gage4, R.drawable.gage5 };
		return BitmapFactory.decodeResource(activity.getResources(), ids[level]);
	}

	static double lat(GeoPoint p) {
		// Turns microdegrees into degrees, for example 30300000 into 30.3.
		return p.getLatitudeE6() / 1e6;
	}

	static double lon(GeoPoint p) {
		return p.getLongitudeE6() / 1e6;
	}
}
