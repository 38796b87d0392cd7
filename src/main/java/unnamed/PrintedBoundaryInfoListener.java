/*
 * Long-pressing the attached view opens a dialog about printed map boundary data, built on each
 * press as a fixed HTML table of owner, link and description using the host's context.
 */
package unnamed;

import android.view.View;

final class PrintedBoundaryInfoListener implements View.OnLongClickListener {

    private MapSettingsDialog host;

    PrintedBoundaryInfoListener(MapSettingsDialog host) {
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
                + "Printed Map Boundary data are obtained from the Federal Emergency Management Agency's (FEMA)"
                + " National Flood Hazard Layer (NFHL).  These boundaries represent the extend of printed paper "
                + "Flood Insurance Rate Maps (FIRM) that may be ordered from FEMA's Map Service Center."
                + "</td></tr>"
                + "</table>",
                false, null);
        dlg.show();
        // False leaves the long press unconsumed, so the platform's own long-press handling still
        // runs.
        return false;
    }
}
