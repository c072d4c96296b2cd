/*
 * Draws a Route's points as one connected stroke. Every GeoPoint is projected to pixels again on
 * each draw, so the line follows panning and zooming.
 */
package bktrack.parser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/** Draws a route as a line in one colour. */
public class RouteOverlay extends Overlay {
	private final Route route;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RouteOverlay(Route route, int color) {
		this.route = route;
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Path path = new Path();
		// One Point is reused for every projection, which is fine because moveTo and lineTo take
		// its coordinates by value.
		Point p = new Point();
		for (GeoPoint gp : route.getPoints()) {
			mapView.getProjection().toPixels(gp, p);
			if (path.isEmpty()) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
