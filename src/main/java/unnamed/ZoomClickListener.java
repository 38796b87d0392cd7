/*
 * Handles the callout's zoom button by hiding the content, centring the map on the shown item and
 * switching the zoom level.
 */
package unnamed;

import android.view.View;

import com.atkinsglobal.map.MapCallout;

public final class ZoomClickListener implements View.OnClickListener {
	private MapCallout callout;
	
	public ZoomClickListener(MapCallout callout) {
		this.callout = callout;
	}

	@Override
	public final void onClick(View v) {
		MapCallout.getContentLayout(this.callout).setVisibility(View.GONE);
		MapCallout.getMapView(this.callout).getController().setCenter(MapCallout.getCalloutData(this.callout).getPoint());
		
        // Above level 16 it zooms far out to 3; otherwise it zooms in to 17, so repeated presses
        // alternate.
        if (MapCallout.getMapView(this.callout).getZoomLevel() > 16)
        	MapCallout.getMapView(this.callout).getController().setZoom(3);
        else
        	MapCallout.getMapView(this.callout).getController().setZoom(17);
	}
}
