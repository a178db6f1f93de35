// Stands in for the nullwire remote stack-trace library's com.nullwire.trace.ExceptionHandler: keeps uncaught traces, posts them to a URL.
package com.nullwire.trace;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String SUFFIX = ".stacktrace";
	private final File mDir;
	private final String mPackageName;
	private final String mVersion;
	private final Thread.UncaughtExceptionHandler mPrevious;

	private ExceptionHandler(File dir, String packageName, String version, Thread.UncaughtExceptionHandler previous) {
		mDir = dir;
		mPackageName = packageName;
		mVersion = version;
		mPrevious = previous;
	}

	/**
	 * Keeps every uncaught trace in the app's files dir, and posts those kept earlier to url.
	 */
	public static void register(Context context, final String url) {
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		final File dir = context.getFilesDir();
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(dir, context.getPackageName(), String.valueOf(version),
				Thread.getDefaultUncaughtExceptionHandler()));
		new Thread(() -> submit(dir, url)).start();
	}

	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		try (OutputStream out = new FileOutputStream(new File(mDir, System.currentTimeMillis() + SUFFIX))) {
			out.write((mPackageName + "\n" + mVersion + "\n" + trace).getBytes("UTF-8"));
		} catch (IOException ignored) {
		}
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, e);
		} else {
			e.printStackTrace();
		}
	}

	private static void submit(File dir, String url) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (!f.getName().endsWith(SUFFIX)) {
				continue;
			}
			try {
				String[] kept = new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\n", 3);
				String form = "package_name=" + URLEncoder.encode(kept[0], "UTF-8") + "&package_version="
						+ URLEncoder.encode(kept[1], "UTF-8") + "&stacktrace=" + URLEncoder.encode(kept[2], "UTF-8");
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
				if (c.getResponseCode() / 100 == 2) {
					f.delete();
				}
				c.disconnect();
			} catch (IOException e) {
			}
		}
	}
}
