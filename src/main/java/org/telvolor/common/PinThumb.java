/*
 * Draws a map pin marker, a frame bitmap with a thumbnail image scaled to 0.65 and centred in a
 * 42x42 window inside the frame. Eight shared instances each name one frame drawable, and each
 * loads its own frame on its first draw. The caller passes the canvas point where the frame's
 * pixel (24, 55) should land.
 */
package org.telvolor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telvolor.android.R;

public class PinThumb {
    public final int res;

    private PinThumb(int resource) {
        res = resource;
    }

    /**
     * Frame bitmap, loaded from res on the first draw and reused by later draws of this instance.
     */
    private Bitmap _bmp;

    /**
     * Shared by all instances and set once in the static block; draw only reads it.
     */
    private static final Matrix scaleMatrix = new Matrix();

    public static final float thumbScale = 0.65f;

    static {
        scaleMatrix.setScale(thumbScale, thumbScale);
    }

    public void draw(Context context, Canvas canvas, Bitmap thumb, int x, int y, Paint paint) {
        if (_bmp == null) {
            _bmp = BitmapResFactory.getBitmap(context, res);
        }
        canvas.save();

        // Moves the canvas origin to the frame's top-left corner. For example, x=100 and y=200 put
        // the frame origin at (76, 145).
        canvas.translate(x - PinThumb.x, y - PinThumb.y);

        canvas.drawBitmap(_bmp, 0, 0, paint);
        
        canvas.translate(thumbX, thumbY);
        // Keeps a thumbnail larger than the window from spilling over the frame.
        canvas.clipRect(0, 0, thumbWidth, thumbHeight);
        
        Bitmap b = thumb;
        // The literal 0.65f must match thumbScale in scaleMatrix, or the centring would not fit
        // the drawn size. A 60x60 thumb gives 39x39 and an offset of (42-39)/2 = 1.
        int w =(int) (b.getWidth() * 0.65f);
        int h =(int) (b.getHeight() * 0.65f);
        canvas.translate((thumbWidth - w) / 2, (thumbHeight - h) / 2);
        // This sets filtering on the caller's Paint. canvas.restore does not undo it.
        paint.setFilterBitmap(true);
        canvas.drawBitmap(b, scaleMatrix, paint);

        canvas.restore();
    }

    public static final int y = 55;
    public static final int x = 24;

    public static final int thumbX = 3;
    public static final int thumbY = 3;
    public static final int thumbWidth = 42;
    public static final int thumbHeight = 42;

    /**
     * Outer marker size in pixels; draw does not read these values.
     */
    public static final int width = 48;
    public static final int height = 56;

    public static final PinThumb special = new PinThumb(R.drawable.pin_pink_frame_normal);
    public static final PinThumb specialPressed = new PinThumb(R.drawable.pin_pink_frame_pressed);
    public static final PinThumb red = new PinThumb(R.drawable.pin_red_frame_normal);
    public static final PinThumb redPressed = new PinThumb(R.drawable.pin_red_frame_pressed);
    public static final PinThumb green = new PinThumb(R.drawable.pin_green_frame_normal);
    public static final PinThumb greenPressed = new PinThumb(R.drawable.pin_green_frame_pressed);
    public static final PinThumb blue = new PinThumb(R.drawable.pin_blue_frame_normal);
    public static final PinThumb bluePressed = new PinThumb(R.drawable.pin_blue_frame_pressed);

}
