/*
 * Centers the map on the first checked pin in the dialog's list, zooms to level 16 and closes the
 * dialog; with nothing checked, it shows a short toast instead.
 */
package unnamed;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.pbsj.floodmap.R;

import java.util.List;

final class UseCurrentListener implements OnClickListener {
	private ComparisonDialog dialog;

	UseCurrentListener(ComparisonDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(View v) {
		ListView list = (ListView) dialog.findViewById(R.id.lstAddress);
		List<View> touchables = list.getTouchables();

		for (int i = 0; i < touchables.size(); i++) {
			// Every touchable view is treated as a row checkbox, the same as in
			// CompareClickListener.
			CheckBox chk = (CheckBox) touchables.get(i);
			int pos = list.getPositionForView(chk);
			if (chk.isChecked()) {
				dialog.mapView.getController().setCenter(dialog.locations.getPin(pos).getPoint());
				dialog.mapView.getController().setZoom(16);
				dialog.dismiss();
				return;
			}
		}
		Toast t = Toast.makeText(v.getContext(), "Nothing Selected", Toast.LENGTH_SHORT);
		t.show();
	}

}
