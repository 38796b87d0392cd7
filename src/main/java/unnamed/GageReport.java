/*
 * A river gage marker whose current state decides its icon level. activate opens the gage's URL.
 * run fetches the gage's hydrograph XML by gageId, reads it into one string and SAX-parses it with
 * this object as the handler. startElement and endElement set flags for the stage elements inside
 * sigstages and for primary, characters parses their text into the stage fields, and endDocument
 * turns the current stage into floodLevel. Until endDocument runs, floodLevel stays 0.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class GageReport extends DefaultHandler implements MapItem, Runnable {
	private float latitude;
	private float longitude;
	private String name;
	private String url;
	private String gageId;
	private double actionStage;
	private double floodStage;
	private double moderateStage;
	private double majorStage;
	private double currentStage;
	
	/**
	 * 0 from construction until endDocument sets 1 to 5; GageOverlay uses it as an icon index.
	 */
	public int floodLevel;

	public GageReport() {
		
		this.latitude = (float) 43.020000;
		this.longitude = (float) -124.160000;
		
		this.floodLevel = 0;
		
		// -9999 marks a stage the XML has not given; endDocument treats it that way.
		this.actionStage = -9999.0;
		this.floodStage = -9999.0;
		this.moderateStage = -9999.0;
		this.majorStage = -9999.0;
		
		this.currentStage = -9999.0;
		
	}
	
	@Override
	public final void activate(Context context, MapView mapView) {
		
		try {
			
			// The URL string is parsed into an intent; a syntax error is printed and nothing
			// opens.
			context.startActivity(Intent.getIntent(url));
			
		}
		catch (URISyntaxException e) {
			
			e.printStackTrace();
			
		}
		
	}

	@Override
	public String toString() {
		return this.name;
	}
	
	public final void setName(String name) {
		this.name = name;
	}

	@Override
	public final String getName() {
		return this.name;
	}
	
	public final void setGageId(String gageId) {
		this.gageId = gageId;
	}
	
	public final String getGageId() {
		return this.gageId;
	}
	
	@Override
	public final String getDescription() {
		
		String str = "";
		
		// Empty when there is no gage id.
		if (this.gageId != null && !this.gageId.equalsIgnoreCase("")) {
			str = "Gage: " + this.gageId;
		}
		
		return str;
		
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	
	public final void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	
	@Override
	public final GeoPoint getPoint() {
		return new GeoPoint((int) (this.latitude * 1e6), (int) (this.longitude * 1e6));
	}

	@Override
	public final void run() {
		
		// The gage id is inserted into the query string as it is, without encoding.
		String urlString = "http://water.weather.gov/ahps2/hydrograph_to_xml.php?gage=" + this.gageId + "&output=xml";
		
		HttpURLConnection connection = null;
		try {

			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			String xml = readStream(connection.getInputStream());
			
			try {
				Xml.parse(xml, this);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			Log.v("loadReport", url.toString());

		} catch (IOException e) {
			// On a network error floodLevel stays as it was, 0 for a new report.
			Log.e("loadReport", e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	// A read error is thrown on, so no part of the text is parsed as the whole.
	private static String readStream(InputStream is) throws IOException {
		
		// InputStreamReader without a charset uses the platform default; readLine drops line
		// breaks, so the lines are joined with nothing between them.
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder data = new StringBuilder();

		try {
			
			String current;
			
			while ((current = in.readLine()) != null) {
				data.append(current);
			}

		} catch (IOException e) {

			e.printStackTrace();
			throw e;

		} finally {

			try {

				is.close();

			} catch (IOException e) {

				e.printStackTrace();

			}

		}

		return data.toString();
	}

	private boolean inSigStages;
	private boolean inAction;
	private boolean inFlood;
	private boolean inModerate;
	private boolean inMajor;
	private boolean inPrimary;
	/**
	 * Cleared at each startElement, so it holds only the text of the element most recently opened.
	 */
	private final StringBuilder text = new StringBuilder();

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		
		// Stage values are read only while the matching flag is set inside sigstages. A parser
		// may hand an element's text on in parts, so the text so far is read again with each.
		text.append(ch, start, length);
		if (inSigStages && inAction)
			this.actionStage = stage(this.actionStage);
		
		if (inSigStages && inFlood)
			this.floodStage = stage(this.floodStage);
		
		if (inSigStages && inModerate)
			this.moderateStage = stage(this.moderateStage);
		
		if (inSigStages && inMajor)
			this.majorStage = stage(this.majorStage);
		
		if (inPrimary)
			this.currentStage = stage(this.currentStage);
		
		super.characters(ch, start, length);
		
	}

	// The element's text as a stage; text that is not a number leaves the stage as it was.
	private double stage(double stage) {
		try {
			return Double.parseDouble(text.toString());
		} catch (NumberFormatException e) {
			return stage;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
	
		if (localName.equalsIgnoreCase("sigstages"))
			inSigStages = false;
		
		if (localName.equalsIgnoreCase("action"))
			inAction = false;
		
		if (localName.equalsIgnoreCase("flood"))
			inFlood = false;
		
		if (localName.equalsIgnoreCase("moderate"))
			inModerate = false;
		
		if (localName.equalsIgnoreCase("major"))
			inMajor = false;
	
		if (localName.equalsIgnoreCase("primary"))
			inPrimary = false;
	
		super.endElement(uri, localName, name);
	
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
	
		if (localName.equalsIgnoreCase("sigstages"))
			inSigStages = true;
		
		// The stage flags are reassigned at every element start, so opening any other element
		// turns them off; inSigStages is set first so its children can see it.
		text.setLength(0);
		inAction = (localName.equalsIgnoreCase("action") && inSigStages);
		inFlood = (localName.equalsIgnoreCase("flood") && inSigStages);
		inModerate = (localName.equalsIgnoreCase("moderate") && inSigStages);
		inMajor = (localName.equalsIgnoreCase("major") && inSigStages);
		// primary is read only while no current stage is known, so the first numeric primary value
		// is kept.
		if (this.currentStage == -9999.0 && localName.equalsIgnoreCase("primary"))
			inPrimary = true;
		
		super.startElement(uri, localName, name, attributes);
	
	}

	@Override
	public void endDocument() throws SAXException {
		
		// E.g. action 10, flood 12, current 11 gives level 2. A current stage still at -9999 counts
		// as the lowest possible value; a stage level still at -9999 was not given and is never
		// reached.
		double action = this.actionStage == -9999.0 ? Double.MAX_VALUE : this.actionStage;
		double flood = this.floodStage == -9999.0 ? Double.MAX_VALUE : this.floodStage;
		double moderate = this.moderateStage == -9999.0 ? Double.MAX_VALUE : this.moderateStage;
		double major = this.majorStage == -9999.0 ? Double.MAX_VALUE : this.majorStage;
		// Later tests overwrite earlier ones. When the stages rise in order, the bands do not
		// overlap and one level results. With no stages given, every bound is Double.MAX_VALUE and
		// any current stage below it gives level 1.
		if (this.currentStage < action)
			this.floodLevel = 1;
		if (this.currentStage >= action && this.currentStage < flood)
			this.floodLevel = 2;
		if (this.currentStage >= flood && this.currentStage < moderate)
			this.floodLevel = 3;
		if (this.currentStage >= moderate && this.currentStage < major)
			this.floodLevel = 4;
		if (this.currentStage >= major)
			this.floodLevel = 5;
		
		super.endDocument();
	
	}
	
}
