/*
 * Shows one chat conversation: a message list filled from a conversation's cursor, an input field
 * with send and add buttons, and an offline warning. The host activity calls bindChat to attach a
 * chat and conversation, then forwards onResume, onPause and onDestroy. Each query result is
 * wrapped in DeltaCursor, which adds a computed "delta" column (milliseconds since the previous
 * row) and remaps SMS/MMS box ids in column 1 to message types. MessageAdapter reads that cursor
 * to decide when to show timestamps and which photo to show. Typing drives chat-state
 * notifications (composing, paused, active), which are sent to the IChat on background threads.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.im.app.Markup;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.database.Conversation;
import com.gardelix.android.service.IChat;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.service.Message;
import com.gardelix.android.utils.ThumbnailUtils;

import java.util.Date;

import org.jivesoftware.smackx.ChatState;

/**
 * Custom layout; the child views it looks up in onFinishInflate must exist in the inflated XML.
 */
public class ChatView extends LinearLayout implements View.OnKeyListener {
    private static final String TAG = ChatView.class.getSimpleName();
    
    /**
     * The view's context is cast to Activity and its application to LiveProfile, so inflating this
     * view anywhere else throws ClassCastException.
     */
    private final Activity mActivity;
    private final LiveProfile mApplication;
    private TextView mWarning;
    private ListView mMessagesListView;
    private EditText mInputField;
    private Button mSendButton;
    private Button mAddButton;
    /**
     * Built with a null cursor; it receives a DeltaCursor and resolves its column indexes only
     * when a query runs.
     */
    private MessageAdapter mMessageAdapter;
    /**
     * Created on the constructing thread, so the delayed paused-state callback runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the raw conversation cursor, not the DeltaCursor wrapper; the long-click listener
     * reads positions from it directly.
     */
    private Cursor mMessageCursor;
    private Conversation mConversation = null;
    /**
     * Last state passed to sendState, so composing is sent only when typing starts, not on every
     * keystroke.
     */
    private ChatState mUserState = ChatState.active;
    private IChat mChat;
    /**
     * Photo URIs double as thumbnail request keys; handlers accept a bitmap only when its key
     * still matches the current URI.
     */
    private String mPhoto = null;
    private String mUserPhoto = null;
    /**
     * Stay null until the thumbnail loader calls back, so rows bound before then get a null photo.
     */
    private Bitmap mPhotoBitmap = null;
    private Bitmap mUserPhotoBitmap = null;
    private Markup mMarkup;
    
    /**
     * Both constructors funnel here; the Markup instance is shared by every bound message row.
     */
    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = (Activity)context;
        mMarkup = new Markup(context.getResources());
        mApplication = (LiveProfile)mActivity.getApplication();
    }
    
    public ChatView(Context context) {
        this(context, null);
    }
    
    @Override
    protected void onFinishInflate() {
        // The adapter exists before the list so setAdapter can run immediately; no cursor is
        // attached until bindChat queries messages.
        mMessageAdapter = new MessageAdapter(mActivity, null);
        mMessagesListView = (ListView)findViewById(R.id.chat_messages);
        mMessagesListView.setAdapter(mMessageAdapter);
        mMessagesListView.setOnItemLongClickListener(mMessageLongClickListener);
        
        mAddButton = (Button)findViewById(R.id.chat_add);
        // The add button just opens the activity's options menu, which requires the host to be a
        // ChatActivity.
        mAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ChatActivity)mActivity).openOptionsMenu();
            }
        });
        
        mInputField = (EditText)findViewById(R.id.chat_input);
        mInputField.setOnKeyListener(this);
        // Keeps the send button enabled only while there is text and turns typing into chat-state
        // changes.
        TextWatcher textWatcher = new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field resets the state to active, but only once a chat is bound;
                // composing is sent only on the transition from another state.
                if (s.length() == 0) { 
                    mSendButton.setEnabled(false);
                    if (mChat != null) {
                        sendState(ChatState.active);
                    }
                } else {
                    mSendButton.setEnabled(true);
                    if (mUserState != ChatState.composing) {
                        sendState(ChatState.composing);
                    }
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {}
            
        };
        mInputField.addTextChangedListener(textWatcher);
        
        mSendButton = (Button)findViewById(R.id.chat_send_message);
        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        
        // Removing the divider and its height lets consecutive message rows sit flush.
        mMessagesListView.setDivider(null);
        mMessagesListView.setDividerHeight(0);
    }
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    sendMessage();
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Attaches a chat and conversation, starts the contact photo load, saves the previous
     * conversation's draft, queries messages and restores any draft into the input field.
     */
    public void bindChat(IChat chat, Conversation conversation) {
        mChat = chat;
        
        Contact[] contacts = conversation.getRecipients();
        // Only a one-to-one conversation with a known contact shows the contact's photo. Group or
        // empty recipient lists, and unknown contacts or ones with no photo, fall back to the
        // default resource URI.
        if (contacts.length == 1 && contacts[0] != null) {
            mPhoto = contacts[0].getPhoto();
        } else {
            mPhoto = null;
        }
        if (TextUtils.isEmpty(mPhoto)) {
            mPhoto = "android.resource://com.gardelix.android/2130837620";
        }
        
        // The key string built here must match the one mPhotoHandler rebuilds from mPhoto, or the
        // loaded bitmap is dropped.
        ThumbnailUtils.getThumbnail(mActivity,
                                    mPhoto + ":uphoto:43",
                                    Uri.parse(mPhoto),
                                    43,
                                    43,
                                    10.0f,
                                    mPhotoHandler);
        
        // Compares references, so binding a different object for the same conversation still
        // counts as a change and forces a fresh query.
        boolean changed = (mConversation != conversation);
        
        if (changed) {
            if (mConversation != null) {
                // The draft is saved before mConversation is replaced, so the text goes to the
                // conversation it was typed in.
                mConversation.setDraft(mInputField.getText().toString());
            }

            // Reset the chat state before switching conversations.
            sendState(ChatState.active);

            mConversation = conversation;
            // A new conversation needs a new cursor, so requery is false and the old cursor is
            // closed and replaced.
            runMessageQuery(false);
        } else {
            mConversation = conversation;
            // Same conversation: the existing cursor is requeried in place, or a new one is made
            // if none exists yet.
            runMessageQuery(true);
        }
        
        // Snippet type 1 holds a saved draft.
        if (mConversation.getSnippetType() == Conversation.SNIPPET_TYPE_DRAFT) {
            String snippet = mConversation.getSnippet();
            
            mInputField.setText(snippet);
            // Places the caret after the restored draft so typing continues at its end.
            mInputField.setSelection(snippet.length());
        } else {
            mInputField.setText("");
        }
        
        mInputField.requestFocus();
    }
    
    /**
     * Sets the user's own photo for outgoing rows, with the same default URI and key scheme as the
     * contact photo.
     */
    public void updateUserPhoto(String photoURI) {
        mUserPhoto = photoURI;
        if (TextUtils.isEmpty(mUserPhoto)) {
            mUserPhoto = "android.resource://com.gardelix.android/2130837620";
        }
        
        ThumbnailUtils.getThumbnail(mActivity,
                mUserPhoto + ":uphoto:43",
                Uri.parse(mUserPhoto),
                43,
                43,
                10.0f,
                mUserPhotoHandler);
    }
    
    /**
     * Re-syncs the send button with the field and requeries only if bindChat has already created a
     * cursor; the service argument is not used here.
     */
    public void onResume(LiveProfileService service) {
        mSendButton.setEnabled(mInputField.getText().length() > 0);

        if (mMessageCursor != null) {
            runMessageQuery(true);
        }
    }
    
    /**
     * Saves the draft and drops the composing state so the other side doesn't see typing while the
     * view is hidden.
     */
    public void onPause() {
        if (mConversation != null) {
            mConversation.setDraft(mInputField.getText().toString());
        }
        
        // Leave the chat in the active state when paused.
        sendState(ChatState.active);
        
        closeSoftKeyboard();
    }
    
    /**
     * Closes only the raw cursor; closing it also closes the wrapper, since DeltaCursor delegates
     * close.
     */
    public void onDestroy() {
        if (mMessageCursor != null) {
            mMessageCursor.close();
        }
    }
    
    /**
     * The warning view is looked up once and cached; a conversation of type TYPE_SMSMMS, or no
     * bound conversation, always hides it.
     */
    public void setIsUserOffline(boolean offline, String nickname) {
        if (mWarning == null) {
            mWarning = (TextView)findViewById(R.id.warning);
        }

        if (offline && (mConversation != null) && (mConversation.getType() != Conversation.TYPE_SMSMMS)) {
            mWarning.setText(nickname + " is offline. Messages you send will be delivered when "
                             + nickname + " comes online.");
            mWarning.setVisibility(TextView.VISIBLE);
        } else {
            mWarning.setVisibility(TextView.GONE);
        }
    }
    
    /**
     * Deactivates rather than closes the previous cursor, then queries on the calling thread,
     * unlike runMessageQuery; mConversation must already be set.
     */
    public void startMessageQuery() {
        if (mMessageCursor != null) {
            mMessageCursor.deactivate();
        }
        mMessageCursor = mConversation.queryMessages();
        mMessageAdapter.changeCursor(new DeltaCursor(mMessageCursor));
    }
    
    /**
     * Requeries the current cursor; it does nothing before the first query.
     */
    public void requeryMessageCursor() {
        if (mMessageCursor != null) {
            runMessageQuery(true);
        }
    }
    
    /**
     * Send the user's chat state (composing, paused, etc.).
     */
    private void sendState(final ChatState state) {
        // The state is recorded before any network work, so the composing-only-on-transition check
        // in the text watcher sees it at once.
        mUserState = state;
        
        if (state == ChatState.composing) {
            // Fall back to paused after 15 seconds without typing
            mHandler.postDelayed(mUserStateCallback, 15 * 1000);
        } else {
            mHandler.removeCallbacks(mUserStateCallback);
        }
        
        if (mChat != null) {
            // The send goes to a new thread per call so the remote call stays off the UI thread;
            // the field reads of mChat happen on that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mChat.sendState(state.toString());
                }
            }).start();
        }
    }
    
    /**
     * Fires 15 seconds after composing began; sendState(paused) then removes any remaining pending
     * copies of this runnable.
     */
    private Runnable mUserStateCallback = new Runnable() {
        @Override
        public void run() {
            mUserState = ChatState.paused;
            sendState(ChatState.paused);
        }
    };
    
    private ThumbnailUtils.ThumbnailListener mUserPhotoHandler = new ThumbnailUtils.ThumbnailListener() {
        @Override
        public void onComplete(final Bitmap b, final String file) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops a result for an older URI when updateUserPhoto was called again
                        // before this load finished.
                        if(file.equals(mUserPhoto + ":uphoto:43")) {
                            mUserPhotoBitmap = b;
                            
                            mMessageAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };
    
    private ThumbnailUtils.ThumbnailListener mPhotoHandler = new ThumbnailUtils.ThumbnailListener() {
        @Override
        public void onComplete(final Bitmap b, final String file) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same stale-result check as the user photo, keyed on the contact photo
                        // URI set by bindChat.
                        if(file.equals(mPhoto + ":uphoto:43")) {
                            mPhotoBitmap = b;
                            
                            mMessageAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };
    
    /**
     * Whitespace-only input is ignored. Sending needs a bound chat and a known first recipient.
     * After sending, the field is cleared and the list requeried so the new message appears.
     */
    private void sendMessage() {
        String body = mInputField.getText().toString();
        
        if (!TextUtils.isEmpty(body.trim())) {
            if (mChat != null && mConversation.getRecipients()[0] != null) {
                // Only the first recipient's JID is addressed, and only a known one.
                Message message = new Message(mConversation.getRecipients()[0].getJid(), 1);
                message.setBody(body);
                message.setThread(Long.toString(mConversation.getThreadId()));
                mChat.sendMessage(message);
                mInputField.setText("");
                mInputField.requestFocus();
                
                // Requery the messages.
                runMessageQuery(true);
            }
            
            // Hides the keyboard whenever the body is non-blank and the setting is on, even if the
            // message was not sent.
            if(mApplication.autoHideKeyboardInChat()) {
                closeSoftKeyboard();
            }
        }
    }
    
    /**
     * Hiding uses the input field's window token, so it works only while the field is attached to
     * a window.
     */
    private void closeSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputField.getWindowToken(), 0);
    }
    
    /**
     * Binds DeltaCursor rows to MessageView items. Column indexes are cached for each new cursor;
     * -1 marks columns this conversation type doesn't have.
     */
    private class MessageAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        
        private int mBodyColumn;
        private int mTimestampColumn;
        private int mStatusColumn;
        private int mTypeColumn;
        private int mDeltaColumn;
        
        /**
         * -1 means the column is absent; bindView skips reading it and keeps the defaults.
         */
        private int mPacketIDColumn = -1;
        private int mAttachmentRefColumn = -1;
        private int mAttachmentTypeColumn = -1;
        private int mAttachmentStatusColumn = -1;
        private int mAttachmentFilesizeColumn = -1;
        private int mAttachmentDurationColumn = -1;
        private int mAttachmentNameColumn = -1;
        private int mAttachmentLocalFileColumn = -1;
        
        public MessageAdapter(Activity context, Cursor cursor) {
            super(context, cursor, false);
            
            mInflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            // The shown caller passes null, so indexes are first resolved in changeCursor.
            if (cursor != null) {
                resolveColumnIndex(cursor);
            }
        }
        
        private void resolveColumnIndex(Cursor cursor) {
            // On a DeltaCursor, "timestamp" and "type" resolve to fixed indexes 4 and 1 and
            // "delta" to the appended column.
            mBodyColumn = cursor.getColumnIndexOrThrow("body");
            mTimestampColumn = cursor.getColumnIndexOrThrow("timestamp");
            mStatusColumn = cursor.getColumnIndexOrThrow("status");
            mTypeColumn = cursor.getColumnIndexOrThrow("type");
            mDeltaColumn = cursor.getColumnIndexOrThrow("delta");
            
            // Only type 0 conversations carry packet ids and attachments.
            if(mConversation.getType() == Conversation.TYPE_LPMS) {
                mPacketIDColumn = cursor.getColumnIndexOrThrow("packet_id");
                mAttachmentRefColumn = cursor.getColumnIndexOrThrow("attachment_ref");
                mAttachmentTypeColumn = cursor.getColumnIndexOrThrow("attachment_type");
                mAttachmentStatusColumn = cursor.getColumnIndexOrThrow("attachment_status");
                mAttachmentFilesizeColumn = cursor.getColumnIndexOrThrow("attachment_filesize");
                mAttachmentDurationColumn = cursor.getColumnIndexOrThrow("attachment_duration");
                mAttachmentNameColumn = cursor.getColumnIndexOrThrow("attachment_name");
                mAttachmentLocalFileColumn = cursor.getColumnIndexOrThrow("attachment_local_file");
            } else {
                mPacketIDColumn = mAttachmentRefColumn = -1;
            }
        }
        
        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            if (cursor != null) {
                resolveColumnIndex(cursor);
            }
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are always inflated from chat_message_item and cast to MessageView in bindView,
            // so that layout's root must be a MessageView.
            return mInflater.inflate(R.layout.chat_message_item, parent, false);
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MessageView chatMsgView = (MessageView)view;
            
            // Reading column 1 through DeltaCursor returns the remapped type for SMS/MMS rows
            // rather than the raw column value.
            int type = cursor.getInt(mTypeColumn);
            int status = cursor.getInt(mStatusColumn);
            long delta = cursor.getLong(mDeltaColumn);
            
            boolean showTimestamp;
            // Timestamps group messages: one is shown for the first row and for any row more than
            // two minutes after the one before. Example: rows at 10:00:00 and 10:01:30 give a
            // delta of 90000 ms, not above 120000, so the second row has no time.
            if(cursor.getPosition() == 0){
                // always show time for the first message
                showTimestamp = true;
            } else if(delta > 2 * DateUtils.MINUTE_IN_MILLIS) {
                showTimestamp = true;
            } else {
                showTimestamp = false;
            }
            
            Date timestamp = null;
            if(showTimestamp) {
                // Only read when shown; otherwise bind receives a null Date.
                timestamp = new Date(cursor.getLong(mTimestampColumn));
            }
            
            String packet_id = null;
            if(mPacketIDColumn != -1) {
                packet_id = cursor.getString(mPacketIDColumn);
            }
            
            String attachment_ref = null;
            int attachment_type = 0;
            int attachment_status = 0;
            int attachment_filesize = 0;
            int attachment_duration = 0;
            String attachment_name = null;
            String attachment_local_file = null;
            // All attachment fields depend on the ref column alone, so they are read together only
            // when that index was resolved.
            if(mAttachmentRefColumn != -1) {
                attachment_ref = cursor.getString(mAttachmentRefColumn);
                attachment_type = cursor.getInt(mAttachmentTypeColumn);
                attachment_status = cursor.getInt(mAttachmentStatusColumn);
                attachment_filesize = cursor.getInt(mAttachmentFilesizeColumn);
                attachment_duration = cursor.getInt(mAttachmentDurationColumn);
                attachment_name = cursor.getString(mAttachmentNameColumn);
                attachment_local_file = cursor.getString(mAttachmentLocalFileColumn);
            }
            
            // Rows of type 1 get the user's photo and all other rows get the contact's; either may
            // still be null while its thumbnail loads.
            chatMsgView.bind(cursor.getPosition(),
                             packet_id,
                             cursor.getString(mBodyColumn),
                             (type == 1) ? mUserPhotoBitmap : mPhotoBitmap,
                             timestamp,
                             status,
                             type,
                             attachment_ref,
                             attachment_type,
                             attachment_status,
                             attachment_filesize,
                             attachment_duration,
                             attachment_name,
                             attachment_local_file,
                             mMarkup);
        }
    }
    
    /**
     * Runs on the UI thread because it changes the adapter's cursor. With requery and an existing
     * cursor, the cursor is refreshed in place; otherwise any old cursor is closed and a new
     * DeltaCursor is installed.
     */
    private void runMessageQuery(final boolean requery) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMessageCursor != null && requery) {
                    mMessageCursor.requery();
                } else {
                    if (mMessageCursor != null) {
                        mMessageCursor.close();
                    }
                    mMessageCursor = mConversation.queryMessages();
                    mMessageAdapter.changeCursor(new DeltaCursor(mMessageCursor));
                }
            }
        });
    }
    
    /**
     * The list position is applied to the raw cursor, which has the same row order as the wrapper
     * the adapter shows.
     */
    private AdapterView.OnItemLongClickListener mMessageLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            if (mMessageCursor.moveToPosition(position)) {
                final String message = mMessageCursor.getString(mMessageCursor.getColumnIndexOrThrow("body"));

                // A single-item dialog; choosing it copies the body and confirms with a toast
                // showing the copied text.
                CharSequence[] options = { "Copy message text" };
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("Message options");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(message);

                        Toast.makeText(mActivity, "Successfully copied '" + message + "' to your clipboard.", Toast.LENGTH_SHORT).show();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // Returns false, so the long press is not reported as consumed even when the dialog
            // opens.
            return false;
        }
    };
    
    /**
     * Wraps a message cursor, forwards almost everything to it and adds a synthetic last column,
     * "delta", computed from the timestamp at index 4 of the current and previous rows.
     */
    public static class DeltaCursor implements Cursor {
        static final String DELTA_COLUMN_NAME = "delta";

        private Cursor mInnerCursor;
        private String[] mColumnNames;
        private int mDateColumn = -1;
        private int mDeltaColumn = -1;

        DeltaCursor(Cursor inner) {
            mInnerCursor = inner;

            // The names array is one longer than the inner one. Example: 8 inner columns give
            // delta index 8 and getColumnCount 9.
            String[] columns = inner.getColumnNames();
            int count = columns.length;
            mColumnNames = new String[count + 1];
            System.arraycopy(columns, 0, mColumnNames, 0, count);
            
            // The timestamp column index is fixed.
            mDateColumn = 4;
            
            // The delta column is appended after the inner columns.
            mDeltaColumn = count;
            mColumnNames[mDeltaColumn] = DELTA_COLUMN_NAME;
        }

        // begin override methods from the Cursor interface
        public int getCount() {
            return mInnerCursor.getCount();
        }

        public int getPosition() {
            return mInnerCursor.getPosition();
        }

        public boolean move(int offset) {
            return mInnerCursor.move(offset);
        }

        public boolean moveToPosition(int position) {
            return mInnerCursor.moveToPosition(position);
        }

        public boolean moveToFirst() {
            return mInnerCursor.moveToFirst();
        }

        public boolean moveToLast() {
            return mInnerCursor.moveToLast();
        }

        public boolean moveToNext() {
            return mInnerCursor.moveToNext();
        }

        public boolean moveToPrevious() {
            return mInnerCursor.moveToPrevious();
        }

        public boolean isFirst() {
            return mInnerCursor.isFirst();
        }

        public boolean isLast() {
            return mInnerCursor.isLast();
        }

        public boolean isBeforeFirst() {
            return mInnerCursor.isBeforeFirst();
        }

        public boolean isAfterLast() {
            return mInnerCursor.isAfterLast();
        }

        /**
         * Only "delta" is intercepted here; "timestamp" and "type" go to the inner cursor, unlike
         * in getColumnIndexOrThrow.
         */
        public int getColumnIndex(String columnName) {
            if (DELTA_COLUMN_NAME.equals(columnName)) {
                return mDeltaColumn;
            }
            return mInnerCursor.getColumnIndex(columnName);
        }

        /**
         * Besides "delta", the names "timestamp" and "type" resolve to fixed indexes 4 and 1
         * whatever the inner cursor's layout.
         */
        public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
            if (DELTA_COLUMN_NAME.equals(columnName)) {
                return mDeltaColumn;
            }
            if ("timestamp".equals(columnName)) {
                return 4;
            }
            if ("type".equals(columnName)) {
                return 1;
            }

            return mInnerCursor.getColumnIndexOrThrow(columnName);
        }

        public String getColumnName(int columnIndex) {
            if (columnIndex == mDeltaColumn) {
                return DELTA_COLUMN_NAME;
            }
            return mInnerCursor.getColumnName(columnIndex);
        }

        public int getColumnCount() {
            return mInnerCursor.getColumnCount() + 1;
        }

        public void deactivate() {
            mInnerCursor.deactivate();
        }

        /**
         * Requery refreshes only the inner cursor; delta needs no cache because it is computed on
         * each read.
         */
        public boolean requery() {
            return mInnerCursor.requery();
        }

        public void close() {
            mInnerCursor.close();
        }

        public boolean isClosed() {
            return mInnerCursor.isClosed();
        }

        public void registerContentObserver(ContentObserver observer) {
            mInnerCursor.registerContentObserver(observer);
        }

        public void unregisterContentObserver(ContentObserver observer) {
            mInnerCursor.unregisterContentObserver(observer);
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            mInnerCursor.registerDataSetObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            mInnerCursor.unregisterDataSetObserver(observer);
        }

        public void setNotificationUri(ContentResolver cr, Uri uri) {
            mInnerCursor.setNotificationUri(cr, uri);
        }

        public boolean getWantsAllOnMoveCalls() {
            return mInnerCursor.getWantsAllOnMoveCalls();
        }

        public Bundle getExtras() {
            return mInnerCursor.getExtras();
        }

        public Bundle respond(Bundle extras) {
            return mInnerCursor.respond(extras);
        }

        public void setExtras(Bundle extras) {
            mInnerCursor.setExtras(extras);
        }

        public Uri getNotificationUri() {
            return mInnerCursor.getNotificationUri();
        }

        /**
         * The delta column reports FIELD_TYPE_INTEGER, matching the long it is computed as.
         */
        public int getType(int column) {
            if (column == mDeltaColumn) {
                return FIELD_TYPE_INTEGER;
            }
            return mInnerCursor.getType(column);
        }

        /**
         * Returns the internal array itself, so callers must not modify it.
         */
        public String[] getColumnNames() {
            return mColumnNames;
        }

        /**
         * Matches the inner cursor's bounds rule: reads are invalid before the first row (-1) or
         * past the last (count), including on an empty cursor where both are 0.
         */
        private void checkPosition() {
            final int pos = mInnerCursor.getPosition();
            final int count = mInnerCursor.getCount();

            if (-1 == pos || count == pos) {
                throw new CursorIndexOutOfBoundsException(pos, count);
            }
        }

        /**
         * Delta has no blob form, so null is returned for it.
         */
        public byte[] getBlob(int column) {
            checkPosition();
            if (column == mDeltaColumn) {
                return null;
            }
            return mInnerCursor.getBlob(column);
        }

        public String getString(int column) {
            checkPosition();
            if (column == mDeltaColumn) {
                long delta = getDeltaValue();
                return Long.toString(delta);
            }
            return mInnerCursor.getString(column);
        }

        /**
         * Reuses the caller's char array when it is long enough and replaces it otherwise;
         * sizeCopied is the digit count either way. Example: delta 90000 copies 5 chars.
         */
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            checkPosition();
            if (columnIndex == mDeltaColumn) {
                long delta = getDeltaValue();
                String deltaStr = Long.toString(delta);
                int len = deltaStr.length();
                char[] data = buffer.data;
                if (data == null || data.length < len) {
                    buffer.data = deltaStr.toCharArray();
                } else {
                    deltaStr.getChars(0, len, data, 0);
                }
                buffer.sizeCopied = deltaStr.length();
            } else {
                mInnerCursor.copyStringToBuffer(columnIndex, buffer);
            }
        }

        /**
         * The long delta is narrowed by cast, so values beyond the short range wrap.
         */
        public short getShort(int column) {
            checkPosition();
            if (column == mDeltaColumn) {
                return (short) getDeltaValue();
            }
            return mInnerCursor.getShort(column);
        }

        /**
         * Column 1 is read as a string first; for "sms" or "mms" rows the box id comes from column
         * 5 or 6 and is mapped. Boxes 2 and 4 give 1, box 1 gives 2 and any other gives 0.
         * Example: an sms row with 1 in column 5 returns 2.
         */
        public int getInt(int column) {
            checkPosition();

            int result;
            if (column == mDeltaColumn) {
                result = (int) getDeltaValue();
            } else {
                if (column == 1) {
                    // Map SMS/MMS box ids to message types.
                    String type = getString(1);
                    if (type.equals("mms") || type.equals("sms")) {
                        int boxId;
                        if (type.equals("mms")) {
                            // This recursive call takes the non-column-1 path, so it reads the
                            // inner value directly.
                            boxId = getInt(6);
                        } else {
                            boxId = getInt(5);
                        }
                        return (boxId != 2 && boxId != 4) ? (boxId == 1 ? 2 : 0) : 1;
                    }
                }
                // Other column-1 values and all other columns are read from the inner cursor
                // unchanged.
                result = mInnerCursor.getInt(column);
            }

            return result;
        }

        /**
         * getDeltaValue returns a long, so this is the one accessor that yields delta with no
         * narrowing.
         */
        public long getLong(int column) {
            checkPosition();
            if (column == mDeltaColumn) {
                return getDeltaValue();
            }
            return mInnerCursor.getLong(column);
        }

        public float getFloat(int column) {
            checkPosition();
            if (column == mDeltaColumn) {
                return getDeltaValue();
            }
            return mInnerCursor.getFloat(column);
        }

        public double getDouble(int column) {
            checkPosition();
            if (column == mDeltaColumn) {
                return getDeltaValue();
            }
            return mInnerCursor.getDouble(column);
        }

        /**
         * Delta is never null; the first row reports 0.
         */
        public boolean isNull(int column) {
            checkPosition();
            if (column == mDeltaColumn) {
                return false;
            }
            return mInnerCursor.isNull(column);
        }

        /**
         * Get the difference in time between the previous message's date and the
         * date of the message at the current position.
         *
         * @return the date diff with the previous message or 0 if this is the first
         * message.
         */
        private long getDeltaValue() {
            // Moves the inner cursor back one row and then returns it to the original position, so
            // the caller's position is restored. Example: previous timestamp 1000 and current 1600
            // give 600. At position 0 no move happens and 0 is returned.
            long delta = 0;
            int position = mInnerCursor.getPosition();
            if (position > 0) {
                mInnerCursor.moveToPosition(position - 1);
                long lastDate = mInnerCursor.getLong(mDateColumn);
                mInnerCursor.moveToPosition(position);
                long date = mInnerCursor.getLong(mDateColumn);
                delta = date - lastDate;
            }
            return delta;
        }
    }
}
