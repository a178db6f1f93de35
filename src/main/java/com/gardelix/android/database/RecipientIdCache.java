/*
 * Turns a thread's recipient id list into pairs of id and address. It queries the mms-sms
 * canonical-addresses provider once per id and keeps every address it finds in a static map for
 * the life of the process. init must be given a Context before the first lookup.
 */
package com.gardelix.android.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Resolves the space-separated recipient ids of an SMS/MMS thread to their canonical addresses,
 * keeping each address once read.
 */
public class RecipientIdCache {
    private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");
    /**
     * Shared by every caller; only getAddresses touches the map, and it is synchronized, so two
     * threads never use the map at once.
     */
    private static final HashMap<Long, String> mCache = new HashMap<Long, String>();
    private static Context mContext;

    public static class Entry {
        public long id;
        public String number;

        public Entry(long id, String number) {
            this.id = id;
            this.number = number;
        }
    }

    public static void init(Context context) {
        mContext = context;
    }

    public static synchronized List<Entry> getAddresses(String recipientIds) {
        List<Entry> entries = new ArrayList<Entry>();
        if (TextUtils.isEmpty(recipientIds)) {
            return entries;
        }
        // trim and the " +" pattern allow runs of spaces between ids; a token that is not a number
        // makes parseLong throw NumberFormatException.
        for (String id : recipientIds.trim().split(" +")) {
            long rid = Long.parseLong(id);
            String number = mCache.get(rid);
            if (number == null) {
                Cursor c = mContext.getContentResolver().query(CANONICAL_ADDRESSES_URI,
                        new String[] { "_id", "address" }, "_id=?", new String[] { id }, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        number = c.getString(1);
                        // Only addresses that were found are cached, so an id missing from the
                        // provider is queried again on every call.
                        mCache.put(rid, number);
                    }
                    c.close();
                }
            }
            // An unknown id still yields an entry with an empty number, so the list keeps one
            // entry per id in input order; "3 7" with 7 unknown gives (3, its address) and (7,
            // "").
            entries.add(new Entry(rid, number == null ? "" : number));
        }
        return entries;
    }
}
