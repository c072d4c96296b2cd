// Stand-in for the overlay manager library (de.android1.overlaymanager), which no registry serves:
// only the members the app calls, written from its calls.
// On every change of the visible area it runs the lazy-load callback off the UI thread, shows the
// loader image meanwhile, then puts the returned items on the map.
package de.android1.overlaymanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import de.android1.overlaymanager.lazyload.LazyLoadCallback;
import de.android1.overlaymanager.lazyload.LazyLoadException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ManagedOverlay extends ItemizedOverlay<ManagedOverlayItem> {
	private final MapView mapView;
	private final ManagedOverlayGestureDetector gestures;
	private final ExecutorService loader = Executors.newSingleThreadExecutor();
	private final Handler uiThread = new Handler(Looper.getMainLooper());
	private List<ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
	private LazyLoadCallback callback;
	private ImageView loaderImage;
	private int loading;

	ManagedOverlay(MapView mapView) {
		super(null);
		this.mapView = mapView;
		gestures = new ManagedOverlayGestureDetector(mapView, this);
	}

	public void enableLazyLoadAnimation(ImageView loaderImage) {
		this.loaderImage = loaderImage;
	}

	public void setLazyLoadCallback(LazyLoadCallback callback) {
		this.callback = callback;
	}

	public void setOnOverlayGestureListener(ManagedOverlayGestureDetector.OnOverlayGestureListener listener) {
		gestures.listener = listener;
	}

	public int getZoomlevel() {
		return mapView.getZoomLevel();
	}

	@Override
	protected ManagedOverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	ManagedOverlayItem itemAt(MotionEvent e) {
		return hit(mapView, (int) e.getX(), (int) e.getY());
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return gestures.onTouchEvent(e);
	}

	@Override
	protected void onVisibleAreaChanged(MapView mapView) {
		lazyLoad();
	}

	void lazyLoad() {
		if (callback == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		final GeoPoint topLeft = projection.fromPixels(0, 0);
		final GeoPoint bottomRight = projection.fromPixels(mapView.getWidth(), mapView.getHeight());
		if (loading++ == 0 && loaderImage != null) {
			loaderImage.setVisibility(View.VISIBLE);
		}
		loader.execute(new Runnable() {
			public void run() {
				List<ManagedOverlayItem> loaded = null;
				try {
					loaded = callback.lazyload(topLeft, bottomRight, ManagedOverlay.this);
				} catch (LazyLoadException e) {
					Log.w("ManagedOverlay", "lazy load failed: " + e.getMessage());
				}
				final List<ManagedOverlayItem> result = loaded;
				uiThread.post(new Runnable() {
					public void run() {
						if (result != null) {
							items = result;
							populate();
						}
						if (--loading == 0 && loaderImage != null) {
							loaderImage.setVisibility(View.GONE);
						}
						mapView.invalidate();
					}
				});
			}
		});
	}
}
