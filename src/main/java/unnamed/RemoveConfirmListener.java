package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pbsj.floodmap.R;

import java.util.List;

final class RemoveConfirmListener implements DialogInterface.OnClickListener {
	private RemoveClickListener owner;

	RemoveConfirmListener(RemoveClickListener removeClickListener) {
		owner = removeClickListener;
	}

	public void onClick(DialogInterface dialog, int id) {
		ListView list = (ListView) owner.dialog.findViewById(R.id.lstAddress);
		List<View> touchables = list.getTouchables();
		// Walks from the last row up, so a removal leaves the positions still to come unchanged.
		for (int i = touchables.size() - 1; i >= 0; i--) {
			CheckBox chk = (CheckBox) touchables.get(i);
			int pos = list.getPositionForView(chk);
			if (chk.isChecked()) {
				owner.dialog.locations.removePinAt(pos);
			}
		}
		list.setAdapter(new ArrayAdapter<FloodSite>(owner.dialog.context, R.layout.list_view, owner.dialog.locations.getPins()));
	}

}
