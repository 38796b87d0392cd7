/*
 * Shows gage markers on the map and lets a tap open a callout for one. When the visible corners
 * move, draw builds a box query and hands this overlay to a thread pool. run then adds NWS and
 * USGS gages to items, skipping ids already held, and starts each new NWS report's own download on
 * the same pool, whose floodLevel picks the drawn icon. The query field is shared between the two
 * threads: draw schedules a refresh only while query is empty, and run empties it when done.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.atkinsglobal.map.MapCallout;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Draws gage icons at zoom 12 and above while the default layer setting is on. The gage list is
 * refreshed from the local database on a pool thread when the view moves; the list is safe to read
 * on the UI thread while that thread adds to it.
 */
public final class GageOverlay extends Overlay implements ItemRemover, Runnable {
	/**
	 * Replaced by a new empty list when the zoom drops below 12; removeItem drops a single entry.
	 */
	private List<GageReport> items;
	/**
	 * Indexed by GageReport.floodLevel, which ranges over 0 to 5, so six bitmaps are needed, set
	 * before the first draw.
	 */
	private Bitmap[] icons;
	private ScheduledThreadPoolExecutor executor;
	/**
	 * Top-left and bottom-right corners seen when the last refresh was scheduled.
	 */
	private GeoPoint[] lastBounds;
	
	public final void setIcons(Bitmap[] icons) {
		this.icons = icons;
	}

	public GageOverlay() {
		this.items = new CopyOnWriteArrayList<GageReport>();
		// Runs both the refresh in run and the per-gage report downloads.
		this.executor = new ScheduledThreadPoolExecutor(5);
	}

	@Override
	public final void removeItem(MapItem item) {
		this.items.remove(item);
	}

	@Override
	public final boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		
		super.draw(canvas, mapView, shadow);
		
		if (FloodMapActivity.instance.getSettings().getDefaultLayer()) {

			if (mapView.getZoomLevel() >= 12) {
				
				Projection proj = mapView.getProjection();
				
				GeoPoint screen[] = new GeoPoint[] { proj.fromPixels(0, 0), proj.fromPixels(canvas.getWidth(), canvas.getHeight()) };
				
				// Any change in either corner counts as a move.
				if (lastBounds == null ||
						lastBounds[0].getLatitudeE6() != screen[0].getLatitudeE6() || 
						lastBounds[1].getLatitudeE6() != screen[1].getLatitudeE6() ||
						lastBounds[0].getLongitudeE6() != screen[0].getLongitudeE6() ||
						lastBounds[1].getLongitudeE6() != screen[1].getLongitudeE6() ) {
					
					if (this.query == null || this.query == "") {
						
						// Map view size is used here, canvas size above. With north up, the
						// top-left gives the minimum longitude and maximum latitude, the
						// bottom-right the opposite pair.
						GeoPoint[] viewBounds = new GeoPoint[] {
								mapView.getProjection().fromPixels(0, 0),
								mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight()) };
						
						minLon = viewBounds[0].getLongitudeE6() / 1e6;
						minLat = viewBounds[1].getLatitudeE6() / 1e6;
						maxLon = viewBounds[1].getLongitudeE6() / 1e6;
						maxLat = viewBounds[0].getLatitudeE6() / 1e6;
						
						// Same overlap test as the site gage search: only rows wholly outside the
						// view are excluded.
						query = String.format(Locale.US, "NOT(SHAPE_MINX >=%f OR SHAPE_MAXX <=%f OR SHAPE_MINY>=%f OR SHAPE_MAXY <= %f)", 
								maxLon, minLon, maxLat, minLat);
						
						executor.execute(this);
						
						// Updated only when a refresh is scheduled, so a move seen while a refresh
						// is pending is caught on a later draw.
						lastBounds = screen;
						
					}
					
				}
				
			}
			else {
				
				query = "";
				items = new CopyOnWriteArrayList<GageReport>();
				
			}

			Point pos;
			
			for (int i=0; i < items.size(); i++) {
				
				pos = new Point();
				
				GageReport report = items.get(i);
				
				// A report whose download has not finished still has level 0 and draws icons[0].
				Bitmap icon = icons[report.floodLevel];
				
				mapView.getProjection().toPixels(report.getPoint(), pos);
				
				// Drawn only when the icon can touch the canvas; it is placed with its bottom
				// centre on the gage point.
				if (pos.x >= -icon.getWidth() && pos.x <= canvas.getWidth() && pos.y >= -icon.getHeight() && pos.y <= canvas.getHeight())
					canvas.drawBitmap(icon, pos.x - icon.getWidth() / 2, pos.y - icon.getHeight(), null);
				
			}
			
		}
		
		return true;
		
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		
		boolean foundCallout = false;
		
		final int x = (int) event.getX();
		final int y = (int) event.getY();

		if (event.getAction() == MotionEvent.ACTION_UP) {

			Bitmap icon;
			Point pos;
			
			// Hidden gages, with the layer setting off, are not hit.
			for (int i = 0; i < items.size() && FloodMapActivity.instance.getSettings().getDefaultLayer(); i++) {
				
				// Every gage is hit-tested with the size of icons[0], whatever icon it is drawn
				// with.
				icon = icons[0];
				
				GageReport report = items.get(i);

				pos = new Point();

				mapView.getProjection().toPixels(report.getPoint(), pos);

				// The hit area is the icon's rectangle above the point, edges excluded. For a 32
				// by 32 icon at (100, 200), x must be in 84 to 116 and y in 168 to 200, both open.
				if (x < pos.x + icon.getWidth() / 2 && x > pos.x - icon.getWidth() / 2
						&& y < pos.y && y > pos.y - icon.getHeight()) {
					
					// The map recentres on the gage only in the unrotated orientation.
					if (((WindowManager)FloodMapActivity.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation() 
							== Surface.ROTATION_0)
						mapView.getController().animateTo(report.getPoint());
						
					foundCallout = true;
					
					int offset = icon.getHeight();
					boolean updatePos = true;
					 
					// The callout is made and added to the map once; later taps only move it with
					// new layout params.
					if (this.callout == null) {
						
						this.callout = new MapCallout(mapView.getContext(), offset, mapView);
						
						updatePos = false;
						
					}
					
					this.callout.setVisibility(View.GONE);
					this.callout.setData(report, this);
					
					MapView.LayoutParams calloutParams = new MapView.LayoutParams(
							MapView.LayoutParams.WRAP_CONTENT, 
							MapView.LayoutParams.WRAP_CONTENT, 
							report.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
					
					// MODE_MAP ties the callout to the gage's map point, so it moves with the map.
					calloutParams.mode = MapView.LayoutParams.MODE_MAP;
					
					this.callout.setVisibility(View.VISIBLE);
					
					if (updatePos)
						this.callout.setLayoutParams(calloutParams);
					else
						mapView.addView(this.callout, calloutParams);

					// The first gage hit in list order wins.
					break;

				}

			}

			if (!foundCallout && this.callout != null && this.callout.isShown())
				this.callout.setVisibility(View.GONE);

		}

		// The event still goes to the base overlay whether or not a gage was hit.
		return super.onTouchEvent(event, mapView);

	}

	private String query;
	private double minLon, minLat, maxLon, maxLat;
	private MapCallout callout;

	@Override
	public synchronized void run() {
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(FloodMapActivity.databasePath, null, SQLiteDatabase.OPEN_READWRITE);

		try {

			// The layer setting is read again, since it may have been turned off after the refresh
			// was scheduled.
			if (FloodMapActivity.instance.getSettings().getDefaultLayer()) {

				/*
				 * check national weather service gages
				 */
				Cursor cursor = db.query("GAGE_NWS", new String[] {
						"WATERBODY", "GAUGELID", "SHAPE_MAXY", "SHAPE_MAXX", "URL" }, query, null, null, null, null);
				if (cursor.moveToFirst()) { // have at least one result
					do {

						boolean inList = false;
						String name = cursor.getString(0);
						String gageId = cursor.getString(1);
						String lat = cursor.getString(2);
						String lon = cursor.getString(3);
						String url = cursor.getString(4);

						for (Iterator<GageReport> i = items.iterator(); i.hasNext();) {
							GageReport item = i.next();
							// Gage ids match ignoring case, and a null id matches only a null id,
							// so a gage already listed is not added twice.
							if (item.getGageId() == null ? gageId == null : item.getGageId().equalsIgnoreCase(gageId)) {
								inList = true;
								break;
							}
						}

						if (!inList) {
							try {
								GageReport report = new GageReport();
								report.setName(name);
								report.setGageId(gageId);
								// A coordinate that is not a number throws, and the empty catch
								// skips that row.
								report.setLatitude(Float.parseFloat(lat));
								report.setLongitude(Float.parseFloat(lon));
								report.setUrl(url);
								items.add(report);
								// Only NWS gages start a report download; USGS gages added below
								// keep level 0.
								executor.execute(report);
							}
							catch (Exception e) {
							}
						}
					}
					while (cursor.moveToNext());
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

				/*
				 * check USGS Gages
				 */
				cursor = db.query("GAGE_USGS", new String[] {
						"STATION_NM", "SITE_NO", "SHAPE_MAXY", "SHAPE_MAXX" }, query, null, null, null, null);
				if (cursor.moveToFirst()) { // have at least one result
					do {

						boolean inList = false;
						String name = cursor.getString(0);
						String gageId = cursor.getString(1);
						String lat = cursor.getString(2);
						String lon = cursor.getString(3);

						for (Iterator<GageReport> i = items.iterator(); i.hasNext();) {
							GageReport item = i.next();
							if (item.getGageId() == null ? gageId == null : item.getGageId().equalsIgnoreCase(gageId)) {
								inList = true;
								break;
							}
						}

						if (!inList) {
							try {
								GageReport report = new GageReport();
								report.setName(name);
								report.setGageId(gageId);
								report.setLatitude(Float.parseFloat(lat));
								report.setLongitude(Float.parseFloat(lon));
								report.setUrl("http://waterdata.usgs.gov/nwis/uv?" + gageId);
								items.add(report);
							}
							catch (Exception e) {
							}
						}
					}
					while (cursor.moveToNext());
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

			}

		}
		catch (Exception e) {

			e.printStackTrace();

		}

		if (db != null && db.isOpen()) {
			db.close();
		}
		
		// Lets the next draw schedule a refresh.
		query = "";
		
	}
	
}
