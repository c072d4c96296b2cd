/*
 * Fills a NavigationDataSet during a SAX parse. startElement notes whether the current placemark
 * holds a LineString or a Polygon, characters gathers text, and at each coordinates end tag
 * endElement keeps that text for the first geometry of each kind.
 */
package kmlshow.parser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Reads a KML document's placemarks: the coordinates of its first LineString and first Polygon. */
public class NavigationSaxHandler extends DefaultHandler {
	private final NavigationDataSet navigationDataSet = new NavigationDataSet();
	private final StringBuilder text = new StringBuilder();
	/**
	 * Geometry of the placemark being read, or null outside one or once its coordinates are taken.
	 */
	private String geometry;

	public NavigationDataSet getParsedData() {
		return navigationDataSet;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = name(localName, qName);
		if (name.equals("Placemark")) {
			geometry = null;
		} else if (name.equals("LineString") || name.equals("Polygon")) {
			geometry = name;
		}
		// Cleared at each start tag, so at the coordinates end tag the buffer holds only that
		// element's text.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (name(localName, qName).equals("coordinates") && geometry != null) {
			Placemark placemark = new Placemark();
			placemark.setCoordinates(text.toString().trim());
			if (geometry.equals("LineString") && navigationDataSet.getRoutePlacemark() == null) {
				navigationDataSet.setRoutePlacemark(placemark);
			} else if (geometry.equals("Polygon") && navigationDataSet.getPolygonPlacemark() == null) {
				navigationDataSet.setPolygonPlacemark(placemark);
			}
			// Cleared so that later coordinates in the same placemark, such as a Polygon's inner
			// boundary, are skipped.
			geometry = null;
		}
	}

	private static String name(String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		// Drops a namespace prefix, so "kml:Polygon" gives "Polygon"; with no colon, indexOf is -1
		// and the whole name is kept.
		return name.substring(name.indexOf(':') + 1);
	}
}
