// Stand-in for the servers the app talks to, for tests: the ministry's GIS data server (ArcGIS
// layer queries), its info service (details tabs), login by device id, reference lists, text
// update, the media server (photo lists, photos, uploads) and Google's directions service.
// Nothing is canned: every answer is computed from the request and stubs/data.json (plus the
// changes made by text updates and photo uploads, which are kept in memory).
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.Collectors;
import org.json.*;

public final class StubServer {
    /** Layer names by "KelompokPrasarana" number 1..6. */
    private static final String[] KINDS = {"Bandara", "Pelabuhan", "Penyeberangan", "Stasiun", "Terminal", "UPPKB"};
    private static final Pattern QUERY = Pattern.compile("/ArcGIS/rest/services/([^/]+)/MapServer/0/query"),
            PHOTO_LIST = Pattern.compile("/MediaServices/([^/]+)/Foto\\.ashx"),
            PHOTO = Pattern.compile("/Media/([^/]+)/([^/]+)/(?:Thumbs/|Original/)?([^/]+)"),
            NOT_NULL = Pattern.compile("\\s*(\\w+)\\s+is\\s+not\\s+null\\s*", Pattern.CASE_INSENSITIVE),
            LIKE = Pattern.compile("\\s*UPPER\\((\\w+)\\)\\s+like\\s+'(.*)'\\s*", Pattern.CASE_INSENSITIVE),
            EQUALS = Pattern.compile("\\s*(\\w+)\\s*=\\s*('(?:[^']|'')*'|[\\w.+-]+)\\s*");

    /** The loaded data.json, mutable: tests may remove keys to simulate faults. */
    public final JSONObject data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>(); // by "kind|id|file"

    private StubServer(JSONObject data, HttpServer server) {
        this.data = data;
        this.server = server;
    }

    /** Loads stubs/data.json, serves on 127.0.0.1 (free port) and sets http.proxyHost/Port to it. */
    public static StubServer start() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), UTF_8));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        StubServer stub = new StubServer(data, http);
        http.createContext("/", stub::handle);
        http.setExecutor(stub.executor);
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        return stub;
    }

    /** Stops at once; the proxy properties stay, so later requests are refused. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        try (Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A")) {
            String body = in.hasNext() ? in.next() : "";
            Object answer;
            synchronized (this) {
                answer = route(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
            }
            if (answer instanceof byte[]) type = "image/jpeg";
            if (answer == null) status = 404;
            out = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer == null ? "Not found" : answer).getBytes(UTF_8);
        } catch (Exception e) {
            status = 500;
            out = e.toString().getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", status == 200 ? type : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** A JSONObject to send, a byte[] photo, or null for 404. */
    private Object route(String path, Map<String, String> q, String body) throws Exception {
        switch (path) {
            case "/InfoServices/Info.ashx": return info(q);
            case "/Otorisasi/Login.ashx": return login(q.get("deviceid"));
            case "/InfoServices/Referensi.ashx": return reference(q);
            case "/InfoServices/UpdateTeks.ashx": return update(request(body));
            case "/MediaServices/AddFoto.ashx": return addPhoto(request(body));
            case "/maps/api/directions/json": return directions(q);
            default:
        }
        Matcher m = QUERY.matcher(path);
        if (m.matches()) return layerQuery(m.group(1), q);
        if ((m = PHOTO_LIST.matcher(path)).matches()) return photoList(kind(m.group(1)), q);
        if ((m = PHOTO.matcher(path)).matches()) return photo(kind(m.group(1)) + "|" + m.group(2), m.group(3));
        return null;
    }

    // A. Layer query: where, envelope and outFields applied to the layer's features.
    private JSONObject layerQuery(String name, Map<String, String> q) throws JSONException {
        JSONObject layer = layer(name);
        Predicate<JSONObject> where = where(q.get("where"));
        String geometry = q.getOrDefault("geometry", "").trim();
        double[] box = geometry.isEmpty() ? null : numbers(geometry, 4);
        if (layer == null || where == null || !geometry.isEmpty() && box == null) {
            return error("Unable to complete operation: layer " + name + ", where " + q.get("where"));
        }
        List<String> wanted = Arrays.asList(q.getOrDefault("outFields", "").split("\\s*,\\s*"));
        JSONObject aliases = layer.getJSONObject("aliases"), fieldAliases = new JSONObject();
        for (Iterator<String> it = aliases.keys(); it.hasNext();) {
            String field = it.next();
            if (wanted.contains("*") || wanted.contains(field)) fieldAliases.put(field, aliases.get(field));
        }
        JSONArray all = layer.getJSONArray("features"), features = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i), attrs = f.getJSONObject("attributes"), picked = new JSONObject();
            double x = f.getDouble("x"), y = f.getDouble("y");
            if (!where.test(attrs) || box != null && (x < box[0] || y < box[1] || x > box[2] || y > box[3])) continue;
            for (Iterator<String> it = fieldAliases.keys(); it.hasNext();) {
                String field = it.next();
                if (attrs.has(field)) picked.put(field, attrs.get(field));
            }
            features.put(obj("attributes", picked, "geometry", obj("x", x, "y", y)));
        }
        return obj("displayFieldName", layer.getString("name"), "fieldAliases", fieldAliases,
                "geometryType", "esriGeometryPoint", "features", features);
    }

    /** The where forms the app sends, as a test on attributes; null when not understood. */
    private static Predicate<JSONObject> where(String where) {
        Matcher m;
        if (where == null) return null;
        if ((m = NOT_NULL.matcher(where)).matches()) {
            String field = m.group(1);
            return a -> !a.isNull(field);
        }
        if ((m = LIKE.matcher(where)).matches()) {
            String field = m.group(1);
            Pattern like = Pattern.compile(Arrays.stream(m.group(2).replace("''", "'").split("%", -1))
                    .map(Pattern::quote).collect(Collectors.joining(".*")), Pattern.DOTALL);
            return a -> !a.isNull(field) && like.matcher(a.opt(field).toString().toUpperCase(Locale.ROOT)).matches();
        }
        if ((m = EQUALS.matcher(where)).matches()) {
            String field = m.group(1), value = m.group(2).replaceAll("^'(.*)'$", "$1").replace("''", "'");
            return a -> same(a.opt(field), value);
        }
        return null;
    }

    // B. Info service: all attributes of one facility.
    private JSONObject info(Map<String, String> q) throws JSONException {
        JSONObject layer = layer(q.get("layer")), f = layer == null ? null : find(layer, q.get("id"));
        if (layer == null) return error("Unknown layer " + q.get("layer"));
        return obj(q.getOrDefault("tab", ""), f == null ? new JSONArray() : new JSONArray().put(f.get("attributes")));
    }

    // C. Login by device id ("2": no device table, a database fault).
    private JSONObject login(String deviceId) throws JSONException {
        JSONObject devices = data.optJSONObject("devices");
        JSONObject device = devices == null || deviceId == null ? null : devices.optJSONObject(deviceId);
        if (devices == null) return obj("error", "2");
        return device == null ? obj("error", "1") : obj("error", "0", "info", new JSONArray().put(device));
    }

    // D. Reference lists, filtered by the other non-empty parameters (kdprop -> KDPROP).
    private JSONObject reference(Map<String, String> q) throws JSONException {
        String list = q.get("list");
        JSONObject ref = data.optJSONObject("ref");
        JSONArray rows = ref == null || list == null ? null : ref.optJSONArray(list), out = new JSONArray();
        if (rows == null) return error("Unknown list " + list);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            boolean keep = true;
            for (Map.Entry<String, String> e : q.entrySet()) {
                String key = e.getKey().toUpperCase(Locale.ROOT);
                keep &= e.getValue().isEmpty() || !row.has(key) || row.optString(key).equals(e.getValue());
            }
            if (keep) out.put(row);
        }
        return obj(list, out);
    }

    // E. Text update; a value becomes a number when the old value is one and it parses.
    private JSONObject update(JSONObject r) throws JSONException {
        JSONObject f = facility(r), changes = new JSONObject(r.optString("attributes", "{}"));
        if (!registered(r)) return obj("error", "1");
        if (f == null) return obj("error", "3");
        JSONObject attrs = f.getJSONObject("attributes");
        for (Iterator<String> it = changes.keys(); it.hasNext();) {
            String field = it.next();
            Object value = changes.optString(field);
            try {
                if (attrs.opt(field) instanceof Number) value = new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                // not a number: keep the string
            }
            attrs.put(field, value);
        }
        return obj("error", "0");
    }

    // F. Photo list of a facility (the one query parameter is its id).
    private JSONObject photoList(int kind, Map<String, String> q) throws JSONException {
        String id = q.isEmpty() ? "" : q.values().iterator().next();
        JSONArray list = photos(kind + "|" + id), out = new JSONArray();
        if (kind == 0) return null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            out.put(obj("Url", "http://media-server.example/Media/" + KINDS[kind - 1] + "/" + id + "/" + p.optString("File"),
                    "Keterangan", p.optString("Keterangan")));
        }
        return obj("Foto", out);
    }

    // G. A photo: uploaded bytes, or stubs/photos/<file> when the data lists it for the facility.
    private byte[] photo(String key, String file) throws Exception {
        JSONArray list = photos(key);
        Path path = Paths.get("stubs", "photos", file);
        if (uploads.containsKey(key + "|" + file)) return uploads.get(key + "|" + file);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (file.equals(list.getJSONObject(i).optString("File")) && Files.isRegularFile(path)) return Files.readAllBytes(path);
        }
        return null;
    }

    // H. Photo upload: bytes kept in memory, entries added to data.photos.
    private JSONObject addPhoto(JSONObject r) throws JSONException {
        if (!registered(r)) return obj("error", "1");
        if (facility(r) == null) return obj("error", "3");
        String key = r.optInt("KelompokPrasarana") + "|" + r.optString("IDPrasarana").trim();
        if (data.optJSONObject("photos") == null) data.put("photos", new JSONObject());
        if (photos(key) == null) data.getJSONObject("photos").put(key, new JSONArray());
        JSONArray fotos = r.getJSONArray("Foto");
        for (int i = 0; i < fotos.length(); i++) {
            JSONObject p = fotos.getJSONObject(i);
            uploads.put(key + "|" + p.getString("File"), Base64.getMimeDecoder().decode(p.optString("Data")));
            photos(key).put(obj("File", p.getString("File"), "Keterangan", p.optString("Keterangan")));
        }
        return obj("error", "0");
    }

    // I. Directions: an L, first along the meridian to the destination's latitude, then along
    // that parallel; five evenly spaced points per step.
    private JSONObject directions(Map<String, String> q) throws JSONException {
        double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
        if (from == null || to == null) return obj("status", "INVALID_REQUEST", "routes", new JSONArray());
        boolean walking = "walking".equalsIgnoreCase(q.get("mode")), north = to[0] > from[0], east = to[1] > from[1];
        double speed = (walking ? 5 : 40) / 3.6; // metres per second
        List<double[]> all = new ArrayList<>();
        for (int i = 0; i <= 8; i++) { // 0..4 along the meridian, 4..8 along the parallel
            double f = Math.min(i, 4) / 4.0, g = Math.max(i - 4, 0) / 4.0;
            all.add(new double[] {from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * g});
        }
        JSONArray steps = new JSONArray();
        int metres = 0, seconds = 0;
        for (int s = 0; s < 2; s++) {
            List<double[]> points = all.subList(4 * s, 4 * s + 5);
            int m = (int) Math.round(haversine(points.get(0), points.get(4))), t = (int) Math.round(m / speed);
            metres += m;
            seconds += t;
            steps.put(obj("distance", distance(m), "duration", duration(t), "start_location", location(points.get(0)),
                    "end_location", location(points.get(4)), "polyline", obj("points", encode(points)),
                    "travel_mode", walking ? "WALKING" : "DRIVING", "html_instructions", s == 0
                            ? "Head <b>" + (north ? "north" : "south") + "</b>"
                            : "Turn <b>" + (north == east ? "right" : "left") + "</b> to the <b>" + (east ? "east" : "west") + "</b>"));
        }
        JSONObject leg = obj("distance", distance(metres), "duration", duration(seconds),
                "start_location", location(from), "end_location", location(to), "steps", steps);
        return obj("status", "OK", "routes", new JSONArray().put(obj("summary", walking ? "Rute jalan kaki" : "Rute berkendara",
                "overview_polyline", obj("points", encode(all)), "legs", new JSONArray().put(leg))));
    }

    private static double haversine(double[] a, double[] b) {
        double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Google's encoded polyline algorithm, precision 1e5; points are {lat, lng}. */
    private static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long[] last = {0, 0};
        for (double[] p : points) {
            for (int i = 0; i < 2; i++) {
                long e5 = Math.round(p[i] * 1e5), v = (e5 - last[i]) << 1;
                last[i] = e5;
                for (v = v < 0 ? ~v : v; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
        }
        return sb.toString();
    }

    private static JSONObject distance(int metres) throws JSONException {
        // The text is always in kilometres with one decimal, so 250 metres gives "0.3 km".
        // Google's directions service writes short distances in metres instead.
        return obj("value", metres, "text", String.format(Locale.US, "%.1f km", metres / 1000.0));
    }

    private static JSONObject duration(int seconds) throws JSONException {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return obj("value", seconds, "text", minutes + (minutes == 1 ? " min" : " mins"));
    }

    private static JSONObject location(double[] p) throws JSONException {
        return obj("lat", p[0], "lng", p[1]);
    }

    private static double[] latLng(String text) {
        double[] p = text == null ? null : numbers(text, 2);
        return p == null || Math.abs(p[0]) > 90 || Math.abs(p[1]) > 180 ? null : p;
    }

    // Helpers.

    private JSONObject layer(String name) {
        JSONObject layers = data.optJSONObject("layers");
        return layers == null || name == null ? null : layers.optJSONObject(name);
    }

    /** The facility of a layer whose id field equals id, or null. */
    private static JSONObject find(JSONObject layer, String id) throws JSONException {
        JSONArray features = layer.getJSONArray("features");
        for (int i = 0; id != null && i < features.length(); i++) {
            JSONObject f = features.getJSONObject(i);
            if (same(f.getJSONObject("attributes").opt(layer.getString("id")), id.trim())) return f;
        }
        return null;
    }

    /** The facility named by a POST body's KelompokPrasarana and IDPrasarana, or null. */
    private JSONObject facility(JSONObject r) throws JSONException {
        int kind = r.optInt("KelompokPrasarana");
        JSONObject layer = kind >= 1 && kind <= KINDS.length ? layer(KINDS[kind - 1]) : null;
        return layer == null ? null : find(layer, r.optString("IDPrasarana", null));
    }

    private boolean registered(JSONObject r) {
        JSONObject devices = data.optJSONObject("devices");
        return devices != null && devices.has(r.optString("DeviceID"));
    }

    /** The kind number 1..6 of a layer name (any case), 0 if unknown. */
    private static int kind(String layerName) {
        for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equalsIgnoreCase(layerName)) return i + 1;
        return 0;
    }

    private JSONArray photos(String key) {
        JSONObject photos = data.optJSONObject("photos");
        return photos == null ? null : photos.optJSONArray(key);
    }

    /** An attribute equals a request value: numerically for numbers, else as strings. */
    private static boolean same(Object value, String text) {
        try {
            return value instanceof Number ? ((Number) value).doubleValue() == Double.parseDouble(text)
                    : value != null && value != JSONObject.NULL && value.toString().equals(text);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** count comma separated numbers, or null. */
    private static double[] numbers(String text, int count) {
        String[] parts = text.split(",");
        double[] out = new double[count];
        try {
            for (int i = 0; i < count; i++) out[i] = Double.parseDouble(parts[i].trim());
        } catch (RuntimeException e) {
            return null;
        }
        return parts.length == count ? out : null;
    }

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static JSONObject error(String message) throws JSONException {
        return obj("error", obj("code", 400, "message", message));
    }

    /** A POST body: a JSON array of one object (or the object itself). */
    private static JSONObject request(String body) throws JSONException {
        return body.trim().startsWith("[") ? new JSONArray(body).getJSONObject(0) : new JSONObject(body);
    }

    /** Query parameters, names and values decoded ("outFields%3D" is the name "outFields="). */
    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new LinkedHashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (part.isEmpty()) continue;
            q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(eq < 0 ? "" : part.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
