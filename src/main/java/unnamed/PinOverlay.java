package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.atkinsglobal.map.MapCallout;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MapView.LayoutParams;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**********************************************
 * 
 * PinOverlay - draws points on the map
 *
 **********************************************/
public final class PinOverlay extends Overlay implements ItemRemover {
	private Bitmap icon;
	private List<MapPin> pins = new CopyOnWriteArrayList<MapPin>();
	private MapCallout callout;
	private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(5);
	private GeoPoint[] lastBounds;
	private double maxLatitude;
	private double minLatitude;
	private double maxLongitude;
	private double minLongitude;
	
	public final void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	
	@Override
	public final void removeItem(MapItem item) {
		pins.remove(item);
	}
	
	/**
	 * Below zoom 14 the pin list is emptied. Otherwise a change of viewport starts a background
	 * query into a new list, which the loop below draws while the query appends to it.
	 */
	public final boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow);

		// Pins are drawn only while the LOMA setting is on. Otherwise nothing is drawn, but true
		// is still returned.
		if(FloodMapActivity.instance.getSettings().getLoma()) {
			if (mapView.getZoomLevel() < 14) {
				// A new list is swapped in rather than cleared, so a loader still running keeps
				// filling the old one and those pins are not shown.
				pins = new CopyOnWriteArrayList<MapPin>();
			} else {
				Projection p = mapView.getProjection();
				GeoPoint[] bounds = new GeoPoint[] { p.fromPixels(0, 0), p.fromPixels(canvas.getWidth(),  canvas.getHeight())};
				
				boolean newBounds = false;
				
				if (lastBounds == null)
				{
					newBounds = true;
				} else {
					// Any pan or zoom changes a corner in microdegrees and triggers a fresh query.
					if (lastBounds[0].getLatitudeE6() != bounds[0].getLatitudeE6() ||
						lastBounds[1].getLatitudeE6() != bounds[1].getLatitudeE6() ||
						lastBounds[0].getLongitudeE6() != bounds[0].getLongitudeE6() ||
						lastBounds[1].getLongitudeE6() != bounds[1].getLongitudeE6()) {
						
						newBounds = true;
					}
				}
				
				if (newBounds) {
					GeoPoint[] boundingBox = new GeoPoint[] { mapView.getProjection().fromPixels(0, 0), mapView.getProjection().fromPixels(mapView.getWidth(),  mapView.getHeight())};
					
														
					// The top-left pixel gives the west longitude and the bottom-right pixel gives
					// the east.
					minLongitude = boundingBox[0].getLongitudeE6() / 1E6;
					minLatitude = boundingBox[1].getLatitudeE6() / 1E6;
					maxLongitude = boundingBox[1].getLongitudeE6() / 1E6;
					maxLatitude = boundingBox[0].getLatitudeE6() / 1E6;
					LomaFeatureLoader loader = new LomaFeatureLoader();
					// The loader appends into a new list from an executor thread, so the pins of
					// the last view are not kept twice; a loader still running fills its old list.
					pins = new CopyOnWriteArrayList<MapPin>();
					loader.features = pins;
					loader.minLongitude = minLongitude;
					loader.minLatitude = minLatitude;
					loader.maxLongitude = maxLongitude;
					loader.maxLatitude = maxLatitude;
					executor.execute(loader);
					
					lastBounds = bounds;
				}
			}
			
			for (int i = 0; i < pins.size(); i++) {
				MapPin pin = pins.get(i);
				
				Point pt = new Point();
				// The icon must be set before any pin is drawn; a null icon throws here.
				int width = icon.getWidth();
				int height = icon.getHeight();
				
				mapView.getProjection().toPixels(pin.getPoint(), pt);
				
				// Icons hang above their point, so this test lets a pin just off the left or top
				// edge still show.
				if ((pt.x >= -width)  && (pt.x <= canvas.getWidth()) && (pt.y >= -height ) && (pt.y <= canvas.getHeight()))
				{
					// Anchors the icon's bottom centre on the point: a 32x32 icon at (100, 200) is
					// drawn from (84, 168).
					canvas.drawBitmap(icon, pt.x - (width / 2), pt.y - height, null);
				}
			}
		}
		
		return true;
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent e, MapView mapView) {
		// On a tap release, the first pin whose icon rectangle contains the touch opens the shared
		// callout. A tap on no pin hides it; hidden pins, with the LOMA setting off, are not hit.
		int x = (int)e.getX();
		int y = (int)e.getY();
		boolean found = false;
		
		if (e.getAction() == MotionEvent.ACTION_UP)
		{
			for (int i = 0; i < pins.size() && FloodMapActivity.instance.getSettings().getLoma(); i++) {
				MapPin item = pins.get(i);
				Point pt = new Point();
				mapView.getProjection().toPixels(item.getPoint(), pt);
								
				if ((x < (pt.x + (icon.getWidth() / 2))) && (x > (pt.x - (icon.getWidth() / 2))) && (y < (pt.y)) && (y > (pt.y - icon.getHeight())))
				{
					WindowManager windowManager = (WindowManager) FloodMapActivity.instance.getSystemService(Context.WINDOW_SERVICE);
					
					if(windowManager.getDefaultDisplay().getOrientation() == Surface.ROTATION_0)
					{
					//if the phone is in portrait, i want it to do a little slide animation
					mapView.getController().animateTo(item.getPoint());
					}
					            
					found = true;
					int offset = this.icon.getHeight();
					boolean update = true;
					
					// The callout is created and added to the map once. Later taps only move it by
					// giving it new layout params.
					if (callout == null) {
						callout = new MapCallout(mapView.getContext(), offset, mapView);
						update = false;
					}
					
					callout.setVisibility(View.GONE);
					callout.setData(item, this);
					
					LayoutParams params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, item.getPoint(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );
					params.mode = LayoutParams.MODE_MAP;
					
					callout.setVisibility(View.VISIBLE);
	
					if ( update ) {
						callout.setLayoutParams( params );
					} else {
						mapView.addView( callout, params );
					}
					break;
				}
			}
			if (!found && callout != null) {
				if (callout.isShown())
					callout.setVisibility(View.GONE);
			}		}
		
		// Passing the event on lets the map still pan and zoom.
		return super.onTouchEvent(e, mapView);
	}
}
