/*
 * Cancels the dialog whose Ok button was pressed; the AddAddressListener passed in is not kept.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {

	CancelDialogListener(AddAddressListener addAddressListener) {
		// Do Nothing
	}

	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
	
}
