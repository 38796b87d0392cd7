package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.google.android.maps.MapView;
import com.pbsj.floodmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mapOpensWithOverlaysAndLicenceIsKept() {
		ActivityController<FloodMapActivity> first = Robolectric.buildActivity(FloodMapActivity.class).setup();
		MapView map = (MapView) first.get().findViewById(R.id.mapview);
		assertEquals(5, map.getOverlays().size());
		assertTrue(map.getOverlays().get(0) instanceof TileCacheOverlay);
		Dialog eula = ShadowDialog.getLatestDialog();
		assertTrue(eula instanceof EulaDialog);
		assertTrue(eula.isShowing());
		eula.findViewById(R.id.btnAccept).performClick();
		assertTrue(first.get().prefsLoaded);
		first.pause().stop().destroy();
		ShadowDialog.reset();

		ActivityController<FloodMapActivity> second = Robolectric.buildActivity(FloodMapActivity.class).setup();
		assertTrue(second.get().prefsLoaded);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
