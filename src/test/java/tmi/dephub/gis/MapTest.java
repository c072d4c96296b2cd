/*
 * Drives the map screen and its helper screens through startup login, marker loading, taps,
 * search, directions and KML import, and checks toasts, shared preferences, overlays and the map
 * centre. Each test opens a screen through show, acts through menu items, clicks and taps, then
 * calls settle or until so that background tasks and their main-thread results finish before the
 * asserts. Some tests edit the server's data or stop the server before opening the map, and that
 * decides what login, markers and search answers the screens get.
 */
package tmi.dephub.gis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kmlshow.parser.RouteOverlayKML;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends Device {
	/**
	 * The map screen under test, set by openMap.
	 */
	GooglemapsActivity map;
	MapView mapView;
	/**
	 * A RoboMenu filled by the activity's own onCreateOptionsMenu, so menu ids resolve to the
	 * app's real items.
	 */
	Menu menu;

	/**
	 * Every map test calls this first. Tests that change the phone id or the server do so before
	 * it, because startup logs in and loads the layers.
	 */
	void openMap() {
		map = show(GooglemapsActivity.class, new Intent());
		mapView = (MapView) map.findViewById(R.id.mapview1);
		menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
	}

	/**
	 * Calls onOptionsItemSelected directly rather than clicking, then settles so any task the item
	 * starts has finished.
	 */
	void choose(int itemId) {
		map.onOptionsItemSelected(menu.findItem(itemId));
		settle();
	}

	/**
	 * Loading ends when the loader view goes GONE. That loading runs outside the AsyncTasks, so
	 * this polls with until instead of a single settle.
	 */
	void lookAt(double lat, double lng, int zoom) throws Exception {
		mapView.getController().setCenter(point(lat, lng));
		mapView.getController().setZoom(zoom);
		until("the markers", () -> map.findViewById(R.id.loader).getVisibility() == View.GONE);
	}

	/**
	 * GeoPoint takes microdegrees, so -6.2 becomes -6200000; the int cast truncates toward zero.
	 */
	static GeoPoint point(double lat, double lng) {
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/**
	 * Lists each managedOverlay item as "title snippet", for example "Bandara Halim Perdanakusuma
	 * 1|2", in overlay order.
	 */
	List<String> markers() {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < map.managedOverlay.size(); i++) {
			shown.add(map.managedOverlay.getItem(i).getTitle() + " " + map.managedOverlay.getItem(i).getSnippet());
		}
		return shown;
	}

	/**
	 * Treats the map's last child as the balloon; an absent or hidden one gives null, which lets
	 * tests assert that it closed.
	 */
	BalloonOverlayView<?> balloon() {
		View last = mapView.getChildAt(mapView.getChildCount() - 1);
		return last instanceof BalloonOverlayView && last.getVisibility() == View.VISIBLE ? (BalloonOverlayView<?>) last : null;
	}

	String balloonTitle() {
		return ((TextView) balloon().findViewById(R.id.balloon_item_title)).getText().toString();
	}

	/**
	 * The 0.001-degree tolerance absorbs the truncation done in point() and in projection.
	 */
	static void assertAt(double lat, double lng, GeoPoint p) {
		assertEquals(lat, p.getLatitudeE6() / 1E6, 0.001);
		assertEquals(lng, p.getLongitudeE6() / 1E6, 0.001);
	}

	@Test
	public void enterOpensTheMap() {
		Welcome welcome = show(Welcome.class, new Intent());
		welcome.findViewById(R.id.btnEnter).performClick();
		assertNotNull(next(welcome, GooglemapsActivity.class));
	}

	@Test
	public void mapStartStoresLayerQueriesLogsInAndCentresOnIndonesia() {
		openMap();
		SharedPreferences shared = map.getSharedPreferences("tmishared", 0);
		String[] layers = {"bandara", "pelabuhan", "penyeberangan", "stasiun", "terminal", "uppkb"};
		for (String layer : layers) {
			// Each of the six layers' query address is stored under url_<layer>t and must point at
			// that layer's MapServer 0 query, compared in lower case.
			assertTrue(shared.getString("url_" + layer + "t", "").toLowerCase().contains("/" + layer + "/mapserver/0/query?"));
		}
		// The login toast must appear and the data-connection toast must not, which requires every
		// layer query to have answered.
		assertTrue(toasted("Selamat Datang\nBudi Santoso"));
		assertFalse(toasted("Ada masalah koneksi ke Server data..."));
		assertTrue(shared.getBoolean("logged", false));
		assertEquals(PHONE_ID, shared.getString("DeviceID", ""));
		assertEquals("UMUM,TEKNIS", shared.getString("otorisasi", ""));
		assertEquals("Budi Santoso", shared.getString("fullnamalogin", ""));
		// The map opens at zoom 5 on the fixed centre asserted below.
		assertEquals(5, map.managedOverlay.getZoomlevel());
		assertAt(-1.845384, 118.07373, mapView.getMapCenter());
	}

	@Test
	public void unregisteredPhoneIsAGuest() {
		// The id is set before openMap because the login runs during startup.
		shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setDeviceId("111111111111111");
		openMap();
		assertTrue(toasted("Anda belum terdaftar pada Sistem ini"));
		assertFalse(map.getSharedPreferences("tmishared", 0).getBoolean("logged", true));
	}

	@Test
	public void aPhoneWithoutAnIdIsAGuest() {
		// A null id is treated like an unknown one: same toast, not logged in.
		shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		openMap();
		assertTrue(toasted("Anda belum terdaftar pada Sistem ini"));
		assertFalse(map.getSharedPreferences("tmishared", 0).getBoolean("logged", true));
	}

	@Test
	public void loginDatabaseProblemIsReported() {
		// Without the devices table, the login reports a database error instead of a connection
		// error.
		server.data.remove("devices");
		openMap();
		assertTrue(toasted("Ada masalah di database"));
		assertFalse(toasted("Selamat Datang\nBudi Santoso"));
	}

	@Test
	public void noServerMeansConnectionProblemsAndGuest() {
		// With no server, the login and the layer loads both fail, and each shows its own toast.
		server.stop();
		openMap();
		assertTrue(toasted("Ada masalah koneksi ke server otorisasi"));
		assertTrue(toasted("Ada masalah koneksi ke Server data..."));
		assertFalse(map.getSharedPreferences("tmishared", 0).getBoolean("logged", true));
	}

	@Test
	public void aFailingDataLayerIsReported() throws Exception {
		// One missing layer is enough for the data toast while the login still succeeds.
		server.data.getJSONObject("layers").remove("UPPKB");
		openMap();
		assertTrue(toasted("Ada masalah koneksi ke Server data..."));
		assertTrue(toasted("Selamat Datang\nBudi Santoso"));
	}

	@Test
	public void markersOfTheEnabledLayersLoadForTheVisibleArea() throws Exception {
		openMap();
		// At zoom 9 only the visible area's markers load. The second view shows one marker in
		// place of the first view's two, so markers are replaced per area, not added up.
		lookAt(-6.2, 106.85, 9);
		assertEquals("[Bandara Soekarno Hatta 1|1, Bandara Halim Perdanakusuma 1|2]", markers().toString());
		lookAt(-8.7, 115.2, 9);
		assertEquals("[Bandara Ngurah Rai 1|3]", markers().toString());
	}

	@Test
	public void noMarkersBelowZoomEight() throws Exception {
		openMap();
		// Zoom 7 is below the loading threshold, so no marker appears even over an area that has
		// some.
		lookAt(-6.2, 106.85, 7);
		assertTrue(markers().isEmpty());
	}

	@Test
	public void layerTogglesChooseTheLayersAndMapModes() throws Exception {
		openMap();
		// Selecting the bandara item hides that default layer and selecting stasiun shows its
		// layer, so only the station appears where two airports showed before.
		choose(R.id.viewBandara);
		choose(R.id.viewStasiun);
		lookAt(-6.2, 106.85, 9);
		assertEquals("[Stasiun Gambir 4|1]", markers().toString());
		choose(R.id.viewTraffic);
		assertTrue(mapView.isTraffic());
		choose(R.id.viewSatellite);
		assertTrue(mapView.isSatellite());
		choose(R.id.viewMap);
		assertFalse(mapView.isSatellite());
	}

	@Test
	public void myLocationCentresOnTheGpsFix() {
		openMap();
		// The fix must reach the location listener before the menu item reads it.
		gpsFix(-6.1754, 106.8272);
		choose(R.id.myLocation);
		assertAt(-6.1754, 106.8272, mapView.getMapCenter());
	}

	@Test
	public void myLocationWithoutAFixAsksForGps() {
		openMap();
		choose(R.id.myLocation);
		assertTrue(toasted("GPS belum aktif..."));
		// Without a fix the map stays at its start centre.
		assertAt(-1.845384, 118.07373, mapView.getMapCenter());
	}

	@Test
	public void gpsSwitchesAreAnnounced() {
		openMap();
		ShadowLocationManager gps = shadowOf((LocationManager) service(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertTrue(toasted("Gps Disabled"));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		assertTrue(toasted("Gps Enabled"));
		// Destroying the screen must unregister its location listener, leaving none of that class.
		shown.pause().stop().destroy();
		assertEquals(0, listeners(GooglemapsActivity.MyLocationListener.class));
	}

	@Test
	public void tappingAMarkerOpensItsBalloonAndTheBalloonItsDetails() throws Exception {
		openMap();
		lookAt(-6.2, 106.85, 9);
		// Taps at the marker's pixel position; afterTapTimeout lets the single tap be recognised
		// before the balloon is checked.
		Point halim = mapView.getProjection().toPixels(point(-6.2666, 106.8910), null);
		tap(mapView, halim.x, halim.y);
		afterTapTimeout();
		assertEquals("Bandara Halim Perdanakusuma", balloonTitle());
		tap(balloon().findViewById(R.id.balloon_close), 5, 5);
		assertNull(balloon());

		halim = mapView.getProjection().toPixels(point(-6.2666, 106.8910), null);
		tap(mapView, halim.x, halim.y);
		afterTapTimeout();
		// Tapping the balloon body starts Rincian with the item's title and with its snippet under
		// the extra key sniffet.
		tap(balloon().findViewById(R.id.balloon_inner_layout), 5, 5);
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(Rincian.class.getName(), details.getComponent().getClassName());
		assertEquals("Bandara Halim Perdanakusuma", details.getCharSequenceExtra("Title").toString());
		assertEquals("1|2", details.getStringExtra("sniffet"));
	}

	@Test
	public void doubleTapZoomsIn() throws Exception {
		openMap();
		lookAt(-6.2, 106.85, 9);
		// Two taps within the double-tap timeout zoom in one level, from 9 to 10, and open no
		// balloon.
		tap(mapView, 100, 100);
		tap(mapView, 100, 100);
		afterTapTimeout();
		assertEquals(10, map.managedOverlay.getZoomlevel());
		assertNull(balloon());
	}

	@Test
	public void searchResultIsShownOnTheMap() {
		openMap();
		choose(R.id.search);
		SearchActivity search = next(map, SearchActivity.class);
		((EditText) search.findViewById(R.id.ecari)).setText("gambi");
		search.findViewById(R.id.cbsemuaprasarana).performClick();
		search.findViewById(R.id.btnCari).performClick();
		// Lets the search task finish and fill the result table.
		settle();
		TableLayout found = (TableLayout) search.findViewById(R.id.tlastresult);
		assertEquals(1, found.getChildCount());
		TextView row = (TextView) ((TableRow) found.getChildAt(0)).getChildAt(0);
		assertEquals("Stasiun Gambir", row.getText().toString());
		// Tapping a result finishes the search screen. The result it hands back opens that
		// facility's balloon and centres the map on it.
		row.performClick();
		assertTrue(search.isFinishing());
		returnResult(map, search);
		assertEquals("Stasiun Gambir", balloonTitle());
		assertAt(-6.1767, 106.8306, mapView.getMapCenter());
	}

	@Test
	public void searchNeedsFiveLetters() {
		// Four letters are refused with a toast and no rows, while the five-letter "gambi" above
		// is accepted.
		SearchActivity search = show(SearchActivity.class, new Intent());
		((EditText) search.findViewById(R.id.ecari)).setText("gamb");
		search.findViewById(R.id.cbsemuaprasarana).performClick();
		search.findViewById(R.id.btnCari).performClick();
		settle();
		assertTrue(toasted("Minimum 5 huruf untuk pencarian ! Silakan coba lagi"));
		assertEquals(0, ((TableLayout) search.findViewById(R.id.tlastresult)).getChildCount());
	}

	/**
	 * Opens the directions screen from the menu, searches for the name with travel mode index 1
	 * selected, and taps the first result, leaving the returned screen ready for returnResult.
	 */
	directions chooseDestination(String name) {
		choose(R.id.directions);
		directions route = next(map, directions.class);
		((EditText) route.findViewById(R.id.eTujuanDirect)).setText(name);
		((Spinner) route.findViewById(R.id.carajalan)).setSelection(1);
		route.findViewById(R.id.bDirect).performClick();
		settle();
		TableLayout found = (TableLayout) route.findViewById(R.id.tlastresult);
		((TableRow) found.getChildAt(0)).getChildAt(0).performClick();
		return route;
	}

	@Test
	public void directionsDrawARouteFromTheGpsFix() {
		openMap();
		gpsFix(-6.1754, 106.8272);
		directions route = chooseDestination("merak");
		// The chosen travel mode is kept in the screen's own intent as carajalanSelect, which
		// returnResult passes back to the map.
		assertEquals(1, route.getIntent().getIntExtra("carajalanSelect", 0));
		returnResult(map, route);
		// The drawn route must start at the GPS fix and end at the destination's coordinates.
		assertTrue(mapView.getOverlays().contains(map.rOverlay));
		List<GeoPoint> points = map.r.getPoints();
		assertAt(-6.1754, 106.8272, points.get(0));
		assertAt(-5.93, 105.997, points.get(points.size() - 1));
	}

	@Test
	public void aDestinationSearchShowsOnlyItsLatestAnswer() {
		openMap();
		choose(R.id.directions);
		directions route = next(map, directions.class);
		TableLayout found = (TableLayout) route.findViewById(R.id.tlastresult);
		TextView said = (TextView) route.findViewById(R.id.thasilsearch);
		((EditText) route.findViewById(R.id.eTujuanDirect)).setText("zzzzz");
		route.findViewById(R.id.bDirect).performClick();
		settle();
		// A search with no match still leaves one row in the table, next to the not-found text.
		assertEquals("Data tidak ditemukan", said.getText().toString());
		assertEquals(1, found.getChildCount());
		((EditText) route.findViewById(R.id.eTujuanDirect)).setText("merak");
		// Two quick searches must not stack their answers: once both finish, the table holds only
		// the latest single result.
		route.findViewById(R.id.bDirect).performClick();
		route.findViewById(R.id.bDirect).performClick();
		settle();
		assertEquals(1, found.getChildCount());
		assertEquals("Penyeberangan Merak", ((TextView) ((TableRow) found.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals("Silakan tap pada hasil pencarian :", said.getText().toString());
	}

	@Test
	public void searchesWithoutAServerFindNothing() {
		server.stop();
		openMap();
		choose(R.id.search);
		SearchActivity search = next(map, SearchActivity.class);
		((EditText) search.findViewById(R.id.ecari)).setText("gambir");
		search.findViewById(R.id.cbsemuaprasarana).performClick();
		search.findViewById(R.id.btnCari).performClick();
		settle();
		// With no server, both searches leave their tables empty.
		assertEquals(0, ((TableLayout) search.findViewById(R.id.tlastresult)).getChildCount());
		choose(R.id.directions);
		directions route = next(map, directions.class);
		((EditText) route.findViewById(R.id.eTujuanDirect)).setText("merak");
		route.findViewById(R.id.bDirect).performClick();
		settle();
		assertEquals(0, ((TableLayout) route.findViewById(R.id.tlastresult)).getChildCount());
		// The last dialog must not be left showing after the failed search.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void directionsWithoutAFixAskForGps() {
		openMap();
		// Without a fix, picking a destination only shows a toast and adds no route overlay, so
		// rOverlay stays null.
		returnResult(map, chooseDestination("merak"));
		assertTrue(toasted("GPS belum aktif..."));
		assertNull(map.rOverlay);
	}

	@Test
	public void importedKmlIsDrawnAndCentred() throws Exception {
		// Writes a KML with a three-point LineString and a four-point Polygon ring to a temporary
		// file and imports it by its file address.
		File kml = File.createTempFile("route", ".kml");
		FileOutputStream out = new FileOutputStream(kml);
		out.write(("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Placemark><name>Jalur</name><LineString><coordinates>106.8272,-6.1754,0 106.8306,-6.1767,0 106.8350,-6.1800,0</coordinates></LineString></Placemark>"
				+ "<Placemark><name>Area</name><Polygon><outerBoundaryIs><LinearRing><coordinates>106.82,-6.17,0 106.83,-6.17,0 106.83,-6.18,0 106.82,-6.17,0"
				+ "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>").getBytes("UTF-8"));
		out.close();
		openMap();
		choose(R.id.importkml);
		KML screen = next(map, KML.class);
		((EditText) screen.findViewById(R.id.eurlkml)).setText(kml.toURI().toString());
		screen.findViewById(R.id.bimportkml).performClick();
		returnResult(map, screen);
		int pieces = 0;
		for (Overlay o : mapView.getOverlays()) {
			pieces += o instanceof RouteOverlayKML ? 1 : 0;
		}
		// The two geometries must give eight RouteOverlayKML pieces, and the marker overlay must
		// stay on the map.
		assertEquals(4 + 4, pieces);
		assertTrue(mapView.getOverlays().contains(map.managedOverlay));
		// The import sets zoom 16 and centres on the first LineString coordinate, read as lng,lat:
		// "106.8272,-6.1754" gives latitude -6.1754 and longitude 106.8272.
		assertEquals(16, map.managedOverlay.getZoomlevel());
		assertAt(-6.1754, 106.8272, mapView.getMapCenter());
	}
}
