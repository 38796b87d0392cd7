/*
 * Removes every checked row's pin from the dialog's overlay once the user confirms, then rebinds
 * the address list to the remaining pins.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pbsj.floodmap.R;

final class RemoveConfirmListener implements DialogInterface.OnClickListener {
	private RemoveClickListener owner;

	RemoveConfirmListener(RemoveClickListener removeClickListener) {
		owner = removeClickListener;
	}

	public void onClick(DialogInterface dialog, int id) {
		ListView list = (ListView) owner.dialog.findViewById(R.id.lstAddress);
		// Walks the rows from the last up, so a removal leaves the positions still to come unchanged.
		for (int i = list.getChildCount() - 1; i >= 0; i--) {
			// Only rows that currently have views, i.e. the visible ones, are examined.
			CheckBox chk = (CheckBox) list.getChildAt(i);
			int pos = list.getPositionForView(chk);
			if (chk.isChecked()) {
				owner.dialog.locations.removePinAt(pos);
			}
		}
		// A new adapter makes the list show the pins left after the removals.
		list.setAdapter(new ArrayAdapter<FloodSite>(owner.dialog.context, R.layout.list_view, owner.dialog.locations.getPins()));
	}

}
