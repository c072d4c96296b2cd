// Stand-in for the overlay manager library (de.android1.overlaymanager), which no registry serves:
// only the members the app calls, written from its calls.
// It turns the map's touches into the listener's taps, double taps, long presses and scrolls, each
// with the point and the item under the finger.
package de.android1.overlaymanager;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class ManagedOverlayGestureDetector {
	private final GestureDetector detector;
	OnOverlayGestureListener listener;

	ManagedOverlayGestureDetector(final MapView mapView, final ManagedOverlay overlay) {
		detector = new GestureDetector(mapView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return listener != null && listener.onSingleTap(e, overlay, point(e), overlay.itemAt(e));
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return listener != null && listener.onDoubleTap(e, overlay, point(e), overlay.itemAt(e));
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (listener != null) {
					listener.onLongPress(e, overlay);
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (listener == null || !listener.onScrolled(e1, e2, distanceX, distanceY, overlay)) {
					mapView.getController().scrollBy((int) distanceX, (int) distanceY);
				}
				return true;
			}

			private GeoPoint point(MotionEvent e) {
				return mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
			}
		});
	}

	boolean onTouchEvent(MotionEvent e) {
		return detector.onTouchEvent(e);
	}

	public interface OnOverlayGestureListener {
		boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay);

		boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);

		void onLongPress(MotionEvent e, ManagedOverlay overlay);

		void onLongPressFinished(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);

		boolean onScrolled(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, ManagedOverlay overlay);

		boolean onSingleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);
	}
}
