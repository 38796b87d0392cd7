/*
 * Robolectric tests for app start-up and the licence dialog. After startApp the map must carry
 * five overlays in a fixed order and prefs must be loaded. A second start must not show the
 * licence again. Built directly, the activity shows an EulaDialog and leaves prefs unloaded until
 * Accept is clicked, and an unaccepted licence is shown again on the next start.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Dialog;

import com.pbsj.floodmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

	@Test
	public void mapOpensWithOverlaysBehindTheLicenceWhichIsKept() {
		startApp();
		// Other tests rely on these indices, for example 3 for the MarkerOverlay.
		assertEquals(5, map.getOverlays().size());
		assertTrue(map.getOverlays().get(0) instanceof TileCacheOverlay);
		assertTrue(map.getOverlays().get(1) instanceof GageOverlay);
		assertTrue(map.getOverlays().get(2) instanceof PinOverlay);
		assertTrue(map.getOverlays().get(3) instanceof MarkerOverlay);
		assertTrue(map.getOverlays().get(4) instanceof LocationAccuracyOverlay);
		assertTrue(activity.prefsLoaded);
		controller.pause().stop().destroy();
		// Clears recorded dialogs so that getLatestDialog only sees what the second start shows.
		ShadowDialog.reset();

		startApp();
		assertNull("the licence is not asked for again", ShadowDialog.getLatestDialog());
	}

	@Test
	public void licenceShowsUntilAccepted() {
		// Built without startApp, so the licence dialog stays as the app shows it.
		controller = org.robolectric.Robolectric.buildActivity(com.atkinsglobal.floodmap.FloodMapActivity.class).setup();
		Dialog eula = ShadowDialog.getLatestDialog();
		assertTrue(eula instanceof EulaDialog);
		assertTrue(eula.isShowing());
		assertFalse(controller.get().prefsLoaded);
		controller.pause().stop().destroy();
		ShadowDialog.reset();
		controller = org.robolectric.Robolectric.buildActivity(com.atkinsglobal.floodmap.FloodMapActivity.class).setup();
		assertTrue("not accepted, so asked again", ShadowDialog.getLatestDialog() instanceof EulaDialog);
		eula = ShadowDialog.getLatestDialog();
		// Accepting closes the dialog and loads prefs in the same activity, with no restart
		// needed.
		eula.findViewById(R.id.btnAccept).performClick();
		assertFalse(eula.isShowing());
		assertTrue(controller.get().prefsLoaded);
	}
}
