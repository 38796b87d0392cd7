/*
 * Shows an information dialog about flood hazard structure data when the attached view is
 * long-pressed; the text is a fixed HTML table of owner, link and description, and a new dialog is
 * built from the host's context on each press.
 */
package unnamed;

import android.view.View;

final class FloodStructureInfoListener implements View.OnLongClickListener {

    private MapSettingsDialog host;

    FloodStructureInfoListener(MapSettingsDialog host) {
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
                + "Flood hazard structure data are obtained from the Federal Emergency Management Agency (FEMA).  "
                + "These data represent flood hazard structures such as "
                + "levees that also appear on the printed paper Flood Insurance Rate Maps (FIRM)."
                + "</td></tr>"
                + "</table>",
                false, null);
        dlg.show();
        // False leaves the long press unconsumed, so the platform's own long-press handling still
        // runs.
        return false;
    }
}
