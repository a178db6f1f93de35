package com.gardelix.android.utils;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * An implementation of UncaughtExceptionHandler that automatically logs the StackTrace to a file on the SD card.
 *
 */

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    /** Logging tag */
    private static final String TAG = DefaultExceptionHandler.class.getSimpleName();

    /** Current UncaughtExceptionHandler */
    private final Thread.UncaughtExceptionHandler mHandler;
    /** Current app version number */
    private final String mVersion;

    /**
     * Constructor
     * @param handler previous UncaughtExceptionHandler
     */
    public DefaultExceptionHandler(final Thread.UncaughtExceptionHandler handler, final String version) {
        // handler must be non-null because uncaughtException always calls it at the end.
        mHandler = handler;
        mVersion = version;
    }

    /* (non-Javadoc)
     * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // we need to write on SDCard
        final File traces = new File(Environment.getExternalStorageDirectory(), "liveprofile/traces/");
        // The result is ignored. If the directory cannot be made, opening the file fails and is
        // only logged.
        traces.mkdirs();
        
        // get stack trace as a string
        final Writer stack = new StringWriter();
        ex.printStackTrace(new PrintWriter(stack));
        
        // write stack trace to file
        try {
            // The millisecond timestamp keeps repeated crashes from overwriting each other, e.g.
            // com.gardelix.android-<version>-<millis>.stack.
            final File stackFile = new File(traces, "com.gardelix.android-" + mVersion + "-" + System.currentTimeMillis() + ".stack");
            final BufferedWriter bwriter = new BufferedWriter(new FileWriter(stackFile));
            
            // Lines end in CRLF. The OS release and model come before the trace text.
            bwriter.write("Android OS:\r\n" + Build.VERSION.RELEASE + "\r\n\r\n");
            bwriter.write("Model number:\r\n" + Build.MODEL + "\r\n\r\n");
            bwriter.write(stack.toString());
            
            bwriter.flush();
            bwriter.close();
        } catch (final Exception e) {
            // A failed write is only logged, and the exception still reaches the previous handler.
            Log.e(TAG, "Unable to write trace file", e);
        }
        
        // call original handler
        mHandler.uncaughtException(thread, ex);
    }
}
