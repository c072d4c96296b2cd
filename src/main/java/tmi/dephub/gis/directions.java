/*
 * Searches all six facility layers by name for a destination and returns the tapped hit to the
 * calling screen, together with the chosen travel mode. onCreate prepares the query URL of each
 * layer from shared preferences. docari turns each URL into a case-insensitive name match and
 * starts six Pencarian tasks, recorded in the pencarian list so that a new search can cancel them.
 * Each task adds clickable rows to the shared result table, and the layer-6 task also drives a
 * progress dialog through showDialog, onCreateDialog and dismissDialog. Tapping a row puts the
 * name, y,x coordinates, layer code, id and spinner position into the result and closes the
 * screen.
 */
package tmi.dephub.gis;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class directions extends Activity implements View.OnClickListener{ 
    	EditText eTujuanDirect;
    	Button bDirect;
    	TextView hslsearch;
    	/**
    	 * Travel-mode choice; only its position is read, when a row is tapped, and returned as
    	 * carajalanSelect.
    	 */
    	private Spinner spincarajalan;
    	
    	/**
    	 * Query URL templates as read from preferences, before the output fields are filled in.
    	 */
    	String url_bandarat,url_pelabuhant,url_stasiunt,url_penyeberangant,url_terminalt,url_uppkbt;
    	/**
    	 * Templates with outFields filled in; docari works on copies, so the where placeholder is
    	 * still there for every later search.
    	 */
    	String url_bandara,url_pelabuhan,url_stasiun,url_penyeberangan,url_terminal,url_uppkb;
    	private static String OBJEKTAG="objektag";
    	private static String MYSHARED="tmishared";
    	/**
    	 * Index 0 is a filler, so the layer codes 1 to 6 index this array directly.
    	 */
    	String[] namaprasarana={"Dummy","Bandara","Pelabuhan","Penyeberangan","Stasiun","Terminal","Uppkb"};
    	SharedPreferences settings;
    	// the layer tasks of the latest search; a new search cancels those still running
    	List<Pencarian> pencarian = new ArrayList<Pencarian>();
    	
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.directions);
            
            bDirect = (Button)findViewById(R.id.bDirect);
            bDirect.setOnClickListener(this);
            
            eTujuanDirect = (EditText) findViewById(R.id.eTujuanDirect);
            
            hslsearch=(TextView)findViewById(R.id.thasilsearch);
            
            spincarajalan = (Spinner)findViewById(R.id.carajalan);
            
            eTujuanDirect.setOnKeyListener(new View.OnKeyListener() {
               
                // Consume the Enter key so it is not handled by the text field
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                      return true;
                    }
                    return false;
                }
            });
            
            // Read only when the screen is created; later preference changes need a new screen.
            settings = getSharedPreferences(MYSHARED, MODE_PRIVATE);
            url_bandarat=settings.getString("url_bandarat", "");
            url_pelabuhant=settings.getString("url_pelabuhant", "");
            url_penyeberangant=settings.getString("url_penyeberangant", "");
            url_stasiunt=settings.getString("url_stasiunt", "");
            url_terminalt=settings.getString("url_terminalt", "");
            url_uppkbt=settings.getString("url_uppkbt", "");
            
            // Example: "&outFields%3D" becomes "&outFields=IDBDR,NMBDR,ALAMAT", so the answer
            // carries the id and name attributes that onPostExecute reads by the same names.
            url_bandara=url_bandarat.replace("&outFields%3D", "&outFields=IDBDR,NMBDR,ALAMAT");
            url_pelabuhan=url_pelabuhant.replace("&outFields%3D", "&outFields=IDPL,NMPL,ALAMAT");
            url_penyeberangan=url_penyeberangant.replace("&outFields%3D", "&outFields=IDPP,NMPP,ALAMAT");
            url_stasiun=url_stasiunt.replace("&outFields%3D", "&outFields=IDST,NMST,ALAMAT");
            url_terminal=url_terminalt.replace("&outFields%3D", "&outFields=IDTR,NMTR,ALAMAT");
            url_uppkb=url_uppkbt.replace("&outFields%3D", "&outFields=IDUPPKB,NMUPPKB,ALAMAT");
            
            
        }
        
        /**
         * Tagged views are result rows. Views without a tag are dispatched by id, and only the
         * search button is handled.
         */
        public void onClick(View v) {
	        if(v.getTag()!=null){
	       		// Example: the tag "objektag|-2.25,10.5|6" splits into objektag, the pair
	       		// "-2.25,10.5" in y,x order, and layer code 6.
	       		String[] amytag = v.getTag().toString().split("\\|");
	       		if(amytag[0].equals(OBJEKTAG)){
	       			String idsaranatemu=v.getId()+"";
	          		if (v instanceof TextView) {
	      			  TextView textView = (TextView) v;
	      			  
	      			  // Read at tap time, so a mode chosen after the search still counts.
	      			  int carajalanSelect = spincarajalan.getSelectedItemPosition();
	      			  // The launching intent is reused as the result, so its existing extras go
	      			  // back with the values added here.
	      			  Intent myLocalIntent = getIntent();
	      			  Bundle myBundle = new Bundle();
	      			  myBundle.putString("namasarana",textView.getText().toString() );
	      			  // Key "yx" matches the y,x order written into the tag by onPostExecute.
	      			  myBundle.putString("yx",amytag[1]);
	      			  myBundle.putString("jenissarana",amytag[2]);
	      			  myBundle.putString("idsaranatemu",idsaranatemu);
	      			  // Stored as an int, unlike the other values, which are strings.
	      			  myBundle.putInt("carajalanSelect",carajalanSelect);
	      			  myLocalIntent.putExtras(myBundle);
	      			  setResult( RESULT_OK, myLocalIntent);
	      			  finish();
	      		    }
	       			
	       		}
	       	}else{
	       		switch(v.getId()) {
                case R.id.bDirect: {
                	docari();
                  
                  break;
                  }  
                
              }
	       	}
       		
       }
        
        /**
         * Doubles single quotes so they stay inside the quoted LIKE literal, then URL-encodes.
         * Example: O'HARE JAYA gives O%27%27HARE+JAYA.
         */
        private static String likeValue(String text) {
        	try {
        		return URLEncoder.encode(text.replace("'", "''"), "UTF-8");
        	} catch (UnsupportedEncodingException e) {
        		throw new IllegalStateException(e);
        	}
        }
        
        /**
         * Has no layer boxes: every accepted search starts all six tasks in layer order 1 to 6, so
         * the layer-6 task is always started last.
         */
        public void docari(){
        	String secari = this.eTujuanDirect.getText().toString().toUpperCase();
	        // Counted before encoding and including spaces; "JAWA" (4) gets the toast and no
	        // search.
	        if(secari.length()<5){
	              Toast.makeText(getApplicationContext(), "Minimum 5 huruf untuk pencarian ! Silakan coba lagi", Toast.LENGTH_LONG).show();
	        }else{ 	
	           TableLayout tlastresult = (TableLayout)findViewById(R.id.tlastresult);
	           // Cleared once; each task then adds its own rows to this table.
	           tlastresult.removeAllViews();
	           for (Pencarian lama : pencarian) {
	        	   // A cancelled task skips onPostExecute, so stale rows cannot reach the cleared
	        	   // table.
	        	   lama.cancel(true);
	           }
	           // Emptied before the new tasks add themselves in onPreExecute.
	           pencarian.clear();
	           secari = likeValue(secari);
	           
	           String url_sarana="";
 
	        	url_sarana=url_bandara;
	           	// Example: BARAT gives "&where=UPPER%28NMBDR%29+like+%27%25BARAT%25%27", that is
	           	// UPPER(NMBDR) like '%BARAT%'.
	           	url_sarana=url_sarana.replace("&where=IDBDR%3D", "&where=UPPER%28NMBDR%29+like+%27%25"+secari+"%25%27");
	           	// The next replace works on a fresh copy of url_pelabuhan, so reassigning
	           	// url_sarana does not affect the task just started.
	           	new Pencarian(url_sarana,1,"IDBDR","NMBDR").execute();
	        
	        	  url_sarana=url_pelabuhan;
		          url_sarana=url_sarana.replace("&where=IDPL%3D", "&where=UPPER%28NMPL%29+like+%27%25"+secari+"%25%27");
		          new Pencarian(url_sarana,2,"IDPL","NMPL").execute();

	        	  url_sarana=url_penyeberangan;
		          url_sarana=url_sarana.replace("&where=IDPP%3D", "&where=UPPER%28NMPP%29+like+%27%25"+secari+"%25%27");
		          new Pencarian(url_sarana,3,"IDPP","NMPP").execute();
	        
	        	  url_sarana=url_stasiun;
		          url_sarana=url_sarana.replace("&where=IDST%3D", "&where=UPPER%28NMST%29+like+%27%25"+secari+"%25%27");
		          new Pencarian(url_sarana,4,"IDST","NMST").execute();
	      
	        	  url_sarana=url_terminal;
		          url_sarana=url_sarana.replace("&where=IDTR%3D", "&where=UPPER%28NMTR%29+like+%27%25"+secari+"%25%27");
		          new Pencarian(url_sarana,5,"IDTR","NMTR").execute();

	        	  url_sarana=url_uppkb;
		          url_sarana=url_sarana.replace("&where=IDUPPKB%3D", "&where=UPPER%28NMUPPKB%29+like+%27%25"+secari+"%25%27");
		          new Pencarian(url_sarana,6,"IDUPPKB","NMUPPKB").execute();
			
        	}
        }
        
    	/**
    	 * One query for one layer: the fetch runs in the background and the rows are built on the
    	 * UI thread, using the given attribute names and layer code.
    	 */
    	private class Pencarian extends AsyncTask<Void, Void, Void> {
	    	
	    	JSONParser jParser = new JSONParser();
	    	JSONObject json ;
	    	JSONArray ainfologin = null;
	    	JSONArray features = null;
	    	
	    	public Pencarian(String xurlnya,int xjenissarana,String xidsarana,String xnamasarana){
	    		urlnya=xurlnya;
	    		fnamasarana=xnamasarana;
	    		fidsarana=xidsarana;
	    		jenissarana=xjenissarana;
	    	}
	    	String urlnya,temp,fnamasarana,fidsarana;
	    	int jenissarana;
	    	
			@Override
			protected void onPreExecute() {
				// The dialog is tied only to the type 6 task. The tasks run one after another, so
				// it starts last and answers last.
				pencarian.add(this);
				if(jenissarana==6){
					showDialog(DIALOG_AMBIL_CARI);
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				// A null result makes json.getJSONArray in onPostExecute throw, and the catch
				// there handles it.
				json= jParser.GetJson(urlnya);
				
				return null;
			}
		    TableRow row2;
		    TextView tv2;
		    
			@Override
			protected void onPostExecute(Void result) {
				try{
					// A missing key or a feature lacking the id, name, x or y attribute throws;
					// the rest of this layer's rows are then skipped.
					features = json.getJSONArray("features");
					// the last layer says "not found" when no layer has added a row
					if(features.length()>0 || jenissarana==6){
						TableLayout tlastresult = (TableLayout)findViewById(R.id.tlastresult);
						int featureslength = features.length();
						if (featureslength > 0) {
							
	                   // Create data and create UI from our data
							for (int i = 0; i < featureslength; i++) {
								JSONObject feature = features.getJSONObject(i);
								JSONObject attributes = feature.getJSONObject("attributes");
								String nama = attributes.getString(fnamasarana);
								int idsarana = attributes.getInt(fidsarana);
								JSONObject geometry = feature.getJSONObject("geometry");
								Double x = geometry.getDouble("x");
								Double y = geometry.getDouble("y");
		          	            	// New views for each feature; the fields only hold the latest,
		          	            	// while the table keeps every row.
		          	            	row2= new TableRow(getApplicationContext());
		          	            	tv2 = new TextView(getApplicationContext()); 
			          	        	tv2.setText(namaprasarana[jenissarana]+" "+nama);
			          	        tv2.setTextAppearance(getApplicationContext(), R.style.Caption);
			          	        tv2.setTextColor(Color.GREEN);
			          	        // The feature id becomes the view id, returned by onClick as
			          	        // idsaranatemu.
			          	        tv2.setId(idsarana);
			          	        
			          	        // y comes before x here. Example: x 10.5, y -2.25 and layer 6 give
			          	        // "objektag|-2.25,10.5|6".
			          	        tv2.setTag(OBJEKTAG+"|"+y+","+x+"|"+jenissarana);
			          	        
			          	        // Makes a tap on the row reach onClick with this tag.
			          	        tv2.setOnClickListener(directions.this);
			          	        row2.addView(tv2);
			          	        tlastresult.addView(row2);
		        		}
						
						// Any layer with hits sets this; the "not found" branch needs an empty
						// table, so it cannot overwrite it.
						hslsearch.setText("Silakan tap pada hasil pencarian :");
					}else if(tlastresult.getChildCount()==0){
						 // No tag or listener, so tapping this row does nothing.
						 row2= new TableRow(getApplicationContext());
		          	     tv2 = new TextView(getApplicationContext()); 
			        	tv2.setText("Data tidak ditemukan");
			        	tv2.setTextAppearance(getApplicationContext(), R.style.Caption);
	                    
		        	    tv2.setTextColor(Color.GREEN);
		        	        	        
		        	    row2.addView(tv2);
		        	    tlastresult.addView(row2);
		        	    hslsearch.setText("Data tidak ditemukan");
					}
					// Not reached by a layer below 6 that has no hits.
					hslsearch.setVisibility(View.VISIBLE);
					}

				}catch (Exception e) {
					e.printStackTrace();
				}
				// This runs after the try/catch, so the dialog is also closed when parsing fails
				// or no answer came.
				if(jenissarana==6){
					// dismissDialog hides the dialog and removeDialog discards it, so the next
					// search builds a new one through onCreateDialog.
					dismissDialog(DIALOG_AMBIL_CARI);
					removeDialog(DIALOG_AMBIL_CARI);				
				}
				
			}
	    	
	    }
    	private ProgressDialog mProgressDialog;
    	/**
    	 * Dialog id shared by showDialog, dismissDialog, removeDialog and onCreateDialog.
    	 */
    	public static final int DIALOG_AMBIL_CARI = 301;
    	@Override
    	 protected Dialog onCreateDialog(int id) {
    	  switch (id) {
    	 
    	  case DIALOG_AMBIL_CARI:
    	   mProgressDialog = new ProgressDialog(this);
    	   mProgressDialog.setMessage("Mencari data..");
    	   mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	   mProgressDialog.setCancelable(true);
    	   mProgressDialog.show();
    	   return mProgressDialog;
    	 
    	  default:
    	   return null;
    	  }
    	 }
}
