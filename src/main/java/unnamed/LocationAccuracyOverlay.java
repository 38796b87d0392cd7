/*
 * Draws the user's location on a map, first through MyLocationOverlay's own drawing. Once that has
 * thrown, it switches for the rest of the overlay's life to a drawing of its own: an outlined,
 * lightly filled circle sized by the fix's accuracy, with an icon centred on the position. The
 * paint, icon and reusable points are created on the first fallback draw and kept in fields.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

public final class LocationAccuracyOverlay extends MyLocationOverlay {
	private Drawable icon;
	private int iconWidth;
	private int iconHeight;
	private Paint paint;
	private Point centerPoint;
	private Point accuracyPoint;
	// set once the built-in drawing has failed; the location is then drawn here
	private boolean fallbackActive = false;
	public LocationAccuracyOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}

	@Override
	protected final void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		
		// After the first exception the built-in drawing is skipped on every later frame.
		if (!fallbackActive) {
			try {
				super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
			} catch (Exception e) {
		        	fallbackActive = true;
			}
		}
		if (fallbackActive) {
		    // A null icon means the drawing objects do not exist yet; they are created once and
		    // reused on every later frame.
		    if (icon == null) {
			    paint = new Paint();
			    paint.setAntiAlias(true);
			    paint.setStrokeWidth(2.0f);
			    icon = mapView.getContext().getResources().getDrawable(com.pbsj.floodmap.R.drawable.mylocation);
			    iconWidth = icon.getIntrinsicWidth();
			    iconHeight = icon.getIntrinsicHeight();
			    centerPoint = new Point();
			    accuracyPoint = new Point();
		    }
	
		    Projection projection = mapView.getProjection();
		    double latitude = lastFix.getLatitude();
		    double longitude = lastFix.getLongitude();
		    float accuracy = lastFix.getAccuracy();
		
		    float[] result = new float[1];
		    // This gives the metres spanned by one degree of longitude at the fix's latitude:
		    // about 111 km at the equator, and fewer toward the poles.
		    Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
		    float longitudeLineDistance = result[0];
		
		    // Dividing the accuracy in metres by that span gives degrees, so 100 m at the equator
		    // is about 0.0009 degrees. A point that far west, in the microdegrees GeoPoint
		    // expects, projects to a pixel whose horizontal gap from the centre is the radius.
		    GeoPoint leftGeo = new GeoPoint((int)(latitude  *1e6), (int)((longitude - accuracy / longitudeLineDistance) * 1e6));
		    projection.toPixels(leftGeo, accuracyPoint);
		    projection.toPixels(myLocation, centerPoint);
		    int radius = centerPoint.x - accuracyPoint.x;
		
		    paint.setColor(0xFF6666FF);
		    paint.setStyle(Paint.Style.STROKE);
		    canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
		
		    // The same colour with alpha 0x18 makes the fill mostly transparent under the outline.
		    paint.setColor(0x186666FF);//blue
		    paint.setStyle(Paint.Style.FILL);
		    canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
		
		    // Half the intrinsic size on each side centres the icon on the location.
		    icon.setBounds(centerPoint.x - (iconWidth/2), centerPoint.y - (iconHeight/2), centerPoint.x + (iconWidth/2), centerPoint.y + (iconHeight/2));
		    icon.draw(canvas);
		}
	}
}
