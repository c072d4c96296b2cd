package kmlshow.parser;

/** A KML placemark: its coordinates text "lng,lat,alt lng,lat,alt ...". */
public class Placemark {
	private String coordinates;

	public String getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}
}
