/*
 * End-to-end tests of a location's reports, run with native graphics so that drawing and the map
 * picture work. openLocation adds a location with the Add Location tap and waits until background
 * lookups fill in its case link and elevation. It then opens the location from its callout.
 * floodReport also seeds community and CRS rows, clicks Flood Report and waits for the report
 * dialog. The tests check the HTML, the PDF download and viewer intent, and the two e-mail
 * intents.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.pbsj.floodmap.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloodReportTest extends AppHarness {
	/**
	 * Set by openLocation; the PDF test reads its coordinates.
	 */
	FloodSite site;

	@Test
	public void floodReportShowsZoneRiskPremiumCommunityPanelAndLoma() {
		ReportDialog report = floodReport();
		assertNotNull("the map picture for the e-mail", report.imageUri);
		String html = shadowOf((WebView) report.findViewById(R.id.webviewreport)).getLastLoadData().data;
		// Each string ties a report cell to a seeded value. The 4321 policies, the 77 total and
		// the 15&#37; (from the CRS row's SFHA value of 15) come from floodReport's inserts. The
		// rest come from the sample data and the added gage.
		for (String s : new String[] { "FEMA Flood Mapping", "AE</a>", "High</FONT>", "$2,239.00 / yr", "15&#37;",
				"STANDIN CITY", "489999", "48999C0001A", "Closest Floodplain Distance</td><td> <b>0 ft",
				"Policies</td><td> <b>4321", "$1,234,567.00", "$98,765,000.00", "(total #)</td><td> <b>77", "$5,550,000.00",
				"Initial FIRM Date</td><td> <b>1981-09-02", "Initial FHBM Date</td><td> <b>1975-03-14", "In Floodway?</td><td> <b>Yes",
				"STANDIN NORTH", "Standin Creek-Sample River", "Tribal Community?</td><td> <b>No", "NFIP?</td><td> <b>Yes",
				"id=standin0001\">00-00-0001A-STANDIN</a>", "Elevation</td><td> <b>512 ft",
				"Closest Flood Gage</td><td> <b><a href=\"" + GAGE_URL + "\">Standin Creek (" })
			assertTrue(s, html.contains(s));
	}

	@Test
	public void pdfReportIsDownloadedAndOpenedWithProgressShown() throws Exception {
		openLocation();
		Dialog info = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.btnPdfReport).performClick();
		// The progress dialog is already the latest dialog when the click returns, before the
		// download thread finishes.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());
		// The site's thread dismisses the progress dialog when it is done, and waitFor keeps the
		// looper running meanwhile.
		waitFor(() -> !progress.isShowing());
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		File pdf = new File(view.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "download"), pdf.getParentFile());
		// Only digits and dashes may stand between fmm- and .pdf.
		assertTrue(pdf.getName().matches("fmm-[-0-9]+\\.pdf"));
		String text = new String(Files.readAllBytes(pdf.toPath()), "US-ASCII");
		// A minimal structure check: the PDF header at the start and the end marker at the end.
		assertTrue(text.startsWith("%PDF-") && text.trim().endsWith("%%EOF"));
		assertTrue(text, text.contains("Flood report for 100 Main St, Standin City, TX 78799 at " + site.latitude + ", " + site.longitude));

		// a device with no PDF viewer
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		info.findViewById(R.id.btnPdfReport).performClick();
		Dialog second = ShadowDialog.getLatestDialog();
		waitFor(() -> !second.isShowing());
		assertEquals("No Application Available to View PDF", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailSendsSubjectTextAndMapPicture() {
		ReportDialog report = floodReport();
		report.findViewById(R.id.btnEmail).performClick();
		Intent send = email();
		assertEquals("image/png", send.getType());
		// The image URI the report dialog holds is the one attached as the stream.
		assertEquals(Uri.parse(report.imageUri), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Flood Information Report for 100 Main St, Standin City, TX 78799"));

		// A legend page opened from the settings dialog has no map picture, so it is sent as HTML
		// with no attachment.
		shadowOf(activity).clickMenuItem(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.img_flood).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnEmail).performClick();
		send = email();
		assertEquals("text/html", send.getType());
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Special Flood Hazard Areas"));
	}

	private Intent email() {
		// The send intent is wrapped in a chooser and stored as its EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Flood Map Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
		return send;
	}

	private ReportDialog floodReport() {
		openLocation();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(FloodMapActivity.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		// Values follow the COMMUNITIES column order in the schema. The first is the row id and
		// the second the CID, which links to the CRS row inserted below.
		db.execSQL("INSERT INTO COMMUNITIES VALUES (1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] { "489999", "STANDIN CITY",
				"STANDIN COUNTY", "TX", "Yes", 4321, 98765000.0, 1234567.0, 77, 70, 7, 3, 5550000.0, "1975-03-14 00:00:00",
				"1981-09-02 00:00:00", "2001-01-01 00:00:00", "1975-01-01", "No" });
		ContentValues crs = new ContentValues();
		crs.put("CID", "489999");
		crs.put("SFHA", 15);
		crs.put("NON_SFHA", 5);
		db.insert("CRS", null, crs);
		db.close();
		// The inserts open no dialog, so the location info dialog is still the latest one.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnFloodReport).performClick();
		// The report is built on the loader's thread and shown through the main looper, so the
		// test polls for it.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReportDialog);
		return (ReportDialog) ShadowDialog.getLatestDialog();
	}

	/** Adds a location at the AE centre by the Add Location tap and opens it from its callout. */
	private void openLocation() {
		startApp();
		addGage();
		// Centred at zoom 15 so the pixel for the AE centre lies on screen for the tap.
		centre(AE_CENTRE, 15);
		shadowOf(activity).clickMenuItem(1);
		// Menu id 1 armed the overlay, and dy 0 taps the point itself.
		tapAbove(AE_CENTRE, 0);
		// Index 3 is the marker overlay, the fourth one added in onCreate; changing the overlay
		// order breaks this lookup.
		site = ((MarkerOverlay) map.getOverlays().get(3)).getPin(0);
		// String.valueOf turns a still-missing link into "null" instead of throwing; both values
		// arrive from background lookups.
		waitFor(() -> String.valueOf(site.getCaseLink()).contains("href") && site.getBaseFloodElevation() > 0);
		// 10 pixels above the point lands on the pin's icon instead of its tip.
		tapAbove(site.getPoint(), 10);
		map.findViewById(R.id.btnOpen).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof LocationInfoDialog);
		assertEquals("100 Main St, Standin City, TX 78799", ((TextView) info.findViewById(R.id.txtLocationName)).getText().toString());
		assertEquals(site.getDescription(), ((TextView) info.findViewById(R.id.txtLocationDescription)).getText().toString());
	}
}
