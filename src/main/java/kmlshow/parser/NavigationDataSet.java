package kmlshow.parser;

/** What a KML document holds for the map: its first path (LineString) and first Polygon placemarks. */
public class NavigationDataSet {
	private Placemark routePlacemark;
	private Placemark polygonPlacemark;

	public Placemark getRoutePlacemark() {
		return routePlacemark;
	}

	public void setRoutePlacemark(Placemark routePlacemark) {
		this.routePlacemark = routePlacemark;
	}

	public Placemark getPolygonPlacemark() {
		return polygonPlacemark;
	}

	public void setPolygonPlacemark(Placemark polygonPlacemark) {
		this.polygonPlacemark = polygonPlacemark;
	}
}
