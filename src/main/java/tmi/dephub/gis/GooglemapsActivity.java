/*
 * Shows a map that loads transport facility points for the visible area from an ArcGIS MapServer
 * query endpoint, draws them as markers and opens a detail balloon when one is tapped. The points
 * cover six layers: Bandara, Pelabuhan, Penyeberangan, Stasiun, Terminal and UPPKB. onCreate
 * builds the query URLs, stores their template forms in shared preferences, starts location
 * tracking, and launches background probes of each layer endpoint plus a device-ID login. Menu
 * items set the layer flags read by the lazy loader, and also open the search, directions and KML
 * screens, whose results return through onActivityResult. Directions come from the Google
 * Directions service and are drawn as a red route overlay, while a downloaded KML is parsed with
 * SAX and drawn as a polygon and a path.
 */
package tmi.dephub.gis;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bktrack.parser.GoogleParser;
import bktrack.parser.Parser;
import bktrack.parser.Route;
import bktrack.parser.RouteOverlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayGestureDetector;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.OverlayManager;
import de.android1.overlaymanager.ZoomEvent;
import de.android1.overlaymanager.lazyload.LazyLoadCallback;
import de.android1.overlaymanager.lazyload.LazyLoadException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import kmlshow.parser.NavigationDataSet;
import kmlshow.parser.NavigationSaxHandler;
import kmlshow.parser.RouteOverlayKML;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * All fields live on the main thread's activity instance, and the AsyncTask subclasses and
 * anonymous callbacks below read and write them directly, so a field written in a background
 * method (r, features) is shared across threads.
 */
public class GooglemapsActivity extends MapActivity {
	/**
	 * Template query URLs whose where clause ends in an empty value, such as where=IDBDR%3D, and
	 * that carry the marker text outFields%3D. onCreate builds them from the url_basegis2 string
	 * resource, saves them to preferences and derives the working layer URLs from them by text
	 * replacement.
	 */
	private static String url_bandarat,url_pelabuhant,url_penyeberangant,url_stasiunt,url_terminalt,url_uppkbt;
	/**
	 * Probe URLs that ask each layer for features whose id equals 0, returning all fields. Only
	 * the TestServer tasks read them, and the tasks only check whether a response arrived and
	 * whether it has an error key.
	 */
	private static String url_bandaratest,url_pelabuhantest,url_penyeberangantest,url_stasiuntest,url_terminaltest,url_uppkbtest;
	private static String MYSHARED = "tmishared";
	/**
	 * Working per-layer URLs used by the lazy loader. The where clause selects every feature with
	 * a non-null id and outFields lists the id and name columns. The &geometry= parameter stays
	 * empty so the loader can splice in the visible envelope.
	 */
	String url_bandara,url_pelabuhan,url_penyeberangan,url_stasiun,url_terminal,url_uppkb,url_basegis2;
	SharedPreferences settings;
	/**
	 * Failure flag shared by the six probe tasks. The first probe whose response is missing or has
	 * an error key sets it. After that, the remaining probes skip their request and show nothing,
	 * so the connection warning appears once.
	 */
	boolean errorserver;
	OverlayManager overlayManager;
	ManagedOverlay managedOverlay;
	ManagedOverlayGestureDetector.OnOverlayGestureListener mapListener;
	Route r;
	RouteOverlay rOverlay;
	private MapView mapView; 
	private MapController mc;
	private MyItemizedOverlay itemizedoverlay;
	private List<Overlay> mapOverlays;
	private Drawable drawable,drawBandara,drawPelabuhan,drawStasiun,drawTerminal,drawUppkb,drawPenyeberangan;
	/**
	 * Layer visibility flags that the lazy loader reads on every load; only the airport layer
	 * starts switched on. The menu handler copies each menu check mark into the matching flag.
	 */
	private Boolean viewBandara=true,viewPelabuhan=false,viewPenyeberangan=false,
	viewStasiun=false,viewTerminal=false,viewUppkb=false;
	/**
	 * Holds the features array of the most recent layer response; the lazy loader overwrites it
	 * once per queried layer.
	 */
	JSONArray features = null;
	private MyLocationOverlay myLocationOverlay;
	private LocationListener mlocListener;
	/**
	 * logConnect guards the one-time startup block in onCreate; logged becomes true only after
	 * LoginUser receives a user record.
	 */
	Boolean logConnect=false,logged=false;
	Integer idsarana=99;
	/**
	 * Request codes that onActivityResult uses to tell the search, directions and KML screens'
	 * results apart.
	 */
	private final int INTENT_SEARCH = 501,INTENT_DIRECTIONS = 502,INTENT_KML = 503;	
	String otorisasi = "";
	/**
	 * Facility type names indexed by the type code that the lazy loader writes before the bar in
	 * each item snippet: 1 is Bandara and 6 is UPPKB, and none of those codes uses index 0.
	 */
	String namaprasarana[] = {"Dummy","Bandara","Pelabuhan","Penyeberangan","Stasiun","Terminal","UPPKB"};
	/**
	 * Runs the startup steps in order: URLs and preferences, map and overlay controllers, location
	 * tracking, marker drawables, and finally the probes, the login request and the initial camera
	 * position.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        url_basegis2 = getString(R.string.url_basegis2);
        // The host part comes from the url_basegis2 string resource, and every URL asks for
        // f=pjson, so each server answer is JSON that the JSON parser can read.
        url_bandarat = "http://"+url_basegis2+"/Bandara/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDBDR%3D&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields%3D&f=pjson";
        url_pelabuhant = "http://"+url_basegis2+"/Pelabuhan/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDPL%3D&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields%3D&f=pjson";        
        url_penyeberangant = "http://"+url_basegis2+"/Penyeberangan/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDPP%3D&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields%3D&f=pjson";
        url_stasiunt = "http://"+url_basegis2+"/Stasiun/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDST%3D&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields%3D&f=pjson";
        url_terminalt = "http://"+url_basegis2+"/Terminal/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDTR%3D&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields%3D&f=pjson";
        url_uppkbt = "http://"+url_basegis2+"/UPPKB/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDUPPKB%3D&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields%3D&f=pjson";
        url_bandaratest = "http://"+url_basegis2+"/Bandara/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDBDR%3D0&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields=*&f=pjson";
        url_pelabuhantest = "http://"+url_basegis2+"/Pelabuhan/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDPL%3D0&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields=*&f=pjson";        
        url_penyeberangantest = "http://"+url_basegis2+"/Penyeberangan/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDPP%3D0&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields=*&f=pjson";
        url_stasiuntest = "http://"+url_basegis2+"/Stasiun/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDST%3D0&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields=*&f=pjson";
        url_terminaltest = "http://"+url_basegis2+"/Terminal/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDTR%3D0&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields=*&f=pjson";
        url_uppkbtest = "http://"+url_basegis2+"/UPPKB/MapServer/0/query?text=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&relationParam=&objectIds=&where=IDUPPKB%3D0&time=&returnIdsOnly=false&returnGeometry=true&maxAllowableOffset=&outSR=&outFields=*&f=pjson";
        // Saves the template URLs and idsarana (99) into the private tmishared preferences. commit
        // writes synchronously, so the values are stored before onCreate goes on.
        settings =  getSharedPreferences(MYSHARED,MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("url_bandarat", url_bandarat);
        editor.putString("url_pelabuhant", url_pelabuhant);
        editor.putString("url_penyeberangant", url_penyeberangant);
        editor.putString("url_stasiunt", url_stasiunt);
        editor.putString("url_terminalt", url_terminalt);
        editor.putString("url_uppkbt", url_uppkbt);        
        editor.putInt("idsarana", idsarana);
        editor.commit();
        // Each working URL is derived by two replacements. For airports, '&where=IDBDR%3D' becomes
        // '&where=IDBDR+is+not+null' and '&outFields%3D' becomes
        // '&outFields=IDBDR,NMBDR,IATA,ICAO'. The other layers follow the same pattern with their
        // own fields. If the match text does not appear in the template exactly, replace leaves
        // the URL unchanged.
        url_bandara = url_bandarat.replace("&where=IDBDR%3D", "&where=IDBDR+is+not+null");
        url_bandara = url_bandara.replace("&outFields%3D", "&outFields=IDBDR,NMBDR,IATA,ICAO");
        url_pelabuhan = url_pelabuhant.replace("&where=IDPL%3D", "&where=IDPL+is+not+null");
        url_pelabuhan = url_pelabuhan.replace("&outFields%3D", "&outFields=IDPL,NMPL");
        url_penyeberangan = url_penyeberangant.replace("&where=IDPP%3D", "&where=IDPP+is+not+null");
        url_penyeberangan = url_penyeberangan.replace("&outFields%3D", "&outFields=IDPP,NMPP");
        url_stasiun = url_stasiunt.replace("&where=IDST%3D", "&where=IDST+is+not+null");
        url_stasiun = url_stasiun.replace("&outFields%3D", "&outFields=IDST,NMST");        
        url_terminal = url_terminalt.replace("&where=IDTR%3D", "&where=IDTR+is+not+null");
        url_terminal = url_terminal.replace("&outFields%3D", "&outFields=IDTR,NMTR");
        url_uppkb = url_uppkbt.replace("&where=IDUPPKB%3D", "&where=IDUPPKB+is+not+null");
        url_uppkb = url_uppkb.replace("&outFields%3D", "&outFields=IDUPPKB,NMUPPKB");         
        // The controller and the overlay manager are both bound to this MapView; the overlay
        // manager later creates prasaranaOverlay on it.
        mapView = (MapView) findViewById(R.id.mapview1);        
		mc = mapView.getController();
		overlayManager = new OverlayManager(getApplicationContext(), mapView);
        mapView.setBuiltInZoomControls(true);
        // The location overlay goes into the overlay list first, so it is drawn before the
        // overlays added later. It only tracks position once onResume enables it.
        myLocationOverlay = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(myLocationOverlay);

        // The first-fix callback does nothing; gotoMyLocation reads the current position on demand
        // instead.
        myLocationOverlay.runOnFirstFix(new Runnable() {
            public void run() {
            }
        });        
        // Requests GPS updates with zero minimum time and distance, so every fix reaches
        // MyLocationListener. The registration lasts until onDestroy removes it.
        LocationManager mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
        mapOverlays = mapView.getOverlays();
        // The generic marker backs MyItemizedOverlay; the lazy loader assigns the six facility
        // markers below to individual items.
        drawable = this.getResources().getDrawable(R.drawable.androidmarker);
        itemizedoverlay = new MyItemizedOverlay(drawable, this);
        drawBandara = getResources().getDrawable(R.drawable.bandara1);
        drawPelabuhan = getResources().getDrawable(R.drawable.pelabuhan1);
        drawPenyeberangan = getResources().getDrawable(R.drawable.penyeberangan2);
        drawStasiun = getResources().getDrawable(R.drawable.stasiun);
        drawTerminal = getResources().getDrawable(R.drawable.terminal);
        drawUppkb = getResources().getDrawable(R.drawable.uppkb);        
        // Centres each marker on its point. An icon 32 pixels wide and high gets bounds -16,-16 to
        // 16,16, so the GeoPoint falls on the middle of the icon rather than its top-left corner.
        drawBandara.setBounds(0 - drawBandara.getIntrinsicWidth() / 2, 0-drawBandara.getIntrinsicHeight() / 2,
        		drawBandara.getIntrinsicWidth() / 2, drawBandara.getIntrinsicHeight() / 2);
        drawPelabuhan.setBounds(0 - drawPelabuhan.getIntrinsicWidth() / 2, 0-drawPelabuhan.getIntrinsicHeight() / 2,
        		drawPelabuhan.getIntrinsicWidth() / 2, drawPelabuhan.getIntrinsicHeight() / 2);
        drawPenyeberangan.setBounds(0 - drawPenyeberangan.getIntrinsicWidth() / 2, 0-drawPenyeberangan.getIntrinsicHeight() / 2,
        		drawPenyeberangan.getIntrinsicWidth() / 2, drawPenyeberangan.getIntrinsicHeight() / 2);
        drawStasiun.setBounds(0 - drawStasiun.getIntrinsicWidth() / 2, 0-drawStasiun.getIntrinsicHeight() / 2,
        		drawStasiun.getIntrinsicWidth() / 2, drawStasiun.getIntrinsicHeight() / 2);
        drawTerminal.setBounds(0 - drawTerminal.getIntrinsicWidth() / 2, 0-drawTerminal.getIntrinsicHeight() / 2,
        		drawTerminal.getIntrinsicWidth() / 2, drawTerminal.getIntrinsicHeight() / 2);        
        drawUppkb.setBounds(0 - drawUppkb.getIntrinsicWidth() / 2, 0-drawUppkb.getIntrinsicHeight() / 2,
        		drawUppkb.getIntrinsicWidth() / 2, drawUppkb.getIntrinsicHeight() / 2);        
        // logConnect is false on every new activity instance, so this block runs once per
        // onCreate. It resets errorserver so the probes start clean, then launches the six
        // endpoint probes and the login request in the background.
        if(!logConnect) {
        	errorserver = false;
        	new TestServer1().execute();
        	new TestServer2().execute();
        	new TestServer3().execute();
        	new TestServer4().execute();
        	new TestServer5().execute();
        	new TestServer6().execute();
        	new LoginUser().execute();        	
	        logConnect=true;
	        mc = mapView.getController();        
	        // The start view is latitude -1.845384 and longitude 118.07373, which become about
	        // (-1845384, 118073730) microdegrees, since the int cast truncates toward zero. The
	        // map opens at zoom level 5.
	        final String[] coordinates = {"-1.845384","118.07373"};
			double lat = Double.parseDouble(coordinates[0]);
			double lng = Double.parseDouble(coordinates[1]);
			GeoPoint p = new GeoPoint((int) (lat * 1E6),  (int) (lng * 1E6));                
			mc.setCenter(p);
			mc.setZoom(5);
        }                
    }
	
    /**
     * Returns the telephony device ID, replacing one fixed value with a fixed text. LoginUser
     * appends the result to the login URL and, on success, stores it in preferences.
     */
    public String getDeviceID() { 
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	String myDeviceId = tm.getDeviceId(); 
    	if("000000000000000".equals(myDeviceId)) {
    		myDeviceId="YOUR_TEST_DEVICE_ID";
    	}
    	return myDeviceId; 
    }

    /**
     * Pans to the last fix known to the location overlay. With no fix yet, getMyLocation returns
     * null and a toast reports that GPS is not yet active.
     */
    public void gotoMyLocation()
    {
    	GeoPoint myLocationGeoPoint = myLocationOverlay.getMyLocation();
        if(myLocationGeoPoint != null)
        {
        	mc = mapView.getController();
    		mc.animateTo(myLocationGeoPoint); 
        }
    	else
    	{
    		Toast.makeText(getApplicationContext(), "GPS belum aktif...", Toast.LENGTH_LONG).show();
    	} 
    }

	/**
	 * MapActivity requires this override; it reports false.
	 */
	@Override
    protected boolean isRouteDisplayed() {
        return false;
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        myLocationOverlay.enableMyLocation();
        myLocationOverlay.enableCompass();
    }

    @Override
    protected void onPause() {
        super.onPause();
        myLocationOverlay.disableMyLocation();
        myLocationOverlay.disableCompass();        
    }

    @Override
    protected void onDestroy() {
        // Unregisters the GPS listener added in onCreate, so the location manager stops calling
        // into the destroyed activity.
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mlocListener);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {	
        // Inflate the menu; this adds items to the action bar if it is present.
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.main, menu);
        return true;
	}
	
	/**
	 * Each facility item flips its check mark and copies it into the matching view flag. The
	 * change takes effect on the next lazy load, which queries only checked layers, and unchecking
	 * also asks the overlay manager to remove an overlay by name. The traffic item follows its
	 * check mark. The satellite and map items set the imagery mode directly, and unknown ids go to
	 * the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
    	boolean result = true;    	
        switch (item.getItemId()) {
            case R.id.search:
                search();
                break;            
            case R.id.directions:
                directions(1);
                break;
            case R.id.viewBandara:
            	if(item.isChecked()) 
            	{
            		item.setChecked(false);
            		overlayManager.removeOverlay("bandaraOverlay");
            	}
            	else
            		item.setChecked(true);
            	viewBandara = item.isChecked();
            	break;
            case R.id.viewPelabuhan:
            	if(item.isChecked())
            	{
            		item.setChecked(false);
            		overlayManager.removeOverlay("pelabuhanOverlay");
            	}
            	else
            		item.setChecked(true);
            	viewPelabuhan = item.isChecked();
            	break;            
            case R.id.viewStasiun:
            	if(item.isChecked())
            	{
            		item.setChecked(false);
            		overlayManager.removeOverlay("stasiunOverlay");
            	}
            	else
            		item.setChecked(true);
            	viewStasiun = item.isChecked();
            	break;            
            case R.id.viewPenyeberangan:
            	if(item.isChecked())
            	{
            		item.setChecked(false);
            		overlayManager.removeOverlay("penyeberanganOverlay");
            	}
            	else
            		item.setChecked(true);
            	viewPenyeberangan = item.isChecked();
            	break;            
            case R.id.viewTerminal:
            	if(item.isChecked())
            	{
            		item.setChecked(false);
            		overlayManager.removeOverlay("terminalOverlay");
            	}
            	else
            		item.setChecked(true);
            	viewTerminal = item.isChecked();
            	break;
            case R.id.viewUPPKB:
            	if(item.isChecked()) 
            	{
            		item.setChecked(false);
            		overlayManager.removeOverlay("uppkbOverlay");
            	}
            	else
            		item.setChecked(true);
            	viewUppkb = item.isChecked();            	
            	break;            
            case R.id.viewTraffic:
            	if(item.isChecked())
            		item.setChecked(false);
            	else
            		item.setChecked(true);            	
            	mapView.setTraffic(item.isChecked());
                break;
            case R.id.viewSatellite:
            	if(item.isChecked())
            		item.setChecked(false);
            	else
            		item.setChecked(true);            	
            	mapView.setSatellite(true);
                break;
            case R.id.viewMap:
            	if(item.isChecked())
            		item.setChecked(false);
            	else
            		item.setChecked(true);            	
            	mapView.setSatellite(false);
                break;
            case R.id.myLocation:
            	gotoMyLocation();
                break;
            case R.id.importkml:
            	ImportKML(); 
            	break;
            default:
            	result = super.onOptionsItemSelected(item);
    	}
        return result;
	}
	
	/**
	 * Opens SearchActivity for a result, which arrives in onActivityResult under INTENT_SEARCH.
	 */
	private void search() {
		Intent intent = new Intent();
	    intent.setClass(GooglemapsActivity.this, SearchActivity.class);
	    startActivityForResult(intent, INTENT_SEARCH);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case INTENT_SEARCH:
				if (resultCode == RESULT_OK) {					
    				Bundle myReturnedData = data.getExtras();
    				final String namasarana = myReturnedData.getString("namasarana"),
    							sjenissarana = myReturnedData.getString("jenissarana"),
    							xy = myReturnedData.getString("xy"),
    							idsaranatemu = myReturnedData.getString("idsaranatemu");
    				// The search result's xy is longitude first. For example, '106.8,-6.2' gives
    				// lngku 106.8 and latku -6.2, which become a GeoPoint of about (-6200000,
    				// 106800000).
    				final String[] axy = xy.split(",");
    				double lngku = Double.parseDouble(axy[0]);
    				double latku = Double.parseDouble(axy[1]);
    				try 
    				{
    					Integer.parseInt(sjenissarana);
    				}
    				catch (NumberFormatException e) {}
    				GeoPoint pku = new GeoPoint((int)(latku*1E6),(int)(lngku*1E6));
    				// The snippet repeats the lazy loader's 'type|id' format, so the balloon and
    				// the detail screen get the same shape of data as for a tapped marker. Calling
    				// onSingleTap directly opens the balloon as if the item had been tapped.
    				// mapListener and managedOverlay are assigned only in createOverlayPrasarana.
    				ManagedOverlayItem itemku = new ManagedOverlayItem(pku, namasarana, sjenissarana+"|"+idsaranatemu);
    				mapListener.onSingleTap(null, managedOverlay, pku, itemku);
				}
				break;
			case INTENT_DIRECTIONS:
				if (resultCode == RESULT_OK) {					
    				Bundle myReturnedData = data.getExtras();
    				// The order here is the reverse of search: yx is latitude first, so
    				// '-6.2,106.8' gives latitude -6.2 and longitude 106.8. The route starts at
    				// the current fix, so without a fix no request is made and a toast is shown.
    				String yx = myReturnedData.getString("yx"); // X untuk longitude(bujur), Y untuk latitude(lintang)
    				int carajalanSelect = myReturnedData.getInt("carajalanSelect");
    				GeoPoint myLocationGeoPoint = myLocationOverlay.getMyLocation();
    				if(myLocationGeoPoint != null)
    		        {
    					String[] ayx = yx.split(",");
        				double latkut = Double.parseDouble(ayx[0]);
        				double lngkut = Double.parseDouble(ayx[1]);
    					GeoPoint gpTujuan = new GeoPoint((int) (latkut * 1E6),  (int) (lngkut * 1E6));
    					new ShowDirection(myLocationGeoPoint,gpTujuan,carajalanSelect).execute();
    		        }
					else 
					{
			    		Toast.makeText(getApplicationContext(), "GPS belum aktif...", Toast.LENGTH_LONG).show();
			    	}					
				}
				break;
			case INTENT_KML:
				if (resultCode == RESULT_OK) {					
    				Bundle myReturnedData = data.getExtras();
    				// The KML mode and URL are passed on; downloading and drawing happen in
    				// ThreadImportKML.
    				int modekml = myReturnedData.getInt("modekml");
    				String urlkml = myReturnedData.getString("urlkml");
    				new ThreadImportKML(modekml,urlkml).execute();
				}
				break;
		}
	}		
    /**
     * Runs on every focus gain or loss. The lookup by name lets createOverlayPrasarana run only
     * while no prasaranaOverlay exists, so the overlay and its gesture listener are built once.
     */
    public void onWindowFocusChanged (boolean hasFocus)
    {
        if (overlayManager.getOverlay("prasaranaOverlay") == null)
        {
        	createOverlayPrasarana();
        }
    }
  
    
    
    /**
     * Creates the one managed overlay that shows facility markers and attaches two things to it.
     * The first is a lazy-load callback that the overlay manager calls with the visible corners.
     * The second is a gesture listener that opens balloons. The loader ImageView from the layout
     * serves as the loading animation, and populate is called last, after both are attached.
     */
    public void createOverlayPrasarana() {
    	ImageView loaderanim = (ImageView)findViewById(R.id.loader);
	    managedOverlay = overlayManager.createOverlay("prasaranaOverlay");
	    managedOverlay.enableLazyLoadAnimation(loaderanim);
	    managedOverlay.setLazyLoadCallback(new LazyLoadCallback() {
	
            // Receives the visible map's corners and returns the markers for the checked layers;
            // below zoom 8 no layer is queried and the list comes back empty. Each checked layer
            // makes one blocking query and appends its items. The layers run in the fixed order
            // airport, port, ferry, station, terminal, UPPKB.
            public List<ManagedOverlayItem> lazyload(GeoPoint topLeft, GeoPoint bottomRight, ManagedOverlay overlay) throws LazyLoadException {
            	List<ManagedOverlayItem> items = new LinkedList<ManagedOverlayItem>();
                    try {
                        // Converts the corners from microdegrees to degrees. For example, topLeft
                        // (-1000000, 110000000) and bottomRight (-3000000, 112000000) give top
                        // -1.0, left 110.0, bottom -3.0 and right 112.0.
                        double topLat = topLeft.getLatitudeE6() / 1E6;
                        double topLon = topLeft.getLongitudeE6() / 1E6;
                        double bottomLat = bottomRight.getLatitudeE6() / 1E6;
                        double bottomLon = bottomRight.getLongitudeE6() / 1E6;                        
                        JSONParser jParser = new JSONParser();
                        JSONObject json;
                        String temp;
                        // Builds the envelope as xmin,ymin,xmax,ymax, that is left longitude,
                        // bottom latitude, right longitude, top latitude. With the corners above
                        // it reads '&geometry=110.0,-3.0,112.0,-1.0', which replace() then splices
                        // into the empty geometry parameter of each layer URL.
                        String geom = "&geometry="+topLon+","+bottomLat+","+bottomLon+","+topLat;

                        // A JSONException in a layer, such as a missing attributes object or a
                        // non-integer id, ends that layer's loop but keeps the items already added
                        // and moves on to the next layer. If GetJson yields null, getJSONArray
                        // throws a NullPointerException instead; only the outer catch handles it,
                        // so the whole load fails.
                        if(overlay.getZoomlevel()>=8 && viewBandara) {
                        	temp = url_bandara.replace("&geometry=", geom);
                        	json = jParser.GetJson(temp);                        
	                        try {
	                        	features = json.getJSONArray("features");
	                            if (features.length() > 0) {
		                            for(int i = 0; i < features.length(); i++){
		                            	// In the geometry, x is longitude and y is latitude. The
		                            	// snippet '1|' plus the id marks the item as type 1. For
		                            	// example, x 106.65, y -6.12 and IDBDR 7 give a point of
		                            	// about (-6120000, 106650000) and the snippet '1|7'.
		                            	JSONObject feature = features.getJSONObject(i);
		                            	JSONObject attributes = feature.getJSONObject("attributes");
		                            	String NMBDR = attributes.getString("NMBDR");
		                            	int IDBDR = attributes.getInt("IDBDR");
		                            	JSONObject geometry = feature.getJSONObject("geometry");
		                            	Double x = geometry.getDouble("x");	//long
		                            	Double y = geometry.getDouble("y");	//lat		                            	
		                            	GeoPoint point = new GeoPoint((int) (y * 1E6),  (int) (x * 1E6));                            		
	                                	ManagedOverlayItem item = new ManagedOverlayItem(point, "Bandara "+NMBDR, "1|"+Integer.toString(IDBDR));
	                                	item.setMarker(drawBandara);
	                                	items.add(item);
		                            }
	                            }
	                        } catch (JSONException e) {
			                    e.printStackTrace();
			                }
                        }
                                              
                        // Same steps as the airport layer, with type code 2 and the IDPL and NMPL
                        // fields.
                        if(overlay.getZoomlevel()>=8 && viewPelabuhan) {
                        	temp = url_pelabuhan.replace("&geometry=", geom);
                        	json = jParser.GetJson(temp);                        
	                        try {
	                        	features = json.getJSONArray("features");
	                            if (features.length() > 0) {
		                            for(int i = 0; i < features.length(); i++){
		                            	JSONObject feature = features.getJSONObject(i);
		                            	JSONObject attributes = feature.getJSONObject("attributes");
		                            	String NMPL = attributes.getString("NMPL");		                            	
		                            	int IDPL = attributes.getInt("IDPL");
			                           	JSONObject geometry = feature.getJSONObject("geometry");
		                            	Double x = geometry.getDouble("x");	//long
		                            	Double y = geometry.getDouble("y");	//lat		                            	
		                            	GeoPoint point = new GeoPoint((int) (y * 1E6),  (int) (x * 1E6));                            		
	                                	ManagedOverlayItem item = new ManagedOverlayItem(point, "Pelabuhan "+NMPL, "2|"+Integer.toString(IDPL));
	                                	item.setMarker(drawPelabuhan);
	                                	items.add(item);		                            	
		                            }
	                            }
	                        } catch (JSONException e) {
			                    e.printStackTrace();
			                }
                        }
                        
                        // Same steps as the airport layer, with type code 3 and the IDPP and NMPP
                        // fields.
                        if(overlay.getZoomlevel()>=8 && viewPenyeberangan) {
                        	temp = url_penyeberangan.replace("&geometry=", geom);
                        	json = jParser.GetJson(temp);                        
	                        try {
	                        	features = json.getJSONArray("features");
	                            if (features.length() > 0) {
		                            for(int i = 0; i < features.length(); i++){
		                            	JSONObject feature = features.getJSONObject(i);
		                            	JSONObject attributes = feature.getJSONObject("attributes");
		                            	String NMPP = attributes.getString("NMPP");		                            	
		                            	int IDPP = attributes.getInt("IDPP");
			                           	JSONObject geometry = feature.getJSONObject("geometry");
		                            	Double x = geometry.getDouble("x");	//long
		                            	Double y = geometry.getDouble("y");	//lat		                            	
		                            	GeoPoint point = new GeoPoint((int) (y * 1E6),  (int) (x * 1E6));                            		
	                                	ManagedOverlayItem item = new ManagedOverlayItem(point, "Pelabuhan Penyeberangan "+NMPP, "3|"+Integer.toString(IDPP));
	                                	item.setMarker(drawPenyeberangan);
	                                	items.add(item);		                            	
		                            }
	                            }
	                        } catch (JSONException e) {
			                    e.printStackTrace();
			                }
                        }
                        
                        
                        // Same steps as the airport layer, with type code 4 and the IDST and NMST
                        // fields.
                        if(overlay.getZoomlevel()>=8 && viewStasiun) {
                        	temp = url_stasiun.replace("&geometry=", geom);
                        	json = jParser.GetJson(temp);                        
	                        try {
	                        	features = json.getJSONArray("features");
	                            if (features.length() > 0) {
		                            for(int i = 0; i < features.length(); i++){
		                            	JSONObject feature = features.getJSONObject(i);
		                            	JSONObject attributes = feature.getJSONObject("attributes");
		                            	String NMST = attributes.getString("NMST");		                            	
		                            	int IDST = attributes.getInt("IDST");
			                           	JSONObject geometry = feature.getJSONObject("geometry");
		                            	Double x = geometry.getDouble("x");	//long
		                            	Double y = geometry.getDouble("y");	//lat		                            	
		                            	GeoPoint point = new GeoPoint((int) (y * 1E6),  (int) (x * 1E6));                            		
	                                	ManagedOverlayItem item = new ManagedOverlayItem(point, "Stasiun "+NMST, "4|"+Integer.toString(IDST));
	                                	item.setMarker(drawStasiun);
	                                	items.add(item);		                            	
		                            }
	                            }
	                        } catch (JSONException e) {
			                    e.printStackTrace();
			                }		                    
                        }
                        
                        
                        // Same steps as the airport layer, with type code 5 and the IDTR and NMTR
                        // fields.
                        if(overlay.getZoomlevel()>=8 && viewTerminal) {
                        	temp = url_terminal.replace("&geometry=", geom);
                        	json = jParser.GetJson(temp);                        
	                        try {
	                        	features = json.getJSONArray("features");
	                            if (features.length() > 0) {
		                            for(int i = 0; i < features.length(); i++){
		                            	JSONObject feature = features.getJSONObject(i);
		                            	JSONObject attributes = feature.getJSONObject("attributes");
		                            	String NMTR = attributes.getString("NMTR");		                            	
		                            	int IDTR = attributes.getInt("IDTR");
			                           	JSONObject geometry = feature.getJSONObject("geometry");
		                            	Double x = geometry.getDouble("x");	//long
		                            	Double y = geometry.getDouble("y");	//lat		                            	
		                            	GeoPoint point = new GeoPoint((int) (y * 1E6),  (int) (x * 1E6));                            		
	                                	ManagedOverlayItem item = new ManagedOverlayItem(point, "Terminal "+NMTR, "5|"+Integer.toString(IDTR));
	                                	item.setMarker(drawTerminal);
	                                	items.add(item);		                            	
		                            }
	                            }
	                        } catch (JSONException e) {
			                    e.printStackTrace();
			                }		                    
                            // Pauses the loader thread for one second after the terminal layer. If
                            // the thread is interrupted, the resulting InterruptedException
                            // reaches the outer catch and becomes a LazyLoadException.
                            TimeUnit.SECONDS.sleep(1);
                        }
                        
                        // Same steps as the airport layer, with type code 6 and the IDUPPKB and
                        // NMUPPKB fields.
                        if(overlay.getZoomlevel()>=8 && viewUppkb) {
                        	temp = url_uppkb.replace("&geometry=", geom);
                        	json = jParser.GetJson(temp);                        
	                        try {
	                        	features = json.getJSONArray("features");
	                            if (features.length() > 0) {
		                            for(int i = 0; i < features.length(); i++){
		                            	JSONObject feature = features.getJSONObject(i);
		                            	JSONObject attributes = feature.getJSONObject("attributes");
		                            	String NMUPPKB = attributes.getString("NMUPPKB");		                            	
		                            	int IDUPPKB = attributes.getInt("IDUPPKB");
			                           	JSONObject geometry = feature.getJSONObject("geometry");
		                            	Double x = geometry.getDouble("x");	//long
		                            	Double y = geometry.getDouble("y");	//lat		                            	
		                            	GeoPoint point = new GeoPoint((int) (y * 1E6),  (int) (x * 1E6));                            		
	                                	ManagedOverlayItem item = new ManagedOverlayItem(point, "UPPKB "+NMUPPKB, "6|"+Integer.toString(IDUPPKB));
	                                	item.setMarker(drawUppkb);
	                                	items.add(item);		                            	
		                            }
	                            }
	                        } catch (JSONException e) {
			                    e.printStackTrace();
			                }		                    
                        }
                    
                    } catch (Exception e) {
                        //exception thrown here will be visible to the client and indicates an error in lazy load
                        throw new LazyLoadException(e.getMessage());
                    }                                        
                    // Reached only when no exception escaped. Any error above discards every item
                    // and surfaces as a LazyLoadException carrying the original message.
                    return items;
                }
            });            
	            // Gesture listener for the facility overlay; it keeps one balloon at a time in
	            // balloonView and handles single and double taps. The zoom and scroll handlers
	            // return false, leaving those gestures unconsumed.
	            mapListener = new ManagedOverlayGestureDetector.OnOverlayGestureListener() {
	            	
	            	private ManagedOverlayItem currentFocusedItem;
	            	private BalloonOverlayView<ManagedOverlayItem> balloonView;
	            	private View clickRegion;
	            	private View closeRegion;
	            	// With showClose true and showDisclosure false, the close button gets a click
	            	// handler and the disclosure indicator stays hidden; these two flags switch
	            	// the balloon's controls.
	            	private boolean showClose = true;
	            	private boolean showDisclosure = false;
	            	private TextView Snippet;
	
	                @Override
	                public boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay) {
	                    return false;
	                }
	
	                @Override
	                public boolean onScrolled(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, ManagedOverlay overlay) {
	                    return false;
	                }
	
	                @Override
	                public void onLongPress(MotionEvent e, ManagedOverlay overlay) {
	                    
	                }
	
	                @Override
	                public void onLongPressFinished(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item) {
	                    
	                }
	
	                @Override
	                public boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item) {
	                	// handle double taps: center on the tapped point and zoom in
	            		mc.animateTo(point);
	            		mc.zoomIn();
	                    return true;
	                }
	
	                @Override
	                public boolean onSingleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item) {
	                	boolean balloonTapped = false;	                	
	                	if(item != null)
						{
							hideAllBalloons(overlay);
							balloonView = new BalloonOverlayView<ManagedOverlayItem>(getApplicationContext(), 0);
							balloonView.setVisibility(View.VISIBLE);
							balloonView.setData(item);
							GeoPoint p = item.getPoint();
				            MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				                MapView.LayoutParams.WRAP_CONTENT, p, MapView.LayoutParams.BOTTOM_CENTER);
				            params.mode = MapView.LayoutParams.MODE_MAP;
				            mapView.addView(balloonView, params);
				            mc.animateTo(point);
					            
				            // Touches on the inner layout open the detail screen; see
				            // createBalloonTouchListener.
				            clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
				            clickRegion.setOnTouchListener(createBalloonTouchListener());
					
				            closeRegion = balloonView.findViewById(R.id.balloon_close);
				            if (closeRegion != null) {
				                if (!showClose) {
				                	closeRegion.setVisibility(View.GONE);
				                }
				                else {
				                	closeRegion.setOnClickListener(new View.OnClickListener() {
							    		  @Override public void onClick(View v) {
							    			  hideBalloon();}});
				                }
				            }
					  
				            if (showDisclosure && !showClose) {
				            	View v = balloonView.findViewById(R.id.balloon_disclosure);
				                if (v != null) {
				                    v.setVisibility(View.VISIBLE);
				                }
				            }			           
	                     
				            // The snippet view is hidden on screen, but the touch listener still
				            // reads its text and passes it on as sniffet.
				            Snippet = (TextView) clickRegion.findViewById(R.id.balloon_item_snippet);
			                Snippet.setVisibility(View.GONE);
					                    					                    
	                        balloonTapped = true;
                        }                        
	                 
	                    //handle taps on the map itself
	                    //if the user tapped on your balloon
	                    //return true to "consume" the event
	                    //otherwise OverlayTapListener.onTap()
	                    //of other overlays will not be notified
	                    return balloonTapped;
	                }
	                
	             // set balloon to front view
		            public void bringBalloonToFront() {
		                if (balloonView != null) {
		                    balloonView.bringToFront();
		                }
		            }
		
		            // hide balloon
		            public void hideBalloon() {		            	
		                // Hides the balloon view rather than removing it and clears the focused
		                // item. If no balloon has been shown yet, only the field is cleared.
		                if (balloonView != null) {
		                	balloonView.setVisibility(View.GONE);
		                }
		                currentFocusedItem = null;
		            }
		
		            // hide other balloons
		            private void hideOtherBalloons(List<Overlay> overlays,
		              ManagedOverlay thisOverlay) {
		                // Every managed overlay other than thisOverlay triggers hideBalloon. The
		                // listener holds a single balloon, so one match and several matches have
		                // the same effect.
		                for (Overlay o : overlays) {
		              	  if (o instanceof ManagedOverlay) {
		                        ManagedOverlay osmol = (ManagedOverlay) o;
		                        if (osmol != thisOverlay) {
		                      	  hideBalloon();
		                        }
		                    }
		                }
		            }
		
		            // hide all balloons
		            public void hideAllBalloons(ManagedOverlay thisOverlay) {
		                // set all balloons invisible
		                List<Overlay> mapOverlays = mapView.getOverlays();
	
		                // With a single overlay on the map there are no others to scan;
		                // hideBalloon below runs in both cases.
		                if (mapOverlays.size() > 1) {
		              	  hideOtherBalloons(mapOverlays, thisOverlay);
		                }
		                hideBalloon();
		            }
		
		            // balloon touch listener
		            private View.OnTouchListener createBalloonTouchListener() {
		                return new View.OnTouchListener() {
		              	  float startX;
		              	  float startY;
		              	  
		              	  // Down shows the pressed state on the balloon background and up clears
		              	  // it. An up within 40 pixels of the down point on both axes counts as a
		              	  // tap and opens Rincian with the title and snippet. For example, down at
		              	  // (100, 50) and up at (130, 60) moves 30 and 10, so it is a tap; an up
		              	  // at (150, 50) moves 50 and opens nothing. Other actions return false.
		              	  public boolean onTouch(View v, MotionEvent event) {
		              		  // The background belongs to balloon_main_layout, which is found
		              		  // through the touched view's parent.
		              		  View l =  ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
		                        Drawable d = l.getBackground();
		                        
		                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		                      	  if (d != null) {
		                                int[] states = {android.R.attr.state_pressed};
		                                // setState returns true only when the new state changes
		                                // how the drawable looks, so a redraw is requested only
		                                // then.
		                                if (d.setState(states)) {
		                                    d.invalidateSelf();
		                                }
		                            }
		                        	startX = event.getX();
		                        	startY = event.getY();
		                            return true;
		                        }
		                        else if (event.getAction() == MotionEvent.ACTION_UP) {
		                      	  if (d != null) {
		                                int[] newStates = {};
		                                if (d.setState(newStates)) {
		                                    d.invalidateSelf();
		                                }
		                            }
		                      	  //need a tap buffer to avoid responding to movements
		                      	  //(one finger scroll/trackball might produce some move events + up)
		                      	  if (Math.abs(startX - event.getX()) < 40 &&
		                      		  Math.abs(startY - event.getY()) < 40) { 
		                      		Intent intent = new Intent(getApplicationContext(),Rincian.class);
		                      		intent.putExtra("Title", ((TextView) v.findViewById(R.id.balloon_item_title)).getText());
		                      		TextView snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		                      		String sniffet = snippet.getText().toString(); 
		                      		intent.putExtra("sniffet", sniffet);
		                      		startActivity(intent);
		                        }
		                        return true;
		                    }
		                    return false;
		                  } };
		            }

	            };
		        managedOverlay.setOnOverlayGestureListener(mapListener);
        overlayManager.populate();
    }
    
  
    

	
	 /**
	  * Probes the airport layer with its test URL off the main thread and reports in onPostExecute
	  * on the main thread. A null response or one with an error key shows a connection toast and
	  * sets errorserver. Both phases check the flag, so a probe that runs after another has failed
	  * makes no request and shows nothing.
	  */
	 @SuppressWarnings("deprecation")
	private class TestServer1 extends AsyncTask<Void, Void, Void> {		    	
	    	JSONObject json;
	    	JSONParser jParser = new JSONParser();
			@Override protected void onPreExecute() {
			}
			@Override protected Void doInBackground(Void... params) {
				if(!errorserver) {
					json = jParser.GetJson(url_bandaratest);
				}            	
			return null;
			}
			@Override protected void onPostExecute(Void result) {
				if(!errorserver) {
					if (json == null) {
						Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
						errorserver = true;
					}
					else
					{
	                    Boolean errcode = json.has("error");					
						if(errcode) {
							Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
							errorserver = true;
						}
					}                    		                    	                          
				}            
			}
	 }
	 
	 /**
	  * Same probe as TestServer1, for the port layer's test URL.
	  */
	 @SuppressWarnings("deprecation")
		private class TestServer2 extends AsyncTask<Void, Void, Void> {		    	
		    	JSONObject json;
		    	JSONParser jParser = new JSONParser();
				@Override protected void onPreExecute() {
				}
				@Override protected Void doInBackground(Void... params) {
					if(!errorserver) {
						json = jParser.GetJson(url_pelabuhantest);
					}            	
				return null;
				}
				@Override protected void onPostExecute(Void result) {
					if(!errorserver) {
						if (json == null) {
							Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
							errorserver = true;
						}
						else
						{
		                    Boolean errcode = json.has("error");					
							if(errcode) {
								Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
								errorserver = true;								
							}
						}                    		                    	                          
					}
				}
		 }
		 
		 /**
		  * Same probe as TestServer1, for the ferry layer's test URL.
		  */
		 @SuppressWarnings("deprecation")
			private class TestServer3 extends AsyncTask<Void, Void, Void> {		    	
			    	JSONObject json;
			    	JSONParser jParser = new JSONParser();
					@Override protected void onPreExecute() {
					}
					@Override protected Void doInBackground(Void... params) {
						if(!errorserver) {
							json = jParser.GetJson(url_penyeberangantest);
						}            	
					return null;
					}
					@Override protected void onPostExecute(Void result) {
						if(!errorserver) {
							if (json == null) {
								Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
								errorserver = true;
							}
							else
							{
			                    Boolean errcode = json.has("error");					
								if(errcode) {
									Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
									errorserver = true;
								}
							}                    		                    	                          
						}
					}
			 }
		 
		 /**
		  * Same probe as TestServer1, for the station layer's test URL.
		  */
		 @SuppressWarnings("deprecation")
			private class TestServer4 extends AsyncTask<Void, Void, Void> {		    	
			    	JSONObject json;
			    	JSONParser jParser = new JSONParser();
					@Override protected void onPreExecute() {
					}
					@Override protected Void doInBackground(Void... params) {
						if(!errorserver) {
							json = jParser.GetJson(url_stasiuntest);
						}            	
					return null;
					}
					@Override protected void onPostExecute(Void result) {
						if(!errorserver) {
							if (json == null) {
								Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
								errorserver = true;
							}
							else
							{
			                    Boolean errcode = json.has("error");					
								if(errcode) {
									Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
									errorserver = true;
								}
							}                    		                    	                          
						}
					}
			 }
		 
		 /**
		  * Same probe as TestServer1, for the terminal layer's test URL.
		  */
		 @SuppressWarnings("deprecation")
			private class TestServer5 extends AsyncTask<Void, Void, Void> {		    	
			    	JSONObject json;
			    	JSONParser jParser = new JSONParser();
					@Override protected void onPreExecute() {
					}
					@Override protected Void doInBackground(Void... params) {
						if(!errorserver) {
							json = jParser.GetJson(url_terminaltest);
						}            	
					return null;
					}
					@Override protected void onPostExecute(Void result) {
						if(!errorserver) {
							if (json == null) {
								Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
								errorserver = true;
							}
							else
							{
			                    Boolean errcode = json.has("error");					
								if(errcode) {
									Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
									errorserver = true;
								}
							}                    		                    	                          
						}
					}
			 }
		 
		 /**
		  * Same probe as TestServer1, for the UPPKB layer's test URL.
		  */
		 @SuppressWarnings("deprecation")
			private class TestServer6 extends AsyncTask<Void, Void, Void> {		    	
			    	JSONObject json;
			    	JSONParser jParser = new JSONParser();
					@Override protected void onPreExecute() {
					}
					@Override protected Void doInBackground(Void... params) {
						if(!errorserver) {
							json = jParser.GetJson(url_uppkbtest);
						}            	
					return null;
					}
					@Override protected void onPostExecute(Void result) {
						if(!errorserver) {
							if (json == null) {
								Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
								errorserver = true;
							}
							else
							{
			                    Boolean errcode = json.has("error");					
								if(errcode) {
									Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke Server data...", Toast.LENGTH_LONG).show();
									errorserver = true;
								}
							}                    		                    	                          
						}
					}
			 }
	 
	 /**
	  * Sends the device ID to the login URL from resources and records the outcome in preferences.
	  * A null response or error '1' shows guest toasts and stores logged as false. Error '2' only
	  * shows toasts and leaves the stored values unchanged, and any other error value counts as
	  * success.
	  */
	 private class LoginUser extends AsyncTask<Void, Void, Void> {
		    	JSONObject json;
		    	String temp;
		    	JSONParser jParser = new JSONParser();
		    	JSONArray ainfologin = null;
				@Override protected void onPreExecute() {}
				@Override protected Void doInBackground(Void... params) {
					temp = getString(R.string.url_login)+ getDeviceID();
	            	json = jParser.GetJson(temp);            	
				return null;
				}
				@Override protected void onPostExecute(Void result) {
					if (json == null) {
						Toast.makeText(getApplicationContext(), "Ada masalah koneksi ke server otorisasi", Toast.LENGTH_LONG).show();
						Toast.makeText(getApplicationContext(), "Silakan hubungi Admin untuk mendapat informasi lanjutan", Toast.LENGTH_LONG).show();
						Toast.makeText(getApplicationContext(), "Anda mengakses sebagai Guest, fiturnya terbatas", Toast.LENGTH_LONG).show();
						SharedPreferences settings_login = getSharedPreferences(MYSHARED,MODE_PRIVATE);
				        SharedPreferences.Editor editor = settings_login.edit();
				        editor.putBoolean("logged", false);
				        editor.commit();
					}
					else
					{						
	                    try
	                    {
	                    	// getString throws when the response has no error key. The empty catch
	                    	// below then skips every branch, so nothing is shown and no preference
	                    	// is written.
	                    	String errcode = json.getString("error");
	                    	if(errcode.equals("1"))
							{							
	                    		Toast.makeText(getApplicationContext(), "Anda belum terdaftar pada Sistem ini", Toast.LENGTH_LONG).show();
								Toast.makeText(getApplicationContext(), "Anda mengakses sebagai Guest, fiturnya terbatas", Toast.LENGTH_LONG).show();
								Toast.makeText(getApplicationContext(), "Silakan hubungi Admin untuk pendaftaran", Toast.LENGTH_LONG).show();
								SharedPreferences settings_login = getSharedPreferences(MYSHARED,MODE_PRIVATE);
						        SharedPreferences.Editor editor = settings_login.edit();
						        editor.putBoolean("logged", false);
						        editor.commit();
							}	                    	
	                    	else if(errcode.equals("2"))
							{
								Toast.makeText(getApplicationContext(), "Ada masalah di database", Toast.LENGTH_LONG).show();
								Toast.makeText(getApplicationContext(), "Silakan hubungi Admin untuk mendapat informasi lanjutan", Toast.LENGTH_LONG).show();								
							}
							else
							{	
								// On success, the first entry of info supplies the full name and
								// the policy name. DeviceID, otorisasi, fullnamalogin and logged
								// are committed together, and the logged field of the activity
								// also becomes true.
								logged = true;
								ainfologin = json.getJSONArray("info");
								JSONObject thefield = ainfologin.getJSONObject(0);
								String fullnamalogin = thefield.getString("Nama Lengkap");
								Toast.makeText(getApplicationContext(), "Selamat Datang\n"+fullnamalogin, Toast.LENGTH_LONG).show();
								Toast.makeText(getApplicationContext(), "Silakan menikmati layanan\nMobile Application for GIS Dephub", Toast.LENGTH_LONG).show();
								otorisasi = thefield.getString("Nama Policy");
								SharedPreferences settings_login = getSharedPreferences(MYSHARED,MODE_PRIVATE);
						        SharedPreferences.Editor editor = settings_login.edit();
						        editor.putString("DeviceID", getDeviceID());
						        editor.putString("otorisasi", otorisasi);
						        editor.putString("fullnamalogin", fullnamalogin);
						        editor.putBoolean("logged", logged);
						        editor.commit();
							}
	                    } 
	                    catch (JSONException e) {}
	                    
					}				
			}
	}
	 
	 
	
	
	
	
    /**
     * Receives the GPS updates registered in onCreate. Each fix only redraws the map, and provider
     * switches are announced with short toasts.
     */
    public class MyLocationListener implements LocationListener 
    {
    	@Override
    	public void onLocationChanged(Location loc) 
    	{
    		mapView.invalidate();
    	}
    	@Override
    	public void onProviderDisabled(String provider) {
    		Toast.makeText( getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT ).show();
    	}
    	@Override
    	public void onProviderEnabled(String provider) {
    		Toast.makeText( getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
    	}
    	@Override
    	public void onStatusChanged(String provider, int status, Bundle extras) {}
    	}
    
	/**
	 * Opens the directions screen for a result, handled under INTENT_DIRECTIONS; the travel mode
	 * comes back in that result as carajalanSelect.
	 */
	public void directions(int mode) {
		Intent intent = new Intent();
	    intent.setClass(GooglemapsActivity.this, directions.class);
	    startActivityForResult(intent, INTENT_DIRECTIONS);			
	}
	
	
	/**
	 * Shows the direction progress dialog, computes the route off the main thread into the field
	 * r, then adds it as a red RouteOverlay and closes the dialog. Each run adds another overlay,
	 * and earlier routes remain until drawPath or drawPolygon strips RouteOverlay instances.
	 */
	public class ShowDirection extends AsyncTask<String, Void, Void> {
		GeoPoint gpAsal;
		GeoPoint gpTujuan;
		int carajalanSelect;
		public ShowDirection (GeoPoint gpAsal,GeoPoint gpTujuan,int carajalanSelect) {
			this.gpAsal = gpAsal;
			this.gpTujuan = gpTujuan;
			this.carajalanSelect = carajalanSelect;
		}
		protected void onPreExecute() {
	        super.onPreExecute();
	        showDialog(DIALOG_GET_DIRECTION_PROGRESS);
		}
	    protected Void doInBackground(String... params) {    	    	     	    	
	    	// r is written here on the background thread; onPostExecute reads it on the main
	    	// thread after doInBackground has returned.
	    	r = direction(gpAsal,gpTujuan,carajalanSelect);
	    	return null;
	    }
	    protected void onPostExecute(Void unused) {
	    	rOverlay = new RouteOverlay(r, Color.RED);
			mapView.getOverlays().add(rOverlay);
	    	// dismissDialog closes the dialog and removeDialog drops the cached instance, so the
	    	// next showDialog with this id calls onCreateDialog again and builds a fresh one.
	    	dismissDialog(DIALOG_GET_DIRECTION_PROGRESS);
	        removeDialog(DIALOG_GET_DIRECTION_PROGRESS);
	    }
	}		
	/**
	 * Builds a Google Directions JSON request and returns the route that GoogleParser's parse
	 * produces from it. Coordinates go in decimal degrees as lat,lng, so a start of (-6200000,
	 * 106800000) yields origin=-6.2,106.8. carajalanSelect 0 asks for driving and 1 for walking;
	 * any other value adds neither the sensor nor the mode parameter.
	 */
	private Route direction(GeoPoint geoStart,GeoPoint geoFinish,int carajalanSelect){		
		StringBuffer	stringBuff;
		stringBuff = new StringBuffer("http://maps.googleapis.com/maps/api/directions/json?");
		stringBuff.append("origin=");
		stringBuff.append(geoStart.getLatitudeE6() / 1E6);
        stringBuff.append(',');
        stringBuff.append(geoStart.getLongitudeE6() / 1E6);
        stringBuff.append("&destination=");
        stringBuff.append(geoFinish.getLatitudeE6() / 1E6);
        stringBuff.append(',');
        stringBuff.append(geoFinish.getLongitudeE6() / 1E6);
        switch (carajalanSelect) {		        
		    case 0:
		    	stringBuff.append("&sensor=true&mode=driving");
		    	break;
		    case 1:
		    	stringBuff.append("&sensor=true&mode=walking");
		    	break;
        }
        Parser parser = new GoogleParser(stringBuff.toString());
		return parser.parse();
	}
	

	/**
	 * Dialog ids passed to showDialog; onCreateDialog maps each to a spinner with its own message.
	 */
	public static final int DIALOG_GET_DIRECTION_PROGRESS = 101;
	public static final int DIALOG_GET_KML_PROGRESS = 102;

    private ProgressDialog mProgressDialog;
    
    /**
     * Builds a cancelable spinner dialog for either progress id and returns it so the activity
     * manages it; any other id yields null.
     */
    protected Dialog onCreateDialog( int id ) {

        switch( id )
        {
        case DIALOG_GET_DIRECTION_PROGRESS:
            mProgressDialog = new ProgressDialog( this );
            mProgressDialog.setMessage( "Mengambil data arah..." );
            mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            mProgressDialog.setCancelable( true );
            mProgressDialog.show( );
            return mProgressDialog;

        case DIALOG_GET_KML_PROGRESS:
            mProgressDialog = new ProgressDialog( this );
            mProgressDialog.setMessage( "Mengambil data KML..." );
            mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            mProgressDialog.setCancelable( true );
            mProgressDialog.show( );
            return mProgressDialog;
        }

		return null;
    }
    
    /**
     * Opens the KML screen; the modekml and urlkml it returns start ThreadImportKML from
     * onActivityResult.
     */
    public void ImportKML(){
		Intent intent = new Intent();
	    intent.setClass(GooglemapsActivity.this, KML.class);
	    startActivityForResult(intent, INTENT_KML);
    }
    
    /**
     * Draws the route placemark of a parsed KML, and does nothing if there is none. It removes
     * existing RouteOverlay instances, splits the coordinate string into points and centres the
     * map on the first point at zoom 16. It then adds a start marker, one segment per consecutive
     * pair of points and an end marker.
     */
    public void drawPath(NavigationDataSet navSet, int color, MapView mMapView01) {
        if (navSet.getRoutePlacemark( ) != null) {
            // The default colour passed by ThreadImportKML is replaced with #6C8715 here, while
            // drawPolygon uses #ad0000, so the two shapes from one import differ; any other colour
            // is used as given.
            if (color == Color.parseColor("#add331")) {
                color = Color.parseColor("#6C8715");
            }
        	
            // Keeps every overlay whose class is not exactly RouteOverlay, so directions routes
            // are removed while RouteOverlayKML segments from earlier imports stay.
            Collection<Overlay> overlaysToAddAgain = new ArrayList<Overlay>();
            Iterator<Overlay> iter = mMapView01.getOverlays( ).iterator( );
            while ( iter.hasNext()) {
	            	Overlay o = iter.next();
				if (RouteOverlay.class.getName().equals(o.getClass().getName()) == false) {
		                overlaysToAddAgain.add( o );
	            }
            }
            mMapView01.getOverlays( ).clear( );
            mMapView01.getOverlays( ).addAll( overlaysToAddAgain );
            String path = navSet.getRoutePlacemark( ).getCoordinates( );

            if (path != null && path.trim( ).length( ) > 0) {

	            // KML coordinates are lon,lat[,alt] tuples, and the pattern splits on runs of CR,
	            // LF, space, apostrophe and the bar. For example, '106.8,-6.2,0 106.9,-6.3,0'
	            // gives two tuples. If the first tuple has fewer than three parts, the second is
	            // used for the centre and the start point.
	            String[] pairs = path.trim( ).split( "[\r\n|' ']+" );
	            String[] lngLat = pairs[ 0 ].split( "," );
                if ( lngLat.length < 3) {
 		        	lngLat = pairs[ 1 ].split( "," );
                }
	            try {
	                	mc = mapView.getController();
			    	    // Index 1 is latitude and index 0 is longitude, so '106.8,-6.2,0' centres
			    	    // on latitude -6.2, longitude 106.8.
			    	    final String[] coordinates = {lngLat[1],lngLat[0]};
			    		double lat = Double.parseDouble(coordinates[0]);
			    		double lng = Double.parseDouble(coordinates[1]);
			    	    GeoPoint p = new GeoPoint((int) (lat * 1E6),  (int) (lng * 1E6));                
			    		mc.setCenter(p);
			    		mc.setZoom(16);
			    		
	            	GeoPoint startGP = new GeoPoint((int)(Double.parseDouble(lngLat[ 1 ])*1E6),(int)(Double.parseDouble(lngLat[ 0 ])*1E6));
	                mMapView01.getOverlays().add( new RouteOverlayKML( startGP, startGP, 1 ));
	                GeoPoint gp1;
	                GeoPoint gp2 = startGP;

	                // gp1 takes the previous end point. A segment is added only when the tuple has
	                // at least two parts and that previous point has non-zero latitude and
	                // longitude; otherwise gp2 keeps its old value. A point whose latitude in
	                // microdegrees equals 22200000 still becomes gp2 but gets no segment drawn to
	                // it.
	                for (int i = 1;i < pairs.length;i++ ) {
				        lngLat = pairs[ i ].split( "," );
	                    gp1 = gp2;

	                    if ( lngLat.length >= 2 && gp1.getLatitudeE6() != 0 && gp1.getLongitudeE6() != 0 && gp2.getLatitudeE6()!= 0 && gp2.getLongitudeE6() != 0) {
	                        gp2 = new GeoPoint((int)(Double.parseDouble(lngLat[ 1 ])*1E6),(int)(Double.parseDouble(lngLat[ 0 ])*1E6));
	                        if (gp2.getLatitudeE6( ) != 22200000) {
	                            mMapView01.getOverlays( ).add(new RouteOverlayKML( gp1, gp2, 2, color ));
	                        }
	                    }
	                }
	                // The end marker sits on the last accepted point.
	                mMapView01.getOverlays( ).add( new RouteOverlayKML( gp2, gp2, 3));
	            }
	            catch (NumberFormatException e) {
	            }
            }
            // Reached after a NumberFormatException too, since the catch swallows it; segments
            // added before the bad tuple stay on the map.
            mMapView01.setEnabled( true);
        }
    }

    /**
     * Uses the same parsing and point checks as drawPath, for the polygon placemark, but adds no
     * start or end markers. It finishes with one more segment back to the first tuple so the
     * outline closes.
     */
    public void drawPolygon(NavigationDataSet navSet, int color, MapView mMapView01) {
        if (navSet.getPolygonPlacemark( ) != null) {
            if (color == Color.parseColor("#add331")) {
                color = Color.parseColor("#ad0000");
            }
            Collection<Overlay> overlaysToAddAgain = new ArrayList<Overlay>();
            Iterator<Overlay> iter = mMapView01.getOverlays( ).iterator( );
            while ( iter.hasNext()) {
	            	Overlay o = iter.next();
				if (RouteOverlay.class.getName().equals(o.getClass().getName()) == false) {
		                overlaysToAddAgain.add( o );
	            }
            }
            mMapView01.getOverlays( ).clear( );
            mMapView01.getOverlays( ).addAll( overlaysToAddAgain );
            String path = navSet.getPolygonPlacemark( ).getCoordinates( );

            if ( path != null && path.trim( ).length( ) > 0) {

	            String[] pairs = path.trim( ).split( "[\r\n|' ']+" );
	            String[] lngLat = pairs[ 0 ].split( "," );
                if ( lngLat.length < 3) {
 		        	lngLat = pairs[ 1 ].split( "," );
                }
	            try {
	                	mc = mapView.getController();
			    	    final String[] coordinates = {lngLat[1],lngLat[0]};
			    		double lat = Double.parseDouble(coordinates[0]);
			    		double lng = Double.parseDouble(coordinates[1]);
			    	    GeoPoint p = new GeoPoint((int) (lat * 1E6),  (int) (lng * 1E6));                
			    		mc.setCenter(p);
			    		mc.setZoom(16);
			    		
	            	GeoPoint startGP = new GeoPoint((int)(Double.parseDouble(lngLat[ 1 ])*1E6),(int)(Double.parseDouble(lngLat[ 0 ])*1E6));
	                GeoPoint gp1;
	                GeoPoint gp2 = startGP;

	                for (int i = 1;i < pairs.length;i++ ) {
				        lngLat = pairs[ i ].split( "," );
	                    gp1 = gp2;

	                    if ( lngLat.length >= 2 && gp1.getLatitudeE6() != 0 && gp1.getLongitudeE6() != 0 && gp2.getLatitudeE6()!= 0 && gp2.getLongitudeE6() != 0) {
	                        gp2 = new GeoPoint((int)(Double.parseDouble(lngLat[ 1 ])*1E6),(int)(Double.parseDouble(lngLat[ 0 ])*1E6));
	                        if (gp2.getLatitudeE6( ) != 22200000) {
	                            mMapView01.getOverlays( ).add(new RouteOverlayKML( gp1, gp2, 2, color ));
	                        }
	                    }
	                }
	                // close the polygon back to its first point
	                lngLat = pairs[ 0 ].split( "," );
                    // gp1 and gp2 both hold the last point here, so the closing segment runs from
                    // it to the point of pairs[0], under the same checks as in the loop.
                    gp1 = gp2;

                    if ( lngLat.length >= 2 && gp1.getLatitudeE6() != 0 && gp1.getLongitudeE6() != 0 && gp2.getLatitudeE6()!= 0 && gp2.getLongitudeE6() != 0) {
                        gp2 = new GeoPoint((int)(Double.parseDouble(lngLat[ 1 ])*1E6),(int)(Double.parseDouble(lngLat[ 0 ])*1E6));
                        if (gp2.getLatitudeE6( ) != 22200000) {
                            mMapView01.getOverlays( ).add(new RouteOverlayKML( gp1, gp2, 2, color ));
                        }
                    }
	            }
	            catch (NumberFormatException e) {
	            }
            }
            mMapView01.setEnabled( true);
        }
    }
    
    /**
     * Downloads a KML document and draws its polygon and then its path. The SAX reader is set up
     * and the dialog shown on the main thread, and the download runs in the background. Parsing
     * and drawing run in onPostExecute on the main thread.
     */
    public class ThreadImportKML extends AsyncTask<String, Void, Void> {
    	int modekml;String urlkml;
    	public ThreadImportKML(int modekml,String urlkml) {
    		this.modekml = modekml;
    		this.urlkml = urlkml;
    	};
	    SAXParserFactory factory;
	    SAXParser parser;
	    XMLReader xmlreader;
	    NavigationSaxHandler navSaxHandler;
	    InputSource is;
	    protected void onPreExecute() {
	        super.onPreExecute();
		    try {
		        // If building the reader fails, the error is only printed. onPostExecute then
		        // finds xmlreader null, its catch absorbs the failure, and the dialog still
		        // closes.
		        factory = SAXParserFactory.newInstance();
		        parser = factory.newSAXParser( );
		        xmlreader = parser.getXMLReader( );
		        navSaxHandler = new NavigationSaxHandler( );
		        xmlreader.setContentHandler( navSaxHandler );
		        // do not resolve external entities from downloaded documents
		        xmlreader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		        xmlreader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		    }
		    catch ( Exception e ) {
		        e.printStackTrace( );
		    }
	        showDialog(DIALOG_GET_KML_PROGRESS);
	    }
	    protected Void doInBackground(String... params) {    	    	     	    	
			try {
		        URL url = new URL(urlkml);							
				URLConnection ucon = url.openConnection();
	        	InputStream in_s = ucon.getInputStream();
	        	// Reads the whole response into memory in 4096-byte chunks; new String then
	        	// decodes it with the platform default charset before the text goes to the parser.
	        	ByteArrayOutputStream out = new ByteArrayOutputStream();
	        	byte[] b = new byte[4096];
	        	int n;
	        	while ((n = in_s.read(b)) != -1) {
	        		out.write(b, 0, n);
	        	}
	        	in_s.close();
	        	is = new InputSource( new StringReader( new String(out.toByteArray()) ));
			} catch ( Exception e ){
				// On a download error the InputSource field stays null, so parse in onPostExecute
				// throws and nothing is drawn.
				e.printStackTrace();
			}
	    	return null;
	    }
	    protected void onPostExecute(Void unused) {
	    	try {
	            xmlreader.parse( is );
	            NavigationDataSet ds = navSaxHandler.getParsedData( );
	            // The polygon is drawn before the path. Each call strips RouteOverlay instances,
	            // but neither removes the other's RouteOverlayKML segments, so both shapes remain.
	            drawPolygon( ds, Color.parseColor("#add331"), mapView);
	            drawPath( ds, Color.parseColor("#add331"), mapView);
	        }
	        catch ( Exception e ) {
	            e.printStackTrace( );
	        }
	    	// Runs after the try and catch, so the dialog closes whether or not parsing succeeded.
	    	dismissDialog(DIALOG_GET_KML_PROGRESS);
	        removeDialog(DIALOG_GET_KML_PROGRESS);
	    }
	}
        
}
