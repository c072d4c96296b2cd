package bktrack.parser;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/** The points of a route, in travel order. */
public class Route {
	private final List<GeoPoint> points = new ArrayList<GeoPoint>();

	public void addPoints(List<GeoPoint> points) {
		this.points.addAll(points);
	}

	public List<GeoPoint> getPoints() {
		return points;
	}
}
