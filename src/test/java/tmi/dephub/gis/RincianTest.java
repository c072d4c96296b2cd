/*
 * Drives the facility details screen (Rincian) and its edit screen (Update) under Robolectric.
 * Each test first opens the map and then Rincian from it, with a phone id that is either
 * registered or unknown to the login. The tests then read the screens back as plain strings: tab
 * captions, row texts, grid cells, spinner items and form fields. Several tests stop the server
 * partway through to check that the screen still opens or shows a failure toast. The `update`
 * field carries the open Update screen from `openUpdate` to `fields`, so `fields` needs a prior
 * `openUpdate` or `next` call.
 */
package tmi.dephub.gis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The helpers `show`, `settle`, `click`, `next`, `recreate`, `toasted` and the `server` field come
 * from Device. This class adds only the `update` field as its own state.
 */
@RunWith(RobolectricTestRunner.class)
public class RincianTest extends Device {

	/** Details as the map opens them, after the map's login: a guest's phone is not registered. */
	Rincian details(String title, String sniffet, boolean registered) {
		// The id must be set before the map opens, because the map's login reads it. A test that
		// passes false expects guest tabs and menus, so the fifteen-digit id must not be
		// registered.
		shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setDeviceId(registered ? PHONE_ID : "111111111111111");
		Activity map = show(GooglemapsActivity.class, new Intent());
		// The map is the Intent's context, so Rincian starts as the map would start it. In the
		// test data the first part of `sniffet` is the facility's kind number: 1 for a Bandara, 4
		// for a Stasiun, 5 for a Terminal.
		return show(Rincian.class, new Intent(map, Rincian.class).putExtra("Title", title).putExtra("sniffet", sniffet));
	}

	/**
	 * Collects the ActionBarSherlock tab captions in tab order, so `toString` gives a form such as
	 * "[Umum, Kontak, Foto]".
	 */
	static List<String> tabs(Rincian rincian) {
		List<String> names = new ArrayList<String>();
		ActionBar bar = rincian.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			names.add(bar.getTabAt(i).getText().toString());
		}
		return names;
	}

	void selectTab(Rincian rincian, int i) {
		// The Tab object itself is selected, and `settle` runs before the caller reads the newly
		// shown tab.
		rincian.getSupportActionBar().selectTab(rincian.getSupportActionBar().getTabAt(i));
		settle();
	}

	/** The texts of the shown tab's rows. */
	static List<String> rows(Activity screen) {
		List<String> texts = new ArrayList<String>();
		// The cast assumes `R.id.tinfoumum` exists and is a ViewGroup. Labels and values come out
		// in layout order, for example "NMST" followed by "Gambir".
		collect((ViewGroup) screen.findViewById(R.id.tinfoumum), texts);
		return texts;
	}

	/**
	 * Walks the views depth first. A TextView, including a subclass such as EditText or Button,
	 * adds its text and is not searched further. Any other non-group view is skipped.
	 */
	static void collect(ViewGroup group, List<String> texts) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView) {
				texts.add(((TextView) v).getText().toString());
			} else if (v instanceof ViewGroup) {
				collect((ViewGroup) v, texts);
			}
		}
	}

	@Test
	public void detailsShowTheTabsOfTheKindFilledFromTheInfoService() {
		Rincian rincian = details("Stasiun Gambir", "4|1", true);
		assertEquals("Stasiun Gambir", rincian.getSupportActionBar().getTitle().toString());
		// A registered phone gets all three tabs, so index 1 below is Kontak.
		assertEquals("[Umum, Kontak, Foto]", tabs(rincian).toString());
		assertEquals("[NMST, Gambir, ALAMAT, Jl. Medan Merdeka Timur, Jakarta Pusat]", rows(rincian).toString());
		selectTab(rincian, 1);
		assertTrue(rows(rincian).contains("TELEPON"));
	}

	@Test
	public void loginTabsAreHiddenFromGuests() {
		// A guest has no Kontak tab, so in guest tests index 1 is the Foto tab.
		assertEquals("[Umum, Foto]", tabs(details("Stasiun Gambir", "4|1", false)).toString());
	}

	@Test
	public void detailsWithoutAServerStillOpen() {
		// The server is stopped before the map opens, so both the login and the info request fail.
		// The phone is therefore treated as a guest, and tab 1 is Foto.
		server.stop();
		Rincian rincian = details("Stasiun Gambir", "4|1", false);
		assertTrue(rows(rincian).isEmpty());
		selectTab(rincian, 1);
		assertTrue(toasted("Tidak ada foto pada Database"));
	}

	@Test
	public void fotoTabShowsTheThumbnails() {
		// The phone is a guest, so tab 1 is Foto.
		Rincian rincian = details("Bandara Soekarno Hatta", "1|1", false);
		selectTab(rincian, 1);
		GridView grid = (GridView) rincian.findViewById(R.id.gridView1);
		// This facility has two photos. Position 1 is the second photo, and a non-null bitmap
		// shows its image was loaded.
		assertEquals(2, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("Landasan pacu utara", ((TextView) cell.findViewById(R.id.ColName)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) cell.findViewById(R.id.ColPhoto)).getDrawable()).getBitmap());
	}

	@Test
	public void aFacilityWithoutPhotosSaysSo() {
		// Facility 5|1 has no photos, so it gives the same toast as the no-server case.
		Rincian rincian = details("Terminal Pulo Gebang", "5|1", false);
		selectTab(rincian, 1);
		assertTrue(toasted("Tidak ada foto pada Database"));
	}

	@Test
	public void tappingAThumbnailShowsThePhotoWithItsCaption() {
		Rincian rincian = details("Bandara Soekarno Hatta", "1|1", false);
		selectTab(rincian, 1);
		GridView grid = (GridView) rincian.findViewById(R.id.gridView1);
		// Clicks position 1 with id 1, the second thumbnail. This should open DetilFoto with that
		// photo's caption and image.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		DetilFoto foto = next(rincian, DetilFoto.class);
		assertEquals("Landasan pacu utara", ((TextView) foto.findViewById(R.id.tketerangan)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) foto.findViewById(R.id.imgFoto)).getDrawable()).getBitmap());
	}

	File photo() throws Exception {
		// Each call makes a fresh temporary copy of the sample JPEG. A test can then delete it, or
		// let the app change it, without touching the source file.
		File copy = File.createTempFile("IMG_", ".jpg");
		Files.copy(new File("stubs/photos/gambir1.jpg").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return copy;
	}

	void sendWithCaption(String caption) {
		// Takes the most recent AlertDialog, whose custom view must be an EditText or the cast
		// fails. Pressing the positive button sends the caption.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(caption);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void aPhotoFromTheGalleryIsUploadedAndListed() throws Exception {
		// The phone is registered, so the tabs are Umum, Kontak, Foto and the Foto tab is index 2.
		Rincian rincian = details("Bandara Soekarno Hatta", "1|1", true);
		click(rincian, R.id.addfotoviagallery);
		Intent gallery = shadowOf(rincian).getNextStartedActivityForResult().intent;
		shadowOf(rincian).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
		sendWithCaption("Ruang tunggu");
		assertTrue(toasted("Unggah foto berhasil..."));
		selectTab(rincian, 2);
		GridView grid = (GridView) rincian.findViewById(R.id.gridView1);
		// The count is three: two photos already in the data plus the upload. The new photo is
		// last, at position 2.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Ruang tunggu", ((TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.ColName)).getText().toString());

		File gone = photo();
		// Deleting the copy leaves a Uri that points at no file, so the upload must fail.
		gone.delete();
		shadowOf(rincian).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
		sendWithCaption("Hilang");
		// The latest toast is compared exactly, because an earlier toast in this test reported
		// success.
		assertEquals("Unggah foto gagal...", ShadowToast.getTextOfLatestToast());
		server.stop();
		shadowOf(rincian).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
		sendWithCaption("Tanpa server");
		assertEquals("Unggah foto gagal...", ShadowToast.getTextOfLatestToast());
		// Still three photos: neither failed upload added an entry to the photo list.
		assertEquals(3, server.data.getJSONObject("photos").getJSONArray("1|1").length());
	}

	@Test
	public void aCameraPhotoGetsTheGpsPositionBeforeUpload() throws Exception {
		Rincian rincian = details("Bandara Soekarno Hatta", "1|1", true);
		// Registers MediaScanner under MediaStore's authority, so the app's media store calls
		// reach it during the camera flow.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		click(rincian, R.id.addfotoviacamera);
		Intent camera = shadowOf(rincian).getNextStartedActivityForResult().intent;
		// The camera intent's EXTRA_OUTPUT Uri names the file the app expects. The test writes the
		// sample photo there, as a camera would.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.copy(photo().toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		rincian = recreate();
		assertEquals("[Umum, Kontak, Foto]", tabs(rincian).toString());
		// After `recreate` the tabs are rebuilt and exactly one location listener is registered.
		// Recreating therefore leaves no second listener behind.
		assertEquals(1, listeners(Rincian.MyLocationListener.class));
		// The GPS fix comes before the camera result, and the test then reads the same latitude
		// and longitude back from the photo's EXIF data, within 0.001 degrees.
		gpsFix(-6.1256, 106.6559);
		shadowOf(rincian).receiveResult(camera, Activity.RESULT_OK, new Intent());
		sendWithCaption("Dari kamera");
		assertTrue(toasted("Unggah foto berhasil..."));
		float[] position = new float[2];
		assertTrue(new ExifInterface(shot.getPath()).getLatLong(position));
		assertEquals(-6.1256, position[0], 0.001);
		assertEquals(106.6559, position[1], 0.001);
	}

	@Test
	public void uploadAndUpdateMenuOnlyWhenLoggedIn() {
		Rincian guest = details("Stasiun Gambir", "4|1", false);
		// False from `onCreatePanelMenu` means a guest gets no options menu at all.
		assertFalse(guest.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(guest)));
		Rincian member = details("Stasiun Gambir", "4|1", true);
		Menu menu = new RoboMenu(member);
		assertTrue(member.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertNotNull(menu.findItem(R.id.addfotoviagallery));
	}

	/**
	 * The Update screen under test. It is set by `openUpdate`, `recreate` or `next`, and read by
	 * `fields` and the save clicks.
	 */
	Update update;

	void openUpdate(String title, String sniffet) {
		Rincian rincian = details(title, sniffet, true);
		click(rincian, R.id.updatetext);
		update = next(rincian, Update.class);
	}

	<T extends View> List<T> fields(Class<T> type) {
		List<T> found = new ArrayList<T>();
		ViewGroup table = (ViewGroup) update.findViewById(R.id.tupdatenonf);
		for (int i = 0; i < table.getChildCount(); i++) {
			View v = ((ViewGroup) table.getChildAt(i)).getChildAt(0);
			if (type.isInstance(v)) {
				found.add(type.cast(v));
			}
		}
		return found;
	}

	/**
	 * Gives each adapter item's text, such as "35 - Jawa Timur", in adapter order.
	 */
	static List<String> items(Spinner spinner) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			texts.add(spinner.getItemAtPosition(i).toString());
		}
		return texts;
	}

	@Test
	public void updateSavesTheFieldsOfTheAllowedTabs() throws Exception {
		openUpdate("Terminal Purabaya", "5|2");
		update = recreate();
		// Update uses the platform ActionBar rather than Rincian's ActionBarSherlock bar. Here it
		// shows two tabs, the second named "Teknis".
		android.app.ActionBar bar = update.getActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Teknis", bar.getTabAt(1).getText().toString());
		EditText name = fields(EditText.class).get(0);
		assertEquals("Purabaya", name.getText().toString());
		// The province and kabupaten spinners start on the facility's stored codes, 35 and 3515.
		assertEquals("35 - Jawa Timur", fields(Spinner.class).get(0).getSelectedItem().toString());
		assertEquals("3515 - Sidoarjo", fields(Spinner.class).get(1).getSelectedItem().toString());
		name.setText("Purabaya Baru");
		click(update, R.id.saveupdatetext);
		settle();
		assertTrue(toasted("Unggah data berhasil..."));
		// A newly opened details screen must show the saved name, which proves the save reached
		// the data.
		assertTrue(rows(details("Terminal Purabaya", "5|2", true)).contains("Purabaya Baru"));
		// Feature index 1 of the Terminal layer is facility 5|2. Its KDKAB is stored as the string
		// "3515".
		assertEquals("3515", server.data.getJSONObject("layers").getJSONObject("Terminal").getJSONArray("features")
				.getJSONObject(1).getJSONObject("attributes").getString("KDKAB"));
		// A second save with the server stopped must end in the failure toast.
		server.stop();
		click(update, R.id.saveupdatetext);
		settle();
		assertEquals("Unggah data gagal...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedReferenceListLeavesOutOnlyItsField() throws Exception {
		// With the province list removed, only the kabupaten spinner is built. Saving still keeps
		// the stored codes, so the fields join to "Purabaya Baru 35 3515".
		server.data.getJSONObject("ref").remove("Propinsi");
		openUpdate("Terminal Purabaya", "5|2");
		assertEquals(1, fields(Spinner.class).size());
		fields(EditText.class).get(0).setText("Purabaya Baru");
		click(update, R.id.saveupdatetext);
		settle();
		assertEquals("Unggah data berhasil...", ShadowToast.getTextOfLatestToast());
		JSONObject saved = server.data.getJSONObject("layers").getJSONObject("Terminal").getJSONArray("features")
				.getJSONObject(1).getJSONObject("attributes");
		assertEquals("Purabaya Baru 35 3515", saved.getString("NMTR") + " " + saved.getString("KDPROP") + " " + saved.getString("KDKAB"));
	}

	@Test
	public void updateWithoutAServerShowsNoFields() {
		Rincian rincian = details("Stasiun Gambir", "4|1", true);
		click(rincian, R.id.updatetext);
		// The server is stopped after the click but before the Update screen is built, so its
		// loading fails and the form has no rows.
		server.stop();
		update = next(rincian, Update.class);
		assertTrue(fields(View.class).isEmpty());
	}

	@Test
	public void aProvinceChoiceReloadsItsKotaKabupaten() throws Exception {
		// Adds province 94 with no matching kabupaten entries, so choosing it later gives an empty
		// kabupaten list.
		server.data.getJSONObject("ref").getJSONArray("Propinsi").put(new JSONObject().put("KDPROP", "94").put("NMPROP", "Papua"));
		openUpdate("Bandara Halim Perdanakusuma", "1|2");
		Spinner province = fields(Spinner.class).get(0), kabupaten = fields(Spinner.class).get(1);
		assertEquals("[3171 - Jakarta Pusat, 3172 - Jakarta Utara, 3175 - Jakarta Timur]", items(kabupaten).toString());
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		province.setSelection(items(province).indexOf("32 - Jawa Barat"));
		settle();
		// Every kabupaten listed after choosing Jawa Barat must have a code starting with "32".
		for (String kab : items(kabupaten)) {
			assertTrue(kab, kab.startsWith("32"));
		}
		province.setSelection(items(province).indexOf("31 - DKI Jakarta"));
		settle();
		// Going back to 31 restores the Jakarta list with "3175 - Jakarta Timur" selected.
		assertEquals("3175 - Jakarta Timur", kabupaten.getSelectedItem());

		province.setSelection(items(province).indexOf("94 - Papua"));
		settle();
		assertEquals(0, kabupaten.getCount());
		click(update, R.id.saveupdatetext);
		settle();
		assertEquals("Unggah data berhasil...", ShadowToast.getTextOfLatestToast());
		// With the kabupaten list empty, the save stores KDKAB as an empty string.
		assertEquals("", server.data.getJSONObject("layers").getJSONObject("Bandara").getJSONArray("features")
				.getJSONObject(1).getJSONObject("attributes").getString("KDKAB"));

		server.stop();
		// With the server stopped, choosing Jawa Timur cannot load its list, so the kabupaten
		// spinner stays empty.
		province.setSelection(items(province).indexOf("35 - Jawa Timur"));
		settle();
		assertEquals(0, kabupaten.getCount());
	}
}
