/*
 * Grabs a frame from a video as a Bitmap, returning null if the source can't be read or no frame
 * is decoded; the retriever is always released and its release errors are ignored.
 */
package com.gardelix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public class AttachmentUtils {
    public static Bitmap getVideoThumbnail(Context context, Uri uri) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(context, uri);
            bitmap = mmr.getFrameAtTime();
        } catch (RuntimeException ex) {
        } finally {
            try {
                mmr.release();
            } catch (Exception ex) {
            }
        }
        return bitmap;
    }
}
