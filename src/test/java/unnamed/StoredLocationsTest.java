/*
 * Robolectric tests for the My Locations dialog. Addresses typed into it are geocoded into pins on
 * dialog.locations and shown as checkbox rows. Checked rows drive Remove, Use Current and Compare.
 * Compare needs exactly two checked rows and opens a ReportDialog whose HTML lists names, zones
 * and insurance side by side. Stored locations must survive an activity restart in the same order
 * and compare the same. The helpers open the dialog through menu 2, lay it out so that its
 * ListView has child rows, and cut the insurance row out of the report HTML.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.pbsj.floodmap.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoredLocationsTest extends AppHarness {

	@Test
	public void addGeocodesAndRemoveTakesExactlyTheCheckedRows() throws Exception {
		// Adds the sample's three addresses in order; each geocode becomes one pin and one row.
		ComparisonDialog dialog = myLocations(3);
		List<CheckBox> rows = rows(dialog);
		assertEquals(3, rows.size());
		assertEquals("2 Dry Rd", rows.get(1).getText().toString());
		// "2 Dry Rd" geocodes to 30.285, -97.765.
		assertNear(30.285, -97.765, dialog.locations.getPin(1));
		assertEquals("78799", dialog.locations.getPin(1).getZipCode());
		// The input box is emptied after a successful add.
		assertEquals("", ((EditText) dialog.findViewById(R.id.txtNewLocation)).getText().toString());
		rows.get(0).performClick();
		rows.get(1).performClick();
		// Remove asks for confirmation, and only Yes removes the two checked rows.
		dialog.findViewById(R.id.btnRemoveAddress).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rows = rows(dialog);
		assertEquals(1, rows.size());
		assertEquals("3 Hill Rd", rows.get(0).getText().toString());
		assertEquals(1, dialog.locations.getPins().length);
		assertEquals("3 Hill Rd", dialog.locations.getPin(0).getName());
		((EditText) dialog.findViewById(R.id.txtNewLocation)).setText("9 Nowhere Ln");
		dialog.findViewById(R.id.btnAddAddress).performClick();
		assertEquals(1, dialog.locations.getPins().length);
		assertSame("no error shown", ask, ShadowAlertDialog.getLatestAlertDialog());
		// no geocoding service
		server.stop();
		// The server is restarted in finally so that later tests still have it.
		try {
			((EditText) dialog.findViewById(R.id.txtNewLocation)).setText("100 Main St");
			dialog.findViewById(R.id.btnAddAddress).performClick();
			// With the service down, the add fails quietly and the pin count stays at 1.
			assertEquals(1, dialog.locations.getPins().length);
		} finally {
			server.start();
		}
	}

	@Test
	public void useCurrentCentresTheMapOnTheCheckedLocation() {
		ComparisonDialog dialog = myLocations(2);
		rows(dialog).get(1).performClick();
		dialog.findViewById(R.id.btnUseCurrent).performClick();
		// idle() lets the map move posted by the button run before zoom and centre are checked.
		idle();
		assertFalse(dialog.isShowing());
		// Use Current zooms to level 16 with the checked pin at the map's centre.
		assertEquals(16, map.getZoomLevel());
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), map.getProjection().toPixels(dialog.locations.getPin(1).getPoint(), null));
	}

	@Test
	public void compareTwoShowsBothNamesAndZonesAndNeedsTwo() {
		ComparisonDialog dialog = myLocations(2);
		List<CheckBox> rows = rows(dialog);
		rows.get(0).performClick();
		dialog.findViewById(R.id.btnCompare).performClick();
		// With one row checked, Compare only shows a toast; the My Locations dialog stays the
		// latest.
		assertEquals("Select 2 locations.", ShadowToast.getTextOfLatestToast());
		assertSame(dialog, ShadowDialog.getLatestDialog());
		rows.get(1).performClick();
		// values above the top bracket and in the first
		dialog.locations.getPin(0).setStructureValue(300000);
		dialog.locations.getPin(0).setContentsValue(120000);
		dialog.locations.getPin(1).setStructureValue(20000);
		dialog.locations.getPin(1).setContentsValue(5000);
		dialog.findViewById(R.id.btnCompare).performClick();
		// The report opens after the compare work finishes, so the test waits for it.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReportDialog);
		String html = ((ReportDialog) ShadowDialog.getLatestDialog()).html;
		assertTrue(html, html.contains("Location:</td><td>100 Main St</td><td>2 Dry Rd</td>"));
		assertTrue(html, html.contains("Zone:</td><td><b>AE</b></td><td><b>X</b>"));
		assertTrue(html, html.contains("Insurance:</td><td>$2,673.00/yr</td><td>$119.00/yr</td>"));
		// Compare is enabled again once the report is shown.
		assertTrue(dialog.findViewById(R.id.btnCompare).isEnabled());
	}

	@Test
	public void locationsAreKeptAcrossRestartsAndCompareAlike() {
		ComparisonDialog dialog = myLocations(2);
		FloodSite[] before = dialog.locations.getPins();
		String insurance = insurance(compare(dialog));
		assertTrue(insurance, insurance.contains("/yr"));
		dialog.dismiss();
		controller.pause().stop().destroy();
		startApp();
		// After the restart, the pins are read back from the MarkerOverlay in their stored order.
		FloodSite[] after = ((MarkerOverlay) map.getOverlays().get(3)).getPins();
		assertEquals(2, after.length);
		for (int i = 0; i < 2; i++) {
			assertEquals(before[i].getName(), after[i].getName());
			assertEquals(before[i].getPoint(), after[i].getPoint());
		}
		shadowOf(activity).clickMenuItem(2);
		// Menu 2 reopens My Locations with the stored pins, and the second compare must give the
		// same insurance row.
		assertEquals(insurance, insurance(compare((ComparisonDialog) ShadowDialog.getLatestDialog())));
	}

	/** Checks the first two rows and compares them. */
	private String compare(ComparisonDialog dialog) {
		List<CheckBox> rows = rows(dialog);
		rows.get(0).performClick();
		rows.get(1).performClick();
		dialog.findViewById(R.id.btnCompare).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReportDialog);
		return ((ReportDialog) ShadowDialog.getLatestDialog()).html;
	}

	private static String insurance(String html) {
		// Takes the text from "Insurance:" up to the next "</tr>". If "Insurance:" is absent,
		// indexOf returns -1 and substring throws.
		return html.substring(html.indexOf("Insurance:"), html.indexOf("</tr>", html.indexOf("Insurance:")));
	}

	/** Opens My Locations (menu 2) and adds the first n of the sample data's three addresses with its Add button. */
	private ComparisonDialog myLocations(int n) {
		startApp();
		shadowOf(activity).clickMenuItem(2);
		ComparisonDialog dialog = (ComparisonDialog) ShadowDialog.getLatestDialog();
		String[] names = { "100 Main St", "2 Dry Rd", "3 Hill Rd" };
		for (int i = 0; i < n; i++) {
			((EditText) dialog.findViewById(R.id.txtNewLocation)).setText(names[i]);
			dialog.findViewById(R.id.btnAddAddress).performClick();
		}
		return dialog;
	}

	private static List<CheckBox> rows(ComparisonDialog dialog) {
		// Runs posted work, then measures and lays out the dialog at 480 px wide and up to 800 px
		// high. A ListView only creates its child rows during layout, so without this
		// getChildCount would be 0.
		idle();
		View decor = dialog.getWindow().getDecorView();
		decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST));
		decor.layout(0, 0, 480, decor.getMeasuredHeight());
		List<CheckBox> rows = new ArrayList<>();
		ListView list = (ListView) dialog.findViewById(R.id.lstAddress);
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add((CheckBox) list.getChildAt(i));
		return rows;
	}

	private static void assertNear(double lat, double lon, FloodSite site) {
		// The tolerance of 1e-5 degrees is about a metre.
		assertEquals(lat, site.getLatitude(), 1e-5);
		assertEquals(lon, site.getLongitude(), 1e-5);
	}
}
