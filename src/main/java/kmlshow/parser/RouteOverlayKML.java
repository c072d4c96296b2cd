package kmlshow.parser;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * One piece of an imported KML drawing: the start point (mode 1), a segment from gp1 to gp2 in the
 * colour (mode 2) or the end point (mode 3).
 */
public class RouteOverlayKML extends Overlay {
	private final GeoPoint gp1;
	private final GeoPoint gp2;
	private final int mode;
	private final int color;

	public RouteOverlayKML(GeoPoint gp1, GeoPoint gp2, int mode) {
		this(gp1, gp2, mode, Color.RED);
	}

	public RouteOverlayKML(GeoPoint gp1, GeoPoint gp2, int mode, int color) {
		this.gp1 = gp1;
		this.gp2 = gp2;
		this.mode = mode;
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Point p1 = mapView.getProjection().toPixels(gp1, null);
		Point p2 = mapView.getProjection().toPixels(gp2, null);
		if (mode == 1) {
			paint.setColor(Color.GREEN);
			canvas.drawCircle(p1.x, p1.y, 8, paint);
		} else if (mode == 2) {
			paint.setColor(color);
			paint.setStrokeWidth(5);
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		} else if (mode == 3) {
			paint.setColor(Color.RED);
			canvas.drawCircle(p2.x, p2.y, 8, paint);
		}
	}
}
