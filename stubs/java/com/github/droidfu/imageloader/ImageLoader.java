// Stands in for droid-fu's com.github.droidfu.imageloader.ImageLoader: the image cache the app sets up and clears.
package com.github.droidfu.imageloader;

import android.content.Context;

import java.io.File;

public class ImageLoader {
	private static File sCacheDir;

	public static synchronized void initialize(Context context) {
		sCacheDir = new File(context.getCacheDir(), "imagecache");
		sCacheDir.mkdirs();
	}

	public static synchronized void clearCache() {
		File[] files = (sCacheDir == null) ? null : sCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
