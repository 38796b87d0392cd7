/*
 * Fetches a WMS GetFeatureInfo report for a small box around one site and copies matching values
 * into a list of configured fields. Callers add fields with addField and set their name, layer and
 * sourceKey, then call load, which stores the site, URL and listener and starts run on a new
 * thread. run builds the request from the fields' layers, reads the plain-text reply, groups its
 * key=value lines into records per table, and writes matching record values into the fields before
 * notifying the listener. getFieldValue then reads the results by display name. The SAX callbacks
 * fill the same fields when a SAX parser is driven with this object as handler.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads a single feature report from a WMS GetFeatureInfo request.
 */
public final class FeatureReportLoader extends DefaultHandler implements Runnable {

    public String reportTitle;
    public boolean finished;
    private String baseUrl;
    /**
     * Site whose latitude and longitude centre the query box built in run.
     */
    private FloodSite center;
    /**
     * Fields in the order added; run and the SAX callbacks both write their value members in
     * place.
     */
    private ArrayList<ReportField> fields = new ArrayList<ReportField>();
    /**
     * Field that receives element text in characters; chosen in startElement.
     */
    private ReportField currentField;
    /**
     * May be null; when set it is called once at the end of every run.
     */
    private LoadListener listener;

    @Override
    public final void characters(final char[] ch, final int start, final int length) throws SAXException {
        // Each call overwrites value instead of appending, so text delivered in several pieces
        // keeps only the last piece.
        if (currentField != null) {
            if (length > 0) {
                currentField.value = new String(ch, start, length);
            }
        }
        super.characters(ch, start, length);
    }

    @Override
    public final void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // currentField is not reset here; text after an end tag still goes to it until the next
        // startElement.
        super.endElement(uri, localName, qName);
    }

    @Override
    public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        // Attributes of a FIELDS element are matched by local name, ignoring case, against every
        // field's sourceKey; names starting with an underscore are skipped.
        if ("FIELDS".equals(localName)) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String value = attributes.getValue(i);
                String name = attributes.getLocalName(i);
                if (!name.startsWith("_")) {
                    // Every matching field gets the value, so fields sharing a sourceKey receive
                    // the same one.
                    for (int x = 0; x < fields.size(); x++) {
                        if (fields.get(x).sourceKey.equalsIgnoreCase(name)) {
                            fields.get(x).value = value;
                        }
                    }
                }
            }
        }
        // Reset first so an element with no matching field stops text going to the previous one;
        // when several fields match the qualified name, the last in the list wins.
        this.currentField = null;
        for (int x = 0; x < fields.size(); x++) {
            ReportField f = fields.get(x);
            if (f.sourceKey.equalsIgnoreCase(qName)) {
                currentField = f;
            }
        }
        super.startElement(uri, localName, qName, attributes);
    }

    /**
     * Get the report value of a field.
     *
     * @param name The display name of the field
     * @return Report value, or "Not Available*" if the field is unknown, empty or has no value.
     */
    public final String getFieldValue(String name) {
        // The last field whose display name matches, ignoring case, is kept, so a later duplicate
        // name hides an earlier one.
        ReportField r = null;
        for (int x = 0; x < fields.size(); x++) {
            r = (fields.get(x).name.equalsIgnoreCase(name))
                    ? fields.get(x) : r;
        }
        return (r == null || r.value == null || r.value.equalsIgnoreCase(""))
                ? "Not Available*" : r.value;
    }

    /**
     * Add an empty field to the report.
     *
     * @return Reference to the ReportField added.
     */
    public final ReportField addField() {
        // The returned field starts with null name, layer and sourceKey; set them before load,
        // since run calls methods on layer and sourceKey and getFieldValue on name.
        ReportField r = new ReportField(this);
        fields.add(r);
        return r;
    }

    /**
     * Load the report around the specified site on a new thread.
     *
     * @param url Url of the map server without the request parameters.
     * @param center Site to query around.
     * @param listener Notified when loading has finished, may be null.
     */
    public final void load(String url, FloodSite center, LoadListener listener) {
        this.center = center;
        this.baseUrl = url;
        this.listener = listener;
        // Returns at once; values are filled on the new thread and the listener is the only
        // completion signal, so read results after onReportLoaded.
        new Thread(this).start();
    }

    @Override
    public final void run() {
        String urlString;
        URL url = null;
        try {
            // Comma-separated layer list with repeats skipped. For example, layers "a", "b", "a" give
            // "a,b".
            String layers = "";
            for (int x = 0; x < fields.size(); x++) {
                ReportField field = fields.get(x);
                String layerName = field.layer;                
                // Wrapping both sides in commas matches whole names only, so an already listed
                // "ab" does not hide "a".
                if (!("," + layers + ",").contains("," + layerName + ","))  {
                    layers += (layers.equals("") ? "" : ",") + layerName;
                }
            }
            // The box is the site plus or minus fixed offsets in degrees, so it is centred on the
            // site; x=180, y=240 in the request is the middle of its 360 by 480 pixel image, which
            // queries that centre.
            double minLat = center.latitude - 0.00908506182709;
            double minLon = center.longitude - 0.00772476196289;
            double maxLat = center.latitude + 0.00908506182709;
            // Locale.US keeps a dot as decimal separator and %f gives six decimals, e.g. latitude
            // 30.0 gives minLat 29.990915; BBOX lists longitude before latitude, as EPSG:4326 in
            // WMS 1.1.1 expects.
            double maxLon = center.longitude + 0.00772476196289;
        //EPSG:4326
            urlString = baseUrl  + String.format(Locale.US, "?REQUEST=GetFeatureInfo&SERVICE=WMS&VERSION=1.1.1&STYLES=&INFO_FORMAT=text/html&SRS=EPSG:4326&QUERY_LAYERS=%s&LAYERS=%s&x=180&y=240&WIDTH=360&HEIGHT=480&BBOX=%f,%f,%f,%f&FEATURE_COUNT=100", layers, layers, minLon, minLat, maxLon, maxLat);
            // Spaces, e.g. in layer names, become %20: "my layer" turns into "my%20layer".
            String[] parts = urlString.split(" ");
            urlString = "";
            for (int x = 0; x < parts.length; x++) {
                urlString += (x == 0) ? parts[x] : "%20" + parts[x];
            }
            url = new URL(urlString);
        } catch (Exception x) {
            Log.e("loadReport", x.getMessage());
        }
        
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            InputStream in = connection.getInputStream();
            try {
                // The whole body is read into memory first, then reread line by line.
                String data = readStream(in);
                BufferedReader reader = new BufferedReader(new StringReader(data));
                List<Hashtable<String, String>> dataSet = new ArrayList<Hashtable<String, String>>();
                // Name of the table whose lines are being read; empty until the first table:
                // header, so pairs before that header are dropped when it resets record.
                String table = "";
                String line = reader.readLine();
                Hashtable<String, String> record = new Hashtable<String, String>();
                while (line != null) {                                             
                    // A table: header closes the previous table: its last record is added and its
                    // rows are applied to fields before the new table starts.
                    if (line.startsWith("table:")) {
                        if (!table.equalsIgnoreCase("")) {
                            // Hashtable equality compares contents, so a record identical to one
                            // already collected is not added twice.
                            if(dataSet.contains(record) == false) {
                                dataSet.add(record);
                            }
                            for (int x = 0; x < fields.size(); x++) {
                                ReportField field = fields.get(x);
                                // A field takes part when its layer contains the table name as a
                                // substring; its sourceKey must have the form prefix:column, and
                                // only the part after the first colon is looked up in each row. A
                                // sourceKey without a colon throws and ends parsing through the
                                // inner catch.
                                if (field.layer.contains(table)) {
                                    Iterator<Hashtable<String, String>> j = dataSet.iterator();                                                              
                                    while (j.hasNext()){                                       
                                        Hashtable<String, String> row = j.next();
                                        String[] cols = field.sourceKey.split(":");
                                        // Rows are scanned in order and each match overwrites the
                                        // value, so the last matching row wins.
                                        if (row.containsKey(cols[1]) == true) {
                                            // Rows from any other table count whenever they hold
                                            // the column.
                                            if (!table.equalsIgnoreCase("s_firm_pan") || "COUNTYWIDE, PANEL PRINTED".equalsIgnoreCase(row.get("panel_typ"))) {
                                                //firm panels only count when printed countywide
                                                field.value = row.get(cols[1]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The name is the text between the first and second colon, e.g.
                        // "table:s_firm_pan" gives "s_firm_pan".
                        table = line.split(":")[1];
                        dataSet = new ArrayList<Hashtable<String, String>>(); 
                        record = new Hashtable<String, String>();
                    } else {
                        // Only lines with exactly one = are used, e.g. "zone = AE" gives key zone
                        // and value AE; "a=b=c" and "key=" split into other counts and are
                        // ignored, as are values spelled null.
                        String[] parts = line.split("=");
                        String key = "";
                        String val = "";
                        if (parts.length == 2) {
                            key = parts[0].trim();
                            val = parts[1].trim();
                            if (!val.equalsIgnoreCase("null")) {
                                // A key already in the current record starts a new row: "a=1",
                                // "b=2", "a=3" yield rows {a=1, b=2} and {a=3}.
                                if (record.containsKey(key)){
                                    dataSet.add(record);
                                    record = new Hashtable<String, String>();
                                }
                                record.put(key, val);
                            }
                        }   
                    }
                    line = reader.readLine();
                }
                // The final table has no following header, so its rows are applied here; record is
                // empty only when that table had no usable pairs.
                if (record.size() > 0) {
                    if (dataSet.contains(record) == false) {
                        dataSet.add(record);
                    }
                    for (int x = 0; x < fields.size(); x++) {
                        ReportField field = fields.get(x);
                        if (field.layer.contains(table)) {                                
                            Iterator<Hashtable<String, String>> j = dataSet.iterator();                            
                            while (j.hasNext()) {                                
                                Hashtable<String, String> row = j.next();
                                String[] cols = field.sourceKey.split(":");
                                if (row.containsKey(cols[1]) == true) {
                                    if (!table.equalsIgnoreCase("s_firm_pan") || "COUNTYWIDE, PANEL PRINTED".equalsIgnoreCase(row.get("panel_typ"))) {
                                        //firm panels only count when printed countywide
                                        field.value = row.get(cols[1]);
                                    }
                                }   
                            }
                        }                            
                    }
                }
                reader.close();
                in.close();
            } catch (Exception e) {e.printStackTrace();}
            // Logged whether or not parsing succeeded, since the inner catch only prints the
            // error.
            Log.v("loadReport", url.toString());
        } catch (Exception x) {
            // Also a URL that could not be made above, so the listener is still called.
            Log.e("loadReport", x.getMessage());
        }
        // Called after a logged error or a parse error too, so the listener cannot tell success
        // from failure.
        if (listener != null) {
            listener.onReportLoaded();
        }        
    }

    /**
     * Convert stream to string.
     *
     * @param is InputStream to convert
     * @return String containing the data of the stream.
     */
    private static String readStream(InputStream is) throws IOException {
        // Joins lines with "\r\n" and closes the stream. A read error is thrown on, so no part of
        // the text is taken for the whole.
        BufferedReader reader;
        StringBuilder sb;
        reader = new BufferedReader(new InputStreamReader(is));
        sb = new StringBuilder();
        String line;
        try {
            line = reader.readLine();
            while (line != null) {
                // Lines are rejoined with "\r\n"; the BufferedReader in run strips these again, so
                // a body "a\nb" is read back as lines a and b.
                sb.append(line + "\r\n");
                line = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                // The caller's stream is closed here; run closes it again after parsing.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
