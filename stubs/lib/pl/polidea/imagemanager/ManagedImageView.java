// Stand-in for the image manager library (pl.polidea.imagemanager), which no registry serves:
// only the members the app calls.
package pl.polidea.imagemanager;

import android.content.Context;
import android.widget.ImageView;

public class ManagedImageView extends ImageView {
	public ManagedImageView(Context context) {
		super(context);
	}
}
