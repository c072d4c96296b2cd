/*
 * Shows the details of one transport facility in tabs and lets a logged-in user upload photos of
 * it. The extra "sniffet" gives the facility group and id, and a per-group string array lists the
 * data tabs; each tab downloads JSON and draws it as caption and value rows. A last "Foto" tab
 * downloads the photo list and thumbnails into a grid. A photo from the gallery or camera is
 * base64-encoded and posted with the device id. Camera shots first get GPS EXIF tags from the
 * location kept by a GPS listener.
 */
package tmi.dephub.gis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.polidea.imagemanager.ImageManager;
import pl.polidea.imagemanager.ManagedImageView;

public class Rincian extends SherlockFragmentActivity{
	
	private static String url_basegis1;
	private static String url_basegis2;

	TwoLineListItem twoll;
	TextView tv2;
	View v2;
	TableRow row2;
	EditText et;
	/**
	 * Facility type names indexed by the group number 1 to 6. Index 0 is never reached because the
	 * tabs and uploads only run for those groups; it is sent as "Prasarana" in the upload payload.
	 */
	String[] namaprasarana = {"Dummy","Bandara","Pelabuhan","Penyeberangan","Stasiun","Terminal","UPPKB"};

	/**
	 * Ids for onCreateDialog. Each is shown in an async task's onPreExecute and dismissed and
	 * removed in its onPostExecute, so a fresh spinner is built on each run.
	 */
	public static final int DIALOG_DOWNLOAD_JSON_PROGRESS = 201;
	public static final int DIALOG_UPLOAD_JSON_PROGRESS = 202;
	public static final int DIALOG_DOWNLOAD_JSON2_PROGRESS = 301;
	
	ActionBar bar;
	private ProgressDialog mProgressDialog;
	
	double latitude;
	double longitude;
	
    private static final int SELECT_FOTO_GALLERY = 101;
    private static final int SELECT_FOTO_CAMERA = 102;
    /**
     * Photo records built by the photo tab's background task and read by ShowAllFoto and the grid
     * adapter. Each map has ImageID, ImageName, ImagePathThum, ImageThumBitmap and ImagePathFull;
     * it is replaced on each download.
     */
    ArrayList<HashMap<String, Object>> MyArrList;

    /**
     * Facility group parsed from the first field of "sniffet". It picks the icon, the tab resource
     * array, the photo URL and the upload's type name.
     */
    Integer ikelompok;
    
	private static final String TAG = "Image";
	private static String MYSHARED = "tmishared";
	SharedPreferences settings;
	String url_bandara,url_bandarat,url_pelabuhan,url_pelabuhant,url_penyeberangan,url_penyeberangant,
	url_stasiun,url_stasiunt,url_terminal,url_terminalt,url_uppkb,url_uppkbt;
	/**
	 * kelompok is the group text and sniffet the raw "group|id" extra it came from.
	 */
	String kelompok,sniffet;
	private String idsarana = null;
	Boolean[] NonFVisited = new Boolean[7];
	Boolean FotoVisited = false;

	Integer nomortabcurrent = 1;
	
	/**
	 * Read from shared preferences. It decides whether login-only tabs are added and whether the
	 * options menu is shown at all.
	 */
	Boolean logged=false;
	
	String DeviceID="";
	
	String keterangan;
	
	private LocationManager locationManager;
	private LocationListener mlocListener;
	private Uri fileUri;
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * Raw JSON text of the last photo list download, handed to the DetilFoto screen together with
	 * the tapped grid position.
	 */
	public String resultServer="";
    // default position used until the GPS listener reports one
    double lat = -6.907511;
    double lon = 107.518458;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// the tabs below build their fragments anew, so none is restored from a saved state
		super.onCreate(null);
		setContentView(R.layout.bandara);

        Intent i = getIntent();
        // Expected form is "group|id". For example "2|15" gives kelompok "2" and idsarana "15". A
        // missing '|' makes asniffet[1] throw, and a non-numeric group makes Integer.valueOf
        // throw.
        sniffet=getIntent().getExtras().getString("sniffet");
        String[] asniffet = sniffet.split("\\|"); 
        kelompok=asniffet[0];
        idsarana=asniffet[1];
        ikelompok = Integer.valueOf(kelompok);
		
        settings = getSharedPreferences(MYSHARED, MODE_PRIVATE);
        DeviceID = settings.getString("DeviceID", "");
        logged = settings.getBoolean("logged", false);
        // The camera's target file URI must survive a recreation of the activity while the camera
        // app is open; onSaveInstanceState stores it and onActivityResult reads it.
        if (savedInstanceState != null) {
        	fileUri = savedInstanceState.getParcelable("fileUri");
        }

        LocationManager mlocManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);

        mlocListener = new MyLocationListener();
        // GPS fixes are requested with no minimum time or distance. The listener copies each fix
        // into lat and lon, which updateExif later writes into camera photos. Updates stop in
        // onDestroy.
        mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER,0,0,mlocListener);
        
        bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);        
        bar.setTitle(i.getCharSequenceExtra("Title"));
        // Groups 1 to 6 have fixed icons; any other value falls back to the "Icon" extra, or to
        // resource 0 when that is absent.
        switch (ikelompok){
		case 1: bar.setIcon(R.drawable.bandara1); break;
		case 2: bar.setIcon(R.drawable.pelabuhan1); break;
		case 3: bar.setIcon(R.drawable.penyeberangan2); break;
		case 4: bar.setIcon(R.drawable.stasiun); break;
		case 5: bar.setIcon(R.drawable.terminal); break;
		case 6: bar.setIcon(R.drawable.uppkb); break;
		default: bar.setIcon(i.getIntExtra("Icon", 0));
        }

        // Host part of the data URLs built by the data tabs; they are static so the inner fragment
        // tasks can read them.
        url_basegis1=this.getString(R.string.url_basegis1);
        url_basegis2=this.getString(R.string.url_basegis2);
        
    	Resources res = getResources(); 
		String[] ashow_bandara;
		// Each entry of the chosen array describes one tab as
		// "title#urlpath#field1|field2|...#needlogin". Unknown groups use the airport list.
		switch (ikelompok){
			case 1: ashow_bandara = res.getStringArray(R.array.show_bandara); break;
			case 2: ashow_bandara = res.getStringArray(R.array.show_pelabuhan); break;
			case 3: ashow_bandara = res.getStringArray(R.array.show_penyeberangan); break;
			case 4: ashow_bandara = res.getStringArray(R.array.show_stasiun); break;
			case 5: ashow_bandara = res.getStringArray(R.array.show_terminal); break;
			case 6: ashow_bandara = res.getStringArray(R.array.show_uppkb); break;
			default: ashow_bandara = res.getStringArray(R.array.show_bandara); break;
		}
		// Slots are indexed by tab number, so the chosen resource array may hold at most seven
		// entries. Index 0 of the array is skipped by the loop.
		ActionBar.Tab[] atabNonF = new ActionBar.Tab[7];
		SherlockFragment[] afragmentNonF = new SherlockFragment[7];
        Arrays.fill(NonFVisited, false);
		Integer jumtab = ashow_bandara.length;
		for (Integer nomortab = 1; nomortab < jumtab; nomortab++) {
			String paramtampil = ashow_bandara[nomortab];
	        // Part 0 is the tab text and also the JSON key of the rows. Part 1 is the URL path,
	        // part 2 the field list and part 3 the login flag. An entry with fewer than four parts
	        // throws here.
	        String[] expparamtampil = paramtampil.split("#"); 		
			atabNonF[nomortab] = bar.newTab().setText(expparamtampil[0]);
			String perlulog = expparamtampil[3];
			// A tab flagged "0" is open to everyone; any other flag adds the tab only when the
			// user is logged in. Skipped tabs are never added, so the tab bar can have gaps in its
			// tag numbers.
			if (perlulog.equals("0") || logged) {
				afragmentNonF[nomortab] = new NonFFragmentTab();
				atabNonF[nomortab].setTabListener(new MyTabsListener(afragmentNonF[nomortab]));
				atabNonF[nomortab].setTag(nomortab);
				Bundle bundl = new Bundle();
				bundl.putString("paramtampil", paramtampil);
				// The fragment reads its whole tab description back from this argument in
				// onCreateView.
				afragmentNonF[nomortab].setArguments(bundl);
	
				bar.addTab(atabNonF[nomortab]);
			}
		}

       // The photo tab is always added last, with tag 0, whatever the login state.
       ActionBar.Tab tabFoto = bar.newTab().setText("Foto");
       SherlockFragment fragmentFoto = new FotoFragmentTab();
       tabFoto.setTabListener(new MyTabsListener(fragmentFoto));
       tabFoto.setTag(0);
       bar.addTab(tabFoto);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Keeps the pending camera file URI so onCreate can restore it after a recreation.
    	outState.putParcelable("fileUri", fileUri);
    }

    @Override
    protected void onDestroy() {
    	// Stops the GPS listener registered in onCreate so it does not outlive the activity.
    	super.onDestroy();
    	((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mlocListener);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // All three cases build the same cancelable spinner and differ only in the message: photo
        // list download, photo upload and data download.
        switch (id) {
        case DIALOG_DOWNLOAD_JSON_PROGRESS:
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Mengunduh daftar foto..");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            return mProgressDialog;
        case DIALOG_UPLOAD_JSON_PROGRESS:
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Mengunggah foto..");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            return mProgressDialog;
        case DIALOG_DOWNLOAD_JSON2_PROGRESS:
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Mengunduh data..");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            return mProgressDialog;
        default:
            return null;
        }
     }	

	/**
	 * Swaps the single fragment container to the tab's own fragment. The same fragment instance is
	 * reused each time its tab is selected, so its onCreateView runs again and downloads its data
	 * again.
	 */
	protected class MyTabsListener implements ActionBar.TabListener {
		private SherlockFragment fragment;
		
		public MyTabsListener(SherlockFragment fragment){
			this.fragment = fragment;
		}
		
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Toast.makeText(getApplicationContext(), "Reselected!", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.replace(R.id.fragment_container, fragment);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
    
	/**
	 * Data tab: builds the URL from its tab description and the facility id, fetches JSON in the
	 * background, then appends rows to the table in the layout.
	 */
	public class NonFFragmentTab extends SherlockFragment {
    	
    	View view;
    	JSONParser jParser = new JSONParser();
    	String temp, paramtampil;
    	JSONObject json;
		TableLayout tinfoumum;
		JSONArray infotab = null;

    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    		paramtampil = this.getArguments().getString("paramtampil");
    		
    		view = inflater.inflate(R.layout.bandara_umum, container, false);
    		
    		// Each view creation starts a new download, so reselecting this tab after another one
    		// fetches again.
    		new MyAsyncTask().execute();
    		
    		return view;
    	}

		private class MyAsyncTask extends AsyncTask<Void, Void, Void>{
			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_DOWNLOAD_JSON2_PROGRESS);				
				jParser = new JSONParser();
				infotab = null;
		        String[] expparamtampil = paramtampil.split("#"); 						
				temp="http://"+url_basegis1+"/"+expparamtampil[1]+"="+idsarana;
				}

		@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread. A failed fetch leaves json null, which onPostExecute
				// turns into a caught exception.
				json = jParser.GetJson(temp);
				return null;
			}	
			
			@Override
			protected void onPostExecute(final Void result) {

				try {
	    			String[] expparamtampil = paramtampil.split("#"); 
	    			String[] daftarfield = expparamtampil[2].split("\\|"); 

	    			// Rows are expected under the key equal to the tab title. A missing key or
	    			// null json throws into the catch below, which still lets the dialog close.
	    			infotab = json.getJSONArray(expparamtampil[0]);
	    			
	    			if (infotab.length() >= 1) {
	    				int jumlahbrs = infotab.length();
	    				for (int nobrs = 0; nobrs < jumlahbrs; nobrs++) {
	    					JSONObject thefield = infotab.getJSONObject(nobrs);
	    					// Looked up through the activity, which finds the table inside this
	    					// fragment's inflated layout once it is attached.
	    					tinfoumum = (TableLayout) findViewById(R.id.tinfoumum);
	    					for (int i=0;i<daftarfield.length;i++) {
	    						String namanya = daftarfield[i];
	    						String nilainya;
	    						// A field absent from a record is shown with an empty value rather
	    						// than skipped, so every record shows the same captions.
	    						if (thefield.has(namanya)){
	    							nilainya = thefield.getString(namanya);
	    						}
	    						else{
	    							nilainya = "";
	    						}
	    						// Each field adds two rows, a black caption row with the field
	    						// name and a blue value row, then a 1-pixel grey line.
	    						row2 = new TableRow(getApplicationContext());
	    						tv2 = new TextView(getApplicationContext());
	    						tv2.setText(namanya);
	    						tv2.setTextAppearance(getApplicationContext(),R.style.Caption);
	    						tv2.setTextColor(Color.BLACK);
	    						row2.addView(tv2);
	    						tinfoumum.addView(row2);
	    						row2 = new TableRow(getApplicationContext());
	    						tv2 = new TextView(getApplicationContext());
	    						tv2.setText(nilainya);
	    						tv2.setTextAppearance(getApplicationContext(),R.style.Value);
	    						tv2.setTextColor(Color.BLUE);
	    						row2.addView(tv2);
	    						tinfoumum.addView(row2);	    						
	    						
	    						View line;
	    						//--- separator between fields ---
	    						line= new View(getApplicationContext());
	    						line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
	    						line.setBackgroundColor(Color.rgb(51, 51, 51));
	    						tinfoumum.addView(line);
	    					}
    						// After all fields of one record, a thicker 3-pixel red line marks the
    						// start of the next record.
    						View line;
    						//--- separator between records ---
    						line= new View(getApplicationContext());
    						line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
    						line.setBackgroundColor(Color.rgb(200, 0, 0));
    						tinfoumum.addView(line);	    					
	    				}
	    			}
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}

				// Reached on success and after any caught exception, so the spinner shown in
				// onPreExecute always goes away.
				dismissDialog(DIALOG_DOWNLOAD_JSON2_PROGRESS);
				removeDialog(DIALOG_DOWNLOAD_JSON2_PROGRESS);	
				
			}
		}		
		
	}	
	
	/**
	 * Photo tab: downloads the photo list for the facility, fetches every thumbnail in the
	 * background, then fills the grid via ShowAllFoto.
	 */
	public class FotoFragmentTab extends SherlockFragment {
		
		View view;
		JSONParser jParser = new JSONParser();
		String temp;
		JSONObject json;
		JSONArray Foto = null;
		String IATA=null;
		String ICAO=null;
		TableLayout tinfoumum;
		ManagedImageView mimgv;

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			view = inflater.inflate(R.layout.foto_main, container, false);

	 		new MyAsyncTask().execute();
			
			return view;
		}
		
		private class MyAsyncTask extends AsyncTask<Void, Void, Void>{
			@Override
			protected void onPreExecute() {
				// Initializes the image manager library with the application context before any
				// work on this tab.
				ImageManager.init(getApplication());
				showDialog(DIALOG_DOWNLOAD_JSON_PROGRESS);
				jParser = new JSONParser();
				Foto = null;
				// Each group has its own photo service and id parameter; unknown groups use the
				// airport service.
				switch (ikelompok){
				case 1: temp="http://media-server.example/MediaServices/Bandara/Foto.ashx?idbdr="+idsarana; break;
				case 2: temp="http://media-server.example/MediaServices/Pelabuhan/Foto.ashx?idpl="+idsarana; break;
				case 3: temp="http://media-server.example/MediaServices/Penyeberangan/Foto.ashx?idpp="+idsarana; break;
				case 4: temp="http://media-server.example/MediaServices/Stasiun/Foto.ashx?idst="+idsarana; break;
				case 5: temp="http://media-server.example/MediaServices/Terminal/Foto.ashx?idtr="+idsarana; break;
				case 6: temp="http://media-server.example/MediaServices/Uppkb/Foto.ashx?iduppkb="+idsarana; break;
				default: temp="http://media-server.example/MediaServices/Bandara/Foto.ashx?idbdr="+idsarana; break;
				}
			}
	
			@Override
			protected Void doInBackground(Void... params) {
		        // A new list is made on every run, so photos from an earlier visit to the tab are
		        // not kept.
		        MyArrList = new ArrayList<HashMap<String, Object>>();
				json = jParser.GetJson(temp);
				try {
					// Null json makes this line throw, which leaves the list empty and makes
					// ShowAllFoto report that there are no photos.
					resultServer=json.toString();
					Foto=json.getJSONArray("Foto");	    
					int jumfoto = Foto.length();
					if (jumfoto > 0) {
						for(int nofoto=0; nofoto<jumfoto;nofoto++){
							JSONObject foto = Foto.getJSONObject(nofoto);
							String fotonya=foto.getString("Url");
					        // Thumbnail and large paths insert a folder before the file name. For
					        // example ".../f/a.jpg" gives ".../f/Thumbs/a.jpg" and
					        // ".../f/Original/a.jpg".
					        int posisi = fotonya.lastIndexOf( "/" );
					        String thumbnya = fotonya.substring( 0, posisi )+"/Thumbs/"+fotonya.substring( posisi+1 );
					        String yangbesar = fotonya.substring( 0, posisi )+"/Original/"+fotonya.substring( posisi+1 );
					        HashMap<String, Object> map = new HashMap<String, Object>();
							// Ids start at 100, so photo 0 is "100" and photo 3 is "103".
							map.put("ImageID", nofoto+100+"");
							map.put("ImageName", foto.getString("Keterangan"));
							map.put("ImagePathThum", thumbnya);
							// Each thumbnail is downloaded here in turn on the background thread.
							// A failed download stores null, and the adapter then shows an empty
							// image.
							map.put("ImageThumBitmap", loadBitmap(thumbnya));	
							map.put("ImagePathFull", fotonya);
							MyArrList.add(map);        	
						}
					}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
				return null;
			}	
			
			@Override
			protected void onPostExecute(final Void result) {
				// Runs on the UI thread after all thumbnails are loaded, then closes the spinner.
				ShowAllFoto();
				dismissDialog(DIALOG_DOWNLOAD_JSON_PROGRESS);
				removeDialog(DIALOG_DOWNLOAD_JSON_PROGRESS);
			}
		}
	}

	/**
	 * Downloads a whole image into memory and decodes it. It returns null when the connection or
	 * read fails, or when the bytes are not a decodable image.
	 */
	public static Bitmap loadBitmap(String url) {
	    Bitmap bitmap = null;
	    InputStream in = null;
	    BufferedOutputStream out = null;
	    try {
        	// Only spaces are escaped, so a path like "a b.jpg" becomes "a%20b.jpg"; other
        	// characters pass as they are.
        	String urlString = url.replaceAll(" ","%20");
	        in = new BufferedInputStream(new URL(urlString).openStream(), IO_BUFFER_SIZE);

	        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	        out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
	        copy(in, out);
	        // Flushing pushes the buffered bytes into the byte array stream before it is read
	        // back.
	        out.flush();

	        final byte[] data = dataStream.toByteArray();
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
	    } catch (IOException e) {
	        Log.e(TAG, "Could not load Bitmap from: " + url);
	    } finally {
	        // Both streams are closed in every case; closeStream ignores null, so a failure before
	        // a stream was opened is fine.
	        closeStream(in);
	        closeStream(out);
	    }
	    return bitmap;
	}
	
	/**
	 * Closes a stream if it exists and only logs a failure to close, so cleanup never throws.
	 */
	private static void closeStream(Closeable stream) {
	    if (stream != null) {
	        try {
	            stream.close();
	        } catch (IOException e) {
	            android.util.Log.e(TAG, "Could not close stream", e);
	        }
	    }
	}

	private static final int IO_BUFFER_SIZE = 4 * 1024;
	/**
	 * Copies 4 KB chunks until the stream ends; the caller closes both streams.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
	    byte[] b = new byte[IO_BUFFER_SIZE];
	    int read;
	    while ((read = in.read(b)) != -1) {
	        out.write(b, 0, read);
	    }
	}
	
	/**
	 * Grid adapter over the photo maps. Each cell shows the stored thumbnail bitmap and the
	 * photo's description.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private Context context;
	    private ArrayList<HashMap<String, Object>> MyArr = new ArrayList<HashMap<String, Object>>(); 
	   
	    public ImageAdapter(Context c, ArrayList<HashMap<String, Object>> myArrList) {
	        context = c;
	        MyArr = myArrList;
	    }
	   
	    public int getCount() {
	        return MyArr.size();
	    }
	   
	    /**
	     * Returns the position itself rather than the map; callers get the data from the list by
	     * position.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	   
	    public long getItemId(int position) {
	        return position;
	    }
	   
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       
	        // Recycled cells are reused and only inflated when the grid has none to offer.
	        if (convertView == null) {
	           
	            convertView = inflater.inflate(R.layout.activity_column, null);
	        }
	        ImageView imageView = (ImageView)convertView.findViewById(R.id.ColPhoto);
	        // Forces each thumbnail to 80 by 80 pixels with 10 pixels of padding, center-cropped.
	        imageView.getLayoutParams().height = 80;
	        imageView.getLayoutParams().width = 80;
	        imageView.setPadding(10, 10, 10, 10);
	        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	       
	        // Any exception while setting the thumbnail shows a platform placeholder icon instead.
	        try{
	            imageView.setImageBitmap((Bitmap)MyArr.get(position).get("ImageThumBitmap"));
	        } catch (Exception e ) {
	            imageView.setImageResource(android.R.drawable.ic_menu_report_image);
	        }
	       
	        TextView txtName  = (TextView)convertView.findViewById(R.id.ColName);
	        txtName.setPadding(5, 0, 0, 0);
	        // ImageName comes from the photo's "Keterangan"; a record without it never reaches the
	        // list, because getString throws in the background task.
	        txtName.setText(MyArr.get(position).get("ImageName").toString());
	       
	        txtName.setTextColor(Color.BLUE);
	        return convertView;
	    }   
	}

    /**
     * Must run after the photo task has built MyArrList; an empty list only shows a toast and
     * leaves the grid untouched.
     */
    public void ShowAllFoto(){
        if(MyArrList.size()==0){
            Toast.makeText(getApplicationContext(), "Tidak ada foto pada Database",Toast.LENGTH_LONG).show();
        }else{
            GridView gridV = (GridView)findViewById(R.id.gridView1);
            gridV.setAdapter(new ImageAdapter(this, MyArrList));
            gridV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                        int position, long id) {
                    // The tapped position is passed as text along with the raw JSON, so the next
                    // screen indexes into the same "Foto" array.
                    String Position = String.valueOf(position);
                        Intent newActivity = new Intent(Rincian.this, DetilFoto.class);
                        newActivity.putExtra("Position",Position);
                        newActivity.putExtra("resultServer", resultServer);
                        startActivity(newActivity);
                }
            });
            
        }
    }

    /**
     * Opens a chooser for any image; the result comes back to onActivityResult with
     * SELECT_FOTO_GALLERY.
     */
    public void addFotoGallery(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Pilih Foto"), SELECT_FOTO_GALLERY);    		
    }

    public void addFotoCamera(){
	    Intent cameraintent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    // The target file is chosen before launch so the camera writes the full image there;
	    // onActivityResult reads the path back from fileUri.
	    fileUri=getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
	    cameraintent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileUri);
	    // start the image capture Intent
	    startActivityForResult(cameraintent, SELECT_FOTO_CAMERA);
    }
    
	/**
	 * Wraps the new file as a file URI; the file itself is not created here.
	 */
	private static Uri getOutputMediaFileUri(int type){
	      return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Names a new file in the public Pictures folder under "dephubGIS", creating the folder when
	 * needed. It returns null if the folder can't be made or the type is unknown.
	 */
	private static File getOutputMediaFile(int type){
	      File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	                Environment.DIRECTORY_PICTURES), "dephubGIS");

	      // Create the storage directory if it does not exist
	      if (! mediaStorageDir.exists()){
	          if (! mediaStorageDir.mkdirs()){
	              Log.d("dephubGIS", "gagal create directory");
	              return null;
	          }
	      }

	      // Create a media file name
	      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	      File mediaFile;
	      // Names use second resolution, so two files made in the same second get the same name.
	      if (type == MEDIA_TYPE_IMAGE){
	          mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	          "IMG_"+ timeStamp + ".jpg");
	      } else if(type == MEDIA_TYPE_VIDEO) {
	          mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	          "VID_"+ timeStamp + ".mp4");
	      } else {
	          return null;
	      }

	      return mediaFile;
	}
    
	/**
	 * Both picker and camera results end in a description dialog whose send button starts
	 * PostDataFoto; a cancelled result or any other request code does nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String lokasifilefotolokal,namafilefotolokal;
		if(resultCode == RESULT_OK) {

		        if(requestCode == SELECT_FOTO_GALLERY)  {
					Uri selectedImageUri = data.getData();
					// Turns the content URI into a file path; a null path skips the upload dialog
					// entirely.
					String selectedImagePath = getPath(selectedImageUri);
					if (selectedImagePath != null) {
						lokasifilefotolokal = selectedImagePath;
						// File name after the last '/'. For example "/sdcard/DCIM/a.jpg" gives
						// "a.jpg", which is sent with a time stamp prefix.
						namafilefotolokal = lokasifilefotolokal.substring( lokasifilefotolokal.lastIndexOf( '/' )+1 );
						
						keterangan="";
						
		                AlertDialog.Builder alert = new AlertDialog.Builder(Rincian.this);

		                alert.setTitle("Data tambahan ");
		                alert.setMessage("Keterangan");

		                // Set an EditText view to get user input 
		                final EditText input = new EditText(Rincian.this);
		                alert.setView(input);

		                // Upload starts only on "Kirim", with the path, the file name and the
		                // typed description; "Batal" drops the photo.
		                alert.setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                  keterangan=input.getText().toString();
							new PostDataFoto(lokasifilefotolokal,namafilefotolokal,keterangan).execute();
		                  }
		                });

		                alert.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                    // Canceled.
		                  }
		                });

		                alert.show();
		            }		            
		            
		        } else if(requestCode == SELECT_FOTO_CAMERA) {
		        		// Reads the path set in addFotoCamera, or restored after a recreation.
		        		lokasifilefotolokal = fileUri.getPath();
		        		// GPS tags are written into the file before the upload dialog, so the
		        		// uploaded bytes already carry them.
		        		updateExif(lokasifilefotolokal);
						namafilefotolokal = lokasifilefotolokal.substring( lokasifilefotolokal.lastIndexOf( '/' )+1 );
						
						keterangan="";
						
		                AlertDialog.Builder alert = new AlertDialog.Builder(Rincian.this);

		                alert.setTitle("Data tambahan ");
		                alert.setMessage("Keterangan");

		                // Set an EditText view to get user input 
		                final EditText input = new EditText(Rincian.this);
		                alert.setView(input);

		                alert.setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                  keterangan=input.getText().toString();
		                  new PostDataFoto(lokasifilefotolokal,namafilefotolokal,keterangan).execute();
		                  }
		                });

		                alert.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                    // Canceled.
		                  }
		                });

		                alert.show();

		         }

	     }

	}
	
	/**
	 * Turns a non-negative decimal degree into the EXIF rational text "deg/1,min/1,sec/1" by
	 * truncating at each step. For example 6.907511 gives 6 degrees, 0.907511*60 = 54.45 gives 54
	 * minutes, 0.45066*60 = 27.04 gives 27 seconds, so "6/1,54/1,27/1".
	 */
	String decimalToDMS(double coord) {
	    String output, degrees, minutes, seconds;
	    
	    double mod = coord % 1;
	    int intPart = (int)coord;
	    degrees = String.valueOf(intPart);
	    coord = mod * 60;
	    mod = coord % 1;
	    intPart = (int)coord;
	    minutes = String.valueOf(intPart);
	    coord = mod * 60;
	    intPart = (int)coord;
	    seconds = String.valueOf(intPart);

	    // Every part has denominator 1, so fractions of a second are dropped.
	    output = degrees + "/1," + minutes + "/1," + seconds + "/1";
	    return output;
	}
	
	/**
	 * Asks the content resolver for the file path column of a media URI.
	 */
	public String getPath(Uri uri) {
	    String     filePath = null;        
	    String[] projection = {MediaStore.Images.Media.DATA};
	    Cursor   cursor   = getContentResolver().query(uri, projection, null, null, null);
	    if (cursor != null) {
	         int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	         // Reads only the first row of the query result, for the single item the URI points
	         // to.
	         cursor.moveToFirst();
	         filePath = cursor.getString(column_index);
	         cursor.close();
	    }
	    // fall back to the uri's own path when the provider gives none
	    if (filePath == null) {
	         filePath = uri.getPath();
	    }

	    return filePath;
	}
	
	/**
	 * Reads a local photo, wraps it in the upload JSON and posts it. The result is the server's
	 * "error" text, or null when the file can't be read, the post fails or nothing comes back.
	 */
	class PostDataFoto extends AsyncTask<String, String, String> {
        String lokasifilefoto,namafilefoto,keterangan;
        JSONObject json,attr,attrf,feature,geom;
        JSONArray features,foto;
        
		public PostDataFoto(String lokasifilefotolokal, String namafilefotolokal,String keterangan1) {
			lokasifilefoto=lokasifilefotolokal;
			namafilefoto=namafilefotolokal;
			keterangan=keterangan1;
		}
		
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_UPLOAD_JSON_PROGRESS);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			String data_foto="";
			json = new JSONObject();
			attr = new JSONObject();
			attrf = new JSONObject();
            feature = new JSONObject();
            features = new JSONArray();
            foto = new JSONArray();
	    	try{
	    	    //untuk converting foto ke string base 64
	    	    File f1 = new File(lokasifilefoto);
	    	    // The buffer is sized to the file length, and the encoding covers only the bytes
	    	    // this single read returned.
	    	    byte[] mybuf=new byte[(int) f1.length()];
	    	    InputStream in = new FileInputStream(f1);
	    	    int terbaca = in.read(mybuf);
	    	    data_foto=Base64.encodeToString(mybuf, 0, terbaca, Base64.DEFAULT);
	    	    in.close();
	    	} catch ( FileNotFoundException e) {
	    		return null;
	    		} catch( java.io.IOException e ) {
	    		return null;
	    		}
	       	try {
                // The feature object is put into the array before its other keys are added; the
                // array holds the same object, so the later puts still reach the payload.
                feature.put("attributes",attr);
                features.put(feature);
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                // The sent file name is the upload time plus the local name, for example
                // "yyyyMMdd_HHmmss_a.jpg".
                attrf.put("File",timeStamp+"_"+namafilefoto);
               	
                attrf.put("Keterangan",keterangan);
                attrf.put("Data",data_foto);
                foto.put(attrf);
                feature.put("DeviceID",DeviceID);
                // The type name comes from namaprasarana by group number, so group 2 sends
                // "Pelabuhan" together with the number 2 and the facility id.
                feature.put("Prasarana",namaprasarana[ikelompok]);
                feature.put("KelompokPrasarana",ikelompok);
                feature.put("IDPrasarana",idsarana);
                feature.put("Foto",foto);
           
    	    	JSONParser jParser = new JSONParser();
                String url_addfoto=getString(R.string.url_addfoto);
                // The body is a one-element array holding the feature with its one-element "Foto"
                // array.
                JSONObject jawaban = jParser.postJson(url_addfoto,features);
                // the server answers error "0" when it has kept the photo; no answer is a failure
                return jawaban == null ? null : jawaban.optString("error");
            } catch (Exception e) {
                e.printStackTrace();
            }
	       	return null;		
		}
		
		protected void onPostExecute(String errcode) {
			dismissDialog(DIALOG_UPLOAD_JSON_PROGRESS);
			removeDialog(DIALOG_UPLOAD_JSON_PROGRESS);
            // Only the exact answer "0" counts as success; null or any other code shows the
            // failure toast.
            Toast.makeText(getApplicationContext(), "0".equals(errcode) ? "Unggah foto berhasil..." : "Unggah foto gagal...",Toast.LENGTH_LONG).show();
		}
	}

	public void onLocationChanged(Location loc) {
		latitude = loc.getLatitude();
		longitude = loc.getLongitude();
	}
	
	/**
	 * Writes lat and lon, the last GPS fix or the fixed start position, into the photo's EXIF GPS
	 * tags. Hemisphere letters come from the sign, and degrees from decimalToDMS of the absolute
	 * value.
	 */
	public void updateExif(String filenya) {
		String dummyLATITUDE = decimalToDMS(Math.abs(lat));
		String dummyLATITUDE_REF;
		// A value of exactly 0 is tagged "S" for latitude and "W" for longitude, since only
		// strictly positive values get "N" and "E".
		if (lat > 0) {
			dummyLATITUDE_REF = "N";
		} else {
			dummyLATITUDE_REF = "S";
		}
		String dummyLONGITUDE = decimalToDMS(Math.abs(lon));
		String dummyLONGITUDE_REF;
		if (lon > 0) {
			dummyLONGITUDE_REF = "E";
		} else {
			dummyLONGITUDE_REF = "W";
		}			
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		try {
			ExifInterface exif = new ExifInterface(filenya);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dummyLATITUDE);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, dummyLATITUDE_REF);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dummyLONGITUDE);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,dummyLONGITUDE_REF);
			// saveAttributes rewrites the file in place. Read or write errors are only logged, and
			// the upload still goes ahead without the tags.
			exif.saveAttributes();
		} catch (IOException e) {
			Log.e("PictureActivity", e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returning false when not logged in means no menu is shown, so the update and photo actions
	 * are only reachable after login.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    boolean result = false;
		MenuInflater inflater = getSupportMenuInflater();
		if (logged){
			inflater.inflate(R.menu.send, menu);
	        result = true;
		}
		return result;
	}

	 /**
	  * Keeps lat and lon up to date from GPS fixes; these two fields are what updateExif writes
	  * into camera photos.
	  */
	 public class MyLocationListener implements LocationListener   
	    {
	            @Override 
	            public void onLocationChanged(Location loc) 
	            {
	                    loc.getLatitude();
	                    loc.getLongitude();
	                    lat=loc.getLatitude();
	                    lon=loc.getLongitude();
	            }

	            @Override
	            public void onProviderDisabled(String provider)
	            {
	            }
	            @Override
	            public void onProviderEnabled(String provider)
	            {
	            }
	            @Override
	            public void onStatusChanged(String provider, int status, Bundle extras)
	            {
	           }
	    }/* End of Class MyLocationListener */
	 
	/**
	 * The update action saves the group, tab number and facility id to shared preferences, then
	 * opens the Update screen.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		case R.id.updatetext:
			SharedPreferences.Editor editor = settings.edit();
		    editor.putInt("ikelompok", ikelompok);
		    editor.putInt("nomortabcurrent", nomortabcurrent);
		    editor.putString("idsarana",idsarana);
		    // commit writes the values synchronously, before the Update screen starts.
		    editor.commit();
			Intent intent = new Intent(getApplicationContext(),Update.class);
			startActivity(intent);
			result=true;
			break;

		case R.id.addfotoviagallery:
			addFotoGallery();
		break;

		case R.id.addfotoviacamera:
			addFotoCamera();
		break;
		
		default: result = super.onOptionsItemSelected(item);
	    }
		return result;
	}
}
