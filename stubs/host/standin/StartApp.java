// The app's start under Robolectric, its host here (README: "Start"): run by
// `mvn -B test -Dtest=StartApp`, left out of the default test run. It starts the stand-in server
// with the sample data, starts FloodMapActivity, accepts the licence as a user would, centres the
// map on the sample data, lets the background loads land, then writes a picture of the screen to
// target/floodmap.png and prints what is on it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pbsj.floodmap.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer(new File("stubs/host/standin/sample-data.txt"));
		server.start();
		FloodMapActivity activity = Robolectric.buildActivity(FloodMapActivity.class).setup().get();
		if (!activity.prefsLoaded) {
			System.out.println("Licence shown; accepting it.");
			ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
		}
		MapView map = (MapView) activity.findViewById(R.id.mapview);
		map.getController().setCenter(new GeoPoint(30300000, -97750000));
		map.getController().setZoom(15);
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = null;
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			picture = draw(screen);
			Thread.sleep(250);
		}
		File file = new File("target/floodmap.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		int tiles = 0, loma = 0;
		for (String request : server.requests()) {
			if (request.contains("layers=")) tiles++;
			if (request.contains("typeName=nfhl:loma")) loma++;
		}
		System.out.println("Map centre 30.300, -97.750 at zoom " + map.getZoomLevel() + ", " + picture.getWidth() + "x" + picture.getHeight() + " px");
		System.out.println("Tiles fetched: " + tiles + ", LOMA queries: " + loma);
		Bitmap mapPicture = draw(map);
		int pins = 0, tinted = 0;
		for (int y = 0; y < mapPicture.getHeight(); y++)
			for (int x = 0; x < mapPicture.getWidth(); x++) {
				int p = mapPicture.getPixel(x, y);
				if (p == 0xFFC81E5A) pins++;
				else if (p != 0xFFF2EFE9) tinted++;
			}
		System.out.println("Map pixels: " + pins + " of LOMA pins, " + tinted + " tinted by flood layer tiles, of " + mapPicture.getWidth() * mapPicture.getHeight());
		System.out.println("Picture: " + file.getAbsolutePath());
		server.stop();
	}

	private static Bitmap draw(View screen) {
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		return picture;
	}
}
