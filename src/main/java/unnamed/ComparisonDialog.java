/*
 * Lets the user manage the stored pins of a shared MarkerOverlay and compare two of them in an
 * HTML flood hazard report. onCreate wires the four buttons to listener classes that reach back
 * into this dialog's package-private fields. CompareClickListener picks two pins, resets loadCount
 * and starts two FeatureReportLoader lookups with this dialog as their LoadListener. Each lookup
 * calls onReportLoaded when done. The second call reads both lookups, queries a local SQLite table
 * for discounts, builds the report string and posts a message to ReportHandler, which shows the
 * report in a ReportDialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.google.android.maps.MapView;
import com.pbsj.floodmap.R;

import java.text.DateFormat;
import java.text.NumberFormat;

public final class ComparisonDialog extends Dialog implements LoadListener {
	/**
	 * Number of lookups finished since CompareClickListener last reset it to zero; the report is
	 * built when it reaches two.
	 */
	int loadCount = 0;
	FloodSite firstLocation;
	FloodSite secondLocation;
	FeatureReportLoader firstLookup;
	FeatureReportLoader secondLookup;
	Context context;
	Geocoder geocoder;
	MapView mapView;
	MarkerOverlay locations;
	/**
	 * A Handler built with no looper argument binds to the thread that constructs the dialog, so
	 * the report is shown on that thread rather than on a lookup's.
	 */
	private Handler reportHandler = new ReportHandler(this);
	/**
	 * Holds the last built report; ReportHandler reads it after the message is posted, and each
	 * comparison replaces it.
	 */
	StringBuffer report;

	
	public ComparisonDialog(Context context, MarkerOverlay markerOverlay, MapView mapView) {
		super(context);
		this.context = context;
		// Needs FloodMapActivity.instance to be set before the dialog is constructed;
		// AddAddressListener geocodes through this field.
		geocoder = FloodMapActivity.instance.getGeocoder();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setTitle("My Stored Locations");
		locations = markerOverlay;
		this.mapView = mapView;
	}
	
	protected void onStart() {
    	super.onStart();
    	// The adapter is rebuilt from the overlay's pins on every start, so pins changed elsewhere
    	// show when the dialog reopens.
    	ListView listView = (ListView) this.findViewById(R.id.lstAddress);
    	listView.setAdapter(new ArrayAdapter<FloodSite>(this.getContext(), R.layout.list_view, locations.getPins()));
	}


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.dlg_location);
        
        Button compareButton = (Button) findViewById(R.id.btnCompare);
        compareButton.setOnClickListener(new CompareClickListener(this, compareButton));
        
        final Button addAddressButton = (Button) findViewById(R.id.btnAddAddress);
        addAddressButton.setOnClickListener(new AddAddressListener(this));
        
        final Button removeAddressButton = (Button) findViewById(R.id.btnRemoveAddress);
        removeAddressButton.setOnClickListener(new RemoveClickListener(this));
        
        final Button current = (Button) findViewById(R.id.btnUseCurrent);
        current.setOnClickListener(new UseCurrentListener(this));
    }

	// Called once per finished lookup, on its own thread; the report is built when both are done
	public synchronized void onReportLoaded() {
		loadCount++;
		// Only the call that brings the count to exactly two builds the report. The first call
		// returns with nothing done, and calls past two do nothing until the count is reset.
		if(loadCount == 2) {
			String floodZone = firstLookup.getFieldValue("Flood Zone");
			// An empty zone becomes the placeholder, which also steers calculateInsurance: 'Not
			// Available*' matches none of the A, V, 1 PCT, B, C or X500 prefixes and so falls to
			// the combined-value table.
			if(floodZone.equalsIgnoreCase("")) {
				floodZone = "Not Available*";
			}

			String secondFZone = secondLookup.getFieldValue("Flood Zone");
			if(secondFZone.equalsIgnoreCase("")) {
				secondFZone = "Not Available*";
			}
			
			String communityID = firstLookup.getFieldValue("CID");
			String discount = "Not Available";
			
			if(communityID.equalsIgnoreCase(""))
			{
				communityID = "Not Available*";
			} else {
				// The database is opened only when a community ID is known; with none, discount
				// keeps 'Not Available'.
				SQLiteDatabase sqldb = SQLiteDatabase.openDatabase(
								FloodMapActivity.databasePath, 
								null,  SQLiteDatabase.OPEN_READWRITE);
				
				// Any exception from the query or the cursor loop is caught and dropped, so
				// discount keeps whatever value it had reached.
				try {
					// Each matching CRS row overwrites discount, so with several rows for one CID
					// the last one read wins.
					Cursor cursor = sqldb.query("CRS",
							new String[] { "SFHA", "NON_SFHA" },
							"CID=?", new String[] { communityID }, null, null, null);
					if (cursor.moveToFirst()) {
						do {
							// Zones starting with A, V or 1 PCT read the SFHA column. 'AREA NOT
							// INCLUDED' also starts with A but reads NON_SFHA, like every other
							// zone. For example, 'AE' reads column 0 and 'X' reads column 1.
							if(floodZone.startsWith("A") || floodZone.startsWith("V") || floodZone.startsWith("1 PCT")) {
								if(!floodZone.equalsIgnoreCase("AREA NOT INCLUDED")) {
									discount = "" + cursor.getString(0) + " %";
								} else {
									discount = "" + cursor.getString(1) + " %";
								}
							} else {
								discount = "" + cursor.getString(1) + " %";
							}
						} while (cursor.moveToNext());
					}

					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					
				} catch (Exception e) {
					
				}
				// Closed after the try, so the database is released whether or not the query
				// threw.
				if (sqldb != null && sqldb.isOpen()) {
					sqldb.close();
				}				
			}
			
			String communityID2 = secondLookup.getFieldValue("CID");
			String discount2 = "Not Available";
			
			// Same lookup as for the first location, driven by the second zone and CID.
			if(communityID2.equalsIgnoreCase(""))
			{
				communityID2 = "Not Available*";
				discount2 = "Not Available";
			} else {
				SQLiteDatabase sqldb = SQLiteDatabase.openDatabase(
								FloodMapActivity.databasePath, 
								null,  SQLiteDatabase.OPEN_READWRITE);
				try {
					Cursor cursor = sqldb.query("CRS",
							new String[] { "SFHA", "NON_SFHA" },
							"CID=?", new String[] { communityID2 }, null, null, null);
					if (cursor.moveToFirst()) {
						do {
							if(secondFZone.startsWith("A") || secondFZone.startsWith("V") || secondFZone.startsWith("1 PCT")) {
								if(!secondFZone.equalsIgnoreCase("AREA NOT INCLUDED")) {
									discount2 = "" + cursor.getString(0) + " %";
								} else {
									discount2 = "" + cursor.getString(1) + " %";
								}
							} else {
								discount2 = "" + cursor.getString(1) + " %";
							}
						} while (cursor.moveToNext());
					}
					
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				} catch (Exception e) {
					
				}
				if (sqldb != null && sqldb.isOpen()) {
					sqldb.close();
				}				
			}
			
			
			report = new StringBuffer();
			
			report.append("<style type=\"text/css\">"
		    		+ " table.sample {"
		    		+ "border-width: thick;border-spacing: 5px;border-style:ridge;border-color: white;border-collapse: separate;background-color: #fffafa;}"
		    		+ "table.sampleth {"
		    		+ "border-width: thin;padding: 3px;border-style: dotted;border-color: gray;background-color: #faf0e6;-moz-border-radius: ;}"
		    		+ "table.sample td {"
		    		+ "border-width: thin;padding: 3px;border-style: dotted;border-color: gray;background-color: #faf0e6;-moz-border-radius: ;}"
		    	    + "</style>"
		    	    + "<h3>FMM<sup>TM</sup> Flood Hazard Comparison Report</h3>");
			
					
			// MEDIUM style in the default locale, used for both today's date and the two FIRM
			// dates.
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
	        
			String value = df.format(new java.sql.Date(System.currentTimeMillis()));
			
			report.append("<h4>" + "Report produced on: <b>" + value
					+ "</b></h4>" + "<table class=\"sample\">");
			
			// A date that is missing or not a date shows the placeholder.
			String date = "Not Available*";
			String date2 = "Not Available*";
			try {
				String firmDate = firstLookup.getFieldValue("FIRM Effective Date");
				
				if (!firmDate.equalsIgnoreCase("")) {
					// java.sql.Date.valueOf accepts only text of the form yyyy-[m]m-[d]d; any
					// other form throws before date is reassigned.
					date = df.format(java.sql.Date.valueOf(firmDate));
				} else {
					date = "Not Available*";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Each date is read on its own, so one that is not a date leaves the other shown.
			try {
				String firmDate2 = secondLookup.getFieldValue("FIRM Effective Date");
				if (!firmDate2.equalsIgnoreCase("")) {
					date2 = df.format(java.sql.Date.valueOf(firmDate2));
				} else {
					date2 = "Not Available*";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			report.append("<tr><td></td><td><b>Selection #1</b></td>" + "<td><b>Selection #2</b></td>" + "</tr>");
			

			String region = firstLookup.getFieldValue("FEMA Region");
			if (region.equalsIgnoreCase("")) {
				region = "Not Available*";
			}
			String region2 = secondLookup.getFieldValue("FEMA Region");
			if (region2.equalsIgnoreCase("")) {
				region2 = "Not Available*";
			}
			
			// Currency format of the default locale, applied to the two stored values and the
			// insurance estimates.
			NumberFormat formatter = NumberFormat.getCurrencyInstance();
			// Text from lookups or user input goes through htmlText, so characters such as < and &
			// are escaped in the report.
			report.append("<tr><td>Location:</td><td>" + htmlText(firstLocation.getName()) + "</td>"
							+ "<td>" + htmlText(secondLocation.getName()) + "</td></tr>");
			
			report.append("<tr><td>Structure Value:"
					+ "</td><td>" + formatter.format(firstLocation.getStructureValue()) + "</td>"
					+ "<td>" + formatter.format(secondLocation.getStructureValue()) + "</td></tr>");
			
			report.append("<tr><td>Content Value:"
					+ "</td><td>" + formatter.format(firstLocation.getContentsValue()) + "</td>"
					+ "<td>" + formatter.format(secondLocation.getContentsValue()) + "</td></tr>");
			
			
			report.append("<tr><td>CRS Discount:"
					+ "</td><td>" + htmlText(discount) + "</td>"
					+ "<td>" + htmlText(discount2) + "</td></tr>");
			

			// calculateInsurance receives the zone after placeholder substitution, so a missing
			// zone is rated by the combined-value table.
			report.append("<tr><td>Insurance:"
					+ "</td><td>" + formatter.format(
					calculateInsurance(floodZone, firstLocation)) + "/yr" + "</td>"
					+ "<td>" + formatter.format(
					calculateInsurance(secondFZone, secondLocation)) + "/yr" + "</td></tr>");
	
			// Coordinates are rounded to two decimals, e.g. 27.9506 prints as 27.95.
			report.append(String.format("<tr><td>Latitude,Longitude" + "</td><td>%.2f, %.2f" + "<br>" + "</td><td>%.2f, %.2f" + "</td></tr>", 
					firstLocation.getLatitude(), firstLocation.getLongitude(), secondLocation.getLatitude(), secondLocation.getLongitude()));
	
			
			double floodDist1 = firstLocation.getDistanceToFlood();
			double floodDist2 = secondLocation.getDistanceToFlood();

			report.append(String.format("<tr><td>Nearest Floodplain" + ":</td><td>%.2f ft</td><td>%.2f ft</td></tr>",  
					floodDist1,
					floodDist2));

			report.append(String.format("<tr><td>Current Regulatory FEMA data current as of" +
					":</td><td><b>%s</b></td><td><b>%s</b></td></tr>", date, date2));
			
			String loma = firstLocation.getCaseLink();
			String loma2 = secondLocation.getCaseLink();
			report.append(String.format("<tr><td>Nearest LOMA:</td><td>%s</td><td>%s</td></tr>", loma, loma2));
			
	
	
			report.append(String.format("<tr><td>FEMA Region" + ":</td><td><b>%s"
					+ "</b></td><td><b>%s" + "</b></td></tr>", htmlText(region), htmlText(region2)));
			report.append(String.format("<tr><td>FEMA Community Number"
					+ ":</td><td><b>%s" + "</b></td><td><b>%s"
					+ "</b></td></tr>", htmlText(communityID), htmlText(communityID2)));
			
			
			String jurisdiction = firstLookup.getFieldValue("Jurisdiction Name");
			if (jurisdiction.equalsIgnoreCase("")) {
				jurisdiction = "Not Available*";
			}
			String jurisdiction2 = secondLookup.getFieldValue("Jurisdiction Name");
			if (jurisdiction2.equalsIgnoreCase("")) {
				jurisdiction2 = "Not Available*";
			}
			report.append(String.format("<tr><td>FEMA Jurisdiction Name:"
					+ "</td><td><b>%s</b></td><td><b>%s</b></td></tr>",
					htmlText(jurisdiction), htmlText(jurisdiction2)));
			
	
			String map = firstLookup.getFieldValue("DFIRM Panel");
			if (map.equalsIgnoreCase("")) {
				map = "Not Available*";
			}
			String map2 = secondLookup.getFieldValue("DFIRM Panel");
			if (map2.equalsIgnoreCase("")) {
				map2 = "Not Available*";
			}
			report.append(String.format("<tr><td>FEMA Map Name:"
					+ "</td><td><b>%s</b></td><td><b>%s</b></td></tr>",
					htmlText(map), htmlText(map2)));
			
	
					// %.0f rounds the elevation to whole feet.
					report.append(String.format("<tr><td>Ground Elevation:"
							+ "</td><td><b>%.0f ft" + "</b></td><td><b>%.0f ft"
							+ "</b></td></tr>", firstLocation.getGroundElevation(),
							secondLocation.getGroundElevation()));
				
			
			String quad = firstLookup.getFieldValue("Quad Name");
			if (quad.equalsIgnoreCase("")) {
				quad = "Not Available*";
			}
			String quad2 = secondLookup.getFieldValue("Quad Name");
			if (quad2.equalsIgnoreCase("")) {
				quad2 = "Not Available*";
			}
			
			
			report.append(String.format("<tr><td>USGS Quadrangle Map:"
					+ "</td><td><b>%s</b></td><td><b>%s</b></td></tr>",
					htmlText(quad), htmlText(quad2)));

			// Unlike the other fields, a missing watershed gets the placeholder without an
			// asterisk.
			String watershed = firstLookup.getFieldValue("Watershed");
			if (watershed.equalsIgnoreCase("")) {
				watershed = "Not Available";
			}
			
			String watershed2 = secondLookup.getFieldValue("Watershed");
			if (watershed2.equalsIgnoreCase("")) {
				watershed2 = "Not Available";
			}
			
			report.append("<tr><td>Watershed (HUC): </td>"
					+ "<td><b>" + htmlText(watershed) + "</b></td>"
					+ "<td><b>" + htmlText(watershed2) + "</b></td></tr>");
			
			// The last row also closes the table opened after the report date.
			report.append(String.format("<tr><td>FEMA Flood Zone:"
					+ "</td><td><b>%s</b></td><td><b>%s"
					+ "</b></td></tr></table>", htmlText(floodZone), htmlText(secondFZone)));
			

	        
	        // onReportLoaded runs on a lookup's thread, so the report dialog is opened by posting
	        // to reportHandler rather than directly.
	        reportHandler.sendEmptyMessage(0);
		}
		
	}
    
	/**
	 * Null passes through unchanged, and concatenation or %s then prints it as 'null'.
	 */
	private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	// Yearly premium estimate looked up from fixed rate tables by flood zone
	private static double calculateInsurance(String floodZone, FloodSite location) {
		// Every table works by brackets. For i from 0 to 7, a value in (bottoms[i], bottoms[i+1]]
		// takes values[i+1], and a value above bottoms[8] takes values[8]. Zero or a negative
		// value matches no bracket and stays 0. The result is the building premium plus the
		// contents premium.
		double insurance = 0.0;
		double contents = 0.0;
		boolean found = false;

		if (floodZone.startsWith("A") || floodZone.startsWith("V") || floodZone.startsWith("1 PCT"))
			if (!floodZone.equalsIgnoreCase("AREA NOT INCLUDED")) {
				// V zones use the first table. Example: a structure of 60000 lies in (50000,
				// 75000] and takes 930, and contents of 12000 lie in (10000, 15000] and take 225,
				// giving 1155.
				if (floodZone.startsWith("V")) {
					double[] buildingBottoms = { 0, 35000, 50000, 75000, 100000, 125000, 150000, 250000, 250000 };
					double[] buildingValues = { 0, 462, 610, 930, 1297, 1665, 2032, 3487, 3487 };
					double[] contentBottoms = { 0, 10000, 15000, 20000, 30000, 40000, 50000, 100000, 100000 };
					double[] contentValues = { 0, 163, 225, 286, 475, 729, 983, 2253, 2253 };

					for (int i = 0; i < 8; i++) {
						if (location.getStructureValue() <= buildingBottoms[i + 1] &&
							location.getStructureValue() > buildingBottoms[i]) {
							insurance = buildingValues[i + 1];
						}
						if (location.getContentsValue() <= contentBottoms[i + 1] &&
							location.getContentsValue() > contentBottoms[i]) {
							contents = contentValues[i + 1];
						}

					}
					// Above the top bracket the last rate applies.
					if (location.getStructureValue() > buildingBottoms[8])
						insurance = buildingValues[8];
					if (location.getContentsValue() > contentBottoms[8])
						contents = contentValues[8];
				} else {
					// Other A and 1 PCT zones use a second table with lower rates; the same 60000
					// structure takes 655 here.
					double[] buildingBottoms = { 0, 35000, 50000, 75000, 100000, 125000, 150000, 250000, 250000 };
					double[] buildingValues = { 0, 381, 495, 655, 795, 935, 1075, 1620, 1620 };
					double[] contentBottoms = { 0, 10000, 15000, 20000, 30000, 40000, 50000, 100000, 100000 };
					double[] contentValues = { 0, 136, 184, 232, 332, 435, 538, 1053, 1053 };

					for (int i = 0; i < 8; i++) {
						if (location.getStructureValue() <= buildingBottoms[i + 1] &&
							location.getStructureValue() > buildingBottoms[i]) {
							insurance = buildingValues[i + 1];
						}
						if (location.getContentsValue() <= contentBottoms[i + 1] &&
							location.getContentsValue() > contentBottoms[i]) {
							contents = contentValues[i + 1];
						}
					}
					if (location.getStructureValue() > buildingBottoms[8])
						insurance = buildingValues[8];
					if (location.getContentsValue() > contentBottoms[8])
						contents = contentValues[8];
				}
				found = true;
			}

		// B, C and X500 zones use a third table. This test runs even after the first branch, but
		// no zone can match both sets of prefixes.
		if (floodZone.startsWith("B") || floodZone.startsWith("C") || floodZone.startsWith("X500")) {
			double[] buildingBottoms = { 0, 35000, 50000, 75000, 100000, 125000, 150000, 250000, 250000 };
			double[] buildingValues = { 0, 319, 436, 546, 598, 651, 703, 911, 911 };
			double[] contentBottoms = { 0, 10000, 15000, 20000, 30000, 40000, 50000, 100000, 100000 };
			double[] contentValues = { 0, 160, 220, 280, 359, 396, 433, 618, 618 };

			for (int i = 0; i < 8; i++) {
				if (location.getStructureValue() <= buildingBottoms[i + 1] &&
					location.getStructureValue() > buildingBottoms[i] ) {
					insurance = buildingValues[i + 1];
				}
				if (location.getContentsValue() <= contentBottoms[i + 1] &&
					location.getContentsValue() > contentBottoms[i]) {
					contents = contentValues[i + 1];
				}

			}
			if (location.getStructureValue() > buildingBottoms[8])
				insurance = buildingValues[8];
			if (location.getContentsValue() > contentBottoms[8])
				contents = contentValues[8];
			found = true;
		}
		if (!found) {
			// Any other zone, including 'X', 'AREA NOT INCLUDED' and the placeholder, is rated on
			// structure plus contents as one premium, and contents stays 0.
			double[] totalDifferences = { 0, 28000, 42000, 70000, 105000,
					140000, 175000, 210000, 280000, 350000 };
			double[] pre78Premiums = { 0, 119, 150, 201, 237, 264, 284, 303,
					333, 355, 355 };
			double[] post78Premiums = { 0, 144, 175, 226, 267, 294, 314, 333,
					368, 395 };
			double totalValue = location.getStructureValue()
					+ location.getContentsValue();

			for (int i = 0; i < 8; i++) {
				// A total in (totalDifferences[i], totalDifferences[i+1]] takes premium i+1. For
				// example, 100000 lies in (70000, 105000] and takes 267, or 237 when the site's
				// getFloodZone() returns "0".
				if (!(totalValue > totalDifferences[i + 1]) && !(totalValue <= totalDifferences[i])) {
					if ("0".equals(location.getFloodZone()))
						insurance = pre78Premiums[i + 1];
					else
						insurance = post78Premiums[i + 1];
				}
			}

			// Totals above 280000 all take index 9, giving 355 or 395; a total of zero or less
			// matches nothing and returns 0.
			if (totalValue > totalDifferences[8]) {
				if ("0".equals(location.getFloodZone())) {
					insurance = pre78Premiums[9];
				} else {
					insurance = post78Premiums[9];
				}
			}
		}

		return insurance + contents;

	}
}
