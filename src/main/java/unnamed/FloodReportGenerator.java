/*
 * Builds a flood information report for a map site as one HTML page, plus the lookups it draws on.
 * loadCommunity reads one row of the COMMUNITIES table into named report fields. estimatePremium
 * maps a flood zone and the site's structure and contents values onto fixed rate brackets, and
 * writes the result back to the site. buildReportHtml calls both, reads the CRS table for a
 * discount, and appends three collapsible sections of table rows. Each database method opens the
 * database at FloodMapActivity.databasePath itself and closes it once its query is done.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.atkinsglobal.floodmap.FloodMapActivity;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

public class FloodReportGenerator {

	/**
	 * Looks up one community by CID and returns its values as named fields in a fixed order. A
	 * null CID or the "Not Available*" marker returns a report with only a title and no fields,
	 * without opening the database. finished is set true up front, so callers get a finished
	 * report even when no row matches or the query fails.
	 */
	public static FeatureReportLoader loadCommunity( String CID ){
		FeatureReportLoader returnOBJ = new FeatureReportLoader();
		returnOBJ.reportTitle = "Community Policies";
		returnOBJ.finished = true;
		if(CID==null || CID.equalsIgnoreCase("Not Available*"))
			return returnOBJ;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				FloodMapActivity.databasePath,
				null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = null;
		try {
			// A null column list returns every column, and the reads below go by position, so each
			// index depends on the COMMUNITIES column order; column 17 is not read.
			cursor = db.query("COMMUNITIES", null, "CID=?", new String[] {CID}, null, null, null);
			// With no matching row the report keeps only its title.
			if (cursor.moveToFirst()) {
				ReportField returnField;
				
				returnField = returnOBJ.addField();
				returnField.name = "Community Name";
				returnField.value = cursor.getString(2);
				
				returnField = returnOBJ.addField();
				returnField.name = "County";
				returnField.value = cursor.getString(3);

				returnField = returnOBJ.addField();
				returnField.name = "State";
				returnField.value = cursor.getString(4);
				
				returnField = returnOBJ.addField();
				returnField.name = "Community No. (CID)";
				returnField.value = cursor.getString(1);

				returnField = returnOBJ.addField();
				returnField.name = "Participating in the NFIP?";
				returnField.value = cursor.getString(5);

				returnField = returnOBJ.addField();
				returnField.name = "Number of Policies";
				returnField.value = cursor.getString(6);
				// Currency amounts use the default locale's format; in a US locale, for example,
				// 1234.5 becomes "$1,234.50".
				NumberFormat formatter = NumberFormat.getCurrencyInstance();

				returnField = returnOBJ.addField();
				returnField.name = "Total Insurance Coverage";
				returnField.value = formatter.format(cursor.getDouble(7));

				returnField = returnOBJ.addField();
				returnField.name = "Total Insurance Premiums";
				returnField.value = formatter.format(cursor.getDouble(8));

				returnField = returnOBJ.addField();
				returnField.name = "Total Claim Payments";
				// Claim payments come from column 13, which follows the claim-count columns 9 to
				// 12 in the table but is shown before them here.
				returnField.value = formatter.format(cursor.getDouble(13));



				returnField = returnOBJ.addField();
				returnField.name = "Total No. Claims";
				returnField.value = cursor.getString(9);

				returnField = returnOBJ.addField();
				returnField.name = "Number of Closed Claims";
				returnField.value = cursor.getString(10);

				returnField = returnOBJ.addField();
				returnField.name = "Number of Open Claims";
				returnField.value = cursor.getString(11);

				returnField = returnOBJ.addField();
				returnField.name = "Number of CWOP Claims";
				returnField.value = cursor.getString(12);

				// Only the text before the first space is shown; a date not given is left empty.
				String[] field = (cursor.isNull(14) ? "" : cursor.getString(14)).split(" ");
				returnField = returnOBJ.addField();
				returnField.name = "FHBM Date";
				returnField.value = field[0];

				field = (cursor.isNull(15) ? "" : cursor.getString(15)).split(" ");
				returnField = returnOBJ.addField();
				returnField.name = "FIRM Date";
				returnField.value = field[0];

				field = (cursor.isNull(16) ? "" : cursor.getString(16)).split(" ");
				returnField = returnOBJ.addField();
				returnField.name = "Effective Map Date";
				returnField.value = field[0];

				returnField = returnOBJ.addField();
				returnField.name = "Tribal";
				returnField.value = cursor.getString(18);
			}
			// Closing here and again in the catch releases the cursor on both paths; an exception
			// partway through leaves the fields added so far in the report.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception x) {
			x.printStackTrace();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// The database is closed after either path, before the report is returned.
		if (db != null && db.isOpen())
			db.close();
		return returnOBJ;
	}

	/**
	 * Always reports LICENSED; nothing else is consulted.
	 */
	public LicenseType getLicense() {
		return LicenseType.LICENSED;
	}

	/**
	 * Returns the yearly premium estimate as currency and stores the same amount with
	 * setInsurance.
	 */
	public static String estimatePremium(String zone, FloodSite floodsite){
		// Zones fall into three groups by prefix. A, V or "1 PCT" (except "AREA NOT INCLUDED") use
		// the high-risk tables, B, C or X500 use the moderate tables, and anything else uses the
		// standard combined-value table; worked records whether one of the first two groups
		// matched.
		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		double structure = floodsite.getStructureValue();
		double content = floodsite.getContentsValue();
		double totalPremium = 0;
		double totalPremiumContent = 0;
		boolean aboveLimit = false;
		boolean worked = false;
		String toReturn = "";
		if ( (zone.startsWith("A") || zone.startsWith("V") || zone.startsWith("1 PCT")) && !zone.equalsIgnoreCase("AREA NOT INCLUDED") ){
			worked = true;
			// For high-risk zones the site's floodplain distance is set to zero, and
			// buildReportHtml reads that distance for its floodplain row only after calling this
			// method.
			floodsite.setDistanceToFlood(0.0);
			if ( zone.startsWith("V") ) {
				double[] structures = new double[]{0.00, 35000.00, 50000.00, 75000.00, 100000.00, 125000.00, 150000.00, 250000.00, 250000.00};
				double[] totals = new double[]{0.00, 457.00, 605.00, 935.00, 1320.00, 1705.00, 2090.00, 3615.00, 3615.00};	
				double[] contents = new double[]{0.00, 10000.00, 15000.00, 20000.00, 30000.00, 40000.00, 50000.00, 100000.00, 100000.00};
				double[] totalsContents = new double[]{0.00, 163.00, 225.00, 286.00, 480.00, 744.00, 1008.00, 2328.00, 2328.00};
				// Structure and contents are priced separately, each from its own pair of tables,
				// and the two rates are summed below.
				for (int i = 0; i < 8; i++) {
					// A value in (structures[i], structures[i+1]] takes totals[i+1], the rate up to
					// that bound. For example, 60,000 lies in (50,000, 75,000], so i = 2 and V rates
					// give 935. Zero or negative values match no bracket and add nothing. The
					// repeated last bound leaves bracket 7 empty, so exactly 250,000 takes totals[7].
					if (structure <= structures[i + 1] && structure > structures[i]) {
						totalPremium = totals[i + 1];
					}
					if (content <= contents[i + 1] && content > contents[i]) {
						totalPremiumContent = totalsContents[i + 1];
					}
				}
				//above the top bracket: use the last rate and flag it
				if (structure > structures[8]) {
					totalPremium = totals[8];
					aboveLimit = true;
				}
				if (content > contents[8]) {
					totalPremiumContent = totalsContents[8];
					aboveLimit = true;
				}
			} else {
				// A and "1 PCT" zones use the same bounds with lower rates; for example structure
				// 60,000 gives 656 and contents 25,000, in (20,000, 30,000], gives 334, which
				// totals 990.
				double[] structures = new double[]{0.00, 35000.00, 50000.00, 75000.00, 100000.00, 125000.00, 150000.00, 250000.00, 250000.00};
			    double[] totals = new double[]{0.00, 376.00, 490.00, 656.00, 806.00, 956.00, 1106.00, 1691.00, 1691.00};
				double[] contents = new double[]{0.00, 10000.00, 15000.00, 20000.00, 30000.00, 40000.00, 50000.00, 100000.00, 100000.00};
				double[] totalsContents = new double[]{0.00, 136.00, 184.00, 232.00, 334.00, 441.00, 548.00, 1083.00, 1083.00};
				for (int i = 0; i < 8; i++) {
					if (structure <= structures[i + 1] && structure > structures[i]) {
						totalPremium = totals[i + 1];
					}
					if (content <= contents[i + 1] && content > contents[i]) {
						totalPremiumContent = totalsContents[i + 1];
					}
				}
				//above the top bracket: use the last rate and flag it
				if (structure > structures[8]) {
					totalPremium = totals[8];
					aboveLimit = true;
				}
				if (content > contents[8]){
					totalPremiumContent = totalsContents[8];
					aboveLimit = true;
				}
			}
			// The same sum is stored on the site as a float.
			toReturn = formatter.format(totalPremium+totalPremiumContent);
			floodsite.setInsurance((float)(totalPremium+totalPremiumContent));
		}
		// This test runs even after the high-risk branch, but the two prefix sets cannot both
		// match, so at most one branch sets worked.
		if ( zone.startsWith("B") || zone.startsWith("C") || zone.startsWith("X500") ) {
			double[] structures = new double[]{0.00, 35000.00, 50000.00, 75000.00, 100000.00, 125000.00, 150000.00, 250000.00, 250000.00};
			double[] totals = new double[]{0.00, 346.00, 475.00, 596.00, 653.00, 711.00, 768.00, 998.00, 998.00};	
			double[] contents = new double[]{0.00, 10000.00, 15000.00, 20000.00, 30000.00, 40000.00, 50000.00, 100000.00, 100000.00};
			double[] totalsContents = new double[]{0.00, 172.00, 238.00, 304.00, 391.00, 432.00, 473.00, 678.00, 678.00};
			// Example: structure 200,000 lies in (150,000, 250,000] and gives 998. Contents of
			// 150,000 match no bracket, so the check below gives 678 and sets the flag. The result
			// is the currency text for 1,676 followed by "(Above Limit)".
			for (int i = 0; i < 8; i++) {
				if (structure <= structures[i + 1] && structure > structures[i]) {
					totalPremium = totals[i + 1];
				}
				if (content <= contents[i + 1] && content > contents[i]) {
					totalPremiumContent = totalsContents[i + 1];
				}
			}
			if (structure > structures[8]) {
				totalPremium = totals[8];
				aboveLimit = true;
			}
			if (content > contents[8]) {
				totalPremiumContent = totalsContents[8];
				aboveLimit = true;
			}
			toReturn = formatter.format(totalPremium+totalPremiumContent);
			floodsite.setInsurance((float)(totalPremiumContent + totalPremium));
			worked = true;
		}
		
		// Reached for zones outside both groups, including "AREA NOT INCLUDED", which starts with
		// A but is excluded above.
		if( !worked ) {
			//Standard Insurance
			double[] amounts = new double[]{0.00, 28000.00, 42000.00, 70000.00, 105000.00, 140000.00, 175000.00, 210000.00, 280000.00, 350000.00, 350000.00};
			double[] totals1 = new double[]{0.00, 154.00, 185.00, 236.00, 277.00, 304.00, 324.00, 343.00, 378.00, 405.00, 405.00};
			double[] totals2 = new double[]{0.00, 129.00, 160.00, 211.00, 247.00, 274.00, 294.00, 313.00, 343.00, 365.00, 365.00};

			// Unlike the zone tables, this one prices structure and contents as one sum. For
			// example 30,000 plus 10,000 is 40,000, which lies in (28,000, 42,000] and gives 185
			// for zone "1" and 160 otherwise; a sum of zero matches no bracket and stays 0.
			double total = structure + content;
			
			// Same bracket rule over the combined value. For example, 100,000 lies in (70,000,
			// 105,000], so i = 3, giving 277 for flood zone "1" and 247 otherwise.
			for (int i = 0; i < 9; i++) {
				if (total <= amounts[i + 1] && total > amounts[i]) {
					if ("1".equals(floodsite.getFloodZone())) totalPremium = totals1[i + 1];
					else totalPremium = totals2[i + 1];
				}
			}

			//above the top bracket: use the last rate and flag it
			if (total > amounts[10]) {
					// Above a combined 350,000, the last rates apply: 405 for zone "1" and 365
					// otherwise.
					totalPremium = "1".equals(floodsite.getFloodZone()) ? totals1[10] : totals2[10];
				aboveLimit = true;
			}
			
			toReturn = formatter.format(totalPremium);
			floodsite.setInsurance((float)totalPremium);
		}	
		
		// The marker is appended straight after the currency text, with no space between.
		if(aboveLimit) toReturn += "(Above Limit)";
		return toReturn;
	}
	
	/**
	 * Combines the main feature report's fields, the community report loaded by CID and the site's
	 * own values into one HTML page. The CID and flood zone read first decide the CRS discount,
	 * the risk label and the premium estimate. estimatePremium runs while the insurance rows are
	 * written and updates the site before the later rows read from it.
	 */
	public static String buildReportHtml(FeatureReportLoader mainReport, FloodSite site) {
		String strCID = mainReport.getFieldValue("CID");
		FeatureReportLoader communityReport = loadCommunity( strCID );
		int crsDiscount = 0;
		String floodZone = mainReport.getFieldValue("Flood Zone");
		// oneA uses the same high-risk prefix test as estimatePremium, so the risk label, the CRS
		// column and the premium tables agree.
		boolean oneA = false;
		if ( (floodZone.startsWith("A") || floodZone.startsWith("V") || floodZone.startsWith("1 PCT")) && !floodZone.equalsIgnoreCase("AREA NOT INCLUDED") )
			oneA = true;

		if(strCID.equalsIgnoreCase("Not Available*"))
			crsDiscount = 0;
		else{
			SQLiteDatabase db = SQLiteDatabase.openDatabase(FloodMapActivity.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
			Cursor cursor = null;
			try {
				// SFHA is read for high-risk zones and NON_SFHA otherwise; with no matching row
				// the discount stays 0 and is shown as "None".
				cursor = db.query("CRS", new String[] {"SFHA", "NON_SFHA"}, "CID=?", new String[] {mainReport.getFieldValue("CID")}, null, null, null);
				if ( cursor.moveToFirst() ) {
					if (oneA) crsDiscount = cursor.getInt(0);
					else crsDiscount = cursor.getInt(1);
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception x) {
				// A failed query leaves the discount at 0, and the page is still built.
				x.printStackTrace();
			}
			if (db != null && db.isOpen())
				db.close();
		}

		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		// Every part of the page is appended to this buffer in display order, and the whole buffer
		// is returned at the end.
		StringBuffer buff = new StringBuffer();
		buff.append("<html>");
		//toggle javascript
		buff.append("<script language=\"javascript\">");
		// toggleItem flips an element's display between '' and 'none'; getItem finds the element
		// through whichever DOM lookup the browser offers.
		buff.append("function getItem(id){");
		buff.append("    var itm = false;");
		buff.append("    if(document.getElementById)");
		buff.append("        itm = document.getElementById(id);");
		buff.append("    else if(document.all)");
		buff.append("        itm = document.all[id];");
		buff.append("    else if(document.layers)");
		buff.append("        itm = document.layers[id];");
		buff.append("    ");
		buff.append("    return itm;");
		buff.append("}");
		buff.append("function toggleItem(id){");
		buff.append("    itm = getItem(id);");
		buff.append("    ");
		buff.append("    if(!itm)");
		buff.append("        return false;");
		buff.append("    ");
		buff.append("    if(itm.style.display == 'none')");
		buff.append("        itm.style.display = '';");
		buff.append("    else");
		buff.append("        itm.style.display = 'none';");
		buff.append("    ");
		buff.append("    return false;");
		buff.append("}");
		buff.append("</script>");

		//set attributes of elements
		buff.append("<style type=\"text/css\"> table.sample {");
		buff.append("border-width: thick;");
		buff.append("border-spacing: 5px;");
		buff.append("border-style:ridge;");
		buff.append("border-color: white;");
		buff.append("border-collapse: separate;");
		buff.append("background-color: #fffafa;");
		buff.append("}");
		
		buff.append("table.sampleth {");
		buff.append("border-width: thin;");
		buff.append("padding: 3px;");
		buff.append("border-style: dotted;");
		buff.append("border-color: gray;");
		buff.append("background-color: #faf0e6;");
		buff.append("-moz-border-radius: ;");
		buff.append("}");
		
		buff.append("table.sample td {");
		buff.append("border-width: thin;");
		buff.append("padding: 3px;");
		buff.append("border-style: dotted;");
		buff.append("border-color: gray;");
		buff.append("background-color: #faf0e6;");
		buff.append("-moz-border-radius: ;");
		buff.append("}");
		buff.append("</style>");
		

		//beginning boilerplate
		Date date = new Date(System.currentTimeMillis());
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String strDate = dateFormat.format(date);

		//report title
		buff.append("<body onLoad=\"toggleItem('insurance');toggleItem('fema');toggleItem('location');\">");
		// The heading shows the site's toString text, escaped.
		buff.append("<h3>FloodMap Mobile<sup>TM</sup><br> Flood Information Report for "+escapeHtml(site)+"</h3>");
		buff.append("<h4>Report produced on: <b>" + strDate + "</b></h4><table class=\"sample\">");
		
		//insurance section
		buff.append("<tbody><tr><td colspan='2'><a href=\"#\" onclick=\"toggleItem('insurance')\">Risk and Insurance</a></td></tr></tbody>");
		// This id matches the header link's toggle call and the body's onLoad call, which hides
		// the section when the page loads, so its rows appear only after the link is tapped.
		buff.append("<tbody id=\"insurance\">");

		//flood risk level
		//if 1a
		String risk = "<FONT COLOR=\"red\">High</FONT>";
		// Risk starts as High and drops to Low outside the high-risk zones. B, C or X500 zones are
		// then raised to Moderate, and since those prefixes never pass the high-risk test,
		// Moderate only ever replaces Low.
		if( !oneA )
			risk = "<FONT COLOR=\"green\">Low</FONT>";
		//if b or c or 500
		if (floodZone.startsWith("B") || floodZone.startsWith("C") || floodZone.startsWith("X500"))
			risk = "<FONT COLOR=\"yellow\">Moderate</FONT>";
		buff.append(String.format("<tr><td>Flood Risk Level</td><td> <b>%s</b></td></tr>",risk));

		//insurance
		//Structure Value
		buff.append(String.format("<tr><td>Structure Value</td><td> <b>%s</b></td></tr>",formatter.format(site.getStructureValue())));
		//Structure Contents Value
		buff.append(String.format("<tr><td>Structure Contents Value</td><td> <b>%s</b></td></tr>",formatter.format(site.getContentsValue())));
		// Called here for its side effects as well: it stores the premium on the site and may
		// reset the floodplain distance that is read further down.
		buff.append(String.format("<tr><td>Approximate Flood Insurance Cost</td><td> <b>%s / yr</b></td></tr>",estimatePremium(floodZone,site)));
		//CRS discount
		if(crsDiscount == 0)
			buff.append(String.format("<tr><td>FEMA CRS Ins. Discount</td><td> <b><a href=\"http://www.fema.gov/business/nfip/crs.shtm\">None</a></b></td></tr>",crsDiscount));
		else
			buff.append(String.format("<tr><td>FEMA CRS Insurance Discount</td><td> <b><a href=\"http://www.fema.gov/business/nfip/crs.shtm\">%d%%</a></b></td></tr>",crsDiscount));
		//Find Agent
		String zip = site.getZipCode();
		// The agent link is left out for a null, empty or "00000" zip code.
		if( zip != null && !zip.equalsIgnoreCase("00000") && !zip.equalsIgnoreCase("")){
			String agentStr = "http://www.floodsmart.gov/floodsmart/pages/residential_coverage/localAgentLocatorZip.action?zipCode=%s&x=37&y=16";
			agentStr = String.format(agentStr, zip);
			buff.append(String.format("<tr><td>Insurance Agents in Zip Code</td><td> <a href=\"%s\">%s</a></td></tr>",escapeHtml(agentStr), escapeHtml(zip)));
		}
		
		// These lookups use the field names set in loadCommunity, so renaming a field there
		// changes what getFieldValue returns here.
		buff.append(String.format("<tr><td>Community Flood Ins. Policies</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("Number of Policies"))));
		buff.append(String.format("<tr><td>Community Flood Ins. Premiums</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("Total Insurance Premiums"))));
		buff.append(String.format("<tr><td>Community Flood Ins. Coverage</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("Total Insurance Coverage"))));
		buff.append(String.format("<tr><td>Community Flood Losses (total #)</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("Total No. Claims"))));
		buff.append(String.format("<tr><td>Community Flood Losses (closed #)</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("Number of Closed Claims"))));
		buff.append(String.format("<tr><td>Community Flood Losses (open #)</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("Number of Open Claims"))));
		buff.append(String.format("<tr><td>Community Flood Losses (cwop #)</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("Number of CWOP Claims"))));
		buff.append(String.format("<tr><td>Community Flood Losses Payments</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("Total Claim Payments"))));
		
		buff.append("</tbody>");	

		//Flood Information Section
		//community flood report
		buff.append("<tbody><tr><td colspan='2'><a href=\"#\" onclick=\"toggleItem('fema')\">FEMA Flood Mapping Information</a></td></tr></tbody>");
		buff.append("<tbody id=\"fema\">");
		
		//region
		String region = mainReport.getFieldValue("FEMA Region");
		// A region number from 1 to 10 becomes its lower-case Roman numeral, used in the link path
		// and, upper-cased, as the visible text. Other numbers keep their digits, and the marker
		// goes into both places as it stands.
		if( !region.equalsIgnoreCase("Not Available*") ){
			switch( Integer.parseInt(region) ) {
			case 1: region = "i";break;
			case 2: region = "ii";break;
			case 3: region = "iii";break;
			case 4: region = "iv";break;
			case 5: region = "v";break;
			case 6: region = "vi";break;
			case 7: region = "vii";break;
			case 8: region = "viii";break;
			case 9: region = "ix";break;
			case 10: region = "x";break;
			}
		}
		buff.append(String.format("<tr><td>FEMA Region</td><td><a href=\"http://www.fema.gov/about/regions/region%s/\">%s</b></a></td></tr>",escapeHtml(region),escapeHtml(region.toUpperCase())));
		
		buff.append(String.format("<tr><td>Community Name</td><td> <b>%s</b></td></tr>",escapeHtml(mainReport.getFieldValue("Jurisdiction Name"))));
		buff.append(String.format("<tr><td>Community Number</td><td> <b>%s</b></td></tr>",escapeHtml(strCID)));
		buff.append(String.format("<tr><td>Community Participates in NFIP?</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("Participating in the NFIP?"))));
		buff.append(String.format("<tr><td>Tribal Community?</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("Tribal"))));


		//map
		String strPanelId = mainReport.getFieldValue("DFIRM Panel");
		strPanelId = String.format("http://msc.fema.gov/webapp/wcs/stores/servlet/MapSearchResult?storeId=10001&catalogId=10001&langId=-1&userType=G&panelIDs=%s&Type=pbp&nonprinted=&unmapped=",strPanelId);
		// Escaping the whole link turns its & separators into &amp; inside the attribute; the
		// panel ID alone is shown as the link text.
		buff.append(String.format("<tr><td>Map Number</td><td><a href=\"%s\"><b>%s</b></a></td></tr>",escapeHtml(strPanelId),escapeHtml(mainReport.getFieldValue("DFIRM Panel"))));

		strPanelId = "http://msc.fema.gov/webapp/wcs/stores/servlet/info?storeId=10001&catalogId=10001&langId=-1&content=floodZones";
		buff.append(String.format("<tr><td>Flood Zone</td><td> <b><a href=\"%s\">%s</a></b></td></tr>",strPanelId,escapeHtml(floodZone)));
		
		//Floodway
		String floodway = mainReport.getFieldValue("Floodway");
		// An empty value or the marker means no floodway; any other text counts as Yes.
		if( floodway.equalsIgnoreCase("Not Available*") || floodway.equalsIgnoreCase("") )
			buff.append("<tr><td>In Floodway?</td><td> <b>No</b></td></tr>");
		else
			buff.append("<tr><td>In Floodway?</td><td> <b>Yes</b></td></tr>");
		
		//closest LOMA case
		if(site.getCaseLink() != null)
			buff.append(String.format("<tr><td>Closest LOMA Case</td><td> <b>%s</b></td></tr>",site.getCaseLink()));
		
		//Closest Floodplain distance
		if(site.getDistanceToFlood() != -9999)
			buff.append(String.format("<tr><td>Closest Floodplain Distance</td><td> <b>%.0f ft</b></td></tr>",site.getDistanceToFlood()));
		
		//Closest Floodplain elevation
		if(site.getBaseFloodElevation() >= 0)
			buff.append(String.format("<tr><td>Closest Floodplain Elevation</td><td> <b>%.0f ft</b></td></tr>",site.getBaseFloodElevation()));
		
		// FEMA Digital Data Current As Of
		String tempDate = mainReport.getFieldValue("FIRM Effective Date");
		// Only the text before the first space is kept, as with the community dates. The marker is
		// left whole, because splitting it at its space would leave only "Not".
		if( !tempDate.equals("Not Available*") )
			tempDate = tempDate.split(" ")[0];
		buff.append(String.format("<tr><td>FEMA Digital Data Current As Of</td><td> <b>%s</b></td></tr>",escapeHtml(tempDate)));
		
		// Initial FIRM Date
		buff.append(String.format("<tr><td>Initial FIRM Date</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("FIRM Date"))));
		
		// Initial FHBM Date
		buff.append(String.format("<tr><td>Initial FHBM Date</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("FHBM Date"))));
		
		// Printed Effective Map Date
		buff.append(String.format("<tr><td>Printed Effective Map Date</td><td> <b>%s</b></td></tr>",escapeHtml(communityReport.getFieldValue("Effective Map Date"))));

		buff.append("</tbody>");	

		//location section
		buff.append("<tbody><tr><td colspan='2'><a href=\"#\" onclick=\"toggleItem('location')\">Other Location Information</a></td></tr></tbody>");
		buff.append("<tbody id=\"location\">");
		
		// Location Name
		buff.append(String.format("<tr><td>Location Name</td><td> <b>%s</b></td></tr>", escapeHtml(site.getName())));
		
		// Coordinates
		buff.append(String.format("<tr><td>Location Coordinates</td><td><b>%f,%f</b></td></tr>", site.getLatitude(), site.getLongitude()));
		
		// Quadrangle Map Name
		buff.append(String.format("<tr><td>USGS Quadrangle Map Name</td><td> <b>%s</b></td></tr>",escapeHtml(mainReport.getFieldValue("Quad Name"))));
		
		// Watershed Name
		buff.append(String.format("<tr><td>USGS Watershed (HUC)</td><td> <b>%s</b></td></tr>",escapeHtml(mainReport.getFieldValue("Watershed"))));
		
		// Ground elevation
		if(site.getGroundElevation() >= 0) {
			// Written only when getGroundElevation is non-negative, rounded to whole feet.
			buff.append(String.format("<tr><td>Ground Elevation</td><td> <b>%.0f ft</b></td></tr>",site.getGroundElevation()));
		}
		
		// Nearest flood gage
		buff.append(String.format("<tr><td>Closest Flood Gage</td><td> <b>%s</b></td></tr>",site.getNearestGage()));
		
		buff.append("</tbody>");
		buff.append("</table>");
		
		//Asterisk statement
		buff.append("<br>*  Data compiled from FEMA's National Flood Hazard Layer (NFHL) from paper maps into a digital format.  Report is only as accurate as the digital FEMA data.  It is possible that data in your community is available but not in the NFHL format and therefore not reported here.");
		
		//more information statement
		buff.append("For more information see <a href=\"http://www.fema.gov\">FEMA's website</a>, the <a href=\"http://www.floodsmart.gov\">Floodsmart website</a>, <a href=\"http://www.riverside-engineering.example\">Riverside Engineering's website</a>, or email us at: <a href=\"mailto:floodmap@riverside-engineering.example\">floodmap@riverside-engineering.example</a>.");
		
		//copyright statement
		buff.append("<br><br>&copy; Riverside Engineering, Inc. 2010-2011. All rights reserved.");
		
		//zillow statement
		buff.append("<br><br>The estimated home value in this report may have been obtained from:<br> &copy;Zillow, Inc. 2008. Use is subject to <a href=\"http://www.zillow.com/corp/Terms.htm\">Terms of Use</a>.  <a href=\"http://www.zillow.com/wikipages/What-is-a-Zestimate/\">What's a Zestimate?</a><br> <img src=\"http://www.zillow.com/widgets/GetVersionedResource.htm?path=/static/logos/Zillowlogo_150x40_rounded.gif\" width=\"150\" height=\"40\" alt=\"Zillow Real Estate Search\" /></body></html>");
		
		return buff.toString();
	}

	/**
	 * String.valueOf turns null into the text "null", and htmlEncode replaces characters such as
	 * <, >, & and quotes with entities, so markup characters in a value show as text.
	 */
	private static String escapeHtml(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

}
