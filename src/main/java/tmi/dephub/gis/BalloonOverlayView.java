package tmi.dephub.gis;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

/**
 * The balloon the map shows over a tapped facility: its title and its snippet "kind|id", which the
 * balloon's tap hands to Rincian.
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	private TextView title;
	private TextView snippet;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		setPadding(10, 0, 10, balloonBottomOffset);
		LayoutInflater.from(context).inflate(R.layout.balloon_overlay, this);
		title = (TextView) findViewById(R.id.balloon_item_title);
		snippet = (TextView) findViewById(R.id.balloon_item_snippet);
	}

	public void setData(Item item) {
		title.setText(item.getTitle());
		snippet.setText(item.getSnippet());
	}
}
