package tmi.dephub.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the address of a KML file and returns it to the map as urlkml, with modekml 1 for an
 * address read from the network.
 */
public class KML extends Activity implements View.OnClickListener {
	EditText eurlkml;
	Button bimportkml;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kml);
		eurlkml = (EditText) findViewById(R.id.eurlkml);
		bimportkml = (Button) findViewById(R.id.bimportkml);
		bimportkml.setOnClickListener(this);
	}

	public void onClick(View v) {
		Intent myLocalIntent = getIntent();
		Bundle myBundle = new Bundle();
		myBundle.putInt("modekml", 1);
		myBundle.putString("urlkml", eurlkml.getText().toString().trim());
		myLocalIntent.putExtras(myBundle);
		setResult(RESULT_OK, myLocalIntent);
		finish();
	}
}
