/*
 * Models a messaging conversation kept either in the app's own SQLite tables (LPMS) or in the
 * system SMS/MMS provider, and keeps one shared instance per conversation in a static cache. init
 * must run first: it stores the Context and builds the cache, which every static lookup and every
 * instance query uses. Lookups by conversation id, contact id or thread id scan the cache. When
 * the hit is missing or flagged stale, they read storage to fill recipients, snippet, direction,
 * timestamp and unread count. markAsRead and setDraft do their writes on new threads, and setDraft
 * ends with reload, which re-reads the same instance through the cache; a content observer flags
 * SMS/MMS instances stale whenever the provider's threads change.
 */
package com.gardelix.android.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.widget.Toast;

import com.gardelix.android.utils.SmsUtils;
import com.gardelix.android.xmpp.MessageAttachment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Conversation {
    private static final String TAG = Conversation.class.getSimpleName();

    /**
     * Snippet kinds set by the cache loaders: a message body, an unsent draft, or a generated
     * attachment label when the last message has no body.
     */
    public static final int SNIPPET_TYPE_MESSAGE = 0;
    public static final int SNIPPET_TYPE_DRAFT = 1;
    public static final int SNIPPET_TYPE_ATTACHMENT = 2;

    /**
     * DIRECTION_OUT is chosen when the last LPMS message has type 1, DIRECTION_IN for any other
     * type value.
     */
    public static final int DIRECTION_OUT = 0;
    public static final int DIRECTION_IN = 1;

    /**
     * TYPE_LPMS conversations live in the local conversation and message tables and are addressed
     * by conversation _id; TYPE_SMSMMS ones live in the system provider and are addressed by
     * thread id.
     */
    public static final int TYPE_LPMS = 0;
    public static final int TYPE_SMSMMS = 1;
    
    /**
     * Both are set only by init, and every lookup and storage-touching instance method
     * dereferences them, so init must be called before any of them.
     */
    private static ConversationCache mConversationCache;
    private static Context mContext;

    /**
     * Null until a load calls setRecipients; getFromContactId reads its length and first entry for
     * every cached LPMS instance.
     */
    private Contact[] mRecipients;

    private String mSnippet;
    private int mSnippetType = SNIPPET_TYPE_MESSAGE;
    /**
     * Starts at -1, the value the LPMS query also yields when the last message is not type 1;
     * SMS/MMS loads and drafts set 0.
     */
    private int mSnippetStatus = -1;

    private int mUnreadCount = 0;

    private int mDirection = DIRECTION_OUT;

    private Date mTimestamp;

    /**
     * Conversation _id for TYPE_LPMS or the provider thread id for TYPE_SMSMMS; together with
     * mType it is the cache key.
     */
    private long mThreadId;

    /**
     * Set true to make the next cache lookup re-query storage and refresh this same object instead
     * of returning it as is; a lookup resets it only after a successful read.
     */
    public boolean mIsStale = false;
    private int mType;

    /**
     * Must run before any lookup; calling it again builds a fresh, empty cache, so instances from
     * the old one are no longer found.
     */
    public static void init(Context context) {
        mContext = context;
        mConversationCache = new ConversationCache(context);

        RecipientIdCache.init(context);
    }

    public static Conversation getFromConversationId(long convo_id) {
        return mConversationCache.getFromConversationId(convo_id);
    }

    public static Conversation getFromContactId(long contact_id) {
        return mConversationCache.getFromContactId(contact_id);
    }

    public static Conversation getFromThreadId(long thread_id) {
        return mConversationCache.getFromThreadId(thread_id);
    }

    /**
     * Private so that instances come only from the cache, which keeps one object per id and type.
     */
    private Conversation(long id, int type) {
        mThreadId = id;
        mType = type;
    }

    /**
     * Refreshes this instance in place: with mIsStale set, the lookup for its own id and type
     * finds it in the cache, re-queries storage and overwrites its fields. The returned object is
     * ignored; if storage has no row, the fields keep their values and mIsStale stays true.
     */
    public synchronized void reload() {
        mIsStale = true;
        if (mType == TYPE_LPMS) {
            mConversationCache.getFromConversationId(mThreadId);
        } else {
            mConversationCache.getFromThreadId(mThreadId);
        }
    }

    public long getThreadId() {
        return mThreadId;
    }

    public int getType() {
        return mType;
    }

    /**
     * For SMS/MMS the string holds the provider's recipient_ids, resolved through RecipientIdCache
     * to one Contact per entry number. For LPMS it is a semicolon-separated address list, so "a;b"
     * gives two contacts. Both branches replace the array with a new one sized to the entry count.
     */
    private void setRecipients(String recipient) {
        if (mType == TYPE_SMSMMS) {
            List<RecipientIdCache.Entry> entries = RecipientIdCache.getAddresses(recipient);
            int length = entries.size();
            mRecipients = new Contact[length];
            if (length == 1) {
                mRecipients[0] = Contact.get(entries.get(0).number, true);
            } else {
                for (int i = 0; i < length; i++) {
                    mRecipients[i] = Contact.get(entries.get(i).number, true);
                }
            }
        } else {
            String[] recipients = recipient.split(";");
            mRecipients = new Contact[recipients.length];
            if (recipients.length == 1) {
                mRecipients[0] = Contact.get(recipients[0], true);
            } else {
                for (int i = 0; i < recipients.length; i++) {
                    mRecipients[i] = Contact.get(recipients[i], true);
                }
            }
        }
    }

    public Contact[] getRecipients() {
        return mRecipients;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public int getSnippetType() {
        return mSnippetType;
    }

    public int getSnippetStatus() {
        return mSnippetStatus;
    }

    private void setUnreadCount(int count) {
        mUnreadCount = count;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    public int getDirection() {
        return mDirection;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void requery() {
    }

    /**
     * The caller owns the returned cursor and must close it. SMS/MMS rows come from the provider's
     * per-thread URI in the provider's order; LPMS rows are this conversation's message rows
     * ordered by timestamp.
     */
    public Cursor queryMessages() {
        if (mType == TYPE_SMSMMS) {
            Uri uri = ContentUris.withAppendedId(SmsUtils.CONVERSATION_CONTENT_URI, mThreadId);
            String[] columns = { "_id", "transport_type", "body", "status", "date", "type", "m_type" };
            return mContext.getContentResolver().query(uri, columns, null, null, null);
        } else {
            String[] columns = { "_id", "type", "body", "status", "timestamp", "packet_id", "attachment_ref",
                    "attachment_type", "attachment_status", "attachment_filesize", "attachment_duration",
                    "attachment_name", "attachment_local_file" };

            LiveProfileDBHelper db_helper = LiveProfileDBHelper.getInstance(mContext);
            SQLiteDatabase db = db_helper.getWritableDatabase();
            return db.query("message", columns, "conversation_id=?", new String[] { Long.toString(mThreadId) }, null, null,
                    "timestamp");
        }
    }

    /**
     * Returns at once when nothing is unread. The work runs on a new thread, so the count is still
     * nonzero when this returns; for SMS/MMS only rows with read=0 are updated, while for LPMS
     * only the in-memory count is reset here.
     */
    public void markAsRead() {
        if (mUnreadCount == 0) return;

        new Thread(new Runnable() {

            @Override
            public void run() {
                if (mType == TYPE_SMSMMS) {
                    ContentValues values = new ContentValues(2);
                    values.put("read", Integer.valueOf(1));

                    mContext.getContentResolver().update(
                            ContentUris.withAppendedId(SmsUtils.CONVERSATION_CONTENT_URI, mThreadId), values, "read=0", null);
                }

                mUnreadCount = 0;
            }

        }).start();
    }

    /**
     * Skips the work when the draft is unchanged, or when there is no draft and the new text is
     * empty; an empty message with an existing draft goes on and clears it. Example: a DRAFT
     * snippet "hi" and message "hi" return at once. While a draft is shown, message must be
     * non-null, since equals is called on it.
     */
    public void setDraft(final String message) {
        if (mSnippetType == SNIPPET_TYPE_DRAFT) {
            if (message.equals(mSnippet)) {
                return;
            }
        } else {
            if (TextUtils.isEmpty(message)) {
                return;
            }
        }

        // save message as draft
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mType == TYPE_SMSMMS) {
                    ContentResolver cr = mContext.getContentResolver();
                    if (!TextUtils.isEmpty(message)) {
                        // The new draft replaces the thread's earlier one.
                        cr.delete(ContentUris.withAppendedId(SmsUtils.SMS_CONVERSATIONS_CONTENT_URI, mThreadId), "type=3", null);
                        ContentValues values = new ContentValues(3);
                        values.put("thread_id", Long.valueOf(mThreadId));
                        values.put("body", message);
                        values.put("type", Telephony.Sms.MESSAGE_TYPE_DRAFT);
                        cr.insert(SmsUtils.SMS_CONTENT_URI, values);
                        // The fields are set directly so the snippet shows the draft even before
                        // reload below re-reads the thread.
                        mSnippet = message;
                        mSnippetType = SNIPPET_TYPE_DRAFT;
                        mSnippetStatus = 0;
                    } else {
                        // An empty message deletes the thread's draft rows without inserting one;
                        // type=3 is the value of Telephony.Sms.MESSAGE_TYPE_DRAFT, the type
                        // inserted above.
                        cr.delete(ContentUris.withAppendedId(SmsUtils.SMS_CONVERSATIONS_CONTENT_URI, mThreadId), "type=3", null);

                    }
                } else {
                    // LPMS keeps the draft in the conversation row itself, so an empty message
                    // overwrites it with empty text and a later load falls back to the last
                    // message; the row's timestamp moves to now.
                    ContentValues values = new ContentValues(2);
                    values.put("unsent_composed_message", message);
                    values.put("timestamp", Long.valueOf(System.currentTimeMillis()));

                    LiveProfileDBHelper db_helper = LiveProfileDBHelper.getInstance(mContext);
                    SQLiteDatabase db = db_helper.getWritableDatabase();
                    db.update("conversation", values, "_id=?", new String[] { Long.toString(mThreadId) });
                }

                // Re-reads this conversation through the cache on this worker thread, after the
                // write, so the snippet fields match storage.
                reload();
            }

        }).start();
        // Shown on the calling thread right away, before the background save finishes; Toast needs
        // a Looper, so the caller must be on a thread that has one.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(mContext, "Message saved as draft.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds every Conversation looked up or created; entries are never removed. A lookup scans the
     * whole list and returns a fresh hit directly. Otherwise it queries storage and updates the
     * stale hit, or adds a new instance. Lookups hold the cache's monitor, so two threads never add
     * an instance for the same id; the list is copy-on-write, so the observer can walk it meanwhile.
     */
    private static class ConversationCache {
        /**
         * Column order matches the SMSMMS_* indexes: 0 _id, 1 recipient_ids, 2 snippet, 3 date.
         */
        private static final String[] SMSMMS_PROJECTION = {"_id", "recipient_ids", "snippet", "date" };

        /**
         * Indexes into the LPMS SELECT, in its column order; LPMS_ID has no initializer and so is
         * 0, the c._id column. Index 6 is the CASE column, which holds the message status only for
         * type 1 messages and -1 otherwise.
         */
        private static int LPMS_ID;
        private static int LPMS_RECIPIENT_ADDRESS = 1;
        private static int LPMS_UNSENT_COMPOSED_MESSAGE = 2;
        private static int LPMS_LAST_MESSAGE_BODY = 3;
        private static int LPMS_LAST_MESSAGE_ATTACHMENT_TYPE = 4;
        private static int LPMS_LAST_MESSAGE_TYPE = 5;
        private static int LPMS_LAST_MESSAGE_STATUS = 6;
        private static int LPMS_UNREAD_COUNT = 7;
        private static int LPMS_TIMESTAMP = 8;

        /**
         * Indexes into SMSMMS_PROJECTION; column 0 is never read, because the thread id comes from
         * the lookup argument.
         */
        private static int SMSMMS_RECIPIENT_IDS = 1;
        private static int SMSMMS_SNIPPET = 2;
        private static int SMSMMS_DATE = 3;
        
        private final ContentObserver mContentObserver = new ConversationContentObserver();
        private ContentResolver mContentResolver;

        /**
         * Holds instances of both types, so each lookup filters on type as well as id.
         */
        private final List<Conversation> mCache;
        private LiveProfileDBHelper mDbHelper;

        public ConversationCache(Context context) {
            mContentResolver = context.getContentResolver();
            mDbHelper = LiveProfileDBHelper.getInstance(context);
            mCache = new CopyOnWriteArrayList<Conversation>();

            // notifyForDescendants is true, so a change under any URI below allThreadsUri also
            // triggers onChange.
            mContentResolver.registerContentObserver(SmsUtils.allThreadsUri, true, mContentObserver);
        }

        private class ConversationContentObserver extends ContentObserver {
            private ConversationContentObserver() {
                // With no Handler, onChange is called directly instead of being posted to a
                // Looper.
                super(null);
            }

            /**
             * Only marks instances; nothing is re-queried here, and each flagged SMS/MMS instance
             * refreshes on its next getFromThreadId or reload. The lock on mCache is the list
             * object, not the ConversationCache monitor that lookups hold. Locking each
             * Conversation makes the flag write exclusive with reload, which is synchronized on
             * the same object.
             */
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Flush cached conversations for sms threads
                synchronized (mCache) {
                    int s = mCache.size();
                    for (int i = 0; i < s; i++) {
                        Conversation c = mCache.get(i);
                        synchronized (c) {
                            if (c.mType == TYPE_SMSMMS) {
                                c.mIsStale = true;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Looks up an LPMS conversation by its _id. A stale hit is kept and refreshed in place, so
         * callers holding it see the new values. When the cursor is null or has no row, the result
         * is the stale hit unchanged, or null if nothing was cached.
         */
        public synchronized Conversation getFromConversationId(long conversation_id) {
            Conversation conversation = null;
            for (Conversation c : mCache) {
                if (c.getThreadId() == conversation_id && c.getType() == TYPE_LPMS) {
                    if (!c.mIsStale) {
                        return c;
                    }
                    conversation = c;
                }
            }
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // The LEFT JOIN keeps conversations that have no last message; for them the m columns
            // are NULL and the CASE column is -1.
            Cursor convo_cursor = db
                    .rawQuery(
                            "SELECT c._id, c.recipient_address, c.unsent_composed_message, m.body, m.attachment_type, m.type, case when m.type = 1 then m.status else -1 end, c.unread_count, c.timestamp "
                                    + "FROM conversation AS c LEFT JOIN message AS m ON m._id=c.last_message_id WHERE c._id=?",
                            new String[] { Long.toString(conversation_id) });
            if (convo_cursor != null) {
                if (convo_cursor.moveToFirst()) {
                    // Only a miss adds an instance; its id is read back from the row and equals
                    // conversation_id.
                    if (conversation == null) {
                        long id = convo_cursor.getLong(LPMS_ID);
                        conversation = new Conversation(id, TYPE_LPMS);
                        mCache.add(conversation);
                    }

                    synchronized (this) {
                        int messageType = convo_cursor.getInt(LPMS_LAST_MESSAGE_TYPE);
                        conversation.setRecipients(convo_cursor.getString(LPMS_RECIPIENT_ADDRESS));
                        conversation.setDirection(messageType == 1 ? DIRECTION_OUT : DIRECTION_IN);
                        conversation.mTimestamp = new Date(convo_cursor.getLong(LPMS_TIMESTAMP));

                        // Snippet precedence is unsent draft, then last message body, then
                        // attachment label. If none applies, the previous snippet fields stay, so
                        // a new instance keeps null text and type MESSAGE.
                        String composedMessage = convo_cursor.getString(LPMS_UNSENT_COMPOSED_MESSAGE);
                        if (!TextUtils.isEmpty(composedMessage)) {
                            conversation.mSnippet = composedMessage;
                            conversation.mSnippetStatus = -1;
                            conversation.mSnippetType = SNIPPET_TYPE_DRAFT;
                        } else {
                            String body = convo_cursor.getString(LPMS_LAST_MESSAGE_BODY);
                            int attachmentType = convo_cursor.getInt(LPMS_LAST_MESSAGE_ATTACHMENT_TYPE);
                            if (!TextUtils.isEmpty(body)) {
                                conversation.mSnippet = body;
                                conversation.mSnippetStatus = convo_cursor.getInt(LPMS_LAST_MESSAGE_STATUS);
                                conversation.mSnippetType = SNIPPET_TYPE_MESSAGE;
                            } else if (attachmentType != 0) {
                                if (messageType == 1) {
                                    // A video attachment is shown as video, and any other nonzero
                                    // type as photo.
                                    if (attachmentType == MessageAttachment.TYPE_VIDEO) {
                                        conversation.mSnippet = "Video";
                                    } else {
                                        conversation.mSnippet = "Photo";
                                    }
                                } else {
                                    if (attachmentType == MessageAttachment.TYPE_VIDEO) {
                                        conversation.mSnippet = "Has sent you a video";
                                    } else {
                                        conversation.mSnippet = "Has sent you a photo";
                                    }
                                }
                                conversation.mSnippetStatus = convo_cursor.getInt(LPMS_LAST_MESSAGE_STATUS);
                                conversation.mSnippetType = SNIPPET_TYPE_ATTACHMENT;
                            }
                        }
                        // mIsStale is cleared only after every field is written, and the whole
                        // refresh runs under the cache monitor.
                        conversation.mUnreadCount = convo_cursor.getInt(LPMS_UNREAD_COUNT);
                        conversation.mIsStale = false;
                    }
                }
                convo_cursor.close();
            }
            return conversation;
        }

        /**
         * Finds the LPMS conversation whose single recipient is the given contact row; SMS/MMS
         * entries are skipped, and group conversations never match because exactly one recipient
         * is required. When the query finds no row, a conversation row is created, and a stale
         * cached hit is then not reused: a second instance with the new id is added instead.
         */
        public synchronized Conversation getFromContactId(long contact_id) {
            Conversation conversation = null;
            for (Conversation c : mCache) {
                if (c.getType() == TYPE_SMSMMS) {
                    continue;
                }
                Contact[] recipients = c.getRecipients();
                if (recipients.length == 1 && recipients[0].getRowId() == contact_id) {
                    if (!c.mIsStale) {
                        return c;
                    }
                    conversation = c;
                }
            }

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // The conversation is matched by a recipient_address equal to the contact's pin; LIMIT
            // 1 takes one row if several share that address.
            Cursor convo_cursor = db
                    .rawQuery(
                            "SELECT c._id, c.recipient_address, c.unsent_composed_message, m.body, m.attachment_type, m.type, case when m.type = 1 then m.status else -1 end, c.unread_count, c.timestamp "
                                    + "FROM conversation AS c LEFT JOIN message AS m ON m._id=c.last_message_id WHERE c.recipient_address=(SELECT pin FROM contact WHERE _id=?) LIMIT 1",
                            new String[] { Long.toString(contact_id) });
            if (convo_cursor != null) {
                if (convo_cursor.moveToFirst()) {
                    if (conversation == null) {
                        long id = convo_cursor.getLong(LPMS_ID);
                        conversation = new Conversation(id, TYPE_LPMS);
                        mCache.add(conversation);
                    }

                    synchronized (this) {
                        int messageType = convo_cursor.getInt(LPMS_LAST_MESSAGE_TYPE);
                        conversation.setRecipients(convo_cursor.getString(LPMS_RECIPIENT_ADDRESS));
                        conversation.setDirection(messageType == 1 ? DIRECTION_OUT : DIRECTION_IN);
                        conversation.mTimestamp = new Date(convo_cursor.getLong(LPMS_TIMESTAMP));

                        String composedMessage = convo_cursor.getString(LPMS_UNSENT_COMPOSED_MESSAGE);
                        if (!TextUtils.isEmpty(composedMessage)) {
                            conversation.mSnippet = composedMessage;
                            conversation.mSnippetStatus = -1;
                            conversation.mSnippetType = SNIPPET_TYPE_DRAFT;
                        } else {
                            String body = convo_cursor.getString(LPMS_LAST_MESSAGE_BODY);
                            int attachmentType = convo_cursor.getInt(LPMS_LAST_MESSAGE_ATTACHMENT_TYPE);
                            if (!TextUtils.isEmpty(body)) {
                                conversation.mSnippet = body;
                                conversation.mSnippetStatus = convo_cursor.getInt(LPMS_LAST_MESSAGE_STATUS);
                                conversation.mSnippetType = SNIPPET_TYPE_MESSAGE;
                            } else if (attachmentType != 0) {
                                // Same branching as in getFromConversationId, but the labels here
                                // are lowercase.
                                if (messageType == 1) {
                                    if (attachmentType == MessageAttachment.TYPE_VIDEO) {
                                        conversation.mSnippet = "video";
                                    } else {
                                        conversation.mSnippet = "photo";
                                    }
                                } else {
                                    if (attachmentType == MessageAttachment.TYPE_VIDEO) {
                                        conversation.mSnippet = "has sent you a video";
                                    } else {
                                        conversation.mSnippet = "has sent you a photo";
                                    }
                                }
                                conversation.mSnippetStatus = convo_cursor.getInt(LPMS_LAST_MESSAGE_STATUS);
                                conversation.mSnippetType = SNIPPET_TYPE_ATTACHMENT;
                            }
                        }
                        conversation.mUnreadCount = convo_cursor.getInt(LPMS_UNREAD_COUNT);
                        conversation.mIsStale = false;
                    }
                } else {
                    // There is no conversation row yet for this contact, so one is inserted; the
                    // result is null if the contact row is missing or the insert fails.
                    conversation = createConversation(contact_id);
                }
                convo_cursor.close();
            }
                    // A null cursor returns the stale hit, or null, without creating a row.
                    return conversation;
        }

        /**
         * Looks up an SMS/MMS conversation by provider thread id, with the same fresh and stale
         * rules. A refresh makes three provider queries: the thread row, a draft probe and an
         * unread count.
         */
        public synchronized Conversation getFromThreadId(long thread_id) {
            Conversation conversation = null;
            for (Conversation c : mCache) {
                if (c.getThreadId() == thread_id && c.getType() == TYPE_SMSMMS) {
                    if (!c.mIsStale) {
                        return c;
                    }
                    conversation = c;
                }
            }

            Cursor conversations = mContentResolver.query(SmsUtils.allThreadsUri, SMSMMS_PROJECTION,
                    "_id=?", new String[] { Long.toString(thread_id) }, null);
            if (conversations != null) {
                if (conversations.moveToFirst()) {
                    if (conversation == null) {
                        // Uses the requested thread_id rather than the row's _id; the selection
                        // makes the two equal.
                        conversation = new Conversation(thread_id, TYPE_SMSMMS);
                        mCache.add(conversation);
                    }

                    synchronized (this) {
                        conversation.setRecipients(conversations.getString(SMSMMS_RECIPIENT_IDS));
                        conversation.mSnippet = conversations.getString(SMSMMS_SNIPPET);
                        // Status is fixed at 0 for SMS/MMS, unlike the -1 default.
                        conversation.mSnippetStatus = 0;
                        conversation.mTimestamp = new Date(conversations.getLong(SMSMMS_DATE));
                        boolean hasDraft = false;
                        // type=3 selects draft rows; any one of them marks the snippet as a draft,
                        // though the text stays the provider's snippet column.
                        Cursor convo = mContentResolver.query(ContentUris.withAppendedId(SmsUtils.SMS_CONVERSATIONS_CONTENT_URI, thread_id),
                                new String[] { "_id" }, "type=3", null, null);
                        if (convo != null) {
                            if (convo.moveToFirst()) {
                                hasDraft = true;
                            }
                            convo.close();
                        }

                        conversation.mSnippetType = (hasDraft) ? SNIPPET_TYPE_DRAFT : SNIPPET_TYPE_MESSAGE;
                        int unread = 0;
                        // Counts the thread's rows with read=0; unread stays 0 if the query yields
                        // no cursor or no row.
                        convo = mContentResolver.query(ContentUris.withAppendedId(SmsUtils.SMS_CONVERSATIONS_CONTENT_URI, thread_id),
                                new String[] { "COUNT(*)" }, "read=0", null, null);
                        if (convo != null) {
                            if (convo.moveToFirst()) {
                                unread = convo.getInt(0);
                            }
                            convo.close();
                        }

                        conversation.setUnreadCount(unread);
                        conversation.mIsStale = false;
                    }
                }
                conversations.close();
            }
            return conversation;
        }

        /**
         * Called from getFromContactId while its monitor is held, so the insert and the cache add
         * happen under the same lock. The new instance has only its id and recipients set: snippet
         * and timestamp are null and the unread count is 0.
         */
        private Conversation createConversation(long contact_id) {
            Conversation conversation = null;
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            Cursor pin_cursor = db.query("contact", new String[] { "pin" }, "_id=?", new String[] { Long.toString(contact_id)}, null, null,
                    null);
            if (pin_cursor != null) {
                if (pin_cursor.moveToFirst()) {
                    String pin = pin_cursor.getString(0);
                    ContentValues values = new ContentValues();
                    values.put("recipient_address", pin);
                    // insert returns -1 on failure; then nothing is cached and null is returned.
                    long new_conversation_id = mDbHelper.getWritableDatabase().insert("conversation", "", values);
                    if (new_conversation_id != -1) {
                        conversation = new Conversation(new_conversation_id, TYPE_LPMS);
                        conversation.setRecipients(pin);
                        mCache.add(conversation);
                    }
                }
                pin_cursor.close();
            }
            return conversation;
        }
    }

    /**
     * Runs on the caller's thread, so the rows are gone when it returns. The object stays in the
     * cache, marked stale, after deletion. LPMS removes the conversation row, then its messages;
     * SMS/MMS deletes the whole thread through the provider.
     */
    public void destroy() {
        if (mType == TYPE_LPMS) {
            // delete the conversation and all of its messages
            LiveProfileDBHelper db_helper = LiveProfileDBHelper.getInstance(mContext);
            SQLiteDatabase  db = db_helper.getWritableDatabase();
            db.delete("conversation", "_id=?", new String[] { Long.toString(mThreadId) });
            db.delete("message","conversation_id=?", new String[] { Long.toString(mThreadId) });

            // Marking stale makes the next lookup re-query; with the rows gone it finds none and
            // returns this object as is, still stale.
            mIsStale = true;
        } else {
            // The thread id is appended as a path segment to the same conversation URI that
            // queryMessages reads.
            Uri uri = Uri.withAppendedPath(SmsUtils.CONVERSATION_CONTENT_URI, Long.toString(mThreadId));
            ContentResolver cr = mContext.getContentResolver();
            cr.delete(uri, null, null);

            mIsStale = true;
        }
    }

    /**
     * Sums the stored unread_count over all LPMS conversation rows. It does not include SMS/MMS
     * threads or the cached in-memory counts, so it reflects only the database column.
     */
    public static int getUnreadMessageCount(Context context) {
        int unread_count = 0;
        LiveProfileDBHelper db_helper = LiveProfileDBHelper.getInstance(context);
        SQLiteDatabase db = db_helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT SUM(unread_count) FROM conversation", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                unread_count = cursor.getInt(0);
            }
            cursor.close();
        }
        return unread_count;
    }
}
