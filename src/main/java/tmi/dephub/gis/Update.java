package tmi.dephub.gis;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Update extends Activity {
	/**
	 * The three dialog ids are passed to showDialog and handled by onCreateDialog. Every caller
	 * pairs dismissDialog with removeDialog, so the next showDialog builds a fresh ProgressDialog.
	 */
	public final static int DIALOG_DOWNLOAD_JSON_PROGRESS = 201;
	public final static int DIALOG_UPLOAD_JSON_PROGRESS = 202;
	public final static int DIALOG_AMBIL_KOTAKAB = 203;
	/**
	 * This is the name of the private preferences file that onCreate reads its saved selection
	 * from.
	 */
	private static String MYSHARED = "tmishared";
	/**
	 * The array is read as namaprasarana[ikelompok]. Index 0 pads it, so the group values 1 to 6
	 * land directly on their names.
	 */
	String[] namaprasarana = { "Dummy", "Bandara", "Pelabuhan",
			"Penyeberangan", "Stasiun", "Terminal", "UPPKB" };
	SharedPreferences settings;
	ActionBar bar;
	Integer ikelompok;
	Integer nomortabcurrent;
	private String idsarana = null;
	private ProgressDialog mProgressDialog;
	/**
	 * This counter is static, so it is shared by every instance. findLastId only ever moves it
	 * forward, so generated view ids are never handed out twice.
	 */
	static int lastid = 0;
	Spinner spn;
	EditText et;
	TextView tv2;
	TableRow row2;
	String otorisasi;
	String listafunt;
	View v2;
	Boolean[] NonFVisited = new Boolean[7];
	Boolean FotoVisited = false;
	TwoLineListItem twoll;
	String sniffet;
	String fields = "*";
	String kelompok;
	String DeviceID = "";
	String url_prasarana;
	/**
	 * These three lists are appended together for each rendered field and read back by the same
	 * index. PostDataTeks uses them to find the input views, and isikotakab uses them to locate a
	 * target spinner by field name.
	 */
	List<String> anamafield = new ArrayList<String>();
	List<Integer> aeditid = new ArrayList<Integer>();
	List<String> atag = new ArrayList<String>();
	final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// bukaTabs builds the tab fragments anew, so none is restored from a saved state
		super.onCreate(null);
		setContentView(R.layout.update);
		settings = getSharedPreferences(MYSHARED, MODE_PRIVATE);
		// When nothing is stored, the group defaults to 1. Values outside 1 to 6 fall to the
		// default branches below.
		ikelompok = settings.getInt("ikelompok", 1);
		kelompok = ikelompok + "";
		nomortabcurrent = settings.getInt("nomortabcurrent", 1);
		idsarana = settings.getString("idsarana", "");
		// A trailing comma is appended so that bukaTabs can match whole entries with indexOf(key +
		// ","). For example, "A,B" becomes "A,B,", and the key "B" is found as "B,". The default
		// "*" becomes "*,", which only matches tab entries whose third part is "*".
		otorisasi = settings.getString("otorisasi", "*")+",";
		DeviceID = settings.getString("DeviceID", "");
		bukaTabs();
	}

	public void bukaTabs() {
		bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setTitle("Update Data");

		Resources res = getResources();
		String[] aupdate_tab;
		// The group number picks both the bar icon and the string array of tab definitions. Any
		// other value falls back to the first group's resources.
		switch (ikelompok) {
		case (1):
			bar.setIcon(R.drawable.bandara1);
			aupdate_tab = res.getStringArray(R.array.update_bandara_tab);
			break;
		case (2):
			bar.setIcon(R.drawable.pelabuhan1);
			aupdate_tab = res.getStringArray(R.array.update_pelabuhan_tab);
			break;
		case (3):
			bar.setIcon(R.drawable.penyeberangan2);
			aupdate_tab = res.getStringArray(R.array.update_penyeberangan_tab);
			break;
		case (4):
			bar.setIcon(R.drawable.stasiun);
			aupdate_tab = res.getStringArray(R.array.update_stasiun_tab);
			break;
		case (5):
			bar.setIcon(R.drawable.terminal);
			aupdate_tab = res.getStringArray(R.array.update_terminal_tab);
			break;
		case (6):
			bar.setIcon(R.drawable.uppkb);
			aupdate_tab = res.getStringArray(R.array.update_uppkb_tab);
			break;
		default:
			bar.setIcon(R.drawable.bandara1);
			aupdate_tab = res.getStringArray(R.array.update_bandara_tab);
		}
		// Tabs and fragments are stored by their position in the definition array. That array must
		// therefore have at most seven entries, or the assignments below throw
		// ArrayIndexOutOfBoundsException.
		ActionBar.Tab[] atabNonF = new ActionBar.Tab[7];
		Fragment[] afragmentNonF = new Fragment[7];

		Integer jumtab = aupdate_tab.length;
		String paramtampil;
		String perlulog;
		for (Integer nomortab = 0; nomortab < jumtab; nomortab++) {
			paramtampil = aupdate_tab[nomortab];
			// Each tab entry is "number|label|key". The pipe is escaped because split takes a
			// regex. Part 0 becomes the fragment's tab number, part 1 the visible label, and part
			// 2 the key checked against otorisasi.
			String[] expparamtampil = paramtampil.split("\\|");
			perlulog = expparamtampil[2];
			if (otorisasi.indexOf(perlulog+',')>-1) {
				atabNonF[nomortab] = bar
						.newTab().setText(expparamtampil[1]);
				// The fragment receives the whole entry string and parses its own tab number from
				// it in the constructor.
				afragmentNonF[nomortab] = new UpdateFragmentTab(
						ikelompok, paramtampil);
				atabNonF[nomortab]
						.setTabListener(new MyTabsListener(afragmentNonF[nomortab]));
				atabNonF[nomortab].setTag(nomortab);
				Bundle bundl = new Bundle();
				bundl.putString("paramtampil", "paramtampil ppp");
				afragmentNonF[nomortab].setArguments(bundl);
				// Adding the first tab to an empty tab bar selects it. That runs onTabSelected,
				// which puts its fragment into the container and starts that tab's download.
				bar.addTab(atabNonF[nomortab]);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.updatetext, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The save item reads whatever input views the currently shown tab has built and uploads
		// them.
		case R.id.saveupdatetext:
			new PostDataTeks().execute();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_JSON_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Mengunduh data..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			return mProgressDialog;
		case DIALOG_UPLOAD_JSON_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Mengunggah data..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			return mProgressDialog;
		case DIALOG_AMBIL_KOTAKAB:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Ambil daftar kota/kabupaten..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}

	/**
	 * There is one listener per tab, each holding that tab's fragment. Because unselecting removes
	 * the fragment and selecting replaces the container with it, returning to a tab runs
	 * onCreateView again and reloads its data.
	 */
	protected class MyTabsListener implements ActionBar.TabListener {

		private Fragment fragment;

		public MyTabsListener(Fragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Reselecting a tab only shows a toast; the fragment is not reloaded.
		 */
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Toast.makeText(getApplicationContext(), "Reselected!",
					Toast.LENGTH_LONG).show();
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.replace(R.id.fragment_update, fragment);
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.remove(fragment);
		}
	}

	/**
	 * Values are read from the views in onPreExecute, which runs on the UI thread. Only the HTTP
	 * post runs in the background. The request body is a JSON array holding one object: the
	 * attributes map plus DeviceID, Prasarana, KelompokPrasarana and IDPrasarana.
	 */
	class PostDataTeks extends AsyncTask<String, String, String> {

		JSONParser jParser;
		JSONObject attrt = new JSONObject();
		JSONObject feature = new JSONObject();
		JSONArray features = new JSONArray();
		/**
		 * getString runs when the task is constructed, which happens on the UI thread inside
		 * onOptionsItemSelected.
		 */
		String url_updateteks = getString(R.string.url_updateteks);

		public PostDataTeks() {
		}

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_UPLOAD_JSON_PROGRESS);
			Integer jumlahfield = anamafield.size();
			// The loop walks the parallel lists built by the shown tab's MyAsyncTask. Each field
			// name is paired with the view id and tag at the same index.
			for (int nofield = 0; nofield < jumlahfield; nofield++) {
				String nmfield=anamafield.get(nofield);
				Integer id_et = aeditid.get(nofield);
				String fieldval;
				// Tag "1" rows are EditTexts, and their text is sent unchanged. Every other tag is
				// a Spinner. For example, a selected item "31 - DKI" is split at "-" and trimmed
				// to "31". An item without a dash, such as an empty placeholder, is sent as its
				// whole trimmed text.
				if (atag.get(nofield).equals("1")) {
					EditText et = (EditText) findViewById(id_et);
					fieldval = et.getText().toString();
				} else {
					Spinner spn = (Spinner) findViewById(id_et);
					// only the code part before " - " is sent; a spinner left with no item sends an
					// empty string
					fieldval = spn.getSelectedItemPosition() < 0 ? "" : ((String) spn.getItemAtPosition(spn.getSelectedItemPosition())).split("-")[0].trim();
				}
				try {
					// If one put fails, the stack trace is printed and only that field is left
					// out.
					attrt.put(nmfield, fieldval);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				feature.put("attributes", attrt);
				feature.put("DeviceID", DeviceID);
				// ikelompok must be between 0 and 6. Otherwise the exception is caught below,
				// features.put is never reached, and an empty array is posted.
				feature.put("Prasarana", namaprasarana[ikelompok]);
				feature.put("KelompokPrasarana", ikelompok);
				feature.put("IDPrasarana", idsarana);
				features.put(feature);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			jParser = new JSONParser();
			JSONObject jawaban = jParser.postJson(url_updateteks, features);
			// the server answers error "0" when it has stored the data; no answer is a failure
			return jawaban == null ? null : jawaban.optString("error");
		}

		@Override
		protected void onPostExecute(String errcode) {
			// The dialog is removed as well as dismissed, so the next upload recreates it.
			dismissDialog(DIALOG_UPLOAD_JSON_PROGRESS);
			removeDialog(DIALOG_UPLOAD_JSON_PROGRESS);
			Toast.makeText(getApplicationContext(),
					"0".equals(errcode) ? "Unggah data berhasil..." : "Unggah data gagal...", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * A fragment for one tab. It downloads the facility record and any reference lists, then
	 * builds a label row and an input row for each field whose definition belongs to its tab
	 * number.
	 */
	public class UpdateFragmentTab extends Fragment {
		JSONParser jParser = new JSONParser();
		String[] aupdate_fields;
		JSONArray infotab = null;
		int nolistafunt,tanda1=0;
		int myposition;
		boolean temulistafunt;
		String urlistafunt;
		String fielddeflistafunt,fieldbrslistafunt;
		String[] expfielddeflistafunt;
		JSONObject json;
		View view;
		TableLayout tinfoumum, tupdatenonf;
		String paramtampil, urlsarana;
		ArrayList<String> arrayReferensi = new ArrayList<String>();
		ArrayList<JSONObject> ArrayJson = new ArrayList<JSONObject>();
		Integer nomortab;
		int jenissarana;
		

		public UpdateFragmentTab(int jenissarana, String paramku) {
			paramtampil = paramku;
			String[] expparamtampil = paramtampil.split("\\|");
			// The tab number from part 0 of the entry is later compared as text with part 0 of
			// each field definition.
			nomortab = Integer.valueOf(expparamtampil[0]);
			this.jenissarana = jenissarana;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			view = inflater.inflate(R.layout.update_satu, container, false);
			// A new load starts every time the view is created, including each time the tab is
			// selected again.
			new MyAsyncTask().execute();
			return view;
		}

		/**
		 * The preparation and the row building run on the UI thread, and both network fetches run
		 * in doInBackground. The shared lists are cleared first, so the save action only ever sees
		 * the fields of the tab that loaded last.
		 */
		private class MyAsyncTask extends AsyncTask<Void, Void, Void> {
			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_DOWNLOAD_JSON_PROGRESS);
				anamafield.clear();
				aeditid.clear();
				atag.clear();
				jParser = new JSONParser();
				infotab = null;

				Resources res = getResources();
				String urlsaranat;
				switch (jenissarana) {
				case (1):
					urlsaranat = settings.getString("url_bandarat", "");
					urlsarana = urlsaranat.replace("&where=IDBDR%3D", "&where=IDBDR%3D"
							+ idsarana);
					aupdate_fields = res.getStringArray(R.array.update_bandara_fields);
					break;
				case (2):
					urlsaranat = settings.getString("url_pelabuhant", "");
					urlsarana = urlsaranat.replace("&where=IDPL%3D", "&where=IDPL%3D"
							+ idsarana);
					aupdate_fields = res.getStringArray(R.array.update_pelabuhan_fields);
					break;
				case (3):
					urlsaranat = settings.getString("url_penyeberangant", "");
					urlsarana = urlsaranat.replace("&where=IDPP%3D", "&where=IDPP%3D"
							+ idsarana);
					aupdate_fields = res.getStringArray(R.array.update_penyeberangan_fields);
					break;
				case (4):
					urlsaranat = settings.getString("url_stasiunt", "");
					urlsarana = urlsaranat.replace("&where=IDST%3D", "&where=IDST%3D"
							+ idsarana);
					aupdate_fields = res.getStringArray(R.array.update_stasiun_fields);
					break;
				case (5):
					urlsaranat = settings.getString("url_terminalt", "");
					urlsarana = urlsaranat.replace("&where=IDTR%3D", "&where=IDTR%3D"
							+ idsarana);
					aupdate_fields = res.getStringArray(R.array.update_terminal_fields);
					break;
				case (6):
					urlsaranat = settings.getString("url_uppkbt", "");
					urlsarana = urlsaranat.replace("&where=IDUPPKB%3D",
							"&where=IDUPPKB%3D" + idsarana);
					aupdate_fields = res.getStringArray(R.array.update_uppkb_fields);
					break;
				default:
					urlsaranat = settings.getString("url_bandarat", "");
					urlsarana = urlsaranat.replace("&where=IDBDR%3D", "&where=IDBDR%3D"
							+ idsarana);
					aupdate_fields = res.getStringArray(R.array.update_bandara_fields);
				}
				urlsarana = urlsarana.replace("&outFields%3D", "&outFields=*");
				Integer jumfield = aupdate_fields.length;
				// Field definitions are "tab|tag|field|reference|function". For the fields of this
				// tab, reference strings that start with "http" are queued in field order. That
				// order is what lets onPostExecute pair them with the fetched responses by a
				// running counter.
				for (Integer nomorfield = 0; nomorfield < jumfield; nomorfield++) {
					String fielddef = aupdate_fields[nomorfield];
					String[] expfielddef = fielddef.split("\\|");
					String snomortab = expfielddef[0];
					if (snomortab.equals(nomortab + "")) {
						String urlbrs = expfielddef[3];
						if (urlbrs.indexOf("http")==0) {
							arrayReferensi.add(urlbrs);
						}
					}
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				// getting JSON string from URL
				json = jParser.GetJson(urlsarana);
				// Each reference is "url#arrayKey#valueKey#textKey", and only the URL part is
				// fetched here. Each response is appended to ArrayJson in the same order as
				// arrayReferensi.
				int jumref = arrayReferensi.size();
				for (int noref = 0; noref < jumref; noref++) {
					String[] aurlnya = arrayReferensi.get(noref).split("#");
					JSONObject onejson = jParser.GetJson(aurlnya[0]);
					ArrayJson.add(onejson);
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				getResources();
				Integer jumfield;
				jumfield = aupdate_fields.length;
				String fieldbrs;
				tupdatenonf = (TableLayout) findViewById(R.id.tupdatenonf);
				int nomorref = 0;
				listafunt="";
				// Every definition is visited, but only those whose part 0 equals this tab's
				// number produce rows. Any exception (a missing key, or no answer at all) skips the
				// rest of that field; the catch drops the name and tag it had already recorded, so
				// the three lists stay in step.
				for (Integer nomorfield = 0; nomorfield < jumfield; nomorfield++) {
					String fielddef = aupdate_fields[nomorfield];
					String[] expfielddef = fielddef.split("\\|");
					fieldbrs = expfielddef[2];
					String snomortab = expfielddef[0];
					if (snomortab.equals(nomortab + "")) {
						try {
							JSONObject fieldAliases = json
									.getJSONObject("fieldAliases");
							JSONArray afeatures = json.getJSONArray("features");
							String aliasfield;
							if (fieldAliases.has(fieldbrs)) {
								aliasfield = fieldAliases.getString(fieldbrs);
							} else {
								aliasfield = fieldbrs;
							}
							String nilainya;
							// Only the first returned feature is read. An empty features array
							// throws, and the field is skipped.
							JSONObject feature = afeatures.getJSONObject(0);
							JSONObject attributes = feature
									.getJSONObject("attributes");
							if (attributes.has(fieldbrs)) {
								nilainya = attributes.getString(fieldbrs);
								// org.json's getString gives the text "null" for a JSON null, so
								// it is shown as an empty value instead.
								if (nilainya.equals("null")) {
									nilainya = "";
								}
							} else {
								nilainya = "";
							}
							anamafield.add(fieldbrs);
							row2 = new TableRow(getApplicationContext());
							tv2 = new TextView(getApplicationContext());
							tv2.setText(aliasfield);
							tv2.setTextAppearance(getApplicationContext(),
									R.style.Caption);
							tv2.setTextColor(Color.BLUE);
							// findLastId supplies an id that no view currently uses. The label and
							// its input each get one, but only input ids are recorded in aeditid.
							Integer idnya=findLastId();
							tv2.setId(idnya);
							row2.addView(tv2);
							tupdatenonf.addView(row2);
							
							String tagnya;
							tagnya=expfielddef[1];
							atag.add(tagnya);
							// Tag "1" gives a text box prefilled with the current value. Tag "2"
							// gives a spinner holding the current value and the raw reference
							// string. Any other tag gives a spinner built from the fetched
							// reference list.
							if (tagnya.equals("1")) {
								row2 = new TableRow(getApplicationContext());
								et = new EditText(getApplicationContext());
								et.setText(nilainya);
								et.setTextAppearance(getApplicationContext(),
										R.style.Caption);
								et.setTextColor(Color.BLACK);
								idnya=findLastId();
								aeditid.add(idnya);
								et.setId(idnya);
								row2.addView(et);
								tupdatenonf.addView(row2);
							} else if (tagnya.equals("2")) {
								String urlbrs = expfielddef[3];
								row2 = new TableRow(getApplicationContext());
								spn = new Spinner(getApplicationContext());
								List<String> aItems = new ArrayList<String>();
								aItems.add(nilainya);
								aItems.add(urlbrs);
								ArrayAdapter<String> adp = new ArrayAdapter<String>(
										getApplicationContext(),
										android.R.layout.simple_spinner_dropdown_item,
										aItems);
								spn.setAdapter(adp);
								idnya=findLastId();
								aeditid.add(idnya);
								spn.setId(idnya);
								row2.addView(spn);
								tupdatenonf.addView(row2);
								// The counter also moves past a tag "2" field, whose reference was
								// queued and fetched too, so later reference fields still line up
								// with ArrayJson.
								nomorref=nomorref+1;
							} else {
								String urlbrs = expfielddef[3];
								if (urlbrs.indexOf("http")==0) {
									// nomorref is the number of reference entries consumed so far,
									// so it indexes both the fetched response and its "#"-split
									// description. It moves on at once, so a list that fails to
									// read still counts as consumed.
									JSONObject onejson = ArrayJson.get(nomorref);
									String[] aurlnya = arrayReferensi.get(
											nomorref).split("#");
									nomorref=nomorref+1;
									JSONArray areferen = onejson
											.getJSONArray(aurlnya[1]);
									JSONObject feature2 = afeatures
											.getJSONObject(0);
									int jumvaltext = areferen.length();
									List<String> aItems = new ArrayList<String>();
									int notemu = -1;
									String fieldspin = "";
									for (int novaltext = 0; novaltext < jumvaltext; novaltext++) {
										JSONObject valtext = areferen
												.getJSONObject(novaltext);
										String myval = valtext
												.getString(aurlnya[2]);
										String mytext = valtext
												.getString(aurlnya[3]);
										// The first option whose value equals the record's current
										// value is remembered and selected below. If the value is
										// "31" and the options are "11", "12" and "31", position 2
										// is selected.
										if (myval.equals(nilainya) && notemu<0) {
											notemu = novaltext;
										}

										// Options read "value - text" unless value and text are
										// the same. That format is why PostDataTeks splits on "-"
										// to recover the value.
										if (myval.equals(mytext)) {
											aItems.add(mytext);
										} else {
											aItems.add(myval + " - " + mytext);
										}
										// The option values are collected in spinner order,
										// separated by colons, for example "11:12:31:". isikotakab
										// later maps a selected position back to its value through
										// this string.
										fieldspin=fieldspin+myval+":";
									}
									row2 = new TableRow(getApplicationContext());
									spn = new Spinner(getApplicationContext());
									ArrayAdapter<String> adp = new ArrayAdapter<String>(
											getApplicationContext(),
											R.layout.spinner_item, aItems);
									spn.setAdapter(adp);
									idnya=findLastId();
									aeditid.add(idnya);
									spn.setId(idnya);
									if (notemu >= 0) {
										spn.setSelection(notemu);
									}
									if (fieldbrs.equals("KDKAB")) {
										tanda1=idnya;
									}
									// The fifth definition part is "n#targetField". A positive n
									// means this spinner controls the options of the named target
									// field.
									String withfunct=expfielddef[4];
									String[] awithfunct=withfunct.split("#");
									Integer withfunction=Integer.valueOf(awithfunct[0]);
									
									if (withfunction>0) {
										// entry format: function,val1:val2:...,targetfield,targeturl;
										listafunt=listafunt+withfunction+","+fieldspin+","+awithfunct[1];
										nolistafunt=0;
										urlistafunt="";
										temulistafunt=false;
										// All definitions are searched, not just this tab's, for
										// the target field name. The target's reference string is
										// appended to the entry, or "x" when no definition has
										// that name.
										while (nolistafunt<jumfield && !temulistafunt) {
											fielddeflistafunt=aupdate_fields[nolistafunt];
											expfielddeflistafunt=fielddeflistafunt.split("\\|");
											fieldbrslistafunt=expfielddeflistafunt[2];
											if (fieldbrslistafunt.equals(awithfunct[1])) {
												temulistafunt=true;
											} else {
												nolistafunt++;
											}
										}
										if (temulistafunt) {
											listafunt+=","+expfielddeflistafunt[3];
										} else {
											listafunt+=",x";
										}
										listafunt+=";";
										// Only function 1 installs a listener. Each selection,
										// including the one the spinner reports when it is first
										// laid out, records the position and starts isikotakab to
										// reload the target field's options.
										switch (withfunction) {
				  						case (1):
				  		                    spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
				  		                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {  
				  		                        	myposition=position;
				  		                            new isikotakab(position).execute();
				  		                        }  
				  		                  
				  		                        public void onNothingSelected(AdapterView<?> parentView) {  
				  		                        }  
				  		                        
				  		                    });  
				                  		break;
				  						}
										
									}
									row2.addView(spn);
									tupdatenonf.addView(row2);
									
								} else {
									// Without an http reference the spinner holds a single empty
									// item, so saving sends an empty string for this field.
									row2 = new TableRow(getApplicationContext());
									spn = new Spinner(getApplicationContext());
									List<String> aItems = new ArrayList<String>();
									aItems.add("");
									ArrayAdapter<String> adp = new ArrayAdapter<String>(
											getApplicationContext(),
											R.layout.spinner_item, aItems);
									spn.setAdapter(adp);
									idnya=findLastId();
									aeditid.add(idnya);
									spn.setId(idnya);
									row2.addView(spn);
									tupdatenonf.addView(row2);
								}
							}
						} catch (Exception e) {
							anamafield.subList(aeditid.size(), anamafield.size()).clear();
							atag.subList(aeditid.size(), atag.size()).clear();
							continue;
						}
					}
				}
				// The download dialog closes only after every row of this tab has been added.
				dismissDialog(DIALOG_DOWNLOAD_JSON_PROGRESS);
				removeDialog(DIALOG_DOWNLOAD_JSON_PROGRESS);
			}
			
			
		}
	}

	/**
	 * Reloads the options of a dependent spinner, using the first function-1 entry in listafunt
	 * and the position chosen in its source spinner.
	 */
	class isikotakab extends AsyncTask<String, String, String> {

		JSONParser jParser;
		JSONObject json;
		Spinner spiner;
		String fieldcari,afieldspinpos;
		String urlsrc,urlfielddetil="";
		String[] aurlsrc;
		Integer idtemu,jumcari,nocari; 
		boolean temu,temufieldcari;
		JSONArray Fasilitas = null;
		String dataasal="";
		int position;
		
		public isikotakab(int position) {
			afieldspinpos="";
			this.position=position;
		}
		
		
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_AMBIL_KOTAKAB);
			urlsrc="";
			String[] alistafunt=listafunt.split(";");
			fieldcari="";
			jumcari=alistafunt.length;
			temu=false;
			// The scan stops at the first entry whose function is "1". Later function-1 entries
			// are never used, whichever spinner triggered the task.
			for (nocari=0;nocari<jumcari && !temu;nocari++) {
				String[] aalistafunt=alistafunt[nocari].split(",");
				if (aalistafunt[0].equals("1")) {
					temu=true;
					fieldcari=aalistafunt[2];
					String[] afieldspin=aalistafunt[1].split(":");
					// Java's split drops trailing empty strings, so "11:12:31:" yields three
					// values. Position 2 picks "31".
					afieldspinpos=afieldspin[position];
					urlsrc=aalistafunt[3];
				}
			}
			
			if (temu) {
				jumcari=anamafield.size();
				temufieldcari=false;
				// The target field name is found in anamafield, and the view id at the same index
				// in aeditid locates its spinner.
				for (nocari=0;nocari<jumcari && !temufieldcari;nocari++) {
					if (anamafield.get(nocari).equals(fieldcari)) {
						temufieldcari=true;
						idtemu=aeditid.get(nocari);
						spiner=(Spinner) findViewById(idtemu);
						// The text at position 0 of the target spinner, the record's value, is
						// kept on the spinner before its options are first replaced. Every reload
						// uses it to reselect the option whose code matches it.
						if (spiner.getTag() == null) {
							spiner.setTag(spiner.getItemAtPosition(0).toString());
						}
						dataasal=spiner.getTag().toString();
						aurlsrc=urlsrc.split("#");
						// The request URL is the target's reference URL with the selected code
						// appended. For example, "...?kode=" plus "31" gives "...?kode=31".
						urlfielddetil=aurlsrc[0]+afieldspinpos;
					}
				}
			}
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			jParser = new JSONParser();
			json = jParser.GetJson(urlfielddetil);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The spinner is changed only when the target field was found in onPreExecute. In
			// either case the dialog is closed afterwards.
			if (temufieldcari) {
				int myposition=0,jumFasilitas,noFasilitas;
				// The old options are cleared and the adapter detached before a new adapter is
				// built from the response.
				ArrayAdapter myAdap = (ArrayAdapter) spiner.getAdapter(); //cast to an ArrayAdapter
				myAdap.clear();
				spiner.setAdapter(null);
				List<String> aItems = new ArrayList<String>();
				try {
					// The array, code and name keys are parts 1 to 3 of the target's reference
					// string. A missing key or no answer stops the loop, but the items read so far
					// are still shown.
					Fasilitas = json.getJSONArray(aurlsrc[1]);
					jumFasilitas=Fasilitas.length();
					myposition=-1;
					for (noFasilitas=0; noFasilitas<jumFasilitas ; noFasilitas++) {
						JSONObject fasilitas = Fasilitas.getJSONObject(noFasilitas);
		                // Storing  JSON item in a Variable
						String KodeKabupaten = fasilitas.getString(aurlsrc[2]);
						String Kabupaten = fasilitas.getString(aurlsrc[3]);
						// The first option whose code equals the remembered text is selected. If
						// none matches, the spinner keeps its default first item.
						if (KodeKabupaten.equals(dataasal) && myposition<0) {
							myposition=noFasilitas;
						}
						if (KodeKabupaten.equals(Kabupaten)) {
							aItems.add(Kabupaten);
						} else {
							aItems.add(KodeKabupaten+" - "+Kabupaten);
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ArrayAdapter<String> adp = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, aItems);
				spiner.setAdapter(adp);
				if (myposition>=0) {
					spiner.setSelection(myposition);
				}
			}
		dismissDialog(DIALOG_AMBIL_KOTAKAB);
		removeDialog(DIALOG_AMBIL_KOTAKAB);
		}
	}
	
	
	/**
	 * The search starts at the shared counter and skips every id already used by a view in this
	 * activity. The found id is returned and the counter is then advanced past it. For example, if
	 * ids 5 and 6 are taken and lastid is 5, it returns 7 and leaves lastid at 8.
	 */
	public Integer findLastId() {
		View v=findViewById(lastid);
		while (v!=null) {
			v=findViewById(++lastid);
		}
		return lastid++;
	}
	
}
