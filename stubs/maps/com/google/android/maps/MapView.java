// Stand-in for the Google Maps add-on (com.google.android.maps), used to run the app under
// Robolectric. It renders no map of its own.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map view that draws only a plain background (one colour for the street map, another for
 * satellite), then its overlays in list order, then its child views. Children with
 * {@link LayoutParams#MODE_MAP} are placed at their point on the map.
 */
public class MapView extends ViewGroup {
	private static final int STREET_COLOR = 0xFFF2EFE9;
	private static final int SATELLITE_COLOR = 0xFF2F3B2F;
	/** Mercator stops here; beyond it the projection would run off to infinity. */
	private static final double MAX_LATITUDE = 85.05112878;
	private static final long REDRAW_DELAY = 250;

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = MapController.MIN_ZOOM;
	private volatile boolean satellite;
	private volatile boolean streetView;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The overlays, drawn first to last; touches go last to first. Safe to change while drawing. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** A projection that always follows the view's current centre, zoom and size. */
	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setStreetView(boolean on) {
		// Street view only sets a flag here and nothing is drawn for it, unlike the Maps add-on's
		// MapView, which outlines street view coverage.
		streetView = on;
		invalidate();
	}

	void moveTo(GeoPoint point) {
		center = point;
		requestLayout();
		invalidate();
	}

	void zoomTo(int zoomLevel) {
		zoom = zoomLevel;
		requestLayout();
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : STREET_COLOR);
		long when = getDrawingTime();
		boolean again = false;
		for (Overlay overlay : overlays) {
			// Each overlay is drawn once, with shadow false; the add-on's MapView first draws
			// every overlay with shadow true, then again with shadow false.
			again |= overlay.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
		// An overlay that returns true asks to be drawn again, e.g. to show what its loads brought.
		if (again) {
			postInvalidateDelayed(REDRAW_DELAY);
		}
	}

	/** Offers the event to the overlays, topmost first, until one takes it; always returns true. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches never pan or zoom the map here, unlike the add-on's MapView, which drags and
		// zooms with them.
		Overlay[] list = overlays.toArray(new Overlay[0]);
		for (int i = list.length - 1; i >= 0; i--) {
			if (list[i].onTouchEvent(event, this)) {
				break;
			}
		}
		return true;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(new ViewGroup.LayoutParams(getContext(), attrs));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pixel = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			ViewGroup.LayoutParams p = child.getLayoutParams();
			int left = 0;
			int top = 0;
			if (p instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) p;
				if (lp.mode == LayoutParams.MODE_MAP && lp.point != null) {
					projection.toPixels(lp.point, pixel);
					left = alignHorizontal(pixel.x, width, lp.alignment);
					top = alignVertical(pixel.y, height, lp.alignment);
				} else {
					left = lp.x;
					top = lp.y;
				}
			}
			child.layout(left, top, left + width, top + height);
		}
	}

	private static int alignHorizontal(int x, int width, int alignment) {
		switch (alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				return x - width / 2;
			case Gravity.RIGHT:
				return x - width;
			default:
				return x;
		}
	}

	private static int alignVertical(int y, int height, int alignment) {
		switch (alignment & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				return y - height / 2;
			case Gravity.BOTTOM:
				return y - height;
			default:
				return y;
		}
	}

	// At zoom level 1 the equator is 256 pixels long; each level doubles it.
	private static double worldSize(int zoomLevel) {
		return 256.0 * Math.pow(2, zoomLevel - 1);
	}

	private static double worldX(GeoPoint p, double size) {
		double lon = p.getLongitudeE6() / 1e6;
		return (lon + 180) / 360 * size;
	}

	private static double worldY(GeoPoint p, double size) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1e6));
		double latRad = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * size;
	}

	/** Spherical Mercator on the view's current centre, zoom and size. */
	private final class MercatorProjection implements Projection {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			GeoPoint c = center;
			double size = worldSize(zoom);
			out.x = (int) Math.round(worldX(in, size) - worldX(c, size)) + getWidth() / 2;
			out.y = (int) Math.round(worldY(in, size) - worldY(c, size)) + getHeight() / 2;
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			GeoPoint c = center;
			double size = worldSize(zoom);
			double wx = worldX(c, size) + (x - getWidth() / 2);
			double wy = worldY(c, size) + (y - getHeight() / 2);
			double lon = wx / size * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
		}
	}

	/**
	 * Where a child view goes: in {@link #MODE_MAP} at {@link #point}, aligned to it by the
	 * {@link Gravity} bits in {@link #alignment}; in {@link #MODE_VIEW} with its top left corner at
	 * {@link #x}, {@link #y}.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode;
		public GeoPoint point;
		public int alignment;
		public int x;
		public int y;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.alignment = alignment;
		}

		/** Copies a MapView.LayoutParams, or takes only the size of any other kind (MODE_VIEW at 0,0). */
		LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			if (source instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) source;
				mode = lp.mode;
				point = lp.point;
				alignment = lp.alignment;
				x = lp.x;
				y = lp.y;
			} else {
				mode = MODE_VIEW;
				alignment = Gravity.TOP | Gravity.LEFT;
			}
		}
	}
}
