/*
 * Holds one map site with its property values and looks up flood data around its position.
 * Building it from a point, or loading it from a stream, calls queryNearby. That method hands four
 * feature lookups to a thread pool and searches two local gage tables on the calling thread.
 * Lookup results come back through onFound on pool threads and fill the volatile fields, so
 * getDescription and getCaseLink may show defaults until the lookups end. run downloads a PDF
 * report and opens a viewer, and setProgressDialog must be called before it. save and load must
 * write and read the same fields in the same order.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class FloodSite implements MapItem, NearestCallback, Runnable {
	/**
	 * Sent URL-encoded as UTF-8 in the report request made by run, and written by save; empty by
	 * default.
	 */
	private String address;
	private String zipCode;
	// Set on pool threads (onFound) and read on the UI thread.
	private volatile String pdfLink;
	private volatile String caseNumber;
	private float contentsValue;
	private float groundElevation;
	private String floodZone;
	private float structureValue;
	/**
	 * Degrees as floats; getPoint turns them into the microdegree integers a GeoPoint holds.
	 */
	public float latitude, longitude;
	private float annualLoss;
	private String name;
	private volatile double distanceToFlood;
	private float insurance;
	private ScheduledThreadPoolExecutor executor;
	private String nearestGage;
	private volatile double baseFloodElevation;
	/**
	 * run takes the viewer's context from this dialog and dismisses it when done, so it must be
	 * set before run starts.
	 */
	private ProgressDialog progressDialog;

	public FloodSite() {
		address = "";
		latitude = (float)43.020000;
		longitude = (float)-124.160000;
		structureValue = (float) 200000.0;
		contentsValue = (float) 50000.0;
		// -9999 marks a value not yet known. getDescription leaves out negative loss, insurance
		// and distance, and onFound replaces the distance and base flood elevation when lookups
		// answer.
		groundElevation = (float) -9999.0;
		floodZone = "0";
		annualLoss = (float) -9999.0;
		insurance = (float) -9999.0;
		zipCode = "00000";
		baseFloodElevation = -9999.0;
		distanceToFlood = -9999.0;
		// Five threads, so the four lookups in queryNearby can run at once and call onFound from
		// pool threads. Idle threads end, so a site left behind holds none.
		executor = new ScheduledThreadPoolExecutor(5);
		executor.allowCoreThreadTimeOut(true);
	}
	
	@Override
	public final void activate(final Context context, final MapView mapView) {
		
		// Saves the current map image to the device media store and passes the returned content
		// URI string to the info dialog.
		Bitmap screen = mapView.getDrawingCache();
		String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), screen, "fmm_screenshot", null);
		(new LocationInfoDialog(context, this, url)).show();
		
	}
	
	public FloodSite(GeoPoint point, String name) {
		this();
		this.name = name;
		// Microdegrees to degrees, e.g. 43020000 / 1e6 = 43.02. queryNearby then starts its
		// lookups at once, so onFound may run after this constructor returns.
		this.latitude = (float) (point.getLatitudeE6() / 1.0E6);
		this.longitude = (float) (point.getLongitudeE6() / 1.0E6);
		queryNearby();
	}

	@Override
	public final void run() {
		
		Date date = new Date();
		// The deprecated Date getters count the year from 1900 and the month from 0, and the parts
		// are not zero-padded, so the name holds those raw values.
		String dateString = String.format("fmm-%d-%d-%d-%d-%d-%d", date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());

		// Reports go to a download folder under external storage, made here if it is missing.
		File folder = new File(Environment.getExternalStorageDirectory(), "/download/");
		if (!folder.exists()) {
			folder.mkdir();
		}

		File pdfFile = new File(Environment.getExternalStorageDirectory(), "/download/" + dateString + ".pdf");

		HttpURLConnection connection = null;
		OutputStream outputStream = null;
		try {

			// Longitude is sent as x and latitude as y, each as float text.
			URL url = new URL("http://reports.example:8082/iFloodQuery.aspx?op=GenerateReport&report=3&format=pdf&address="
					+ (address != null ? URLEncoder.encode(address, "UTF-8") : address)
					+ "&x=" + longitude + "&y=" + latitude);

			/*
			 * Open a connection to that URL.
			 */
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			InputStream inputStream = connection.getInputStream();
			outputStream = new FileOutputStream(pdfFile);

			/*
			 * Copy the response into the PDF file
			 */
			byte[] buffer = new byte[1024];
			int size = 1;

			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while ((size = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, size);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();

			Log.v("loadPdf", url.toString());

		} catch (IOException e) {
			// After a failed download a partial file is closed and removed, and no viewer opens.
			Log.e("loadMap", e.getMessage());
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException x) {
				}
				pdfFile.delete();
			}
			progressDialog.dismiss();
			return;
		} finally {
			// Runs on both paths, including after the early return in the catch, so the connection
			// is always released.
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		Uri path = Uri.fromFile(pdfFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(path, "application/pdf");
		// The file URI and PDF type let the system pick an installed viewer; none found raises
		// ActivityNotFoundException below.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		try {
			
			progressDialog.getContext().startActivity(intent);
			
		}
		catch (ActivityNotFoundException e) {
			
			// run() is on the download thread, which has no Looper; the toast goes to the main thread.
			final Context context = progressDialog.getContext();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				}
			});
			
		}
		
		// Reached whether or not a viewer was found, so the dialog closes in both cases.
		progressDialog.dismiss();

	}

	/**
	 * The four lookups return at once and answer later through onFound; the gage search below runs
	 * on the caller's thread and sets nearestGage before returning.
	 */
	private void queryNearby() {
		
		GeoPoint point = getPoint();
		//find the nearest WFS features
		executor.execute(new NearestFeatureFinder(point, LayerConfig.wfsUrl, "nfhl:loma", "nfhl:casenumber", this));
		// Each finder reports back through onFound with its type name and value element; the flood
		// hazard line lookup asks for no value, only the distance to the nearest feature.
		executor.execute(new NearestFeatureFinder(point, LayerConfig.wfsUrl, "nfhl:loma", "nfhl:pdfhyperli", this));
		executor.execute(new NearestFeatureFinder(point, LayerConfig.wfsUrl, "nfhl:s_bfe", "nfhl:elev", this));
		executor.execute(new NearestFeatureFinder(point, LayerConfig.wfsUrl, "nfhl:s_fld_haz_ln", null, this));
		
		//find the nearest gage (local)
		double minLon, minLat, maxLon, maxLat;
		// A box of half a degree on each side of the site limits the gage rows read.
		minLon = longitude-.5;
		minLat = latitude-.5;
		maxLon = longitude+.5;
		maxLat = latitude+.5;
		
		// A row is dropped only if its shape box lies wholly east, west, north or south of the
		// search box, so every overlapping row is kept. With longitude -124.16 the box runs from
		// -124.66 to -123.66, and a gage whose SHAPE_MINX is -123.5 is dropped. Locale.US keeps
		// the decimal point a dot.
		String query = String.format(Locale.US, "NOT(SHAPE_MINX >=%f OR SHAPE_MAXX <=%f OR SHAPE_MINY>=%f OR SHAPE_MAXY <= %f)", maxLon, minLon, maxLat, minLat);
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(FloodMapActivity.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		
		try {
			
			// distanceBetween writes the distance in meters into dist[0].
			float[] dist = new float[3];
			
			// Shared by both table scans, so nearestGage ends as the closest gage of either table.
			float minDist = Float.MAX_VALUE;
			
			Cursor cursor = db.query("GAGE_NWS", new String[] {
					"WATERBODY", "GAUGELID", "SHAPE_MAXY", "SHAPE_MAXX", "URL"}, query, null, null, null, null);
			if (cursor.moveToFirst()) { // have at least one result
				do {

					String waterbody = cursor.getString(0);
					// SHAPE_MAXY is read as the gage latitude and SHAPE_MAXX as its longitude.
					float sLat = cursor.getFloat(2);
					float sLon = cursor.getFloat(3);
					String siteUrl = cursor.getString(4);
					
					Location.distanceBetween(sLat, sLon, latitude, longitude, dist);
					
					if (dist[0] < minDist) {
						
						minDist = dist[0];
						// 3.281 converts meters to feet: a gage 1000 m away shows as 3281.0 ft
						// inside an HTML link.
						nearestGage = String.format("<a href=\"%s\">%s (%.1f ft)</a>", siteUrl, waterbody, minDist * 3.281);
						
					}
					
				} while (cursor.moveToNext());
			}
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			cursor = db.query("GAGE_USGS", new String[] {
					"STATION_NM", "SITE_NO", "SHAPE_MAXY", "SHAPE_MAXX" }, query, null, null, null, null);
			if (cursor.moveToFirst()) { // have at least one result
				do {

					String stationName = cursor.getString(0);
					String siteNo = cursor.getString(1);
					float sLat = cursor.getFloat(2);
					float sLon = cursor.getFloat(3);
					
					Location.distanceBetween(sLat, sLon, latitude, longitude, dist);
					
					if (dist[0] < minDist) {
						
						minDist = dist[0];
						// USGS gages have no stored URL; the link is built from the site number.
						nearestGage = String.format("<a href=\"%s\">%s (%.1f ft)</a>", "http://waterdata.usgs.gov/nwis/uv?" + siteNo, stationName, minDist * 3.281);
						
					}
					
				} while (cursor.moveToNext());
			}
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (db != null && db.isOpen()) {
			db.close();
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
		return name;
	}

	@Override
	public final String getDescription() {
		
		String str = "";
		
		// Money and distance are shown only if at least one of the three is positive; the inner
		// tests use >= 0, so a zero value is also listed then. E.g. loss 120.4 with the others at
		// -9999 gives "Annual Loss: $120 ".
		if (distanceToFlood > 0 || annualLoss > 0.0 || insurance > 0.0) {
			
			if (annualLoss >= 0.0)
				str += "Annual Loss: $" + Math.round(annualLoss) + " ";
			
			if (insurance >= 0)
				str += "Insurance: $" + Math.round(insurance) + " ";
			
			if (distanceToFlood >= 0) {
				str += "Dist. to Flood: " + Math.round(distanceToFlood) + "'";
			}
			
		}
		else {
			// Without a Locale, String.format uses the device's default decimal separator.
			str = String.format("Lat: %.2f, Lon: %.2f", this.latitude, this.longitude);
		}
		
		return str;
		
	}

	public final void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public final String getNearestGage() {
		return nearestGage;
	}

	public final double getBaseFloodElevation() {
		return this.baseFloodElevation;
	}

	public final double getLatitude() {
		return this.latitude;
	}

	public final void setLatitude(float latitude) {
		this.latitude = latitude;	
	}

	public final double getLongitude() {
		return this.longitude;
	}

	public final void setLongitude(float longitude) {
		this.longitude = longitude;	
	}

	@Override
	public final GeoPoint getPoint() {
		// The int cast truncates toward zero, so points can differ in the last microdegree from
		// the float value.
		return new GeoPoint((int) (this.latitude * 1e6), (int) (this.longitude * 1e6));
	}

	public final float getStructureValue() {
		return structureValue;
		
	}

	public final void setStructureValue(float structureValue) {
		this.structureValue = structureValue;
	}

	public final float getGroundElevation() {
		return groundElevation;
	}

	public final void setGroundElevation(float groundElevation) {
		this.groundElevation = groundElevation;
	}

	public final String getFloodZone() {
		return floodZone;
	}

	public final void setFloodZone(String floodZone) {
		this.floodZone = floodZone;	
	}

	public final String getAddress() {
		return address;
	}

	public final void setAddress(String address) {
		this.address = address;	
	}

	public final String getZipCode() {
		return zipCode;
	}

	public final void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public final void setInsurance(float insuranceValue) {
		this.insurance = insuranceValue;
	}

	public final double getContentsValue() {
		return this.contentsValue;
	}
	
	public final void setContentsValue(float contentsValue) {
		this.contentsValue = contentsValue;	
	}

	public final String getCaseLink() {
		// Null until the case number lookup answers; once a PDF id has arrived the number is
		// wrapped in an HTML link built from that id.
		String caseLink = caseNumber;
		
		if (this.pdfLink != null) {
			caseLink = "<a href=\"http://msc.fema.gov/webapp/wcs/stores/servlet/productView?storeId=10001&catalogId=10001&langId=-1&userType=G&id="
					+ this.pdfLink + "\">" + this.caseNumber + "</a>";
		}
		
		return caseLink;
	}

	public final double getDistanceToFlood() {
		return this.distanceToFlood;
	}
	
	public final void setDistanceToFlood(double dist) {
		this.distanceToFlood = dist;
	}

	/**
	 * Writes ten values in a fixed order that load reads back. Case number, PDF link, insurance,
	 * distance and base flood elevation are not saved. A write error is printed and leaves the
	 * stream partly written.
	 */
	public final void save(DataOutputStream os) {
		
		try {
			
			os.writeFloat(this.contentsValue);
			os.writeFloat(this.groundElevation);
			os.writeUTF(this.floodZone);
			os.writeFloat(this.structureValue);
			os.writeFloat(this.latitude);
			os.writeFloat(this.longitude);
			os.writeFloat(this.annualLoss);
			os.writeUTF(this.address);
			os.writeUTF(this.name);
			os.writeUTF(this.zipCode);
			
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public final void load(DataInputStream is) {
		
		try {
			
			this.contentsValue = is.readFloat();
			this.groundElevation = is.readFloat();
			this.floodZone = is.readUTF();
			this.structureValue = is.readFloat();
			this.latitude = is.readFloat();
			this.longitude = is.readFloat();
			this.annualLoss = is.readFloat();
			this.address = is.readUTF();
			this.name = is.readUTF();
			this.zipCode = is.readUTF();
			
			// Fields not saved come from the lookups again, run for the loaded position. An
			// IOException keeps the fields read so far and starts no lookups.
			queryNearby();
			
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public final void onFound(GeoPoint point, double dist, String typeName, String valueElement, String value) {
		
		if (typeName.equalsIgnoreCase("nfhl:loma")) {
			if (valueElement.equalsIgnoreCase("nfhl:casenumber")) {
				this.caseNumber = value;
			}
			if (valueElement.equalsIgnoreCase("nfhl:pdfhyperli")) {
				this.pdfLink = value;
			}
		}
		if (typeName.equalsIgnoreCase("nfhl:s_fld_haz_ln")) {
			// A null point leaves the flood distance unchanged.
			if (point != null) {
				this.distanceToFlood = dist;
			}
		}
		if (typeName.equalsIgnoreCase("nfhl:s_bfe")) {
			this.baseFloodElevation = Double.parseDouble(value);
		}
			
	}

}
