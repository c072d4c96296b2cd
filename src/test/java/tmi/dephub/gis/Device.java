package tmi.dephub.gis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * The phone the tests run the app on: the stand-in servers, a registered phone id, a GPS fix when
 * asked, and waits for the app's background work.
 */
abstract class Device {
	static final String PHONE_ID = "358240051111110";
	StubServer server;
	PausedExecutorService tasks = new PausedExecutorService();
	ActivityController<? extends Activity> shown;

	@Before
	public void setUpPhone() throws Exception {
		server = StubServer.start();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setDeviceId(PHONE_ID);
	}

	@After
	public void stopServers() {
		server.stop();
		tasks.shutdownNow();
	}

	static Object service(String name) {
		return RuntimeEnvironment.getApplication().getSystemService(name);
	}

	static void gpsFix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) service(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app's AsyncTasks and the main looper until neither has work left. */
	void settle() {
		do {
			idle();
		} while (tasks.runAll() > 0);
	}

	/** Waits for work off the AsyncTasks (the map's lazy loading). */
	void until(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
			settle();
		}
	}

	static boolean toasted(String text) {
		return ShadowToast.showedToast(text);
	}

	/** The app as a phone starts it: the screen is built, shown and given focus. */
	<T extends Activity> T show(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		shown = c;
		c.windowFocusChanged(true);
		settle();
		return c.get();
	}

	/** The last shown screen built again, as a rotation or a return to a stopped app does. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T recreate() {
		shown.recreate();
		settle();
		return (T) shown.get();
	}

	/** The GPS listeners of the given class that are still registered. */
	static int listeners(Class<?> type) {
		int n = 0;
		for (Object l : shadowOf((LocationManager) service(Context.LOCATION_SERVICE)).getLocationUpdateListeners()) {
			n += type.isInstance(l) ? 1 : 0;
		}
		return n;
	}

	/** The screen that the activity started next, shown. */
	<T extends Activity> T next(Activity from, Class<T> screen) {
		Intent started = shadowOf(from).getNextStartedActivity();
		if (started == null || !started.getComponent().getClassName().equals(screen.getName())) {
			fail("expected " + screen.getSimpleName() + " to start, got " + started);
		}
		return show(screen, started);
	}

	/** Hands a finished screen's result back to the screen that asked for it. */
	void returnResult(Activity from, Activity to) {
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		settle();
	}

	static void click(Activity a, int menuItemId) {
		shadowOf(a).clickMenuItem(menuItemId);
		idle();
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Lets the gesture detector tell a single tap from a double tap. */
	static void afterTapTimeout() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/**
	 * The phone's media scanner, which a camera intent with a file address goes through on an app of
	 * this target: it keeps no media database, so it hands back the file's own address.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(path)));
			return scanned;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
