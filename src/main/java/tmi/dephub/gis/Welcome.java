/*
 * Entry screen whose only action is a button that opens the map screen for a result.
 */
package tmi.dephub.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Welcome extends Activity implements View.OnClickListener {
	TextView tusername,tpassword,turlServer;
	Button btnEnter;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        setContentView(R.layout.welcome);
        btnEnter = (Button)findViewById(R.id.btnEnter);
        btnEnter.setOnClickListener(this);
	}

	public void onClick(View v) {
		// Only the enter button is wired to this listener; any other id falls through without
		// action.
		switch (v.getId()) {
		case R.id.btnEnter:
			enterApp();
			break;

		
		}
		
	}
	/**
	 * Opens the map screen for a result with request code 0.
	 */
	public void enterApp(){
		Intent intent = new Intent();
		intent.setClass(this, GooglemapsActivity.class);
		startActivityForResult(intent, 0);
	}
}
