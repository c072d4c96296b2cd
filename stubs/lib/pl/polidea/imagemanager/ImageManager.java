// Stand-in for the image manager library (pl.polidea.imagemanager), which no registry serves:
// only the members the app calls.
package pl.polidea.imagemanager;

import android.app.Application;

public class ImageManager {
	/** The stand-in keeps no image cache, so there is nothing to set up. */
	public static void init(Application application) {
	}
}
