package unnamed;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds the feature vertex closest to center within a small box and reports each improvement to
 * the listener. The listener runs on whichever thread runs this.
 */
public final class NearestFeatureFinder extends DefaultHandler implements Runnable {
	private GeoPoint center;
	private String baseUrl;
	private String typeName;
	private String valueElement;
	private NearestCallback listener;
	private double nearestDistance = Double.MAX_VALUE;
	private GeoPoint nearestPoint;
	private String nearestText;
	
	private boolean inPosList = false;
	private boolean inPos = false;
	private boolean inMatchElement = false;
	// Position text after the last whole pair, which the next part of the text completes.
	private String posRest = "";

	public NearestFeatureFinder(GeoPoint center, String baseUrl, String typeName, String valueElement, NearestCallback listener) {
		this.center = center;
		this.baseUrl = baseUrl;
		this.typeName = typeName;
		this.valueElement = valueElement;
		this.listener = listener;
	}
	
	@Override
	public final void run() {
		// With no center, nothing is requested and the listener is never called.
		if (this.center != null) {
			double lon = center.getLongitudeE6() / 1E6;
			double lat = center.getLatitudeE6() / 1E6;
			
			HttpURLConnection connection = null;
			try {
				// Construct Java URL object
				URL wfsUrl = new URL(this.baseUrl + String.format(Locale.US, "?request=GetFeature&version=1.1.0&typeName=%s&BBOX=%f,%f,%f,%f,EPSG:4326", this.typeName, lon - .01, lat - .01, lon + .01, lat + .01));
				
				// Connect to the URL
				connection = (HttpURLConnection) wfsUrl.openConnection();
				connection.connect();
				InputStream is = connection.getInputStream();
				
				// Add the data to an array 
				try {
					Xml.parse(is, Xml.Encoding.UTF_8, this);
				} catch (SAXException e) {
					e.printStackTrace();
				}
				
				Log.v("loadReport", wfsUrl.toString());
	        } catch (IOException e) {
	        	Log.e("loadReport", e.getMessage());
	        } finally {
	        	if (connection != null) {
	        		connection.disconnect();
	        	}
	        }
		}
	}
	
	@Override
	public final void characters(char ch[], int start, int length) { 
		try {
			if (this.inPos || this.inPosList) {
				// Coordinates come in pairs. A parser may hand the text on in parts, so the last
				// number and an unpaired one wait for the next part (endElement sends the end). An
				// unparsable token is skipped by the catch below.
				String[] points = (this.posRest + new String(ch, start, length)).split(" ", -1); 
				int whole = (points.length - 1) / 2 * 2;
				this.posRest = TextUtils.join(" ", Arrays.copyOfRange(points, whole, points.length));
				
				double centerLon = center.getLongitudeE6() / 1E6;
				double centerLat = center.getLatitudeE6() / 1E6;
				
				for (int x = 0; x < whole; x+=2) {
					try {
						double lat = Double.parseDouble(points[x]); 
						double lon = Double.parseDouble(points[x + 1]);
						
						float[] results = new float[3];
						
						Location.distanceBetween(centerLat, centerLon, lat, lon, results);
						
						double distance = results[0];
						
						// Only strictly closer points are reported, so the listener may fire many
						// times. The last call holds the nearest point.
						if (distance < this.nearestDistance) {
							this.nearestPoint = new GeoPoint((int) (lat * 1E6), (int)(lon * 1E6));
							this.nearestDistance = distance;
							
							if (this.listener != null) {
								// Converts meters to feet, so 100 m is reported as 328.1.
								this.listener.onFound(this.nearestPoint, (this.nearestDistance * 3.281), this.typeName, this.valueElement, this.nearestText);
							}
						}
					} catch (Exception ex) { }
				}
			}
			
			
			if (this.inMatchElement) {
				// The matched element's text is reported with its feature's position, once that
				// position is found to be closer.
				this.nearestText = new String(ch, start, length);
			}
			
			super.characters(ch, start, length);
		 } catch (Throwable thrown) {
			 // Lets a SAXException from the superclass pass through, although this override
			 // declares none.
			 throw rethrow(thrown);
		 }
	}
	
	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException { 
		if (this.inPos || this.inPosList) {
			characters(new char[] { ' ' }, 0, 1);
			this.posRest = "";
		}
		this.inPosList = false;
		this.inPos = false;
		this.inMatchElement = false;
		
		super.endElement(uri, localName, qName);
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("gml:posList"))
		{
			this.inPosList = true;
		}
		
		if (qName.equalsIgnoreCase("gml:pos"))
		{
			this.inPos = true;
		}
		
		// With no valueElement, only positions are reported and value stays null.
		if (this.valueElement != null) {
			if (qName.equalsIgnoreCase(this.valueElement)) {
				this.inMatchElement = true;
			}
		}
		
		super.startElement(uri, localName, qName, attributes);
	}

	// Rethrows any exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
