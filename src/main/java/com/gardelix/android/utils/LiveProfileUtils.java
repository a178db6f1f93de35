package com.gardelix.android.utils;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.DecimalFormat;
import java.util.UUID;

import org.jivesoftware.smack.util.Base64;

public class LiveProfileUtils {
    // Used to check the version of the Android Platform
    public static final int SDK_VERSION_ECLAIR = 5;

    /**
     * Evaluated once at class load. An SDK string that fails to parse gives 0, which counts as
     * pre-Eclair.
     */
    public static boolean PRE_ECLAIR = (getSDKVersionNumber() < SDK_VERSION_ECLAIR);

    @SuppressWarnings("deprecation")
    public static int getSDKVersionNumber() {
        int version_sdk = 0;
        
        try {
            version_sdk = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }

        return version_sdk;
    }
    
    public static String formatTimeStampString(Context context, long when,
            boolean fullFormat) {
        // Both times are in the local time zone, so "today" and "this year" follow the device's
        // zone.
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        // Basic settings for formatDateTime() we want for all cases.
        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT |
                          DateUtils.FORMAT_ABBREV_ALL |
                          DateUtils.FORMAT_CAP_AMPM;
        
        // If the message is from a different year, show the date and year.
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            // If it is from a different day than today, show only the date.
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            // Otherwise, if the message is from today, show the time.
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }

        // If the caller has asked for full details, make sure to show the date
        // and time no matter what we've determined above (but still make showing
        // the year only happen if it is a different year from today).
        if (fullFormat) {
            // Adds date and time but not year, so a full timestamp from the current year still
            // omits the year.
            formatFlags |= (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }

        return DateUtils.formatDateTime(context, when, formatFlags);
    }
    
    /**
     * Replace the following entities with their unescaped counterparts.
     * &lt; &gt; &quot; &apos; &amp;
     */
    public void decodeEntities(StringBuffer buf) {
        StringBuffer newBuf = new StringBuffer(buf.toString().replace("&lt;", "<"));
        newBuf = new StringBuffer(newBuf.toString().replace("&gt;", ">"));
        newBuf = new StringBuffer(newBuf.toString().replace("&quot;", "\""));
        newBuf = new StringBuffer(newBuf.toString().replace("&apos;", "\'"));
        // &amp; is replaced last so "&amp;lt;" becomes "&lt;", not "<". The result is written back
        // into buf.
        newBuf = new StringBuffer(newBuf.toString().replace("&amp;", "&"));
        buf.setLength(0);
        buf.append(newBuf);
    }
    
    /**
     * Formats a size in bytes as human-readable text.
     */
    public static String getSizeAsText(int size) {
        // The pattern keeps at most two decimals and uses the default locale's separator. For
        // example, 1536 gives "1.5KB" and 1500000 gives 1500000/1048576 = 1.4305, shown as
        // "1.43MB".
        DecimalFormat format = new DecimalFormat("#.##");
        // Because size is an int, the largest input is just under 2GB.
        if (size >= 1024 * 1024 * 1024) { // Bigger than 1GB.
            return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
        } else if (size >= 1024 * 1024) { // Bigger than 1MB.
            return format.format(size / (1024.0 * 1024)) + "MB";
        } else if (size >= 1024) { // Bigger than 1KB.
            return format.format(size / (1024.0)) + "KB";
        } else
            return size + "B";
    }
    
    public static String randomBase64UUID() {
        UUID uuid = UUID.randomUUID();
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        byte[] buffer = new byte[16];

        for (int i = 0; i < 8; i++) {
            // Big-endian: byte 0 holds the top byte of msb.
            buffer[i] = (byte) (msb >>> (8 * (7 - i)));
        }
        for (int i = 8; i < 16; i++) {
            // For i = 8 the shift count is -8, which Java masks to 56, so lsb fills bytes 8..15 in
            // the same big-endian order. At i = 15 the count is -64, masked to 0.
            buffer[i] = (byte) (lsb >>> (8 * (7 - i)));
        }
        
        // 16 bytes encode to 24 characters ending in "==". The first 22 still carry all 128 bits.
        return Base64.encodeBytes(buffer, Base64.URL_SAFE).substring(0, 22);
    }
}
