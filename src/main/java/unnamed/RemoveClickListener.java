/*
 * Opens a Yes/No confirmation. Only Yes proceeds, through a RemoveConfirmListener that reaches the
 * comparison dialog through this listener's field.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;

final class RemoveClickListener implements OnClickListener {
	ComparisonDialog dialog;

	RemoveClickListener(ComparisonDialog dialog) {
		this.dialog = dialog;
	}

	// Asks before removing; "Yes" removes the checked locations.
	public void onClick(View v) {
		new AlertDialog.Builder(dialog.context)
		.setMessage("Remove the selected locations?")
		.setNegativeButton("No", null)
		.setPositiveButton("Yes", new RemoveConfirmListener(this))
		.show();
	}

}
