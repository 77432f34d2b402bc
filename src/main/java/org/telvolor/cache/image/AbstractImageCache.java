/*
 * Stores Bitmaps as JPEG files in a directory supplied by a subclass, one file per key, named by
 * StringUtil.MD5Encode of the key. getFile maps a key to its path. get decodes that file, put
 * compresses into it and remove deletes it, so all of them agree on the same name. A closed flag
 * set by close makes get and multGet return nothing, and subclasses extend close to clean their
 * directory.
 */
package org.telvolor.cache.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.telvolor.cache.Cache;
import org.telvolor.utils.StringUtil;

public abstract class AbstractImageCache implements Cache<Bitmap> {
    
    protected final Context context;
    
    private boolean closed = false;
    
    public AbstractImageCache(Context context) {
        this.context = context;
    }

    @Override
    public void beginTransaction() {}

    @Override
    public void endTransaction() {}
    
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed)
            return;
        closed = true;
    }

    /**
     * Builds the path without creating the file, so callers check exists() themselves.
     */
    public File getFile(String key) {
        String fileName = StringUtil.MD5Encode(key);
        File dir = getDir();
        File file = new File(dir, fileName);
        return file;
    }
    
    /**
     * Subclasses create the directory on the first call and reuse it afterwards.
     */
    protected abstract File getDir();
    
    @Override
    public Bitmap get(String key) {
        if (closed)
            return null;
        File file = getFile(key);
        // A missing file is treated as a miss, not an error.
        if (!file.exists())
            return null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // decodeStream yields null for data it cannot decode, and that null is passed on as a
            // miss.
            return BitmapFactory.decodeStream(fis);
        } catch (Exception ex) {
            
        } finally {
            try {
                fis.close();
            } catch (Exception ex) {
                
            }
        }
        return null;
    }

    @Override
    public int multGet(String[] keys, Map<String, Bitmap> vals) {
        if (closed)
            return 0;
        int count = 0;
        // Keys with no stored file are left out of vals and the return value counts only hits, so
        // three keys with one stored file give 1.
        for (String path : keys) {
            Bitmap bm = get(path);
            if (bm != null) {
                vals.put(path, bm);
                count += 1;
            }
        }
        return count;
    }

    @Override
    public boolean put(String key, Bitmap val) {
        File file = getFile(key);
        // The old file is deleted first; if it cannot be deleted, put fails and the old image
        // stays in place.
        if (file.exists()) {
            if (!file.delete())
                return false;
        }
        boolean result = true;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Writes JPEG at quality 75; on a false result the partial file is deleted so get
            // never decodes a truncated image.
            result = val.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            if (!result) {
                file.delete();
            }
        } catch (Exception ex) {
            result = false;
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    public boolean put(String key, File file) {
        return true;
    }

    @Override
    public boolean remove(String key) {
        // Uses the same path rule as getFile and returns false when no file existed.
        String fileName = StringUtil.MD5Encode(key);
        File dir = getDir();
        File file = new File(dir, fileName);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    
    static int getFileSize(File file) {
        if (file.isFile())
            return Math.max((int) file.length(), 4096);
        else
            return 0;
    }
    
}
