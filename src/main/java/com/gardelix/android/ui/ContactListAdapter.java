/*
 * Backs an expandable list that shows either a single Chats group or, on the other tab, an
 * optional Requests group followed by a Contacts group, with each group's children read from a
 * database cursor. Chats merge local conversations with SMS/MMS threads when that support is
 * enabled, requests come from the invitation table, and contacts come from the contact table
 * filtered by the search text. Cursors are created lazily by the getters and are replaced under a
 * lock on TAG. Once a service is connected, roster, subscription and chat listeners trigger
 * requeries, which runRequery posts to the activity's UI thread. Bursts of presence and roster
 * events are first collapsed by a background rate limiter.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.im.app.Markup;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.database.Conversation;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.database.SortCursor;
import com.gardelix.android.service.ChatManager;
import com.gardelix.android.service.ChatManagerListener;
import com.gardelix.android.service.IChat;
import com.gardelix.android.service.LPRosterListener;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.service.Message;
import com.gardelix.android.service.PresenceAdapter;
import com.gardelix.android.service.RosterAdapter;
import com.gardelix.android.service.SubscriptionManager;
import com.gardelix.android.service.SubscriptionManagerListener;
import com.gardelix.android.utils.LiveProfileUtils;
import com.gardelix.android.utils.SmsUtils;
import com.gardelix.android.utils.Status;
import com.gardelix.android.utils.ThumbnailUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Group positions depend on the tab. On the chats tab every position is Chats. On the contacts tab
 * position 0 is Requests only while invitations exist, otherwise it is Contacts.
 */
public class ContactListAdapter extends BaseExpandableListAdapter implements Filterable {

    private static final String TAG = ContactListAdapter.class.getSimpleName();
    /**
     * Selectors passed to runRequery: REQUERY_ALL refreshes every cursor that already exists, and
     * each other value refreshes one cursor.
     */
    private static final int REQUERY_ALL = 0;
    private static final int REQUERY_SUBSCRIPTIONS = 1;
    private static final int REQUERY_CONVERSATIONS = 2;
    private static final int REQUERY_CONTACTS = 3;

    private final Activity mActivity;
    private final LiveProfile mApplication;
    private final LayoutInflater mInflate;

    private final Resources mResources;

    /**
     * Invitation rows with the columns _id, pin and nickname.
     */
    private Cursor mSubscriptions;
    /**
     * Contact rows with the columns _id and pin, matched against mSearch.
     */
    private Cursor mContacts;
    /**
     * Conversation rows with the columns _id, date and type, where type 0 marks a local
     * conversation and 1 an SMS/MMS thread.
     */
    private Cursor mConversations;

    private RosterAdapter mRoster;
    private LiveProfileService mService;
    private SubscriptionManager mSubscriptionManager;
    private ChatManager mChatManager;

    private LiveProfileDBHelper mDbHelper;

    // icon resources
    private Drawable iconExpanded, iconContracted;
    private Drawable mSmsIcon;

    private ContentResolver mContentResolver;
    /**
     * True while the chats tab is showing; it decides the group layout and which of the three
     * counts can be non-zero.
     */
    private boolean mConversationsTab = false;

    private Markup mMarkup;
    /**
     * SMS/MMS setting seen at the last conversation query; runRequery compares it with the current
     * setting to decide whether the merged cursor must be rebuilt.
     */
    private boolean mShowingSmsMms = false;
    /**
     * Substring matched against contact nicknames and set by the filter; the empty default matches
     * every nickname.
     */
    private String mSearch = "";

    public ContactListAdapter(Activity activity) {
        mActivity = activity;
        mApplication = (LiveProfile) mActivity.getApplication();
        mInflate = activity.getLayoutInflater();

        mResources = activity.getResources();
        mDbHelper = LiveProfileDBHelper.getInstance(LiveProfile.getApplication());

        mContentResolver = activity.getContentResolver();

        mSmsIcon = mResources.getDrawable(R.drawable.message_type_status);
        mMarkup = new Markup(activity.getResources());
    }

    public void onResume(int tabID) {
        // Only the mode flag changes here; notifyDataSetChanged makes the list ask again for
        // groups and counts, and those counts query the new tab's cursors on first use.
        synchronized (TAG) {
            if (tabID == MainActivity.TAB_CHATS) {
                mConversationsTab = true;
                notifyDataSetChanged();
            } else {
                mConversationsTab = false;
                notifyDataSetChanged();
            }
        }
    }

    public void onPause() {
        // Listeners are removed before the service reference is dropped, so none stays registered
        // on the connection while paused.
        if (mService != null) {
            unregisterListeners();
        }

        mService = null;
    }

    public void onServiceConnected(LiveProfileService service) {
        // Acts only when a different service arrives: listeners on the old one are removed, then
        // existing cursors are requeried and listeners are registered on the new one. Passing the
        // same service again does nothing.
        if (mService != service) {
            if (mService != null) {
                unregisterListeners();
            }

            mService = service;

            if (mService != null) {
                runRequery(REQUERY_ALL);
                registerListeners();
            }
        }
    }

    public void onServiceDisconnected() {
        // Listeners are not removed here; only onPause or a later onServiceConnected removes them.
        mService = null;
    }

    // Roster

    private LPRosterListener mRosterListener = new LPRosterListener() {
        // Roster and presence events do not requery directly; they only stamp the rate limiter,
        // which refreshes conversations and contacts once the events stop.
        public void onPresenceChanged(PresenceAdapter presence) {
            mPresenceRateLimiter.notifyPresenceChange();
        }

        public void onRosterUpdated() {
            mPresenceRateLimiter.notifyPresenceChange();
        }
    };

    private RequeryRateLimiter mPresenceRateLimiter = new RequeryRateLimiter();

    /**
     * Debounces requeries: a worker thread waits until 500 ms have passed since the last
     * notifyPresenceChange, then requeries conversations and contacts once. For example, changes
     * at 1000 and 1200 ms each restart a 500 ms wait, so a single requery runs near 1700 ms.
     */
    private class RequeryRateLimiter {

        /**
         * Time in ms of the last change, starting at 0. It is also the monitor that the worker
         * waits on and that notifyPresenceChange notifies.
         */
        private AtomicLong mLastChange = new AtomicLong();

        private Thread mWorkerThread = new Thread(new Runnable() {
            public void run() {
                // The worker holds the monitor except while inside wait, so a notify can only
                // arrive while it waits and no change slips in between the check and the wait.
                synchronized (mLastChange) {
                    while (true) {
                        try {
                            while (true) {
                                // The gap is recomputed after every wake, so an early or spurious
                                // wake just waits out the remainder.
                                long now = System.currentTimeMillis();
                                long diff = now - mLastChange.longValue();

                                // Because mLastChange starts at 0, the first pass finds a large
                                // gap and requeries at once, then waits with no timeout. Both
                                // requery calls only post work to the UI thread, so the monitor is
                                // held only briefly.
                                if (diff >= 500) {
                                    requeryConversations();
                                    requeryContacts();
                                    mLastChange.wait();
                                } else {
                                    mLastChange.wait(500 - diff);
                                }
                            }
                        } catch (InterruptedException e) {
                            // shutdown interrupts the thread: it ends here.
                            return;
                        }
                    }
                }
            }
        });

        public RequeryRateLimiter() {
            // The worker starts as soon as the adapter is built, before any service connects.
            mWorkerThread.start();
        }

        public void notifyPresenceChange() {
            synchronized (mLastChange) {
                // The stamp is set before notify, so the woken worker measures from this change.
                mLastChange.set(System.currentTimeMillis());
                mLastChange.notify();
            }
        }
    }

    private SubscriptionManagerListener mSubscriptionListener = new SubscriptionManagerListener() {

        // Every subscription event re-reads the whole invitation table.
        public void onSubscriptionRequest(String jid) {
            requerySubscriptions();
        }

        public void onSubscriptionRequestAccepted(String jid) {
            requerySubscriptions();
        }

        public void onSubscriptionRequestDeclined(String jid) {
            requerySubscriptions();
        }
    };

    private ChatManagerListener mChatManagerListener = new ChatManagerListener() {

        // Chat events refresh the conversations cursor directly, without the rate limiter.
        public void chatCreated() {
            requeryConversations();
        }

        public void chatDestroyed() {
            requeryConversations();
        }

        public void onChatMessage(IChat chat, Message message) {
            requeryConversations();
        }

        public void onSendMessage() {
            requeryConversations();
        }
        
        public void onConversationUpdated(){
        	requeryConversations();
        }
    };

    private void registerListeners() {
        // Any of the three managers may be null, and only non-null ones get a listener. The fields
        // keep them so that unregisterListeners removes from the same objects.
        mRoster = mService.getConnection().getRoster();
        if (mRoster != null) {
            mRoster.addRosterListener(mRosterListener);
        }
        mSubscriptionManager = mService.getConnection().getSubscriptionManager();
        if (mSubscriptionManager != null) {
            mSubscriptionManager.addSubscriptionListener(mSubscriptionListener);
        }

        mChatManager = mService.getConnection().getChatManager();
        if (mChatManager != null) {
            mChatManager.addChatListener(mChatManagerListener);
        }
    }

    private void unregisterListeners() {
        if (mRoster != null) {
            mRoster.removeRosterListener(mRosterListener);
        }
        if (mChatManager != null) {
            mChatManager.removeChatListener(mChatManagerListener);
        }
        if (mSubscriptionManager != null) {
            mSubscriptionManager.removeSubscriptionListener(mSubscriptionListener);
        }

        // Cleared so that a second unregister call does nothing.
        mRoster = null;
        mChatManager = null;
        mSubscriptionManager = null;
    }

    // Cursor queries
    private void startQueryContacts() {
        // The old cursor is closed before the replacement query runs, under the same lock that
        // runRequery uses.
        synchronized (TAG) {
            if (mContacts != null) {
                mContacts.close();
            }

            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            // IFNULL makes null nicknames compare as an empty string, so those contacts still
            // appear when the search is empty. Rows sort by mode, highest first, then by nickname.
            mContacts = db.query("contact", new String[]{
                    BaseColumns._ID,
                    "pin"
            }, "IFNULL(nickname, '') LIKE ?", new String[]{"%" + mSearch + "%"}, null, null, "mode DESC, nickname"
            );

            // Also reached directly from the filter, so the list redraws with the new search
            // results.
            notifyDataSetChanged();
        }
    }

    private void startQueryConversations() {
        synchronized (TAG) {

            // The old cursor is closed before the field is replaced with the new query.
            if (mConversations != null) {
                mConversations.close();
            }

            // check whether we should do sms/mms support now
            mShowingSmsMms = mApplication.getSmsMmsSupport();

            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            // Local conversations are given the same shape as the SMS/MMS threads: timestamp is
            // aliased to date and type is fixed at 0, so both can share one cursor layout.
            String sourceSelect = "SELECT _id, timestamp AS date, 0 AS type FROM conversation ";
            // Only conversations that have a last message or an unsent draft are listed.
            String sourceWhere = "conversation.last_message_id != '' OR conversation.unsent_composed_message != ''";
            String sourceSort = "ORDER BY conversation.timestamp DESC";

            Cursor lpConversations = db.rawQuery(sourceSelect + "WHERE " + sourceWhere + " " + sourceSort, null);

            // With SMS/MMS on, the provider's threads (type 1) are merged with local conversations
            // into a SortCursor keyed on the integer date column. Both inputs are already sorted
            // newest first, and a null provider cursor leaves only the local conversations in the
            // merge.
            if (mShowingSmsMms) {
                Cursor smsMmsConversations = mContentResolver.query(SmsUtils.allThreadsUri, new String[]{BaseColumns._ID, "date",
                        "1 AS type"}, null, null, "date DESC");
                Cursor[] cArray;
                if (smsMmsConversations != null) {
                    cArray = new Cursor[]{lpConversations, smsMmsConversations};
                } else {
                    cArray = new Cursor[]{lpConversations};
                }
                mConversations = new SortCursor(cArray, "date", Cursor.FIELD_TYPE_INTEGER, false);
            } else {
                mConversations = lpConversations;
            }

            notifyDataSetChanged();
        }
    }

    private void startQuerySubscriptions() {
        synchronized (TAG) {
            if (mSubscriptions != null) {
                mSubscriptions.close();
            }

            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            // Invitations are read in full, sorted by nickname; column 2 supplies the name shown
            // in each request row.
            mSubscriptions = db.query("invitation", new String[]{
                    BaseColumns._ID,
                    "pin",
                    "nickname"
            }, "", null, null, null, "nickname"
            );

            notifyDataSetChanged();
        }
    }

    // Adapter methods
    public Cursor getChild(int groupPosition, int childPosition) {
        // Positions the group's cursor on the child row and returns that same shared cursor, or
        // null when the position is out of range, so callers must read it before anything else
        // moves it. On the chats tab an empty cursor gives null without being moved.
        return isPosForConversations(groupPosition) ? (getConversationsCount() == 0 ? null : moveTo(getConversations(), childPosition))
                : (isPosForSubscriptions(groupPosition) ? moveTo(getSubscriptions(), childPosition) : moveTo(getContacts(), childPosition));
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Reads from the cursor that getChild just positioned. For example, local conversation _id
        // 5 gives 5*2+0 = 10, and SMS thread _id 5 gives 5*2+1 = 11.
        return isPosForConversations(groupPosition) ? (getChild(groupPosition, childPosition) == null ? 0
                // Local conversations and SMS threads both number their _id from 1: the source in
                // column 2 keeps their ids apart.
                : getConversations().getLong(0) * 2 + getConversations().getInt(2))
                : (isPosForSubscriptions(groupPosition) ? getId(getSubscriptions(), childPosition) : getId(getContacts(), childPosition));
    }

    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        Cursor childCursor = getChild(groupPosition, childPosition);
        ContactListItemHolder holder;

        // A new row looks up its views once and gets its own LevelListDrawable for the status
        // icon, so setting one row's level leaves other rows unchanged.
        if (convertView == null) {
            convertView = mInflate.inflate(R.layout.contact_list_item, null);

            holder = new ContactListItemHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.contactlistphoto);
            holder.name = (TextView) convertView.findViewById(R.id.contactlistpseudo);
            holder.message = (TextView) convertView.findViewById(R.id.contactlistmsgperso);
            holder.message.setCompoundDrawablePadding(5);
            holder.icon = (LevelListDrawable) mResources.getDrawable(R.drawable.status_icon_light);
            holder.newMessages = (TextView) convertView.findViewById(R.id.new_messages);
            holder.when = (TextView) convertView.findViewById(R.id.contactlistitem_when);

            convertView.setTag(holder);
        } else {
            holder = (ContactListItemHolder) convertView.getTag();
        }

        boolean conversation = isPosForConversations(groupPosition);
        // Subscriptions are only checked off the chats tab.
        boolean subscription = conversation ? false : isPosForSubscriptions(groupPosition);

        // A row the cursor cannot reach is treated as an error rather than drawn blank.
        if (childCursor == null) {
            throw new NullPointerException("Cursor is null.");
        }

        String photo = null;

        if (conversation) {
            Conversation conv;
            // Column 2 is the source type from the conversation query: local conversations are
            // loaded by conversation id, and SMS/MMS threads by thread id.
            if (childCursor.getInt(2) == Conversation.TYPE_LPMS) { // conversations provider
                conv = Conversation.getFromConversationId(childCursor.getLong(0));
            } else { // mms/sms conversation
                conv = Conversation.getFromThreadId(childCursor.getLong(0));
            }
            if (conv == null) {
                throw new NullPointerException("Conversation is null!");
            }

            // 100 is the icon level kept when no single contact supplies a mode.
            int mode = 100;

            Contact[] participants = conv.getRecipients();

            // For zero or several recipients, the non-null nicknames are joined with "; " (A,
            // null, B gives "A; B"), and "Unknown" is shown if none are non-null. Here first
            // becomes true once a name has been appended. Photo and mode come only from a single
            // recipient.
            if (participants.length != 1) {
                boolean first = false;
                StringBuilder b = new StringBuilder();
                for (int index = 0; index < participants.length; index++) {
                    if (participants[index] != null) {
                        if (first) {
                            b.append("; ");
                        } else {
                            first = true;
                        }
                        b.append(participants[index].getNickname());
                    }
                }

                holder.name.setText(first ? b.toString() : "Unknown");
            } else if (participants[0] != null) {
                holder.name.setText(participants[0].getNickname());
                photo = participants[0].getPhoto();
                mode = participants[0].getMode();
            } else {
                holder.name.setText("Unknown");
            }

            int snippetType = conv.getSnippetType();

            CharSequence snippet;
            // Attachment snippets are shown as is. All others go through emoticon markup.
            if (snippetType == Conversation.SNIPPET_TYPE_ATTACHMENT) {
                snippet = conv.getSnippet();
            } else {
                snippet = mMarkup.applyEmoticons(conv.getSnippet());
            }
            holder.message.setText(snippet);

            // Column 1 is the merged date that the cursor is sorted by.
            holder.when.setText(LiveProfileUtils.formatTimeStampString(mActivity, childCursor.getLong(1), false));
            // A row last bound to a contact had its time view hidden, so it is shown again only in
            // that case.
            if (!holder.isConversation) {
                holder.when.setVisibility(View.VISIBLE);
            }

            // newMessagesShown records what the reused row currently shows, so the badge and bold
            // type change only when a row switches between read and unread.
            int unreadCount = conv.getUnreadCount();
            if (unreadCount != 0) {
                holder.newMessages.setText(Integer.toString(unreadCount));
                if (!holder.newMessagesShown) {
                    holder.newMessages.setVisibility(View.VISIBLE);
                    holder.message.setTypeface(null, Typeface.BOLD);
                    holder.when.setTypeface(null, Typeface.BOLD);
                    holder.newMessagesShown = true;
                }
            } else {
                if (holder.newMessagesShown) {
                    holder.newMessages.setVisibility(View.GONE);
                    holder.message.setTypeface(null, Typeface.NORMAL);
                    holder.when.setTypeface(null, Typeface.NORMAL);
                    holder.newMessagesShown = false;
                }
            }

            // set the icon in the subject line
            Drawable subjectDrawable = null;

            // for outgoing messages, show if the message is pending,
            // has been sent, has been delivered or has been read.
            if (conv.getType() == Conversation.TYPE_LPMS) {
                // A delivery-state icon is shown only for LPMS conversations with a message or an
                // attachment snippet. Status -1 and unknown values show none.
                if ((conv.getSnippetType() == Conversation.SNIPPET_TYPE_MESSAGE) || (conv.getSnippetType() == Conversation.SNIPPET_TYPE_ATTACHMENT)) {
                    switch (conv.getSnippetStatus()) {
                        case -1:
                            break;
                        case 0:
                            subjectDrawable = mResources.getDrawable(R.drawable.chat_message_pending);
                            break;
                        case 1:
                            subjectDrawable = mResources.getDrawable(R.drawable.chat_message_sent);
                            break;
                        case 2:
                            subjectDrawable = mResources.getDrawable(R.drawable.chat_message_delivered);
                            break;
                        case 3:
                            subjectDrawable = mResources.getDrawable(R.drawable.chat_message_read);
                            break;
                        default:
                            break;
                    }
                }
            }

            holder.message.setCompoundDrawablesWithIntrinsicBounds(subjectDrawable, null, null, null);

            // Local conversations show the contact's status icon at the recipient's mode; SMS/MMS
            // threads show the message icon.
            if (conv.getType() == Conversation.TYPE_LPMS) {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(holder.icon, null, null, null);
                holder.icon.setLevel(mode);
            } else {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(mSmsIcon, null, null, null);
            }

            // Marks the row as showing a snippet, so a later contact bind knows to undo the
            // conversation styling.
            holder.isConversation = true;
        } else {
            int mode = 100;
            String name, status;

            if (subscription) {
                // Request rows take the nickname from column 2 and keep icon level 100.
                name = childCursor.getString(2);
                status = name + " would like to add you as a friend.";
            } else {
                // Column 1 is the pin; the contact supplies name, mode, status and photo, and an
                // empty status falls back to the text for the mode.
                Contact newContact = Contact.get(childCursor.getString(1), true);

                name = newContact.getNickname();
                mode = newContact.getMode();
                status = newContact.getStatus();
                photo = newContact.getPhoto();

                if (TextUtils.isEmpty(status)) {
                    status = Status.toString(mode);
                }
            }

            holder.name.setText(name);

            // Undoes what a previous conversation bind left on this reused row: the subject icon,
            // the time view and the unread badge with bold type.
            if (holder.isConversation) {
                holder.message.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.when.setVisibility(View.GONE);
                if (holder.newMessagesShown) {
                    holder.newMessages.setVisibility(View.GONE);
                    holder.message.setTypeface(null, Typeface.NORMAL);
                    holder.when.setTypeface(null, Typeface.NORMAL);
                    holder.newMessagesShown = false;
                }
            }

            holder.name.setCompoundDrawablesWithIntrinsicBounds(holder.icon, null, null, null);
            holder.icon.setLevel(mode);
            holder.message.setText(status);
            holder.isConversation = false;
        }

        // A photo value that starts with a digit is dropped, so the default photo is shown
        // instead. Null and empty values are passed on as they are.
        if (!TextUtils.isEmpty(photo) && Character.isDigit(photo.charAt(0))) {
            photo = null;
        }
        ThumbnailUtils.handleThumbnailView(mActivity, holder.photo, photo, R.drawable.photo_default);

        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        // Each count is 0 for the tab it does not belong to, so only the current tab's cursor is
        // queried.
        return isPosForConversations(groupPosition) ? getConversationsCount() : (isPosForSubscriptions(groupPosition) ? getSubscriptionsCount()
                : getContactsCount());
    }

    public String getGroup(int groupPosition) {
        if (isPosForConversations(groupPosition)) {
            return null;
        } else if (isPosForSubscriptions(groupPosition)) {
            return null;
        } else {
            return null;

        }
    }

    public int getGroupCount() {
        // One group on the chats tab. On the contacts tab there are two groups (Requests, then
        // Contacts) while invitations exist, otherwise one.
        return mConversationsTab ? 1 : (getSubscriptionsCount() != 0 ? 2 : 1);
    }

    public long getGroupId(int groupPosition) {
        // Ids are fixed per kind of group (0 requests, 1 chats, 2 contacts), so they stay stable
        // when the Requests group appears or goes away.
        return isPosForSubscriptions(groupPosition) ? 0 : (isPosForConversations(groupPosition) ? 1 : 2);
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        TextView groupText;

        if (convertView == null) {
            groupText = (TextView) mInflate.inflate(R.layout.list_header, null);
            groupText.setCompoundDrawablePadding(6);
        } else {
            groupText = (TextView) convertView;
        }

        // Both icons are loaded once, when the first header is drawn.
        if (iconExpanded == null || iconContracted == null) {
            iconExpanded = mResources.getDrawable(R.drawable.friendslist_header_icon_expanded);
            iconContracted = mResources.getDrawable(R.drawable.friendslist_header_icon_contracted);
        }

        String groupName = "Contacts";

        if (isPosForConversations(groupPosition)) {
            groupName = "Chats";
        } else if (isPosForSubscriptions(groupPosition)) {
            groupName = "Requests";
        }

        // For example, three pending invitations give the header "Requests (3)".
        groupText.setText(groupName + " (" + getChildrenCount(groupPosition) + ")");
        groupText.setCompoundDrawablesWithIntrinsicBounds((isExpanded) ? iconExpanded
                : iconContracted, null, null, null);

        return groupText;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return !isPosForSubscriptions(groupPosition) || getSubscriptionsCount() != 0;
    }

    public boolean hasStableIds() {
        // Child ids come from row _ids (doubled and tagged for conversations) and group ids are
        // fixed per kind, which is what lets this return true.
        return true;
    }

    // LiveProfile methods
    private synchronized Cursor getConversations() {
        // The first access runs the query; later accesses reuse the cursor until it is replaced or
        // closed.
        if (mConversations == null) {
            startQueryConversations();
        }
        return mConversations;
    }

    private int getConversationsCount() {
        // Off the chats tab this returns 0 without touching the cursor, so the conversation query
        // is not run for the contacts tab.
        if (!mConversationsTab) {
            return 0;
        }

        Cursor cursor = getConversations();
        return cursor == null ? 0 : cursor.getCount();
    }

    public void requeryConversations() {
        runRequery(REQUERY_CONVERSATIONS);
    }

    private synchronized Cursor getSubscriptions() {
        if (mSubscriptions == null) {
            startQuerySubscriptions();
        }

        return mSubscriptions;
    }

    private int getSubscriptionsCount() {
        // On the chats tab this returns 0 without touching the cursor, so no invitation query runs
        // there.
        if (mConversationsTab) {
            return 0;
        }

        Cursor cursor = getSubscriptions();
        return cursor == null ? 0 : cursor.getCount();
    }

    public void requerySubscriptions() {
        runRequery(REQUERY_SUBSCRIPTIONS);
    }

    private synchronized Cursor getContacts() {
        if (mContacts == null) {
            startQueryContacts();
        }

        return mContacts;
    }

    public int getContactsCount() {
        if (mConversationsTab) {
            return 0;
        }

        Cursor cursor = getContacts();
        return cursor == null ? 0 : cursor.getCount();
    }

    public void requeryContacts() {
        runRequery(REQUERY_CONTACTS);
    }

    public boolean isPosForConversations(int groupPosition) {
        // The position is ignored: on the chats tab the only group is Chats.
        return mConversationsTab;
    }

    public boolean isPosForSubscriptions(int groupPosition) {
        // Group 0 is Requests only on the contacts tab and only while invitations exist; the
        // invitation query runs on first use.
        return mConversationsTab ? false : (groupPosition == 0 && getSubscriptionsCount() != 0);
    }

    private Cursor moveTo(Cursor cursor, int position) {
        // Returns the same cursor object, now on the requested row.
        return cursor.moveToPosition(position) ? cursor : null;
    }

    /**
     * Reads column 0, the row's _id. Returns 0 when the position is out of range.
     */
    private long getId(Cursor cursor, int position) {
        return cursor.moveToPosition(position) ? cursor.getLong(0) : 0;
    }

    /**
     * Each cursor is closed and set to null, so any later access queries it again instead of using
     * a closed cursor. The requery thread is stopped.
     */
    public void shutdown() {
        mPresenceRateLimiter.mWorkerThread.interrupt();
        if (mSubscriptions != null) {
            mSubscriptions.close();
            mSubscriptions = null;
        }
        if (mConversations != null) {
            mConversations.close();
            mConversations = null;
        }
        if (mContacts != null) {
            mContacts.close();
            mContacts = null;
        }
    }

    /**
     * The search is applied in publishResults, which Filter calls on the UI thread;
     * performFiltering does no work of its own.
     */
    private Filter mFilter = new Filter() {

        protected FilterResults performFiltering(CharSequence prefix) {
            return null;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null constraint resets the search to the empty string.
            mSearch = (constraint == null) ? "" : constraint.toString();
            startQueryContacts();
        }
    };

    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Work is posted to the activity's UI thread, so listener callbacks and the rate limiter's
     * worker reach the cursors only through this method. Only cursors that already exist are
     * requeried; missing ones are left for the lazy getters to create.
     */
    public void runRequery(final int which) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                public void run() {
                    synchronized (TAG) {
                        boolean requeried = false;
                        switch (which) {
                            case REQUERY_ALL:
                                if (mSubscriptions != null) {
                                    mSubscriptions.requery();
                                    requeried = true;
                                }

                                if (mConversations != null) {

                                    // check to see if we need to start query again to get the new sms/mms
                                    // provider values
                                    if (mShowingSmsMms != mApplication.getSmsMmsSupport()) {
                                        // Rebuilding replaces the merged cursor with one that
                                        // includes or drops the SMS/MMS source;
                                        // startQueryConversations also notifies on its own.
                                        startQueryConversations();
                                    } else {
                                        mConversations.requery();
                                    }

                                    requeried = true;
                                }

                                if (mContacts != null) {
                                    mContacts.requery();
                                    requeried = true;
                                }
                                break;
                            case REQUERY_SUBSCRIPTIONS:
                                if (mSubscriptions != null) {
                                    mSubscriptions.requery();
                                    requeried = true;
                                }
                                break;
                            case REQUERY_CONVERSATIONS:
                                if (mConversations != null) {
                                    // check to see if we need to start query
                                    // again to get the new sms/mms
                                    // provider values
                                    if (mShowingSmsMms != mApplication.getSmsMmsSupport()) {
                                        startQueryConversations();
                                    } else {
                                        mConversations.requery();
                                    }

                                    requeried = true;
                                }
                                break;
                            case REQUERY_CONTACTS:
                                if (mContacts != null) {
                                    mContacts.requery();
                                    requeried = true;
                                }
                                break;
                            default:
                                break;
                        }

                        // The list is notified only when some cursor was refreshed; if none
                        // existed yet, there is nothing to redraw.
                        if (requeried) {
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Cached child-row views stored as the row's tag, plus flags recording how the reused row was
     * last styled.
     */
    public class ContactListItemHolder {

        ImageView photo;
        TextView name;
        TextView message;
        TextView when;

        TextView newMessages;

        /**
         * Status icon owned by this row, whose level is set to the contact's mode.
         */
        LevelListDrawable icon;

        // if isConversation is true it means that message is showing the snippet instead of status
        boolean isConversation = false;
        /**
         * True while the unread badge is visible and the snippet and time are shown in bold.
         */
        boolean newMessagesShown = false;
    }
}
