package unnamed;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest extends AppHarness {

	@Test
	public void premiumBracketsByZoneKindSetInsuranceAndHighRiskDistance() {
		premium("AE", 60000, 12000, "$626.00", true);
		premium("A", 250000, 100000, "$1,654.00", true);
		premium("1 PCT ANNUAL CHANCE", 40000, 16000, "$560.00", true);
		premium("A", 300000, 50000, "$2,132.00(Above Limit)", true);
		premium("VE", 60000, 12000, "$768.00", true);
		premium("V", 100000, 150000, "$3,263.00(Above Limit)", true);
		premium("X500", 60000, 12000, "$647.00", false);
		premium("B", 40000, 16000, "$584.00", false);
		premium("C", 260000, 0, "$998.00(Above Limit)", false);
		premium("X", 60000, 12000, "$211.00", false);
		premium("AREA NOT INCLUDED", 200000, 50000, "$313.00", false);
		premium("X", 300000, 60000, "$365.00(Above Limit)", false);
	}

	private static void premium(String zone, float structure, float contents, String expected, boolean highRisk) {
		FloodSite site = new FloodSite();
		site.setMaxDistance(structure);
		site.setSearchDistance(contents);
		assertEquals(zone, expected, FloodReportGenerator.estimatePremium(zone, site));
		String dollars = expected.replaceAll("\\.00.*|,", "");
		assertTrue(zone, site.getDescription().startsWith("Insurance: " + dollars + " "));
		assertEquals(zone, highRisk ? 0 : -9999, site.getDistanceToFlood(), 0);
	}

	@Test
	public void descriptionShowsCoordinatesUntilLossInsuranceOrDistanceIsKnown() {
		FloodSite site = new FloodSite();
		assertEquals("Lat: 43.02, Lon: -124.16", site.getDescription());
		site.setDistanceToFlood(120.4);
		assertEquals("Dist. to Flood: 120'", site.getDescription());
		FloodReportGenerator.estimatePremium("AE", site);
		assertEquals("Insurance: $1547 Dist. to Flood: 0'", site.getDescription());
	}

	@Test
	public void riskLabelAndCrsColumnFollowTheZone() {
		startApp();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(FloodMapActivity.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO CRS VALUES (?, ?, ?)", new Object[] { "489999", 15, 5 });
		db.close();
		String[][] cases = { { "AE", "High", "15%" }, { "VE", "High", "15%" }, { "1 PCT ANNUAL CHANCE", "High", "15%" },
				{ "X500", "Moderate", "5%" }, { "B", "Moderate", "5%" }, { "C", "Moderate", "5%" }, { "X", "Low", "5%" },
				{ "AREA NOT INCLUDED", "Low", "5%" } };
		for (String[] c : cases) {
			String html = report(c[0], "489999");
			assertTrue(c[0], html.contains("Flood Risk Level</td><td> <b><FONT COLOR=\"") && html.contains("\">" + c[1] + "</FONT>"));
			assertTrue(c[0], html.contains("crs.shtm\">" + c[2] + "</a>"));
		}
		assertTrue(report("AE", "480001").contains("crs.shtm\">None</a>"));
		assertTrue(report("AE", null).contains("crs.shtm\">None</a>"));
	}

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
		FeatureReportLoader loader = load("table:s_fld_haz_ar\nfld_zone = X\nfloodway = null\nhuc_name = WRONG TABLE\nfld_zone = AE\n"
				+ "table:s_pol_ar\ncid = 489999\npol_name1 = A = B\nfema_region = 6\n"
				+ "table:s_firm_pan\nfirm_pan = 0001A\npanel_typ = COUNTYWIDE, PANEL PRINTED\n"
				+ "firm_pan = 0002A\npanel_typ = COUNTYWIDE, PANEL NOT PRINTED\n"
				+ "table:s_quad\nquad_name = NORTH\n");
		assertEquals("AE", loader.getFieldValue("Flood Zone"));
		assertEquals("Not Available*", loader.getFieldValue("Floodway"));
		assertEquals("489999", loader.getFieldValue("CID"));
		assertEquals("Not Available*", loader.getFieldValue("Jurisdiction Name"));
		assertEquals("6", loader.getFieldValue("FEMA Region"));
		assertEquals("0001A", loader.getFieldValue("DFIRM Panel"));
		assertEquals("NORTH", loader.getFieldValue("Quad Name"));
		assertEquals("Not Available*", loader.getFieldValue("Watershed"));
	}

	/** Serves the info text from a local server and loads the app's report fields from it. */
	private static FeatureReportLoader load(String info) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] body = info.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		try {
			FeatureReportLoader loader = LayerConfig.createLayers();
			CountDownLatch done = new CountDownLatch(1);
			loader.load("http://127.0.0.1:" + http.getAddress().getPort() + "/wms", new FloodSite(), done::countDown);
			assertTrue(done.await(10, TimeUnit.SECONDS));
			return loader;
		} finally {
			http.stop(0);
		}
	}
}
