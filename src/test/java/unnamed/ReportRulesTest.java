/*
 * Robolectric tests for the rules behind the flood report. estimatePremium picks a price bracket
 * from zone kind, structure and contents values, marks values over the limit, writes the insurance
 * figure into the site's description and sets distance to flood for high-risk zones.
 * buildReportHtml labels risk, picks the CRS discount column and fills map dates from the
 * database. FeatureReportLoader reads info text table by table and record by record; that text is
 * served from a local HTTP server.
 */
package unnamed;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest extends AppHarness {

	@Test
	public void premiumBracketsByZoneKindSetInsuranceAndHighRiskDistance() {
		// A, AE, V, VE and 1 PCT ANNUAL CHANCE are high risk; every other zone here is not.
		// "(Above Limit)" appears when structure exceeds 250000 or contents exceed 100000, but not
		// at exactly 250000 and 100000.
		premium("AE", 60000, 12000, "$840.00", true);
		premium("A", 250000, 100000, "$2,774.00", true);
		premium("1 PCT ANNUAL CHANCE", 40000, 16000, "$722.00", true);
		premium("A", 300000, 50000, "$2,239.00(Above Limit)", true);
		premium("VE", 60000, 12000, "$1,160.00", true);
		premium("V", 100000, 150000, "$3,648.00(Above Limit)", true);
		premium("X500", 30000, 8000, "$518.00", false);
		premium("B", 40000, 16000, "$779.00", false);
		premium("C", 260000, 0, "$998.00(Above Limit)", false);
		premium("X", 20000, 5000, "$129.00", false);
		premium("AREA NOT INCLUDED", 200000, 50000, "$343.00", false);
		premium("X", 300000, 60000, "$365.00(Above Limit)", false);
		// a zone read at run time, not the constant
		FloodSite site = new FloodSite();
		site.setFloodZone(String.valueOf(1));
		assertEquals("$277.00", FloodReportGenerator.estimatePremium("X", site(site, 60000, 12000)));
	}

	private static FloodSite site(FloodSite site, float structure, float contents) {
		site.setStructureValue(structure);
		site.setContentsValue(contents);
		return site;
	}

	private static void premium(String zone, float structure, float contents, String expected, boolean highRisk) {
		FloodSite site = site(new FloodSite(), structure, contents);
		assertEquals(zone, expected, FloodReportGenerator.estimatePremium(zone, site));
		// Drops ".00" with all that follows, and commas, so "$2,239.00(Above Limit)" becomes
		// "$2239", the form used in the description.
		String dollars = expected.replaceAll("\\.00.*|,", "");
		assertTrue(zone, site.getDescription().startsWith("Insurance: " + dollars + " "));
		// High-risk zones set the distance to 0. For others, the default of -9999 is left
		// unchanged.
		assertEquals(zone, highRisk ? 0 : -9999, site.getDistanceToFlood(), 0);
	}

	@Test
	public void descriptionShowsCoordinatesUntilLossInsuranceOrDistanceIsKnown() {
		FloodSite site = new FloodSite();
		// A new site shows its default coordinates to two decimals until a loss, insurance or
		// distance value is known.
		assertEquals("Lat: 43.02, Lon: -124.16", site.getDescription());
		site.setDistanceToFlood(120.4);
		// The distance is shown rounded to whole feet, so 120.4 becomes 120'.
		assertEquals("Dist. to Flood: 120'", site.getDescription());
		FloodReportGenerator.estimatePremium("AE", site);
		// AE sets the distance to 0, so the insurance and the distance both appear.
		assertEquals("Insurance: $2239 Dist. to Flood: 0'", site.getDescription());
	}

	@Test
	public void riskLabelAndCrsColumnFollowTheZone() {
		startApp();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(FloodMapActivity.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		// The CRS row is cid, high-risk discount and other discount.
		db.execSQL("INSERT INTO CRS VALUES (?, ?, ?)", new Object[] { "489999", 15, 5 });
		// a community that never had a hazard boundary map
		db.execSQL("INSERT INTO COMMUNITIES (CID, FIRM_DATE, TRIBAL) VALUES (?, ?, ?)", new Object[] { "489999", "1981-09-02 00:00:00", "No" });
		db.close();
		// A, V and 1 PCT zones are High and take the 15% column. X500, B and C are Moderate, X and
		// AREA NOT INCLUDED are Low, and these use 5%.
		String[][] cases = { { "AE", "High", "15%" }, { "VE", "High", "15%" }, { "1 PCT ANNUAL CHANCE", "High", "15%" },
				{ "X500", "Moderate", "5%" }, { "B", "Moderate", "5%" }, { "C", "Moderate", "5%" }, { "X", "Low", "5%" },
				{ "AREA NOT INCLUDED", "Low", "5%" } };
		for (String[] c : cases) {
			String html = report(c[0], "489999");
			assertTrue(c[0], html.contains("Flood Risk Level</td><td> <b><FONT COLOR=\"") && html.contains("\">" + c[1] + "</FONT>"));
			assertTrue(c[0], html.contains("crs.shtm\">" + c[2] + "</a>"));
			assertTrue(c[0], html.contains("Initial FIRM Date</td><td> <b>1981-09-02") && html.contains("Initial FHBM Date</td><td> <b>Not Available*"));
		}
		// A community with no CRS row, or a report with no CID field, shows None.
		assertTrue(report("AE", "480001").contains("crs.shtm\">None</a>"));
		assertTrue(report("AE", null).contains("crs.shtm\">None</a>"));
	}

	/**
	 * Builds the loader's fields by hand, so no server is involved.
	 */
	private static String report(String zone, String cid) {
		FeatureReportLoader loader = new FeatureReportLoader();
		field(loader, "Flood Zone", zone);
		if (cid != null)
			field(loader, "CID", cid);
		FloodSite site = new FloodSite();
		site.setName("Here");
		return FloodReportGenerator.buildReportHtml(loader, site);
	}

	private static void field(FeatureReportLoader loader, String name, String value) {
		ReportField f = loader.addField();
		f.name = name;
		f.value = value;
	}

	@Test
	public void infoTextIsReadByTableAndRecordDroppingNullsAndUnprintedPanels() throws Exception {
		// A "table:" line starts a table and "key = value" lines fill records. Here the AE record
		// wins over X, a "null" value reads as not available, and huc_name in the hazard table
		// does not fill Watershed. Of the panels, only the printed 0001A is kept. A value
		// containing " = " is expected to give Not Available.
		FeatureReportLoader loader = load("table:s_fld_haz_ar\nfld_zone = X\nfloodway = null\nhuc_name = WRONG TABLE\nfld_zone = AE\n"
				+ "table:s_pol_ar\ncid = 489999\npol_name1 = A = B\nfema_region = 6\n"
				+ "table:s_firm_pan\nfirm_pan = 0001A\npanel_typ = COUNTYWIDE, PANEL PRINTED\n"
				+ "firm_pan = 0002A\npanel_typ = COUNTYWIDE, PANEL NOT PRINTED\nfirm_pan = 0003A\n"
				+ "table:s_quad\nquad_name = NORTH\n");
		assertEquals("AE", loader.getFieldValue("Flood Zone"));
		assertEquals("Not Available*", loader.getFieldValue("Floodway"));
		assertEquals("489999", loader.getFieldValue("CID"));
		assertEquals("Not Available*", loader.getFieldValue("Jurisdiction Name"));
		assertEquals("6", loader.getFieldValue("FEMA Region"));
		assertEquals("0001A", loader.getFieldValue("DFIRM Panel"));
		assertEquals("NORTH", loader.getFieldValue("Quad Name"));
		assertEquals("Not Available*", loader.getFieldValue("Watershed"));
		// a base URL that makes no URL
		assertEquals("Not Available*", loadReport("no url", new FloodSite()).getFieldValue("Flood Zone"));
	}

	/** Serves the info text from a local server and loads the app's report fields from it. */
	private static FeatureReportLoader load(String info) throws Exception {
		byte[] body = info.getBytes(StandardCharsets.UTF_8);
		HttpServer http = serve(body, false);
		try {
			// "wms" is appended so the loader has a base URL to build its query from.
			return loadReport(url(http) + "wms", new FloodSite());
		} finally {
			http.stop(0);
		}
	}
}
