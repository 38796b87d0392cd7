/*
 * Handles the callout's delete button: it hides the callout content and asks for confirmation, and
 * only a Yes press goes on to remove the item.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.atkinsglobal.map.MapCallout;

public final class DeleteClickListener implements View.OnClickListener {
	/**
	 * Left package-visible so the confirm listener can reach the callout.
	 */
	MapCallout callout;
	
	public DeleteClickListener(MapCallout callout) {
		this.callout = callout;
	}

	@Override
	public final void onClick(View v) {
		MapCallout.getContentLayout(this.callout).setVisibility(View.GONE);

		new AlertDialog.Builder(FloodMapActivity.instance)
		.setMessage("Are you sure you want to delete?")
		.setNegativeButton("No", null)
		.setPositiveButton("Yes", new ConfirmDeleteListener(this))
		.show();
	}	
}
