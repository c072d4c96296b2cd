/*
 * Lets the user search transport facilities by name in up to six map layers, and hands the tapped
 * hit back to the calling screen. onCreate reads a query URL template for each layer from shared
 * preferences and fills in its output fields. docari rewrites the where clause of each checked
 * layer into a case-insensitive name match and starts one Pencarian task per layer. Each task
 * fetches JSON, adds one clickable row per feature to the shared result table, and records itself
 * in the pencarian list so that the next search can cancel it. Tapping a row returns its name,
 * coordinates, layer code and id as the activity result and closes the screen.
 */
package tmi.dephub.gis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

public class SearchActivity extends Activity implements View.OnClickListener{ 
    	EditText ecari;
    	Button btnCari;
    	TextView hslsearch;
    	/**
    	 * cbsemuaprasarana only sets the other six boxes; docari reads just those six to choose
    	 * layers.
    	 */
    	CheckBox cbsemuaprasarana,cbbandara,cbpelabuhan,cbpenyeberangan,cbstasiun,cbterminal,cbuppkb;
    	/**
    	 * Query URL templates as read from preferences, before the output fields are filled in.
    	 */
    	String url_bandarat,url_pelabuhant,url_stasiunt,url_penyeberangant,url_terminalt,url_uppkbt;
    	/**
    	 * Templates with outFields filled in; docari works on copies of these, so the where
    	 * placeholder is still there for every later search.
    	 */
    	String url_bandara,url_pelabuhan,url_stasiun,url_penyeberangan,url_terminal,url_uppkb;
    	/**
    	 * First part of a result row's tag; onClick uses it to tell result rows from other tagged
    	 * views.
    	 */
    	private static String OBJEKTAG="objektag";
    	private static String MYSHARED="tmishared";
    	/**
    	 * Index 0 is a filler, so the layer codes 1 to 6 index this array directly when labelling
    	 * rows.
    	 */
    	String[] namaprasarana={"Dummy","Bandara","Pelabuhan","Penyeberangan","Stasiun","Terminal","Uppkb"};
    	SharedPreferences settings;
    	// the layer tasks of the latest search; a new search cancels those still running
    	List<Pencarian> pencarian = new ArrayList<Pencarian>();
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.search);
            
            cbsemuaprasarana = (CheckBox)findViewById(R.id.cbsemuaprasarana);
            cbbandara = (CheckBox)findViewById(R.id.cbbandara);
            cbpelabuhan = (CheckBox)findViewById(R.id.cbpelabuhan);
            cbpenyeberangan = (CheckBox)findViewById(R.id.cbpenyeberangan);
            cbstasiun = (CheckBox)findViewById(R.id.cbstasiun);
            cbterminal = (CheckBox)findViewById(R.id.cbterminal);
            cbuppkb = (CheckBox)findViewById(R.id.cbuppkb);

            hslsearch=(TextView)findViewById(R.id.thasilsearch);
            cbsemuaprasarana.setOnClickListener(this);
           
            btnCari = (Button)findViewById(R.id.btnCari);

            btnCari.setOnClickListener(this);

            ecari = (EditText)findViewById(R.id.ecari);
            ecari.setOnKeyListener(new View.OnKeyListener() {
               
                // Consume the Enter key so it is not handled by the text field
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                      return true;
                    }
                    return false;
                }
            });
            // Preferences are read only here, so template changes take effect only when the screen
            // is created again.
            settings = getSharedPreferences(MYSHARED, MODE_PRIVATE);
            url_bandarat=settings.getString("url_bandarat", "");
            url_pelabuhant=settings.getString("url_pelabuhant", "");
            url_penyeberangant=settings.getString("url_penyeberangant", "");
            url_stasiunt=settings.getString("url_stasiunt", "");
            url_terminalt=settings.getString("url_terminalt", "");
            url_uppkbt=settings.getString("url_uppkbt", "");
            
            // Example: "&outFields%3D" in the template becomes "&outFields=IDBDR,NMBDR,ALAMAT",
            // which asks for the id and name attributes that onPostExecute reads, plus ALAMAT. A
            // template without that exact substring is left unchanged.
            url_bandara=url_bandarat.replace("&outFields%3D", "&outFields=IDBDR,NMBDR,ALAMAT");
            url_pelabuhan=url_pelabuhant.replace("&outFields%3D", "&outFields=IDPL,NMPL,ALAMAT");
            url_penyeberangan=url_penyeberangant.replace("&outFields%3D", "&outFields=IDPP,NMPP,ALAMAT");
            url_stasiun=url_stasiunt.replace("&outFields%3D", "&outFields=IDST,NMST,ALAMAT");
            url_terminal=url_terminalt.replace("&outFields%3D", "&outFields=IDTR,NMTR,ALAMAT");
            url_uppkb=url_uppkbt.replace("&outFields%3D", "&outFields=IDUPPKB,NMUPPKB,ALAMAT");
            
            
        }
        
        /**
         * Doubles each single quote so that a quote in the text stays inside the quoted LIKE
         * literal, then URL-encodes the result. Example: O'HARE JAYA becomes O''HARE JAYA and then
         * O%27%27HARE+JAYA. Every Java platform must support UTF-8, so the catch only turns a
         * checked exception into an unchecked one.
         */
        private static String likeValue(String text) {
        	try {
        		return URLEncoder.encode(text.replace("'", "''"), "UTF-8");
        	} catch (UnsupportedEncodingException e) {
        		throw new IllegalStateException(e);
        	}
        }
        
        /**
         * Builds and starts one query per checked layer from the text in ecari. If no layer is
         * checked, the table is still cleared but no task starts, so the prompt text stays as it
         * was.
         */
        public void docari(){
        	// Uppercased to match UPPER(name) in the where clause, which makes the match
        	// case-insensitive.
        	String secari = this.ecari.getText().toString().toUpperCase();
	        // Length is counted before encoding and includes spaces. "JAWA" (4) gets the toast and
	        // no search, while "SOLO " with a trailing space passes.
	        if(secari.length()<5){
	              Toast.makeText(getApplicationContext(), "Minimum 5 huruf untuk pencarian ! Silakan coba lagi", Toast.LENGTH_LONG).show();
	        }else{ 	
	           TableLayout tlastresult = (TableLayout)findViewById(R.id.tlastresult);
	           // Old rows are cleared once here, and the tasks of an earlier search are cancelled;
	           // each layer task then appends its own rows, so results from several layers build
	           // up in one table.
	           tlastresult.removeAllViews();
	           for (Pencarian lama : pencarian) {
	        	   // cancel(true) keeps an earlier task's onPostExecute from running, so its rows
	        	   // cannot appear in the table that was just cleared.
	        	   lama.cancel(true);
	           }
	           // Cleared before the new tasks start, so the list's last entry belongs to this
	           // search; onPostExecute depends on that to choose the layer that reports "not
	           // found".
	           pencarian.clear();
	           // Encoded once and reused in the where clause of every checked layer.
	           secari = likeValue(secari);
	           
	           String url_sarana="";
	           if(cbbandara.isChecked()){
	        	url_sarana=url_bandara;
	           	// Example: searching BARAT turns "&where=IDBDR%3D" into
	           	// "&where=UPPER%28NMBDR%29+like+%27%25BARAT%25%27", which decodes to UPPER(NMBDR)
	           	// like '%BARAT%', a substring match on the name. If the template lacks that exact
	           	// placeholder, the URL goes out unchanged.
	           	url_sarana=url_sarana.replace("&where=IDBDR%3D", "&where=UPPER%28NMBDR%29+like+%27%25"+secari+"%25%27");
	           	// One task per checked layer. The tasks run one after another, so rows follow
	           	// the layer order and the last checked layer answers last.
	           	new Pencarian(url_sarana,1,"IDBDR","NMBDR").execute();
	           }
	           // The remaining layers use the same pattern with their own id and name attributes
	           // and layer codes 2 to 6. The code sets both the row label from namaprasarana and
	           // the layer value returned on tap.
	           if(cbpelabuhan.isChecked()){
	        	  url_sarana=url_pelabuhan;
		          url_sarana=url_sarana.replace("&where=IDPL%3D", "&where=UPPER%28NMPL%29+like+%27%25"+secari+"%25%27");
		          new Pencarian(url_sarana,2,"IDPL","NMPL").execute();
	           }
	           if(cbpenyeberangan.isChecked()){
	        	  url_sarana=url_penyeberangan;
		          url_sarana=url_sarana.replace("&where=IDPP%3D", "&where=UPPER%28NMPP%29+like+%27%25"+secari+"%25%27");
		          new Pencarian(url_sarana,3,"IDPP","NMPP").execute();
	           }
	           if(cbstasiun.isChecked()){
	        	  url_sarana=url_stasiun;
		          url_sarana=url_sarana.replace("&where=IDST%3D", "&where=UPPER%28NMST%29+like+%27%25"+secari+"%25%27");
		          new Pencarian(url_sarana,4,"IDST","NMST").execute();
	           }
	           if(cbterminal.isChecked()){
	        	  url_sarana=url_terminal;
		          url_sarana=url_sarana.replace("&where=IDTR%3D", "&where=UPPER%28NMTR%29+like+%27%25"+secari+"%25%27");
		          new Pencarian(url_sarana,5,"IDTR","NMTR").execute();
	           }
	           if(cbuppkb.isChecked()){
	        	  url_sarana=url_uppkb;
		          url_sarana=url_sarana.replace("&where=IDUPPKB%3D", "&where=UPPER%28NMUPPKB%29+like+%27%25"+secari+"%25%27");
		          new Pencarian(url_sarana,6,"IDUPPKB","NMUPPKB").execute();
	           }
	
        	}
        }
        /**
         * Tagged views are result rows. Views without a tag are dispatched by id: the search
         * button or the select-all box.
         */
        public void onClick(View v) {
	        if(v.getTag()!=null){
	       		// Example: the tag "objektag|10.5,-2.25|3" splits into objektag, the pair
	       		// "10.5,-2.25" in x,y order, and layer code 3.
	       		String[] amytag = v.getTag().toString().split("\\|");
	       		if(amytag[0].equals(OBJEKTAG)){
	       			// The row's view id was set to the feature's integer id, so this string is
	       			// that id.
	       			String idsaranatemu=v.getId()+"";
	          		if (v instanceof TextView) {
	      			  TextView textView = (TextView) v;
	      			  
	      			  // The launching intent is reused as the result, so its existing extras go
	      			  // back together with the four strings added here.
	      			  Intent myLocalIntent = getIntent();
	      			  Bundle myBundle = new Bundle();
	      			  myBundle.putString("namasarana",textView.getText().toString() );
	      			  myBundle.putString("xy",amytag[1]);
	      			  myBundle.putString("jenissarana",amytag[2]);
	      			  myBundle.putString("idsaranatemu",idsaranatemu);
	      			  myLocalIntent.putExtras(myBundle);
	      			  // setResult comes before finish so that the caller receives RESULT_OK with
	      			  // these extras.
	      			  setResult( RESULT_OK, myLocalIntent);
	      			  finish();
	      		    }
	       			
	       		}
	       	}else{
	       		 switch(v.getId()) {
	                 case R.id.btnCari: {
	               	 docari();
	               	  
	                 break;
	                 }
	                 case R.id.cbsemuaprasarana: {
	               	 // Every layer box copies the select-all state, so unticking it clears all
	               	 // six. Ticking a single box later does not change the select-all box.
	               	 cbbandara.setChecked(cbsemuaprasarana.isChecked());
	               	 cbpelabuhan.setChecked(cbsemuaprasarana.isChecked());
	               	 cbpenyeberangan.setChecked(cbsemuaprasarana.isChecked());
	               	 cbstasiun.setChecked(cbsemuaprasarana.isChecked());
	               	 cbterminal.setChecked(cbsemuaprasarana.isChecked());
	               	 cbuppkb.setChecked(cbsemuaprasarana.isChecked());
	          
	                  
	                  break;
	                  }  
	                
	              }
	       	}
       		
       }
        
        /**
         * One query for one layer: the fetch runs in the background and the rows are built on the
         * UI thread. The constructor tells it which attributes hold the id and the name, and which
         * layer code goes into each row's label and tag.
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
				// onPreExecute runs on the UI thread inside execute(), so each task is in the list
				// before docari starts the next one.
				pencarian.add(this);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// If the fetch gives null, json.getJSONArray in onPostExecute throws a
				// NullPointerException, which the catch there takes like a parse error.
				json= jParser.GetJson(urlnya);
				
				return null;
			}
		    TableRow row2;
		    TextView tv2;
		    
			@Override
			protected void onPostExecute(Void result) {
				try{
					// No answer, a missing "features" key, or a feature lacking the id or name
					// attribute or x or y, throws. The rest of this layer's rows are then skipped
					// and the prompt text is not updated.
					features = json.getJSONArray("features");
					// the search's last layer says "not found" when no layer has added a row
					if(features.length()>0 || pencarian.get(pencarian.size()-1)==this){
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
		          	            	// New views are made for every feature; the row2 and tv2
		          	            	// fields only hold the latest ones, and the table keeps each
		          	            	// row.
		          	            	row2= new TableRow(getApplicationContext());
		          	            	tv2 = new TextView(getApplicationContext()); 
			          	        	tv2.setText(namaprasarana[jenissarana]+" "+nama);
			          	        tv2.setTextAppearance(getApplicationContext(), R.style.Caption);
			          	        tv2.setTextColor(Color.GREEN);
			          	        // The feature id becomes the view id, which onClick returns as
			          	        // idsaranatemu.
			          	        tv2.setId(idsarana);
			          	        
			          	        // Example: x 10.5, y -2.25 and layer 3 give
			          	        // "objektag|10.5,-2.25|3". The numbers come from Double.toString,
			          	        // so a very small value such as 0.0001 appears as 1.0E-4.
			          	        tv2.setTag(OBJEKTAG+"|"+x+","+y+"|"+jenissarana);
			          	        
			          	        // The activity is the listener, which is how a tap reaches onClick
			          	        // with this tag.
			          	        tv2.setOnClickListener(SearchActivity.this);
			          	        row2.addView(tv2);
			          	        tlastresult.addView(row2);
		        		}
						
						// Each layer with hits sets this text. A later "not found" cannot
						// overwrite it, because that branch needs an empty table.
						hslsearch.setText("Silakan tap pada hasil pencarian :");
					}else if(tlastresult.getChildCount()==0){
						 // This row gets no tag and no listener, so tapping it does nothing.
						 row2= new TableRow(getApplicationContext());
		          	     tv2 = new TextView(getApplicationContext()); 
			        	tv2.setText("Data tidak ditemukan");
			        	tv2.setTextAppearance(getApplicationContext(), R.style.Caption);
	                    
		        	    tv2.setTextColor(Color.GREEN);
		        	        	        
		        	    row2.addView(tv2);
		        	    tlastresult.addView(row2);
		        	    hslsearch.setText("Data tidak ditemukan");
					}
					// Reached by every task that entered the outer branch. A non-last layer with
					// no hits leaves the prompt untouched.
					hslsearch.setVisibility(View.VISIBLE);
					}

				}catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
	    	
	    }
        
        
}
