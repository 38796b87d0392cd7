/*
 * Answers the Yes button of the delete dialog by removing the callout's shown item through the
 * remover the callout holds, reaching the callout through the owning delete listener.
 */
package unnamed;

import android.content.DialogInterface;

import com.atkinsglobal.map.MapCallout;

final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
	private DeleteClickListener owner;
	
	ConfirmDeleteListener(DeleteClickListener deleteClickListener)
	{
		this.owner = deleteClickListener;
	}
	
	// Delete dialog's OK (positive) button, delete current pin
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MapCallout.getListener(this.owner.callout).removeItem(MapCallout.getCalloutData(this.owner.callout));
	}
}
