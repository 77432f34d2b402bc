/*
 * Decodes bitmap resources by resource id and caches them through weak references, so a bitmap is
 * decoded again only once the garbage collector has cleared it.
 */
package org.telvolor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BitmapResFactory {
    private static HashMap<Integer, WeakReference<Bitmap>> map = new HashMap<Integer, WeakReference<Bitmap>>(4);
    public static Bitmap getBitmap(Context context, int resid) {
        WeakReference<Bitmap> ref;
        synchronized(map) {
            ref = map.get(resid);
        }
        // A missing map entry and a cleared reference both give null here, and both lead to a
        // fresh decode that replaces the entry.
        Bitmap bmp = ref == null ? null : ref.get();
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), resid);
            synchronized(map) {
                map.put(resid, new WeakReference<Bitmap>(bmp));
            }
        }
        return bmp;
    }
}
