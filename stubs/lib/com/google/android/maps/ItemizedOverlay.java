// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// a plain renderer stand-in with only the members the app calls.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int i) {
		return items.get(i);
	}

	/** The item whose marker covers the pixel (x, y), or null. */
	protected Item hit(MapView mapView, int x, int y) {
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			if (bounds(item).contains(x - p.x, y - p.y)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			Drawable marker = marker(item);
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			marker.setBounds(bounds(item));
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	private Drawable marker(Item item) {
		return item.getMarker(0) != null ? item.getMarker(0) : defaultMarker;
	}

	// a marker without bounds stands centred on its point
	private Rect bounds(Item item) {
		Drawable marker = marker(item);
		Rect r = new Rect(marker.getBounds());
		if (r.isEmpty()) {
			int w = marker.getIntrinsicWidth() / 2, h = marker.getIntrinsicHeight() / 2;
			r.set(-w, -h, w, h);
		}
		return r;
	}
}
