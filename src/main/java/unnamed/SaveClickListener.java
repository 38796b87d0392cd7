/*
 * Handles the callout's save button: it hides the callout content and activates the shown item
 * with the callout's context and map view.
 */
package unnamed;

import android.view.View;

import com.atkinsglobal.map.MapCallout;

public final class SaveClickListener implements View.OnClickListener {
	private MapCallout callout;
	
	public SaveClickListener(MapCallout callout) {
		this.callout = callout;
	}

	@Override
	public final void onClick(View v) {
		MapCallout.getContentLayout(this.callout).setVisibility(View.GONE);
		MapCallout.getCalloutData(this.callout).activate(MapCallout.getContext(this.callout), MapCallout.getMapView(this.callout));
	}
}
