/*
 * Long-pressing the attached view opens a dialog about stream gage data, built on each press from
 * the host's context as a fixed HTML table of owner, link and description.
 */
package unnamed;

import android.view.View;

final class StreamGageInfoListener implements View.OnLongClickListener {

    private MapSettingsDialog host;

    StreamGageInfoListener(MapSettingsDialog host) {
        this.host = host;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Unlike the address shown in the other info dialogs, this link's visible text is the
        // owner's name.
        ReportDialog dlg = new ReportDialog(host.context, "<table><tr>"
                + "<td>Owner:</td><td>United States Geologic Survey (USGS)</td></tr><tr>"
                + "<td>Link:</td>"
                + "<td>"
                + "<a href=\"http://www.usgs.gov\">United States Geologic Survey (USGS)</a>"
                + "</td>"
                + "</tr><tr>"
                + "<td>About:</td><td>"
                + "Stream gage data are obtained from the United States Geological Survey (USGS).  "
                + "The gages continuously measure water height for flooding sources across the Nation and can be "
                + "predictors of immenent flooding as the water height reaches flood stage."
                + "</td></tr>"
                + "</table>",
                false, null);
        dlg.show();
        // False leaves the long press unconsumed, so the platform's own long-press handling still
        // runs.
        return false;
    }
}
