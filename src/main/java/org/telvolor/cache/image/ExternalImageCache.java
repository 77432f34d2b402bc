/*
 * Keeps a disk image cache in a named subdirectory of external storage and bounds its file count
 * by age. get refreshes a file's modification time on every hit. close uses those times to delete
 * the oldest files when the directory holds more than maxCount, so the limit is only applied when
 * close runs. maxCount can be changed at any time and takes effect at the next close.
 */
package org.telvolor.cache.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

import org.telvolor.cache.Cache;

public class ExternalImageCache extends AbstractImageCache implements Cache<Bitmap> {
    
    private int maxCount;

    /**
     * These are fractions of maxCount: pruning starts above FULL_USEAGE and aims for OKAY_USEAGE.
     */
    private static final double OKAY_USEAGE = 0.80;
    private static final double FULL_USEAGE = 1.00;
    
    private final String dirName;
    
    private File dir = null;
    
    public ExternalImageCache(Context context, String dirName, int maxCount) {
        super(context);
        this.dirName = dirName;
        this.maxCount = maxCount;
    }
    
    public int maxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Resolved on the first call and kept; synchronized so that concurrent first calls share one
     * File.
     */
    protected synchronized File getDir() {
        if (dir == null) {
            File root = Environment.getExternalStorageDirectory();
            File base = new File(root, "PetsNextDoor");
            if (!base.exists())
                base.mkdir();
            File dir = new File(base, dirName);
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
        // The closed flag is set before any deletion, so get and multGet stop serving while files
        // are removed.
        super.close();
        File dir = getDir();
        File[] files = dir.listFiles();
        if (files != null) {
            // Evict the least recently used files once the limit is exceeded
            if (files.length > maxCount * FULL_USEAGE) {
                // For maxCount 100 and 130 files, pruning runs, targetCount is 80 and threshhold
                // is 50.
                int targetCount = (int) (maxCount * OKAY_USEAGE);
                ArrayList<FileEntry> entries = 
                    new ArrayList<FileEntry>(files.length);
                for (File file: files) {
                    entries.add(new FileEntry(file));
                }
                // FileEntry orders by lastModified ascending, so the oldest files come first and
                // are deleted first.
                Collections.sort(entries);
                int threshhold = files.length - targetCount;
                int deleted = 0;
                for (FileEntry entry : entries) {
                    // Only successful deletes count toward threshhold; a file that cannot be
                    // deleted is passed over.
                    if (entry.file.delete())
                        deleted += 1;
                    if (deleted > threshhold)
                        break;
                }
            }
        }
    }

    @Override
    public Bitmap get(String key) {
        Bitmap result = super.get(key);
        if (result != null) {
            File file = getFile(key);
            // Refreshing the modification time makes this file sort as recent at the next close.
            setLastModified(file);
        }
        return result;
    }
    
    // Touches the file by appending a byte and truncating it back
    static boolean setLastModified(File file) {
        try {
            // Appending one byte and truncating back to the original length leaves the content
            // unchanged but updates the modification time through a real write.
            long length = file.length();
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write(0);
            FileChannel chan = fos.getChannel();
            chan.truncate(length);
            fos.close();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private static class FileEntry 
    implements Comparable<FileEntry> {
        
        final File file;
        
        final long timestamp;
        
        public FileEntry(File file) {
            this.file = file;
            this.timestamp = file.lastModified();
        }

        @Override
        public int compareTo(FileEntry other) {
            // Compares by the sign of the difference instead of casting a long difference to int,
            // which could overflow.
            long diff = timestamp - other.timestamp;
            if (diff > 0)
                return 1;
            else if (diff < 0)
                return -1;
            else
                return 0;
        }
        
    }
    
}
