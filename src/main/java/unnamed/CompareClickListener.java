/*
 * Starts a comparison of two checked pins in the dialog's address list. It gathers the checked
 * rows without duplicates, then hands the first two to two fresh FeatureReportLoader lookups that
 * report back to the dialog.
 */
package unnamed;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.pbsj.floodmap.R;

import java.util.ArrayList;
import java.util.List;

final class CompareClickListener implements OnClickListener {
	private ComparisonDialog dialog;
	private final Button compareButton;

	CompareClickListener(ComparisonDialog dialog, Button btnCompare) {
		this.dialog = dialog;
		this.compareButton = btnCompare;
	}

	public void onClick(View v) {
		ListView list = (ListView) dialog.findViewById(R.id.lstAddress);
		List<View> touchables = list.getTouchables();
		List<FloodSite> selected = new ArrayList<FloodSite>();
		for (int i = 0; i < touchables.size(); i++) {
			// Every touchable view in the list is cast to CheckBox, so the row layout must contain
			// no other touchable view.
			CheckBox chk = (CheckBox) touchables.get(i);
			int pos = list.getPositionForView(chk);
			if (chk.isChecked() && !selected.contains(dialog.locations.getPin(pos))) {
				selected.add(dialog.locations.getPin(pos));
			}
		}

		// With fewer than two distinct checked pins, only a toast is shown and no lookup starts.
		if (selected.size() < 2) {
			Toast t = Toast.makeText(v.getContext(),"Select 2 locations.", Toast.LENGTH_SHORT);
			t.show();
		} else {
			// loadCount is zeroed before either load starts, so onReportLoaded builds the report
			// on the second completion of this comparison.
			dialog.loadCount = 0;

			dialog.firstLookup = LayerConfig.createLayers();
			dialog.secondLookup = LayerConfig.createLayers();

			dialog.firstLocation = selected.get(0);
			dialog.firstLookup.load(LayerConfig.wmsUrl, dialog.firstLocation, dialog);

			dialog.secondLocation = selected.get(1);
			dialog.secondLookup.load(LayerConfig.wmsUrl, dialog.secondLocation, dialog);

			// The button stays disabled until ReportHandler shows the report.
			compareButton.setEnabled(false);
		}
	}

}
