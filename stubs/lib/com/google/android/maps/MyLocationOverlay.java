// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// a plain renderer stand-in with only the members the app calls.
// My location is the last GPS fix of the device's LocationManager; the stand-in has no compass.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> onFirstFix = new ArrayList<Runnable>();

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	public GeoPoint getMyLocation() {
		Location fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return fix == null ? null : new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	public boolean runOnFirstFix(Runnable runnable) {
		if (getMyLocation() != null) {
			new Thread(runnable).start();
			return true;
		}
		onFirstFix.add(runnable);
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		for (Runnable r : onFirstFix) {
			new Thread(r).start();
		}
		onFirstFix.clear();
		mapView.invalidate();
	}
}
