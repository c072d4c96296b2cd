// Stand-in for the overlay manager library (de.android1.overlaymanager), which no registry serves:
// only the members the app calls, written from its calls.
package de.android1.overlaymanager;

import android.content.Context;

import com.google.android.maps.MapView;

import java.util.HashMap;
import java.util.Map;

public class OverlayManager {
	private final MapView mapView;
	private final Map<String, ManagedOverlay> overlays = new HashMap<String, ManagedOverlay>();

	public OverlayManager(Context context, MapView mapView) {
		this.mapView = mapView;
	}

	public ManagedOverlay createOverlay(String name) {
		ManagedOverlay overlay = new ManagedOverlay(mapView);
		overlays.put(name, overlay);
		mapView.getOverlays().add(overlay);
		return overlay;
	}

	public ManagedOverlay getOverlay(String name) {
		return overlays.get(name);
	}

	public void removeOverlay(String name) {
		ManagedOverlay overlay = overlays.remove(name);
		if (overlay != null) {
			mapView.getOverlays().remove(overlay);
		}
	}

	/** Loads every overlay for the visible area. */
	public void populate() {
		for (ManagedOverlay overlay : overlays.values()) {
			overlay.lazyLoad();
		}
	}
}
