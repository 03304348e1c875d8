/*
 * Keeps markers and shapes in two lists that each add and clear invalidates. onDraw recomputes a
 * single scale from all of them on every draw, with 32 dp of padding on each side, so one far
 * position shrinks everything else.
 */
package stubs.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for a map renderer, which is not rebuilt: no tiles, no gestures. It draws the
 * markers, lines and shapes it is handed on a blank background, projecting latitude and
 * longitude linearly (longitude shrunk by the cosine of the middle latitude) so that everything
 * fits the view. Positions are given as latitude, longitude pairs in degrees.
 */
public class MapView extends View {
    private static final double METERS_PER_DEGREE = 111_320;

    private static class Shape {
        double[] latLons;
        double radius; // degrees of latitude; above 0 only for circles
        boolean isLine;
        int color;
    }

    private static class Marker {
        double lat, lon;
        Drawable icon;
        float rotation;
    }

    private final List<Shape> shapes = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private double centerLat = Double.NaN, centerLon = Double.NaN;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp = getResources().getDisplayMetrics().density;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void clear() {
        shapes.clear();
        markers.clear();
        invalidate();
    }

    public void addMarker(double latitude, double longitude, Drawable icon, float rotation) {
        Marker marker = new Marker();
        marker.lat = latitude;
        marker.lon = longitude;
        marker.icon = icon;
        marker.rotation = rotation;
        markers.add(marker);
        invalidate();
    }

    public void addPolyline(double[] latLons, int color) {
        addShape(latLons, 0, true, color);
    }

    public void addPolygon(double[] latLons, int color) {
        addShape(latLons, 0, false, color);
    }

    public void addCircle(double latitude, double longitude, double radiusMeters, int color) {
        // The radius is stored as degrees of latitude at 111,320 m each, so 1113.2 m becomes 0.01.
        // It is applied unchanged on both axes.
        addShape(new double[]{latitude, longitude}, radiusMeters / METERS_PER_DEGREE, false, color);
    }

    /**
     * Puts this position in the middle of the view, keeping the scale that fits everything.
     */
    public void centerOn(double latitude, double longitude) {
        centerLat = latitude;
        centerLon = longitude;
        invalidate();
    }

    private void addShape(double[] latLons, double radius, boolean isLine, int color) {
        Shape shape = new Shape();
        shape.latLons = latLons;
        shape.radius = radius;
        shape.isLine = isLine;
        shape.color = color;
        shapes.add(shape);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds of all positions first, for the longitude factor, then in projected units.
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (Marker m : markers) {
            minLat = Math.min(minLat, m.lat); maxLat = Math.max(maxLat, m.lat);
            minLon = Math.min(minLon, m.lon); maxLon = Math.max(maxLon, m.lon);
        }
        for (Shape s : shapes) {
            for (int i = 0; i + 1 < s.latLons.length; i += 2) {
                minLat = Math.min(minLat, s.latLons[i]); maxLat = Math.max(maxLat, s.latLons[i]);
                minLon = Math.min(minLon, s.latLons[i + 1]); maxLon = Math.max(maxLon, s.latLons[i + 1]);
            }
        }
        if (minLat > maxLat) return;
        final double k = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        double minX = minLon * k, maxX = maxLon * k, minY = minLat, maxY = maxLat;
        for (Shape s : shapes) {
            if (s.radius > 0) {
                minX = Math.min(minX, s.latLons[1] * k - s.radius); maxX = Math.max(maxX, s.latLons[1] * k + s.radius);
                minY = Math.min(minY, s.latLons[0] - s.radius); maxY = Math.max(maxY, s.latLons[0] + s.radius);
            }
        }
        // At least about 1 km across, so a single position does not blow up the scale.
        final double spanX = Math.max(maxX - minX, 0.01), spanY = Math.max(maxY - minY, 0.01);
        final float pad = 32 * dp;
        final double scale = Math.min((getWidth() - 2 * pad) / spanX, (getHeight() - 2 * pad) / spanY);
        if (scale <= 0) return;
        // centerOn moves only the offset and keeps the fitted scale, so a centre far from the
        // middle of the bounds can push other items out of view.
        final double cx = Double.isNaN(centerLat) ? (minX + maxX) / 2 : centerLon * k;
        final double cy = Double.isNaN(centerLat) ? (minY + maxY) / 2 : centerLat;
        final float w2 = getWidth() / 2f, h2 = getHeight() / 2f;

        for (Shape s : shapes) {
            if (s.radius > 0) {
                float x = (float) (w2 + (s.latLons[1] * k - cx) * scale);
                float y = (float) (h2 - (s.latLons[0] - cy) * scale);
                drawArea(canvas, s.color, c -> c.drawCircle(x, y, (float) (s.radius * scale), paint));
                continue;
            }
            Path path = new Path();
            for (int i = 0; i + 1 < s.latLons.length; i += 2) {
                float x = (float) (w2 + (s.latLons[i + 1] * k - cx) * scale);
                float y = (float) (h2 - (s.latLons[i] - cy) * scale);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            if (s.isLine) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * dp);
                paint.setColor(s.color);
                canvas.drawPath(path, paint);
            } else {
                path.close();
                drawArea(canvas, s.color, c -> c.drawPath(path, paint));
            }
        }

        for (Marker m : markers) {
            Drawable icon = m.icon;
            int iw = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (24 * dp);
            int ih = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (24 * dp);
            canvas.save();
            canvas.translate((float) (w2 + (m.lon * k - cx) * scale), (float) (h2 - (m.lat - cy) * scale));
            canvas.rotate(m.rotation);
            icon.setBounds(-iw / 2, -ih / 2, iw - iw / 2, ih - ih / 2);
            icon.draw(canvas);
            canvas.restore();
        }
    }

    private interface Drawing {
        void draw(Canvas canvas);
    }

    /**
     * A translucent fill with an opaque outline in the same colour.
     */
    private void drawArea(Canvas canvas, int color, Drawing drawing) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor((color & 0x00FFFFFF) | 0x40000000);
        drawing.draw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dp);
        paint.setColor(color | 0xFF000000);
        drawing.draw(canvas);
    }
}
