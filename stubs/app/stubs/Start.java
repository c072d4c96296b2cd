// The start: runs the app under Robolectric as a phone would, against the stand-in servers. The phone
// has a registered phone id and a GPS fix in Jakarta; Android's launcher intent opens Welcome, whose
// screen is printed, then Enter opens the map and its messages are printed.
// Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		Context phone = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) phone.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-6.1754);
		fix.setLongitude(106.8272);
		shadowOf((LocationManager) phone.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		Intent launcher = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
		Activity welcome = launch(launcher);
		System.out.println("== " + welcome.getClass().getSimpleName());
		print(welcome.getWindow().getDecorView(), "");

		welcome.findViewById(phone.getResources().getIdentifier("btnEnter", "id", phone.getPackageName())).performClick();
		Activity map = launch(shadowOf(welcome).getNextStartedActivity());
		System.out.println("== " + map.getClass().getSimpleName());
		for (long end = System.currentTimeMillis() + 5000; ShadowToast.shownToastCount() < 2 && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text").toString().replace('\n', ' '));
		}
		server.stop();
	}

	static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
	}

	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
