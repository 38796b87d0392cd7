/*
 * Long-pressing the attached view opens a dialog describing Letter of Map Amendment point data,
 * given as a fixed HTML table of owner, link and explanation; a new dialog is made on every press.
 */
package unnamed;

import android.view.View;

final class LomaInfoListener implements View.OnLongClickListener {

    /**
     * Only its context is read, when a dialog is built.
     */
    private MapSettingsDialog host;

    LomaInfoListener(MapSettingsDialog host) {
        this.host = host;

    }

    @Override
    public final boolean onLongClick(View view) {
        ReportDialog dlg = new ReportDialog(host.context, "<table><tr><td>Owner:</td><td>Federal Emergency Management Agency (FEMA)</td></tr><tr>"
                + "<td>Link:</td>"
                + "<td>"
                + "<a href=\"http://www.fema.gov\">http://www.fema.gov</a>"
                + "</td>"
                + "</tr><tr>"
                + "<td>About:</td><td>"
                + "Letter of Map Amendment (LOMA) data are obtained from the Federal Emergency Management Agency's (FEMA) National Flood Hazard Layer (NFHL).  "
                + "LOMAs are smaller revisions to FEMA's Special Flood Hazard Areas (SFHA) typically covering a single lot where a surveyor has precicely measured "
                + "the structure elevation in comparison to the SFHA elevation.  The information is sent to FEMA and the resulting form and flood hazard zone result "
                + "can be seen by clicking these points on the FloodMap Mobile map."
                + "</td></tr>"
                + "</table>",
                false, null);
        dlg.show();                
        // False leaves the long press unconsumed, so the platform's own long-press handling still
        // runs after the dialog opens.
        return false;
    }
}
