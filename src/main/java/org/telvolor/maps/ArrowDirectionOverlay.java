/*
 * Draws an arrow on the edge of the map's center area pointing toward a location that lies outside
 * the visible area, and lets a tap on that arrow animate the map to the location. draw() works out
 * where the arrow goes and stores a tap target in tapX/tapY, and onTap() compares later taps
 * against that stored point, so a tap can only hit an arrow drawn in an earlier pass. The location
 * comes from setLocation(), and nothing is drawn while it is null.
 */
package org.telvolor.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import org.telvolor.android.R;

public class ArrowDirectionOverlay extends Overlay {
    private Context context;
    private Path path;
    private Paint paint;

    private GeoPoint location;
    /**
     * Screen point near the arrow where a tap counts as a hit; draw() sets it to 0,0 first and
     * fills it in only when an arrow is actually drawn.
     */
    private int tapX;
    private int tapY;

    private int fillColor;
    private int strokeColor;
    private float strokeWidth;

    public ArrowDirectionOverlay(Context context) {
        this.context = context;

        // arrow pointing down with its tip at the origin
        this.path = new Path();
        // The tip sits at the origin, the head is 50 px wide and ends at y=-25, and the shaft is
        // 30 px wide and reaches y=-46; since canvas y grows downward, the body lies above the
        // tip.
        path.moveTo(0, 0);
        path.lineTo(25f, -25f);
        path.lineTo(15f, -25f);
        path.lineTo(15f, -46f);
        path.lineTo(-15f, -46f);
        path.lineTo(-15f, -25f);
        path.lineTo(-25f, -25f);
        path.lineTo(0, 0);
        path.close();

        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);

        Resources res = context.getResources();
        fillColor = res.getColor(R.color.direction_arrow_fill);
        strokeColor = res.getColor(R.color.direction_arrow_stroke);
        strokeWidth = res.getDimension(R.dimen.direction_arrow_stroke);
    }

    public GeoPoint location() {
        return this.location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        GeoPoint location = location();
        if (location != null) {
            Point tapPoint = new Point();
            tapPoint = mapView.getProjection().toPixels(p, tapPoint);
            // Uses Manhattan distance in pixels, for example target (300,500) and tap (320,515)
            // give 20+15=35 < 40, which is a hit.
            if (Math.abs(tapX - tapPoint.x) + Math.abs(tapY - tapPoint.y) < 40) {
                // A MapViewEx moves through getController2 so that the location ends up at its
                // configured centerPoint rather than at the view's middle.
                if (mapView instanceof MapViewEx) {
                    MapViewEx mapEx = (MapViewEx)mapView;
                    mapEx.getController2().animateTo(location);
                } else {
                    mapView.getController().animateTo(location);
                }
                return true;
            }
        }
        return super.onTap(p, mapView);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Cleared on every pass, so an early return below leaves no tap target from an earlier
        // arrow.
        tapX = 0;
        tapY = 0;

        GeoPoint location = location();
        if (location == null) {
            return;
        }

        // Draws only in the non-shadow pass, so the arrow is painted once per frame.
        if (shadow) {
            return;
        }

        Projection projection = mapView.getProjection();
        Point pixel = projection.toPixels(location, null);

        Rect boundsVisible;
        Rect boundsCenter;
        if (mapView instanceof MapViewEx) {
            MapViewEx mapEx = (MapViewEx)mapView;
            boundsVisible = mapEx.boundsVisible;
            // Copied because inset() below changes the rectangle; without the copy, each frame
            // would shrink the view's shared boundsCenter by another 5 px.
            boundsCenter = new Rect(mapEx.boundsCenter);
        } else {
            boundsVisible = new Rect(0, 0, mapView.getWidth(), mapView.getHeight());
            boundsCenter = boundsVisible;
        }
        // The arrow appears only when the location is off screen; a null or empty visible rect, as
        // before layout, also skips drawing.
        if (boundsVisible == null || boundsVisible.isEmpty() || boundsVisible.contains(pixel.x, pixel.y)) {
            return;
        }

        Point centerPoint = new Point((boundsCenter.left + boundsCenter.right)/2, (boundsCenter.top + boundsCenter.bottom)/2);
        boundsCenter.inset(5, 5);

        // The angle is measured in screen coordinates with y pointing down, so positive angles
        // turn clockwise from the +x axis.
        double radian = Math.atan2(pixel.y - centerPoint.y, pixel.x - centerPoint.x);
        // The distance from the center to the inset border along the angle is the smaller of the
        // two ratios; for example, with an inset rect 390x590 and a target straight to the right,
        // radius1=195/1=195 and radius2=295/0.0=Infinity, so radius is 195.
        double radius1 = Math.abs(boundsCenter.width()/2/Math.cos(radian));
        double radius2 = Math.abs(boundsCenter.height()/2/Math.sin(radian));
        double radius = radius1 > radius2? radius2:radius1;

        canvas.save();
        canvas.translate(centerPoint.x, centerPoint.y);
        // Rotating by the angle minus 90 degrees turns the path's +y axis onto the direction of
        // the target.
        canvas.rotate((float)(radian/Math.PI)*180 - 90);
        // Moves the origin out to the border, so the tip touches the inset edge and the body
        // points back toward the center.
        canvas.translate(0, (float)radius);

        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        canvas.restore();

        // The tap target lies 20 px back from the tip along the same ray, inside the 46 px long
        // arrow.
        tapX = centerPoint.x + (int)((radius - 20)*Math.cos(radian));
        tapY = centerPoint.y + (int)((radius - 20)*Math.sin(radian));
    }
}
