/*
 * Two-level bitmap cache keyed by URL: an in-memory LRU map backed by files in a DiskCache under
 * external storage. Lookups try memory first and, on a miss, decode the disk file and promote the
 * bitmap into memory. Both put methods write to disk before adding to memory, and every public
 * method is synchronized on the instance, so the map and the disk cache change together.
 */
package com.gardelix.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCache {
    private LinkedHashMap<String, Bitmap> mCache;
    private DiskCache mDiskCache;

    public static final int MAX_ENTRIES = 200;

    @SuppressWarnings("serial")
    public BitmapCache() {
        // The third argument, true, makes iteration follow access order, so get() moves an entry
        // to the end and the eldest entry is the least recently used.
        mCache = new LinkedHashMap<String, Bitmap>(25, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(
                    Map.Entry<String, Bitmap> eldest) {
                // Checked after each insert: once the map reaches 200 entries the eldest is
                // dropped, so at most 199 stay in memory.
                return size() >= MAX_ENTRIES;
            }
        };
        mDiskCache = new DiskCache(new File(
                Environment.getExternalStorageDirectory(),
                "liveprofile/cache/.thumbnails"));
    }

    /**
     * Returns null when the URL is in neither memory nor disk, or when the file can't be decoded
     * as a bitmap.
     */
    public synchronized Bitmap get(String url) {
        Bitmap bitmap = mCache.get(url);
        if (bitmap == null) {
            InputStream bitmapStream = mDiskCache.getInputStream(url);
            if (bitmapStream != null) {
                bitmap = BitmapFactory.decodeStream(bitmapStream);
                try {
                    bitmapStream.close();
                } catch (IOException ioe) {
                }
                if (bitmap != null) {
                    mCache.put(url, bitmap);
                } else {
                    bitmap = null;
                }
            } else {
                bitmap = null;
            }
        }
        return bitmap;
    }

    public synchronized void put(String url, Bitmap bitmap) {
        if (bitmap != null) {
            // add to disk cache
            try {
                synchronized (mDiskCache) {
                    FileOutputStream out = new FileOutputStream(mDiskCache
                            .getFile(url));
                    // PNG is lossless, so the quality value has no effect. The memory copy is
                    // added only if the file could be opened and closed.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                }
                mCache.put(url, bitmap);
            } catch (IOException ioe) {
            }
        }
    }

    public synchronized void put(String url, InputStream inputStream) {
        mDiskCache.put(url, inputStream);
        // the given stream has been consumed, so decode from the disk copy
        InputStream diskStream = mDiskCache.getInputStream(url);
        Bitmap bitmap = BitmapFactory.decodeStream(diskStream);
        if (diskStream != null) {
            try {
                diskStream.close();
            } catch (IOException ioe) {
            }
        }
        if (bitmap != null) {
            mCache.put(url, bitmap);
        }
    }

    public synchronized void invalidate(String url) {
        mCache.remove(url);
        mDiskCache.invalidate(url);
    }

    /**
     * Frees memory only; the disk files stay, so later get() calls can reload them.
     */
    public synchronized void cleanup() {
        mCache.clear();
    }

    public synchronized void clearCache() {
        mCache.clear();
        mDiskCache.clear();
        // clear() removes the cache's folder; a new DiskCache makes it again for later puts.
        mDiskCache = new DiskCache(mDiskCache.getCacheDir());
    }
}
