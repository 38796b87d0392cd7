/*
 * Keeps a list of flood-site markers, draws each with the shared icon and turns taps into callouts
 * or new sites. On a tap release, onTouchEvent either opens the reused callout for the first site
 * whose icon contains the tap or, once geocodeOnTap is set, reverse-geocodes the tap into a new
 * site and clears the flag, so one site is added per request. removeItem lets the callout delete a
 * site.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/******************************************************
 * 
 * MarkerOverlay - draws pins
 * 
 ******************************************************/
public final class MarkerOverlay extends Overlay implements ItemRemover {
	private ArrayList<FloodSite> pins;	
	private Bitmap icon;
	private MapCallout callout;
	
	/**
	 * When true, the next tap release adds a site at the tap instead of testing existing icons; it
	 * resets itself after that tap.
	 */
	public boolean geocodeOnTap = false;
	
	public MarkerOverlay() {
		this.pins = new ArrayList<FloodSite>();
	}
	
	public final void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	
	public final FloodSite[] getPins() {
		// Returns an array snapshot, so later additions or removals do not show in it.
		return this.pins.toArray(new FloodSite[this.pins.size()]);
	}
	
	public final void addPin(FloodSite pin) {
		this.pins.add(pin);
	}
	
	public final void removePinAt(int index) {
		// An index past the end is ignored; a negative one still reaches ArrayList.remove and
		// throws.
		if(index < this.pins.size())
			this.pins.remove(index);
	}
	
	@Override
	public final void removeItem(MapItem item) {
		pins.remove(item);
	}
	
	public final FloodSite getPin(int index) {
		return this.pins.get(index);
	}


	public final boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		super.draw(canvas, mapView, shadow);				
				
		for (int i=0; i<pins.size(); i++)
		{
			FloodSite fs = this.pins.get(i);
			
			Point pt = new Point();
			mapView.getProjection().toPixels(fs.getPoint(), pt);
				
			//Draw the icon on the canvas
			if (this.icon != null)
				canvas.drawBitmap(this.icon,pt.x-(icon.getWidth()/2),pt.y-(icon.getHeight()),null);
		}
		// Returning true asks the map to draw this overlay again right away.
		return true;
	}
	
	public final void hideCallout() {
		if (this.callout != null) {
			this.callout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent e, MapView mapView) {
		int x = (int)e.getX();
		int y = (int)e.getY();
		boolean found = false;
		
		if (e.getAction() == MotionEvent.ACTION_UP)
		{
			if (!this.geocodeOnTap) {	
				for (int i=0; i<pins.size(); i++) {
					FloodSite fs = this.pins.get(i);
					Point pt = new Point();				
					mapView.getProjection().toPixels(fs.getPoint(), pt);
					
					//if it is within the icon bounds then show the popup!!!
					if ((x < (pt.x + (icon.getWidth() / 2))) &&
						(x > (pt.x - (icon.getWidth() / 2))) &&
						(y < (pt.y)) && 
						(y > (pt.y - icon.getHeight())))	
					{
						WindowManager windowManager = (WindowManager) FloodMapActivity.instance.getSystemService(Context.WINDOW_SERVICE);
			            if(windowManager.getDefaultDisplay().getOrientation() == Surface.ROTATION_0)
			            {
			            	//if the phone is in portrait, i want it to do a little slide animation
			            	mapView.getController().animateTo(fs.getPoint());
			            }
			            
						found = true;
						int offset = this.icon.getHeight();
						boolean update = true;
						
						// One callout is created and added to the map on the first hit; later hits
						// only move it with new layout parameters, so the view is never added
						// twice.
						if (callout == null) {
							callout = new MapCallout(mapView.getContext(), offset, mapView);
							update = false;
						}
						
						callout.setVisibility(View.GONE);
						callout.setData(fs, this);
						LayoutParams params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, fs.getPoint(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );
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
				// A tap on no icon hides an open callout.
				if (!(found) && callout != null) {
					if (callout.isShown())
						callout.setVisibility(View.GONE);
				}
			} else {
				GeoPoint geoPoint = mapView.getProjection().fromPixels(x,y);
				List<Address> addresses = null;
				try {
					// Asks for at most one address for the tap's latitude and longitude; a
					// geocoder failure is logged and treated as no address.
					addresses = FloodMapActivity.instance.getGeocoder().getFromLocation((geoPoint.getLatitudeE6() / 1E6), (geoPoint.getLongitudeE6() / 1E6), 1);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				if (addresses != null && addresses.size() > 0)
				{
					Address addy = addresses.get(0);
					String address = "";
					
					// Address lines are joined with commas, so lines A and B give "A, B".
					for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
					{
						if (i == 0)
							address = addresses.get(0).getAddressLine(i);
						else
							address += ", " + addresses.get(0).getAddressLine(i);
					}
					
					if (address == "")
						address = addy.getFeatureName();
					
					FloodSite fs = new FloodSite(geoPoint, address);
					fs.setAddress(address);
					String zip = addy.getPostalCode();
					
					if (zip != null)
						fs.setZipCode(zip);
					
					this.pins.add(fs);
				} else {
					// Without an address the site is still added, under a fixed label.
					FloodSite fs = new FloodSite(geoPoint, "My Flood Location");
					this.pins.add(fs);
				}
										
				// The map centres on the new site in both branches.
				mapView.getController().setCenter(geoPoint);
				this.geocodeOnTap = false;
			}
		}
		
		return super.onTouchEvent(e, mapView);
	}
}
