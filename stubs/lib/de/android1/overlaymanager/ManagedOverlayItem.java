// Stand-in for the overlay manager library (de.android1.overlaymanager), which no registry serves:
// only the members the app calls, written from its calls.
package de.android1.overlaymanager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class ManagedOverlayItem extends OverlayItem {
	public ManagedOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
