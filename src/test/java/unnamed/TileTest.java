/*
 * Checks flood layer tiles end to end under Robolectric. The first test starts the app through the
 * harness and centres it at zoom 15. It then expects tile requests only for the switched-on layer,
 * a cache folder of non-empty files and colour at the map centre, and finally an empty cache after
 * menu item 6. The second test runs one download task against a local server that answers with
 * HTML, and expects the tile file to stay empty.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileTest extends AppHarness {

	@Test
	public void tilesOfSwitchedOnLayersAreDownloadedDrawnAndCleared() {
		startApp();
		centre(AE_CENTRE, 15);
		File cache = new File(Environment.getExternalStorageDirectory(), "mapcache/" + Math.abs(LayerConfig.tileUrl.hashCode()));
		waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("layers=nfhl:s_fld_haz_ar")));
		// Waits until the folder holds at least one file and none of its files is empty.
		waitFor(() -> filled(cache) > 0 && filled(cache) == cache.listFiles().length);
		Point p = map.getProjection().toPixels(AE_CENTRE, null);
		waitFor(() -> drawMap().getPixel(p.x, p.y) != 0xFFF2EFE9);
		for (String r : server.requests()) {
			// The '&' after the name proves the layers value is that one layer alone, with nothing
			// such as ",other" appended.
			if (r.contains("layers="))
				assertTrue("only switched-on layers: " + r, r.contains("layers=nfhl:s_fld_haz_ar&"));
		}
		File[] cached = cache.listFiles();
		// A file written again after the click gets a modification time at or after this mark,
		// which the assertion allows.
		long cleared = System.currentTimeMillis();
		shadowOf(activity).clickMenuItem(6);
		for (File f : cached)
			assertTrue("cleared (a download still running may write it again): " + f, !f.exists() || f.lastModified() >= cleared);
	}

	@Test
	public void answerThatIsNoImageLeavesTheTileToFetchAgain() throws Exception {
		byte[] page = "<html>busy</html>".getBytes("US-ASCII");
		HttpServer http = serve(page, false);
		File file = File.createTempFile("tile", ".png");
		try {
			TileDownloadTask task = new TileDownloadTask(null);
			task.baseUrl = url(http);
			task.layers = "nfhl:s_fld_haz_ar";
			task.file = file;
			task.run();
			// The temp file starts empty, so length 0 means the HTML body was not kept as a tile.
			assertEquals(0, file.length());
		} finally {
			http.stop(0);
			file.delete();
		}
	}

	/**
	 * Counts files with at least one byte; a missing folder gives 0 because listFiles then returns
	 * null.
	 */
	static int filled(File dir) {
		int n = 0;
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.length() > 0) n++;
		return n;
	}
}
