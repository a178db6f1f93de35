/*
 * Stores streams as files in one folder, naming each file by the hex of the key's String hashCode,
 * so keys with equal hash codes share one file. The constructor creates the folder and a .nomedia
 * marker, then trims the folder to its size limit. Reads return null on a miss, writes report
 * success as a boolean, and I/O errors are swallowed throughout.
 */
package com.gardelix.android.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DiskCache {
    private File mCacheDir;
    private static final String NOMEDIA = ".nomedia";
    
    public DiskCache(File cacheDir) {
        mCacheDir = cacheDir;
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
        try {
            File nomediaFile = new File(mCacheDir, NOMEDIA);
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile();
            }
        } catch (IOException ex) {
        }
        cleanup();
    }
    
    /**
     * Uses the same naming as the other methods: a key whose hashCode is 255 maps to a file named
     * ff, and negative hashes give eight hex digits.
     */
    public File getFile(String filename) {
        return new File(mCacheDir, Integer.toHexString(filename.hashCode()));
    }
    
    public InputStream getInputStream(String filename) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(new File(mCacheDir, Integer
                    .toHexString(filename.hashCode())));
        } catch (IOException ioe) {
            // not in the cache, fall through
        }
        return stream;
    }
    
    public boolean put(String filename, File file) {
        boolean added = false;
        try {
            FileInputStream fis = new FileInputStream(file);
            added = put(filename, fis);
            fis.close();
        } catch (IOException ioe) { } // fly under the radar        
        return added;
    }
    
    public boolean put(String filename, InputStream is) {
        BufferedInputStream bis = new BufferedInputStream(is);
        boolean added = false;
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(
                    new FileOutputStream(new File(mCacheDir, 
                    Integer.toHexString(filename.hashCode()))));

            int len;
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1; the caller's stream is not closed here.
            while ((len = bis.read(buffer)) > 0)  {
                bos.write(buffer, 0, len);
            }
            bos.close();
            added = true;
        } catch (IOException ioe) {
            // unable to write to the cache, fall through,
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ioe2) { }
            }
        }
        return added;
    }
    
    public void invalidate(String filename) {
        new File(mCacheDir, Integer.toHexString(filename.hashCode())).delete();
    }
    
    public File getCacheDir() {
        return mCacheDir;
    }
    
    public void cleanup() {
        File nomedia = new File(mCacheDir, NOMEDIA);
        String[] fileList = mCacheDir.list();
        if (fileList != null && fileList.length > 1000) {
            // When the folder lists more than 1000 names, entries from index 1001 to the end are
            // deleted and indices 0 to 1000 are kept, sparing .nomedia; with 1005 names, the four
            // at indices 1001 to 1004 go. The order of list() is not defined, so which files
            // survive is arbitrary.
            for (int i = fileList.length - 1; i > 1000; --i) {
                File file = new File(mCacheDir, fileList[i]);
                if (!file.equals(nomedia)) {
                    file.delete();
                }
            }
        }
    }
    
    /**
     * Removes .nomedia too, then the folder itself, so writes fail until a new DiskCache recreates
     * it.
     */
    public void clear() {
        String[] fileList = mCacheDir.list();
        if (fileList != null) {
            for (int i = fileList.length - 1; i >= 0; --i) {
                File file = new File(mCacheDir, fileList[i]);
                file.delete();
            }
        }
        mCacheDir.delete();
    }

}
