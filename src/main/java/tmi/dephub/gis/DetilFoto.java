/*
 * onCreate parses the extras and sets the caption at once. It hands the image download to
 * AmbilFoto, whose bitmap is set on the UI thread in onPostExecute.
 */
package tmi.dephub.gis;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one photo of the list that Rincian fetched (resultServer), the one at Position, in its
 * Original size, with its caption.
 */
public class DetilFoto extends Activity {
	ImageView imgFoto;
	TextView tketerangan;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detilfoto);
		imgFoto = (ImageView) findViewById(R.id.imgFoto);
		tketerangan = (TextView) findViewById(R.id.tketerangan);
		// Position comes as a String extra and is parsed into the index of the Foto array.
		int position = Integer.parseInt(getIntent().getStringExtra("Position"));
		try {
			JSONObject foto = new JSONObject(getIntent().getStringExtra("resultServer"))
					.getJSONArray("Foto").getJSONObject(position);
			String fotonya = foto.getString("Url");
			int posisi = fotonya.lastIndexOf("/");
			// Puts an Original folder before the file name, so a Url ending ".../a/b.jpg" becomes
			// ".../a/Original/b.jpg".
			String yangbesar = fotonya.substring(0, posisi) + "/Original/" + fotonya.substring(posisi + 1);
			tketerangan.setText(foto.getString("Keterangan"));
			new AmbilFoto().execute(yangbesar);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class AmbilFoto extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... url) {
			return Rincian.loadBitmap(url[0]);
		}

		@Override
		protected void onPostExecute(Bitmap foto) {
			imgFoto.setImageBitmap(foto);
		}
	}
}
