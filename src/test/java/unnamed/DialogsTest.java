/*
 * Checks the menu dialogs through their views. It covers the settings check boxes against
 * LayerConfig and its layer list, the base map buttons and the legend icons' long-press pages. It
 * also checks the six data report links and the four help pages. Dialogs are opened by the
 * activity's menu ids and found through the latest-dialog shadow.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.pbsj.floodmap.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends AppHarness {
	/**
	 * The first three boxes start checked, and the tests index this array in that order. chk_Gages
	 * drives LayerConfig's defaultLayer flag, as the first test shows.
	 */
	static final int[] BOXES = { R.id.chkNFHL_Floodplain, R.id.chkNFHL_LOMA, R.id.chk_Gages, R.id.chkNFHL_DFIRM,
			R.id.chkNFHL_BFE, R.id.chkNFHL_LOMR, R.id.chkNFHL_Section, R.id.chkNFHL_Structures, R.id.chk_Q3,
			R.id.chk_NID, R.id.chk_NBI, R.id.chkNFHL_CBRS, R.id.chkOCF_100, R.id.chkOffline };

	@Test
	public void settingsLoadSaveAndSwitchTheBaseMap() {
		startApp();
		// 3 is the Map Settings menu id.
		Dialog d = open(3);
		assertTrue(d instanceof MapSettingsDialog);
		for (int i = 0; i < BOXES.length; i++)
			assertEquals("box " + i, i < 3, box(d, BOXES[i]).isChecked());
		box(d, R.id.chkNFHL_DFIRM).performClick();
		box(d, R.id.chkNFHL_Floodplain).performClick();
		box(d, R.id.chk_Gages).performClick();
		d.findViewById(R.id.btnAerial).performClick();
		assertTrue(map.isSatellite());
		d.findViewById(R.id.btnStreet).performClick();
		assertFalse(map.isSatellite());
		d.dismiss();
		// After the clicks DFIRM is on and floodplain off, so the list holds only the DFIRM layer;
		// LOMA stays on but never appears in the list.
		LayerConfig s = activity.getSettings();
		assertTrue(s.getDfirm());
		assertFalse(s.getFloodplain());
		assertFalse(s.getDefaultLayer());
		assertTrue(s.getLoma());
		assertEquals("nfhl:s_firm_pan", s.buildLayerList());
	}

	@Test
	public void everyBoxIsKeptAcrossDismissAndReopen() {
		startApp();
		Dialog d = open(3);
		// Clicking every box inverts all fourteen defaults.
		for (int id : BOXES)
			box(d, id).performClick();
		d.dismiss();
		LayerConfig s = activity.getSettings();
		// Floodplain is now off, so the list starts at DFIRM and then follows buildLayerList's
		// fixed order.
		assertEquals("nfhl:s_firm_pan,nfhl:s_bfe,nfhl:s_lomr,nfhl:s_xs,nfhl:s_gen_struct,q3:q3_floodplain,"
				+ "nid:dams,nbi:bridges,nfhl:s_cbrs,ocf:floodplain_100", s.buildLayerList());
		assertFalse(s.getLoma() || s.getDefaultLayer());
		assertTrue(s.getOffline());
		// The menu builds a new dialog, so its boxes must be restored from the settings; now
		// exactly index 3 onward is checked.
		d = open(3);
		for (int i = 0; i < BOXES.length; i++)
			assertEquals("box " + i, i >= 3, box(d, BOXES[i]).isChecked());
	}

	@Test
	public void eachLegendIconDescribesItsOwnLayer() {
		startApp();
		Dialog d = open(3);
		// Each pair is an icon id and a word that its page must contain, compared in lower case.
		Object[][] icons = { { R.id.img_bfe, "base flood elevation" }, { R.id.img_section, "cross section" },
				{ R.id.img_flood, "special flood hazard" }, { R.id.img_lomr, "lomr" }, { R.id.img_loma, "loma" },
				{ R.id.img_dfirm, "printed map" }, { R.id.img_gage, "stream gage" }, { R.id.img_q3, "q3" },
				{ R.id.img_struct, "structure" }, { R.id.img_cbrs, "cbrs" }, { R.id.img_dams, "dam" },
				{ R.id.img_bridge, "bridge" }, { R.id.img_ocf, "non-fema" } };
		Set<String> texts = new HashSet<>();
		List<String> faults = new ArrayList<>();
		for (Object[] icon : icons) {
			// A long press, not a click, opens the legend page.
			d.findViewById((Integer) icon[0]).performLongClick();
			Dialog r = ShadowDialog.getLatestDialog();
			assertTrue(r instanceof ReportDialog && r.isShowing());
			String html = shadowOf((WebView) r.findViewById(R.id.webviewreport)).getLastLoadData().data;
			texts.add(html);
			if (!html.toLowerCase().contains((String) icon[1]))
				faults.add(icon[1] + ": not described");
			// Requires an owner cell whose text starts with a capital letter; (?s) lets .* span
			// the HTML's line breaks.
			if (!html.matches("(?s).*Owner:</td><td>[A-Z][^<]+</td>.*"))
				faults.add(icon[1] + ": no owner");
			if (!html.matches("(?s).*Link:</td><td>\\s*<a href=\"https?://.*"))
				faults.add(icon[1] + ": link is no web address");
			r.dismiss();
		}
		// Thirteen distinct pages for thirteen icons shows that no two icons share a page; the
		// message lists any faults found.
		assertEquals(faults.toString(), 13, texts.size());
		assertTrue(faults.toString(), faults.isEmpty());
	}

	@Test
	public void dataReportButtonsOpenSixPagesInTheBrowser() {
		startApp();
		// 4 is the Reports menu id.
		Dialog d = open(4);
		assertTrue(d instanceof DataReportsDialog);
		Set<String> pages = new HashSet<>();
		for (int id : new int[] { R.id.btnInsurPolEffect, R.id.btnSignificantEvents, R.id.btnInsurClaimState,
				R.id.btnHistoricFloodState, R.id.btnOccupLoss, R.id.btnHistoricFlood }) {
			d.findViewById(id).performClick();
			// getNextStartedActivity takes the intent off the queue, so each loop pass sees only
			// the intent its own click started.
			Intent i = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertTrue(i.getDataString(), i.getDataString().matches("http://maps\\.example/\\w+\\.html"));
			pages.add(i.getDataString());
		}
		// Six distinct addresses means no two buttons open the same page.
		assertEquals(6, pages.size());
	}

	@Test
	public void helpButtonsShowTheirAssetPages() throws Exception {
		startApp();
		Dialog d = open(5);
		assertTrue(d instanceof HelpDialog);
		int[] ids = { R.id.btnGettingStarted, R.id.btnLinks, R.id.btnReportSettings, R.id.btnEula };
		String[] pages = { "fmm_gettingstarted.html", "fmm_links.html", "fmm_reportsettings.html", "fmm_eula.html" };
		for (int i = 0; i < ids.length; i++) {
			d.findViewById(ids[i]).performClick();
			Dialog r = ShadowDialog.getLatestDialog();
			assertTrue(r instanceof ReportDialog && r.isShowing());
			assertEquals("file:///android_asset/" + pages[i],
					shadowOf((WebView) r.findViewById(R.id.webviewreport)).getLastLoadedUrl());
			// open throws if the asset is absent, so this proves each page file exists.
			activity.getAssets().open(pages[i]).close();
			r.dismiss();
		}
	}

	private Dialog open(int menu) {
		// The shadow clicks the item by id, which goes through onOptionsItemSelected.
		shadowOf(activity).clickMenuItem(menu);
		return ShadowDialog.getLatestDialog();
	}

	private static CheckBox box(Dialog d, int id) {
		return (CheckBox) d.findViewById(id);
	}
}
