/*
 * Keeps images in an "images" folder under the app's cache directory and deletes every file in it
 * on close, so its contents last only until the cache is closed. ImageCache uses it whenever
 * getState() is below READWRITE.
 */
package org.telvolor.cache.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import org.telvolor.cache.Cache;

class InternalImageCache extends AbstractImageCache implements Cache<Bitmap> {
    
    private File dir = null;
    
    public InternalImageCache(Context context) {
        super(context);
    }

    protected synchronized File getDir() {
        if (dir == null) {
            // getCacheDir is app-private storage that Android may also clear on its own.
            File base = context.getCacheDir();
            File dir = new File(base, "images");
            if (!dir.exists())
                dir.mkdir();
            this.dir = dir;
        }
        return dir;
    }

    @Override
    public void close() {
        if (isClosed())
            return;
        super.close();
        File dir = getDir();
        for (File file : dir.listFiles())
            file.delete();
    }

}
