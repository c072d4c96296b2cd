package tmi.dephub.gis;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches and posts the JSON of the app's services. A failed fetch or an answer that is not a JSON
 * object gives null, which the screens treat as a connection problem.
 */
public class JSONParser {

	public JSONObject GetJson(String url) {
		try {
			return read((HttpURLConnection) new URL(url).openConnection());
		} catch (Exception e) {
			return null;
		}
	}

	public JSONObject postJson(String url, JSONArray data) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = con.getOutputStream();
			out.write(data.toString().getBytes("UTF-8"));
			out.close();
			return read(con);
		} catch (Exception e) {
			return null;
		}
	}

	private JSONObject read(HttpURLConnection con) throws Exception {
		InputStream in = con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			out.write(b, 0, n);
		}
		in.close();
		return new JSONObject(out.toString("UTF-8"));
	}
}
