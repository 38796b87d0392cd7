/*
 * Robolectric tests for LOMA case pins. The first test waits until the three cases near AE_CENTRE
 * draw the loma_pin icon. It taps one and checks that Open downloads the case PDF into the
 * download folder and starts a PDF viewer, then pans away and back and checks that each case is
 * kept once. The other tests call MapPin.activate directly: a broken-off download must leave no
 * file and no viewer and must succeed on retry, and a case number with ../ must write nothing
 * outside the download folder.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.atkinsglobal.map.MapCallout;
import com.google.android.maps.GeoPoint;
import com.pbsj.floodmap.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinTest extends AppHarness {
	/**
	 * Case positions in microdegrees, all within a few hundred microdegrees of AE_CENTRE.
	 */
	static final GeoPoint[] CASES = { new GeoPoint(30301000, -97751000), new GeoPoint(30303000, -97747000),
			new GeoPoint(30297000, -97753000) };

	@Test
	public void pinsInViewOpenTheirCasePdf() throws Exception {
		// a device's storage has its download folder
		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
		startApp();
		centre(AE_CENTRE, 15);
		Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.loma_pin);
		waitFor(() -> {
			Bitmap screen = drawMap();
			for (GeoPoint c : CASES)
				if (!drawn(screen, icon, c)) return false;
			return true;
		});

		// The callout title is "LOMA: " followed by the case number.
		tapAbove(CASES[1], 12);
		MapCallout callout = callout();
		assertEquals("LOMA: 00-00-0002A-STANDIN", ((TextView) callout.findViewById(R.id.txtCalloutName)).getText().toString());
		callout.findViewById(R.id.btnOpen).performClick();
		// The file name is the case number plus .pdf, inside the download folder.
		File pdf = new File(Environment.getExternalStorageDirectory(), "download/standin0002.pdf");
		assertTrue("PDF downloaded", pdf.exists());
		String text = new String(Files.readAllBytes(pdf.toPath()), "US-ASCII");
		assertTrue(text.startsWith("%PDF-") && text.contains("LOMA case standin0002"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The viewer intent uses the application/pdf type and the file URI of the downloaded copy.
		assertEquals("application/pdf", intent.getType());
		assertEquals(Uri.fromFile(pdf), intent.getData());

		// panning away and back asks again, and each case is kept once
		PinOverlay overlay = (PinOverlay) map.getOverlays().get(2);
		// Each drawMap after moving may send a new feature request, so the same cases can come
		// back again.
		centre(new GeoPoint(30302000, -97750000), 15);
		drawMap();
		centre(AE_CENTRE, 15);
		drawMap();
		// Waits for at least three LOMA requests, one per view, before reading the pins.
		waitFor(() -> server.requests().stream().filter(r -> r.contains("typeName=nfhl:loma")).count() >= 3);
		Thread.sleep(300);
		List<String> titles = new ArrayList<>();
		for (Object p : (List<?>) field(overlay, "pins"))
			titles.add(((MapPin) p).title);
		// If a case was added twice, the set would be smaller than the list.
		assertEquals(titles.toString(), new HashSet<>(titles).size(), titles.size());
	}

	@Test
	public void downloadBrokenOffKeepsNoFileAndIsFetchedAgain() throws Exception {
		startApp();
		File pdf = new File(Environment.getExternalStorageDirectory(), "download/standin0003.pdf");
		pdf.getParentFile().mkdirs();
		// A bare pin with only the fields activate needs; caseNumber names the output file.
		MapPin pin = new MapPin();
		pin.caseNumber = "standin0003";
		byte[] part = "%PDF-1.4 part".getBytes("US-ASCII");
		// The body is only the start of a PDF. The test expects activate to leave no partial file
		// and start no viewer.
		HttpServer http = serve(part, true);
		try {
			pin.pdfUrl = url(http);
			pin.activate(activity, map);
		} finally {
			http.stop(0);
		}
		assertFalse(pdf.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A retry from the case URL must fetch the whole file again, since nothing was kept from
		// the broken attempt.
		pin.pdfUrl = "http://msc.fema.gov/webapp/wcs/stores/servlet/productView?id=standin0003";
		pin.activate(activity, map);
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "US-ASCII").contains("LOMA case standin0003"));
	}

	@Test
	public void caseNumberLeavingDownloadFolderIsRefused() {
		startApp();
		File external = Environment.getExternalStorageDirectory();
		new File(external, "download").mkdirs();
		MapPin pin = new MapPin();
		// Resolved literally, this would place the file next to the download folder rather than
		// inside it.
		pin.caseNumber = "../standin0001";
		pin.pdfUrl = "http://msc.fema.gov/webapp/wcs/stores/servlet/productView?id=standin0001";
		pin.activate(activity, map);
		// Neither a file outside the folder nor a viewer intent may appear.
		assertFalse(new File(external, "standin0001.pdf").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
