/*
 * Long-pressing the attached view opens a dialog about Q3 floodplain data, built on each press
 * from the host's context as a fixed HTML table of owner, link and an explanation of what the data
 * is suited for.
 */
package unnamed;

import android.view.View;

final class Q3FloodplainInfoListener implements View.OnLongClickListener {

    private MapSettingsDialog host;

    Q3FloodplainInfoListener(MapSettingsDialog host) {
        this.host = host;
    }

    @Override
    public final boolean onLongClick(View view) {
        // The link cell shows the full address as its visible text as well as its target.
        ReportDialog dlg = new ReportDialog(host.context, "<table><tr>"
                + "<td>Owner:</td><td>Federal Emergency Management Agency (FEMA)</td></tr><tr>"
                + "<td>Link:</td>"
                + "<td>"
                + "<a href=\"http://www.msc.fema.gov/webapp/wcs/stores/servlet/info?storeId=10001&catalogId=10001&langId=-1&content=productQ3FAQ&title=Q3%20FAQ&parent=productInfo&parentTitle=Product%20Information\">http://www.msc.fema.gov/webapp/wcs/stores/servlet/info?storeId=10001&catalogId=10001&langId=-1&content=productQ3FAQ&title=Q3%20FAQ&parent=productInfo&parentTitle=Product%20Information</a>"
                + "</td>"
                + "</tr><tr>"
                + "<td>About:</td><td>"
                + "Q3 floodplain data are obtained from the Federal Emergency Management Agency (FEMA).  "
                + "These data represent the general location of flood hazards for planning and marketing purposes"
                + " but are not suitable for detailed flood hazard analysis.  They are provided here to fill digital "
                + "gaps in FEMA's National Flood Hazard Layer (NFHL) which superceeds all Q3 data."
                + "</td></tr>"
                + "</table>",
                false, null);
        dlg.show();
        // False leaves the long press unconsumed, so the platform's own long-press handling still
        // runs after the dialog opens.
        return false;
    }
}
