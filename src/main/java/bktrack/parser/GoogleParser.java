package bktrack.parser;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tmi.dephub.gis.JSONParser;

/**
 * Reads the first route of a Google directions JSON answer: the points of its steps, decoded from
 * their encoded polylines. A failed fetch gives an empty route.
 */
public class GoogleParser implements Parser {
	private final String feedUrl;

	public GoogleParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public Route parse() {
		Route route = new Route();
		JSONObject json = new JSONParser().GetJson(feedUrl);
		if (json == null) {
			return route;
		}
		try {
			JSONArray legs = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
			for (int l = 0; l < legs.length(); l++) {
				JSONArray steps = legs.getJSONObject(l).getJSONArray("steps");
				for (int s = 0; s < steps.length(); s++) {
					route.addPoints(decodePolyline(steps.getJSONObject(s).getJSONObject("polyline").getString("points")));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return route;
	}

	/** Decodes Google's encoded polyline format (five decimals per coordinate). */
	private List<GeoPoint> decodePolyline(String poly) {
		List<GeoPoint> decoded = new ArrayList<GeoPoint>();
		int index = 0, lat = 0, lng = 0;
		while (index < poly.length()) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					b = poly.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			decoded.add(new GeoPoint(lat * 10, lng * 10));
		}
		return decoded;
	}
}
