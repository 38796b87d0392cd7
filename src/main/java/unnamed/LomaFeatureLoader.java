/*
 * Fetches LOMA features inside a latitude and longitude box from a WFS service and appends one pin
 * per feature position to a list the caller supplies. The caller sets the four bounds and the
 * list, then runs it; PinOverlay does so on an executor thread. run sends the GetFeature request
 * and feeds the response to this same object as a SAX handler. startElement raises a flag for the
 * case number, PDF link or position element, characters uses that flag to store text or build a
 * pin, and endElement clears every flag.
 */
package unnamed;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/****

Pulls in LOMA items as pins by querying based on the map's bounding box

****/
public final class LomaFeatureLoader extends DefaultHandler implements Runnable {
	public double maxLatitude;
	public double minLatitude;
	public double maxLongitude;
	public double minLongitude;
	/**
	 * Must be set before run; pins are appended from whichever thread runs the loader.
	 */
	public List<MapPin> features;
	
	private boolean inPosition = false;
	private boolean inPdfLink = false;
	private boolean inCaseNumber = false;
	private String pdfId;
	private String caseNumber;
	
	@Override
	public final void run() {
		HttpURLConnection connection = null;
		try {
			// Construct Java URL object
			URL wfsUrl = new URL(LayerConfig.wfsUrl + String.format(Locale.US, "?request=GetFeature&version=1.1.0&typeName=nfhl:loma&BBOX=%f,%f,%f,%f,EPSG:4326", minLongitude, minLatitude, maxLongitude, maxLatitude));
			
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
	
	@Override
	public final void characters(char ch[], int start, int length) throws SAXException {
		if (inPosition) {
			String[] pos = (new String(ch, start, length)).split(" ");
			// The position text is read as latitude then longitude, so "30.5 -90.1" gives a pin at
			// latitude 30.5, longitude -90.1.
			double lon = Double.parseDouble(pos[1]);
			double lat = Double.parseDouble(pos[0]);
			
			MapPin pin = new MapPin();
            // The title and link use the case number and PDF id last seen, so they belong to this
            // feature only when those elements come before its position.
            pin.title = "LOMA: " + this.caseNumber;
            pin.latitude = (float) lat;
            pin.longitude = (float) lon;
            
            // The case number field receives the PDF id, which MapPin uses as the downloaded
            // file's name.
            pin.caseNumber = pdfId;
            pin.pdfUrl = "http://msc.fema.gov/webapp/wcs/stores/servlet/productView?storeId=10001&catalogId=10001&langId=-1&userType=G&id=" + pdfId;
            
            this.features.add(pin);
        }
		
		if (inPdfLink)
		{
			pdfId = new String(ch, start, length);
		}
		
		if (inCaseNumber)
		{
			caseNumber = new String(ch, start, length);
		}
		super.characters(ch, start, length);
	}

	@Override
	public final void endElement(String uri, String localName, String qName)
			throws SAXException {
		inPosition = false;
		inPdfLink = false;
		inCaseNumber = false;
		
		super.endElement(uri, localName, qName);
	}

	@Override
	public final void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("nfhl:casenumber"))
		{
			inCaseNumber = true;
		}
		
		if (qName.equalsIgnoreCase("gml:pos"))
		{
			inPosition = true;
		}
		
		if (qName.equalsIgnoreCase("nfhl:pdfhyperli"))
		{
			inPdfLink = true;
		}
		
		super.startElement(uri, localName, qName, attributes);
	}
}
