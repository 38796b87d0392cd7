/*
 * A view placed over the map for one tapped item. setData fills in the name and description and
 * keeps the item and its ItemRemover. The Zoom, Open and Delete listeners are each given the
 * callout itself and read that state back through the static getters. Bottom padding equal to the
 * icon height lifts the content above the item's icon.
 */
package com.atkinsglobal.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.pbsj.floodmap.R;

import unnamed.DeleteClickListener;
import unnamed.ItemRemover;
import unnamed.MapItem;
import unnamed.SaveClickListener;
import unnamed.ZoomClickListener;

/**
 * The pop-up over a tapped map item: its name and description, with Zoom, Open and Delete buttons.
 */
public final class MapCallout extends FrameLayout {
	private View contentLayout;
	private MapItem data;
	private ItemRemover listener;
	private Context context;
	private MapView mapView;

	/**
	 * The offset, the item's icon height, keeps the pop-up above the icon.
	 */
	public MapCallout(Context context, int offset, MapView mapView) {
		super(context);
		this.context = context;
		this.mapView = mapView;
		// Inflated with attachToRoot true, so the layout's views become children of this
		// FrameLayout and the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.callout, this, true);
		contentLayout = findViewById(R.id.calloutContent);
		// Only the bottom is padded; an offset of 32 puts 32 pixels of space under the content.
		setPadding(0, 0, 0, offset);
		findViewById(R.id.btnZoom).setOnClickListener(new ZoomClickListener(this));
		findViewById(R.id.btnOpen).setOnClickListener(new SaveClickListener(this));
		findViewById(R.id.btnDelete).setOnClickListener(new DeleteClickListener(this));
	}

	/**
	 * Shows the item, and keeps the overlay that a delete removes it from.
	 */
	public final void setData(MapItem item, ItemRemover remover) {
		this.data = item;
		// The button listeners read data and listener, which stay null until setData has run.
		this.listener = remover;
		((TextView) findViewById(R.id.txtCalloutName)).setText(item.getName());
		((TextView) findViewById(R.id.txtCalloutDescription)).setText(item.getDescription());
		contentLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The accessors take the callout as an argument, so the listener classes in the other package
	 * can read its private fields.
	 */
	public static View getContentLayout(MapCallout callout) {
		return callout.contentLayout;
	}

	public static MapItem getCalloutData(MapCallout callout) {
		return callout.data;
	}

	public static ItemRemover getListener(MapCallout callout) {
		return callout.listener;
	}

	public static Context getContext(MapCallout callout) {
		return callout.context;
	}

	public static MapView getMapView(MapCallout callout) {
		return callout.mapView;
	}
}
