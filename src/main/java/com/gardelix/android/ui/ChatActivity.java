/*
 * Shows one conversation in a tabbed screen with a Back tab that closes the activity, a Chat tab
 * and a Profile tab, under a header with the other party's name, status and photo. Binding waits
 * for the service: onServiceConnected fetches the roster and chat manager, then resolveIntent and
 * bindChat load a Conversation, and updateConversation opens the service chat, attaches the
 * message listener and hands the chat and contact to the child views. Listener callbacks post
 * their view updates through mHandler. Picked or captured media comes back through
 * onActivityResult, is scaled or copied into local files, and is sent by a background thread. That
 * thread waits for the service, stores a pending attachment row and starts an upload whose
 * listener records success or failure.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.im.app.Markup;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.app.ServiceTabActivity;
import com.gardelix.android.database.Contact;
import com.gardelix.android.database.Conversation;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.database.SortCursor;
import com.gardelix.android.filetransfer.FileTransferListener;
import com.gardelix.android.filetransfer.FileTransferManager;
import com.gardelix.android.filetransfer.OutgoingFileTransfer;
import com.gardelix.android.service.ChatManager;
import com.gardelix.android.service.IChat;
import com.gardelix.android.service.LPRosterListener;
import com.gardelix.android.service.LpmsChat;
import com.gardelix.android.service.MessageListener;
import com.gardelix.android.service.PresenceAdapter;
import com.gardelix.android.service.RosterAdapter;
import com.gardelix.android.utils.LiveProfileUtils;
import com.gardelix.android.utils.PinUtils;
import com.gardelix.android.utils.SmsUtils;
import com.gardelix.android.utils.Status;
import com.gardelix.android.utils.ThumbnailUtils;
import com.gardelix.android.utils.UiUtils;
import com.gardelix.android.xmpp.MessageAttachment;
import com.gardelix.android.xmpp.Profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;

/**
 * This activity shows a conversation with its chat and profile tabs.
 */
public class ChatActivity extends ServiceTabActivity {
    private static final String TAG = ChatActivity.class.getSimpleName();

    // activity request codes
    private static final int REQUEST_CODE_ATTACH_IMAGE = 1;
    private static final int REQUEST_CODE_TAKE_PICTURE = 2;
    private static final int REQUEST_CODE_ATTACH_VIDEO = 3;
    private static final int REQUEST_CODE_TAKE_VIDEO = 4;
    private static final int REQUEST_CODE_ATTACH_SOUND = 5;
    private static final int REQUEST_CODE_RECORD_SOUND = 6;

    /**
     * Tab indices match the order in which onCreate adds tabs: Back, Chat, Profile. They are
     * compared against TabHost.getCurrentTab() in every lifecycle switch below.
     */
    private static final int TAB_BACK = 0;
    private static final int TAB_CHAT = 1;
    private static final int TAB_PROFILE = 2;
    private static final int TAB_PHOTOS = 3;

    /**
     * Intent actions checked by resolveIntent to pick the starting tab; any other action keeps
     * whichever tab is current.
     */
    public final static String VIEW_CHAT = "com.gardelix.android.VIEW_CHAT";
    public final static String VIEW_PROFILE = "com.gardelix.android.VIEW_PROFILE";

    // conversation object managed by service
    private IChat mChat;

    // current chat state
    private ChatState mState = ChatState.active;

    // contact UI information
    private ImageView mContactPhotoImageView;
    private TextView mContactNameTextView;
    private TextView mContactStatusMsgTextView;

    // chat input view
    private EditText mInputField;

    /**
     * Child views looked up in onCreate; switchTabs and the lifecycle methods resume the view of
     * the selected tab and pause the others.
     */
    private ChatView mChatView = null;
    private ContactView mContactView = null;
    private PhotosView mPhotosView = null;

    // used for lookup purposes within the activity
    private Conversation mConversation;
    /**
     * Filled by updateContactInfo from the conversation's recipients; for group or unknown
     * conversations they are reset to empty strings and mode 100, so mPin can be empty but is
     * non-null once a conversation has been bound.
     */
    private String mPin;
    private String mPhone;
    private String mNickname;
    private String mPhoto;
    private int mMode;
    private String mStatus;
    /**
     * Fetched on the first service connection and kept, so later reconnects reuse the same profile
     * object.
     */
    private Profile mUserProfile = null;

    // service managed objects (do not address until service is connected)
    private ChatManager mChatManager;
    private RosterAdapter mRoster;

    /**
     * Created lazily by showAddFileDialog and reused for every later file dialog.
     */
    private AttachmentTypeSelectorAdapter mAttachmentTypeSelectorAdapter;
    /**
     * Built once by showSmileyDialog and shown again on later calls, so the smiley list is
     * computed only once per activity.
     */
    private AlertDialog mSmileyDialog;
    private Markup mMarkup;

    /**
     * Inflates one tab indicator, sets its label and puts an icon to the left of the text. Only
     * the three names passed by onCreate are mapped to a drawable.
     */
    protected View prepareTabView(String tabName) {
        View view = LayoutInflater.from(this).inflate(R.layout.chat_tab, null);
        TextView tv = ((TextView)view.findViewById(R.id.tabtext));
        tv.setText(tabName);
        // get the tab images
        int tabDrawable = 0;
        // Matching ignores case, so "back" and "BACK" pick the same icon.
        if ("Back".equalsIgnoreCase(tabName)) {
             tabDrawable = R.drawable.chat_tab_back;
        } else if ("Chat".equalsIgnoreCase(tabName)) {
            tabDrawable = R.drawable.chat_tab_chat;
        } else if ("Profile".equalsIgnoreCase(tabName)) {
            tabDrawable = R.drawable.chat_tab_profile;
        }
        // set the image in the tab
        Drawable levelIcon = getResources().getDrawable(tabDrawable);
        // The first argument is the left drawable; the others stay empty, and intrinsic bounds
        // size the icon to its own dimensions.
        tv.setCompoundDrawablesWithIntrinsicBounds(levelIcon, null, null, null);
        return view;
    }
    
    /**
     * Builds views and tabs only. Nothing here touches the chat, roster or conversation, because
     * those come from the service, which onServiceConnected supplies later.
     */
    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.chat_activity);

        Resources resources = this.getResources();
        mMarkup = new Markup(resources);

        mContactNameTextView = (TextView) this.findViewById(R.id.chat_contact_name);
        mContactPhotoImageView = (ImageView) this.findViewById(R.id.chat_contact_photo);
        // Starts the header photo with no photo and the default drawable; updateContactInfo calls
        // this again with the contact's photo once a conversation is bound.
        ThumbnailUtils.handleThumbnailView(this, mContactPhotoImageView, null, R.drawable.photo_default);
        mContactStatusMsgTextView = (TextView) this.findViewById(R.id.chat_contact_status_msg);
        mInputField = (EditText) findViewById(R.id.chat_input);
        mChatView = (ChatView) findViewById(R.id.chat);
        mContactView = (ContactView) findViewById(R.id.profile);
        mPhotosView = (PhotosView) findViewById(R.id.photos);

        // create tabs for the chat services
        final TabHost mTabHost = getTabHost();
        // Every tab change runs switchTabs, which resumes the newly selected view and pauses the
        // rest.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                public void onTabChanged(String tabId) {
                    int tabSelected = mTabHost.getCurrentTab();
                    switchTabs(tabSelected);
                }
        });
        // The Back tab reuses the chat view as its content; its indicator gets its own click
        // handler below, so tapping it closes the activity.
        mTabHost.addTab(mTabHost.newTabSpec("tab1")
                .setIndicator(prepareTabView("Back")).setContent(R.id.chat));
        mTabHost.addTab(mTabHost.newTabSpec("tab2")
                .setIndicator(prepareTabView("Chat")).setContent(R.id.chat));
        mTabHost.addTab(mTabHost.newTabSpec("tab3")
                .setIndicator(prepareTabView("Profile")).setContent(R.id.profile));

        // set the default tab
        mTabHost.setCurrentTab(TAB_CHAT);

        // Setting a click listener on the indicator view replaces the one the TabWidget installed,
        // so a tap runs this handler instead of selecting the tab.
        View backView = this.getTabWidget().getChildAt(TAB_BACK);
        backView.setOnClickListener(new View.OnClickListener() {

                // switchTabs(TAB_BACK) pauses the chat and profile views, since neither index
                // equals 0, before finish() closes the screen.
                public void onClick(View arg0) {
                    // just back up
                    switchTabs(TAB_BACK);
                    finish();
                }
        });

    }

    /**
     * Each request code sets attachmentType, a URI for the local file or content, and an open
     * stream; a background thread then sends them. Results other than RESULT_OK are ignored
     * entirely.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            InputStream is = null;
            Uri attachmentUri = null;
            final int attachmentType;

            switch (requestCode) {
                case REQUEST_CODE_ATTACH_IMAGE:
                    attachmentType = MessageAttachment.TYPE_IMAGE;

                    File saved = null;
                    try {
                        // The picked image is scaled into the photos folder under a name made from
                        // the hex hash of the source URI string; a hashCode of -1 gives the name
                        // "ffffffff". Picking the same URI again writes to the same file.
                        File dir = new File(Environment.getExternalStorageDirectory(), "/liveprofile/media/LiveProfile Photos/");
                        dir.mkdirs();
                        Uri u = result.getData();
                        // Any failure while scaling or opening leaves saved null, which in turn
                        // leaves attachmentUri null and triggers the toast below.
                        saved = ThumbnailUtils.saveScaledBitmap(
                                this, u, new File(dir, Integer.toHexString(u.toString().hashCode())), 450, Integer.MAX_VALUE);
                        is = new FileInputStream(saved);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to get attachment URI...");
                    }

                    // The attachment points at the scaled local copy, not at the original content
                    // URI.
                    attachmentUri = (saved != null) ? Uri.fromFile(saved) : null;
                    break;
                // The camera was told in addAttachment to write to .tmpfile, so the result is read
                // from there; if that file is missing, attachmentUri stays null.
                case REQUEST_CODE_TAKE_PICTURE:
                    attachmentType = MessageAttachment.TYPE_IMAGE;
                    File f = new File(Environment.getExternalStorageDirectory(),
                            "/liveprofile/media/");
                    File tempImage = new File(f, ".tmpfile");
                    if(tempImage.exists()) {
                        File photos = new File(f, "LiveProfile Photos/");
                        photos.mkdirs();

                        // Finds the first unused name, counting up from 1 with four digits: if
                        // IMAG0001.jpg and IMAG0002.jpg exist, the loop stops at IMAG0003.jpg.
                        int index = 1;
                        File image;
                        do {
                            image = new File(photos, "IMAG" + String.format("%04d", index)
                                    + ".jpg");
                            index++;
                        } while (image.exists());
                        // Set before scaling so the catch can reset it to null on failure.
                        attachmentUri = Uri.fromFile(image);

                        try {
                            File scaled = ThumbnailUtils.saveScaledBitmap(
                                    this, Uri.fromFile(tempImage), image, 450, Integer.MAX_VALUE);
                            is = new FileInputStream(scaled);
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to get attachment URI...");
                            attachmentUri = null;
                        }

                        // The temporary capture is deleted whether or not scaling succeeded, so
                        // the exists check in this case only ever sees a fresh capture.
                        tempImage.delete();
                    }
                    break;
                // Picked videos are streamed straight from their content URI with no local copy;
                // if opening fails, the URI is still set but the stream stays null.
                case REQUEST_CODE_ATTACH_VIDEO:
                    attachmentType = MessageAttachment.TYPE_VIDEO;
                    attachmentUri = result.getData();
                    try {
                        is = getContentResolver().openInputStream(attachmentUri);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to get attachment URI...", e);
                    }
                    break;
                case REQUEST_CODE_TAKE_VIDEO:
                    attachmentType = MessageAttachment.TYPE_VIDEO;

                    // Recorded videos are copied into the app's video folder. The extension is
                    // taken from the last path segment starting at its final dot; for example,
                    // "clip.3gp" gives ".3gp".
                    Uri oUri = result.getData();
                    String ext = oUri.getLastPathSegment();
                    if (ext != null) {
                        int lastIndex = ext.lastIndexOf(".");
                        if (lastIndex > 0) {
                            ext = ext.substring(lastIndex);
                        }
                    }

                    File dir = new File(Environment.getExternalStorageDirectory(),
                            "/liveprofile/media/LiveProfile Videos/");
                    dir.mkdirs();
                    // The copy only happens when the folder exists after mkdirs; otherwise
                    // attachmentUri stays null and the toast is shown.
                    if (dir.exists()) {
                        int index = 1;
                        File video;
                        do {
                            video = new File(dir, "VIDE" + String.format("%04d", index) + ext);
                            index++;
                        } while (video.exists());

                        try {
                            // Copies in 8 KB chunks until read returns -1, then flushes and closes
                            // the output before reopening the copy.
                            byte[] buf = new byte[8192];
                            InputStream newIs = getContentResolver().openInputStream(oUri);
                            int len;
                            FileOutputStream os = new FileOutputStream(video);
                            while((len = newIs.read(buf)) != -1) {
                                os.write(buf, 0, len);
                            }
                            newIs.close();
                            os.flush();
                            os.close();
                            is = new FileInputStream(video);
                            attachmentUri = Uri.fromFile(video);
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to save video to file.");
                        }
                    }
                    break;
                // Both sound request codes share this path: the stream is opened from the returned
                // content URI without copying.
                case REQUEST_CODE_ATTACH_SOUND:
                case REQUEST_CODE_RECORD_SOUND:
                    attachmentType = MessageAttachment.TYPE_AUDIO;
                    attachmentUri = result.getData();
                    try {
                        is = getContentResolver().openInputStream(attachmentUri);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to get attachment URI...", e);
                    }
                    break;
                // Unknown request codes get no stream and an unknown type; attachmentUri stays
                // null, so the toast below fires.
                default:
                    is = null;
                    attachmentType = MessageAttachment.TYPE_UNKNOWN;
                    break;
            }

            // A null URI means the chosen case produced neither a local file nor a usable content
            // URI, and the user is told so here.
            if (attachmentUri == null) {
                // something went wrong
                UiUtils.showToast(ChatActivity.this, "Unable to send the specified attachment.", Toast.LENGTH_SHORT);
            }

            // The cast expects every case to yield a FileInputStream; getChannel() on it is what
            // the size check and the attachment size below rely on.
            final FileInputStream fileStream = (FileInputStream) is;
            final Uri fileUri = attachmentUri;
            // The thread polls every 100 ms until mService is set, then makes a single send
            // attempt and leaves the loop whether it succeeded or failed.
            Thread t = new Thread(new Runnable() {

                public void run() {
                    while (true) {
                        if (mService != null) {
                            String token = LiveProfile.getApplication().getInternalBetaAPIToken();

                            try {
                                // 12582912 is 12 × 1024 × 1024, matching the 12MB message. Larger
                                // files are refused: the stream is closed and no message or
                                // attachment row is stored.
                                if (fileStream.getChannel().size() > 12582912L) {
                                    UiUtils.showToast(ChatActivity.this, "You cannot send files over 12MB.", Toast.LENGTH_SHORT);
                                    fileStream.close();
                                } else {
                                    // The chat is looked up afresh through the service connection
                                    // by the JID built from mPin, rather than taken from mChat.
                                    final LpmsChat chat = (LpmsChat) mService.getConnection()
                                            .getChatManager().getUserChat(PinUtils.createJidFromPin(mPin));

                                    // The random packet ID ties together the stored message, the
                                    // registry entry in FileTransferManager and every later status
                                    // update for this attachment.
                                    final String packetID = LiveProfileUtils.randomBase64UUID();

                                    // create an entry for the message
                                    Contact c = chat.getParticipant();
                                    // The message row is addressed to the participant's JID and
                                    // stored together with its attachment before the upload
                                    // starts, so the chat can list it while it is pending.
                                    com.gardelix.android.service.Message msg = new
                                            com.gardelix.android.service.Message(c.getJid(), 1);
                                    msg.setStatus(1);
                                    msg.setPacketID(packetID);

                                    // create an entry for the attachment and insert a reference to the message ID
                                    MessageAttachment attachment = new MessageAttachment();
                                    attachment.setName(fileUri.getLastPathSegment());
                                    // Only files at or under 12582912 bytes reach this line, so
                                    // the int cast cannot overflow.
                                    attachment.setSize((int) fileStream.getChannel().size());
                                    attachment.setType(attachmentType);
                                    // The stored local file is the URI string chosen above: a file
                                    // URI for copied media, or the content URI for picked video
                                    // and sound.
                                    attachment.setLocalFile(fileUri.toString());
                                    attachment.setStatus(LiveProfileDBHelper.ATTACHMENT_STATUS_PENDING);

                                    // store the data
                                    chat.storeMessage(msg, attachment);

                                    // Registering the transfer under packetID lets other code find
                                    // it by the same ID that the message row carries.
                                    final OutgoingFileTransfer ft =
                                        new OutgoingFileTransfer(token, fileStream, c.getPin(), packetID, fileUri.getLastPathSegment());
                                    FileTransferManager.getInstance().putFileTransfer(packetID, ft);

                                    // listener for file upload
                                    ft.addFileTransferListener(new FileTransferListener() {

                                        // A completed upload marks the attachment as succeeded;
                                        // cancellation and errors both mark it as failed.
                                        public void onComplete() {
                                            chat.updateAttachmentStatus(packetID, LiveProfileDBHelper.ATTACHMENT_STATUS_SUCCEEDED);
                                        }

                                        public void onCancelled() {
                                            chat.updateAttachmentStatus(packetID, LiveProfileDBHelper.ATTACHMENT_STATUS_FAILED);
                                        }

                                        public void onError() {
                                            chat.updateAttachmentStatus(packetID, LiveProfileDBHelper.ATTACHMENT_STATUS_FAILED);
                                        }
                                    });

                                    // Requerying before execute() makes the new pending row
                                    // visible in the chat list before the upload begins.
                                    mChatView.requeryMessageCursor();
                                    ft.execute();
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Exception: ", e);
                                // No transfer has run with the stream, so it is closed here.
                                try {
                                    if (fileStream != null) fileStream.close();
                                } catch (IOException ioe) {
                                }
                            }

                            // Reached after the one attempt, whatever its outcome, so the loop
                            // never retries a send.
                            break;
                        } else {
                            try {
                                // Waits 100 ms between checks for the service; an interrupted
                                // sleep is ignored and the polling continues.
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Resumes only the view of the current tab, passing mService, which is still null if the
     * service has not connected yet.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final TabHost mTabHost = getTabHost();
        final int tabSelected = mTabHost.getCurrentTab();
        switch(tabSelected) {
        case TAB_CHAT:
            mChatView.onResume(mService);
            break;
        case TAB_PROFILE:
            mContactView.onResume(mService);
            break;
        case TAB_PHOTOS:
            mPhotosView.onResume(mService);
            break;
        default:
            // do nothing
            break;
        }
    }

    /**
     * The order matters: the pending typing timeout is cancelled, the chat is closed and loses its
     * listener, the roster listener is removed, and the service references are cleared so later
     * handlers see nulls. Only then is the current tab's view paused.
     */
    @Override
    protected void onPause() {
        // reset the state callback handler
        mHandler.removeCallbacks(mStateCallback);

        // close the chat and remove the message listener
        if (null != mChat) {
            // The chat is marked closed before its listener is removed, mirroring the open
            // sequence in updateConversation.
            mChat.setOpen(false);
            mChat.removeMessageListener(mMessageListener);
        }

        // remove rosterlisteners
        if (mRoster != null)
            mRoster.removeRosterListener(mRosterListener);

        // un-reference objects
        mChat = null;
        mRoster = null;
        mChatManager = null;
        final TabHost mTabHost = getTabHost();
        final int tabSelected = mTabHost.getCurrentTab();
        switch(tabSelected) {
        case TAB_CHAT:
            mChatView.onPause();
            break;
        case TAB_PROFILE:
            mContactView.onPause();
            break;
        case TAB_PHOTOS:
            mPhotosView.onPause();
            break;
        default:
            // do nothing
            break;
        }

        super.onPause();
    }

    /**
     * Only the chat view receives onDestroy; the profile view is only ever paused.
     */
    @Override
    protected void onDestroy() {
        mChatView.onDestroy();

        super.onDestroy();
    }

    /**
     * This will be called with the Intent used to start this Activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // set a new intent for subsequent calls to getIntent().
        setIntent(intent);
    }

    /**
     * Add the menu items.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // execute super method
        super.onCreateOptionsMenu(menu);

        // add menu items
        getMenuInflater().inflate(R.menu.chat, menu);

        // The null check keeps the menu working if R.menu.chat has no file item.
        MenuItem item = menu.findItem(R.id.chat_menu_file);
        if(item != null) {
            // This runs when the menu is created, so the enabled state reflects the chat bound at
            // that moment. Before the service binds a chat, the item stays enabled.
            item.setEnabled(mChat == null || mChat.getType() == LpmsChat.CHAT_TYPE);
        }

        return true;
    }

    /**
     * Handle menu button clicks for this activity.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // execute super method
        super.onOptionsItemSelected(item);

        // handle by menu item ID
        switch (item.getItemId()) {
        // Each handled item returns true at the end; only IDs not listed fall through to false, so
        // other handlers may process them.
        case R.id.chat_menu_insert_smiley:
            showSmileyDialog();
            break;
        // Always opens the dialog with replace set to false.
        case R.id.chat_menu_file:
            showAddFileDialog(false);
            break;
        case R.id.chat_menu_switch_chats:
            showChatSwitcherDialog();
            break;
        // The chat closes first, then MainActivity is brought forward; REORDER_TO_FRONT with
        // SINGLE_TOP reuses a running instance instead of stacking a new one.
        case R.id.chat_menu_friends_list:
            finish();
            Intent contactListIntent = new Intent(this , MainActivity.class);
            contactListIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(contactListIntent);
            break;
        // Deletion runs only after confirmation, inside confirmDeleteDialog.
        case R.id.chat_menu_end_chat:
            // confirm the deletion
            confirmDeleteDialog();
            break;
        default:
            return false;
        }

        // return true
        return true;
    }

    /**
     * Resolve input Intent and validate contents.
     *
     * @param intent is the initiating intent
     */
    private void resolveIntent(Intent intent) {
        // get the action
        String action = intent.getAction();

        // get the conversation ID, contact ID and SMS thread ID
        int conversationId = intent.getIntExtra("conversation_id", 0);
        int contactId = intent.getIntExtra("contact_id", 0);
        int threadId = intent.getIntExtra("thread_id", 0);

        // finish() only schedules the close and does not return, so execution continues and
        // bindChat runs with all three IDs at 0, which takes the thread-ID branch.
        if(conversationId == 0 && contactId == 0 && threadId == 0) {
            // finish the activity
            this.finish();
        }

        // set the conversation
        bindChat(conversationId, contactId, threadId);

        // Only the two known actions change the tab; a null or other action keeps the current one.
        if (action != null) {
            if (action.equals(VIEW_CHAT)) {
                getTabHost().setCurrentTab(TAB_CHAT);
            } else if (action.equals(VIEW_PROFILE)) {
                getTabHost().setCurrentTab(TAB_PROFILE);
            }
        }
    }

    /**
     * The IDs are written back into the activity's intent so that a later resolveIntent, for
     * example after the service reconnects, rebinds the same conversation, including one chosen in
     * the chat switcher. The conversation ID wins over the contact ID, which wins over the thread
     * ID: (0, 7, 3) loads by contact 7.
     */
    private void bindChat(int conversationId, int contactId, int threadId) {
        Intent i = getIntent();
        i.putExtra("conversation_id", conversationId);
        i.putExtra("contact_id", contactId);
        i.putExtra("thread_id", threadId);

        // get the conversation
        if (conversationId != 0) {
            mConversation = Conversation.getFromConversationId(conversationId);
        } else if (contactId != 0) {
            mConversation = Conversation.getFromContactId(contactId);
        } else {
            mConversation = Conversation.getFromThreadId(threadId);
        }

        // finish the activity if conversation was not obtained
        if (mConversation == null) {
            // Without a conversation the activity closes and returns before updateConversation, so
            // no chat is opened.
            Log.w(TAG, "Failed to get conversation.");
            finish();
            return;
        }

        updateConversation();
    }

    /**
     * Confirm the action to delete the conversation (chat).
     */
    public void confirmDeleteDialog() {
        // The dialog cannot be cancelled with Back, only answered. Yes destroys the chat through
        // the manager only while connected; if mChatManager is null, the dialog closes and nothing
        // else happens.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete the conversation " + mNickname + "?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mChatManager != null) {
                            mChatManager.destroyChat(mChat);

                            // close the window and show a toast indicating success
                            finish();
                            Toast.makeText(ChatActivity.this, "Successfully closed the conversation with " + mNickname + ".", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * When our service has been connected we can manage chat and contact objects
     */
    @Override
    protected void onServiceConnected() {
        // mChatManager must be set before resolveIntent, because updateConversation opens a chat
        // only when the manager is present.
        super.onServiceConnected();

        // get xmpp objects and listeners
        mRoster = mService.getConnection().getRoster();
        if (mRoster != null)
            mRoster.addRosterListener(mRosterListener);

        mChatManager = mService.getConnection().getChatManager();

        // intent can now be resolved
        resolveIntent(getIntent());

        // get the user's photo
        if (mUserProfile == null) {
            mUserProfile = mService.getConnection().getProfile(false);
        }

        // get current tab selected
        final TabHost mTabHost = getTabHost();
        final int tabSelected = mTabHost.getCurrentTab();
        // Only the current tab's view is told about the connection; on the chat tab that means
        // showing the user's own photo from the cached profile.
        switch (tabSelected) {
            case TAB_CHAT:
                // use the chat view to show the user's photo
                mChatView.updateUserPhoto(mUserProfile.get(Profile.PHOTO));
                break;
            case TAB_PROFILE:
                mContactView.onServiceConnected(mService);
                break;
            case TAB_PHOTOS:
                mPhotosView.onServiceConnected(mService);
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Whenever our parent service has been disconnected we remove listeners.
     */
    @Override
    protected void onServiceDisconnected() {
        // The roster listener is removed, but mRoster stays referenced until onPause clears it.
        // Only the profile and photo views are told about the disconnect.
        if (mRoster != null)
            mRoster.removeRosterListener(mRosterListener);

        // get current tab selected
        final TabHost mTabHost = getTabHost();
        final int tabSelected = mTabHost.getCurrentTab();
        switch (tabSelected) {
            case TAB_PROFILE:
                mContactView.onServiceDisconnected();
                break;
            case TAB_PHOTOS:
                mPhotosView.onServiceDisconnected();
                break;
            default:
                // do nothing
                break;
        }

        super.onServiceDisconnected();
    }

    /**
     * Walks every tab indicator. The selected one gets the selected state, darker text
     * rgb(45,45,45) and a resumed view; all others get lighter text rgb(77,77,77) and a paused
     * view. For example, switchTabs(2) resumes the contact view and pauses the chat view, while
     * switchTabs(0) resumes nothing.
     */
    private void switchTabs(int tabSelected) {
        final TabHost mTabHost = getTabHost();
        final int tabCount = mTabHost.getTabWidget().getTabCount();

        for (int i = 0; i < tabCount; i++) {
            View view = mTabHost.getTabWidget().getChildAt(i);
            TextView tv = ((TextView) view.findViewById(R.id.tabtext));

            if (tabSelected == i) {
                view.setSelected(true);
                tv.setTextColor(Color.rgb(45, 45, 45));
                switch(i) {
                    case TAB_CHAT:
                        mChatView.onResume(mService);
                        break;
                    case TAB_PROFILE:
                        mContactView.onResume(mService);
                        break;
                    case TAB_PHOTOS:
                        mPhotosView.onResume(mService);
                        break;
                    default:
                        break;
                }
            } else {
                view.setSelected(false);
                tv.setTextColor(Color.rgb(77, 77, 77));
                switch(i) {
                    case TAB_CHAT:
                        mChatView.onPause();
                        break;
                    case TAB_PROFILE:
                        mContactView.onPause();
                        break;
                    case TAB_PHOTOS:
                        mPhotosView.onPause();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Update the conversation state.
     */
    private void updateConversation() {
        // mark the conversation as read
        mConversation.markAsRead();

        // update contact information
        updateContactInfo();

        // notify service
        synchronized (mService) {
            // notify() requires holding the service object's monitor, which the synchronized block
            // provides; it wakes one thread waiting on that object.
            mService.notify();
        }

        // close current chat
        if (mChat != null) {
            // The previous chat is closed and loses its listener first, so the single
            // mMessageListener is attached to at most one chat at a time.
            mChat.setOpen(false);
            mChat.removeMessageListener(mMessageListener);
        }

        // open chat
        if (mChatManager != null) {
            // get and cache reference of chat
            mChat = mChatManager.getUserChat((mConversation.getType() == Conversation.TYPE_SMSMMS) ?
                    mPhone : PinUtils.createJidFromPin(mPin));
            // SMS/MMS conversations look up their chat by phone number and others by the JID built
            // from the PIN, both set by updateContactInfo just before. The thread ID is handed to
            // the chat, and the chat's current state is pushed through onStateChanged so the
            // status line starts out in sync.
            if (mChat != null) {
                mChat.setConversationId(mConversation.getThreadId());
                mChat.setOpen(true);
                mChat.addMessageListener(mMessageListener);

                mMessageListener.onStateChanged(mChat.getState());
            }
        }

        // get the contact entity
        Contact c = Contact.get(mPin, true);

        // notify the chat view of the conversation update
        mChatView.bindChat(mChat, mConversation);

        // notify the contact view
        mContactView.setContact(c);

        // notify the photo browser of the conversation update
        mPhotosView.setContact(c);
    }

    /**
     * Update the contact information view.
     */
    private void updateContactInfo() {
        // get contact info
        Contact[] recipients = mConversation.getRecipients();
        // Zero or several recipients, or a single null one, produce a joined name. For example,
        // [A, null, B] gives "A; B", and all-null or empty gives "Unknown". Mode 100 is then used
        // as the icon level.
        if(recipients.length != 1 || recipients[0] == null) {
            // reset values
            mPin = "";
            // These resets mean a group or unknown conversation never keeps the PIN, phone or
            // photo of a previously bound contact.
            mPhone = "";
            mNickname = "";
            mPhoto = "";
            mMode = 100;
            mStatus = "";

            boolean hasContact = false;
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < recipients.length; i++) {
                if(recipients[i] != null) {
                    if(hasContact) {
                        sb.append("; ");
                    } else {
                        hasContact = true;
                    }
                    sb.append(recipients[i].getNickname());
                }
            }
            mNickname = hasContact ? sb.toString() : "Unknown";
        } else {
            // With exactly one non-null recipient, every header field comes from that contact.
            mPin = recipients[0].getPin();
            mPhone = recipients[0].getPhone();
            mNickname = recipients[0].getNickname();
            mPhoto = recipients[0].getPhoto();
            mMode = recipients[0].getMode();
            mStatus = recipients[0].getStatus();
        }

        // SMS/MMS conversations always show this fixed status, whatever the contact's status text.
        if(mConversation.getType() == Conversation.TYPE_SMSMMS) {
            // set intelligible status under some conditions
            mStatus = "Text Message";
        }

        // update the status pane
        mContactNameTextView.setText(mNickname);

        // turn on the status icon and set proper level and text
        Drawable[] drawables = mContactNameTextView.getCompoundDrawables();
        // Index 0 is the left compound drawable from the layout; its level is set to the contact's
        // mode, or to 100 for joined names.
        drawables[0].setLevel(mMode);
        String userMessage = mStatus;
        // An empty status falls back to the mode's text from Status.toString, but only while no
        // typing notice is active; during composing the status text is used as is.
        if (TextUtils.isEmpty(mStatus) && mState == ChatState.active) {
            userMessage = Status.toString(mMode);
        }
        mContactStatusMsgTextView.setText(userMessage);

        // handle the photo icon
        ThumbnailUtils.handleThumbnailView(this, mContactPhotoImageView, mPhoto, R.drawable.photo_default);
    }

    /**
     * Lists conversations for switching: app conversations that have a last message or a draft,
     * plus SMS threads when the app supports them, merged into one cursor. Column 2 marks each
     * row's origin.
     */
    private void showChatSwitcherDialog() {
        Cursor lpConversations = null;
        Cursor managedCursor = null;

        LiveProfile app = LiveProfile.getApplication();

        final SQLiteDatabase mDB = LiveProfileDBHelper.getInstance(LiveProfile.getApplication()).getWritableDatabase();
        // The constant "0 AS type" column marks app conversations; the SMS query adds "1 AS type",
        // and the loop below branches on column 2.
        lpConversations = mDB.rawQuery("SELECT _id, timestamp AS date, 0 AS type FROM conversation " +
                "WHERE conversation.last_message_id != '' OR conversation.unsent_composed_message != '' " +
                "ORDER BY conversation.timestamp DESC", null);

        // check for SMS/MMS support
        if (app.getSmsMmsSupport()) {
            Cursor smsConversations = getContentResolver().query(
                SmsUtils.allThreadsUri,
                new String[] { "_id", "date", "1 AS type" },
                null, null, "date DESC");
            // A null SMS cursor is left out, so only the app conversations are sorted.
            Cursor[] cursors = (smsConversations != null) ? new Cursor[] { lpConversations, smsConversations }
                : new Cursor[] { lpConversations };
            managedCursor = new SortCursor(cursors, "date", Cursor.FIELD_TYPE_INTEGER, false);
        }
        else {
            managedCursor = lpConversations;
        }

        int rowCount = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (managedCursor != null) {
            // get the first conversation
            if (managedCursor.moveToFirst()) {
                // The arrays are sized from the row count, and the loop advances the cursor once
                // per row, so index i always matches dialog item i.
                rowCount = managedCursor.getCount();

                // create array to hold conversation ID's
                final long[] ids = new long[rowCount];
                final boolean[] isSmsMms = new boolean[rowCount];
                final CharSequence[] names = new CharSequence[rowCount];

                for (int i = 0; i < rowCount; i++) {
                    // store the conversation ID
                    ids[i] = managedCursor.getLong(0);

                    // get column 2
                    Conversation conversation;
                    if (managedCursor.getInt(2) == 0) {
                        conversation = Conversation.getFromConversationId(ids[i]);
                        isSmsMms[i] = false;
                    }
                    else {
                        conversation = Conversation.getFromThreadId(ids[i]);
                        isSmsMms[i] = true;
                    }
                    Contact[] recipients = conversation.getRecipients();
                    // Name rule: several recipients are joined with "; " and null entries are
                    // skipped, so [null, B] gives "B"; a single null recipient or all-null entries
                    // give "Unknown".
                    if(recipients.length != 1) {
                        // get recipient list
                        boolean hasContact = false;
                        StringBuilder sb = new StringBuilder();
                        for(int j = 0; j < recipients.length; j++) {
                            if(recipients[j] != null) {
                                if(hasContact) {
                                    sb.append("; ");
                                } else {
                                    hasContact = true;
                                }
                                sb.append(recipients[j].getNickname());
                            }
                        }
                        names[i] = hasContact ? sb.toString() : "Unknown";
                    } else {
                        names[i] = recipients[0] != null ? recipients[0].getNickname() : "Unknown";
                    }

                    // An unread count of 3 turns "A" into "A (3 new messages)".
                    int count = conversation.getUnreadCount();
                    if(count > 0) {
                        names[i] = names[i] + " (" + count + " new messages)";
                    }

                    // move to next row
                    managedCursor.moveToNext();
                }

                builder.setTitle("Open Chats");
                builder.setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if(!isSmsMms[item]) {
                            // The chosen long ID is cast to int and sent through bindChat, which
                            // also records it in the intent.
                            bindChat((int) ids[item], 0, 0);
                        } else {
                            bindChat(0, 0, (int) ids[item]);
                        }
                    }
                });
                builder.create().show();
            }

            // The cursor can close here because the click handler reads only the copied arrays.
            managedCursor.close();
        }

        // Zero rows covers both an empty result and a null cursor; otherwise the list dialog was
        // already shown above.
        if(rowCount == 0) {
            builder.setMessage("You have no open chats.");
            builder.create().show();
        }
    }

    /**
     * The adapter turns the tapped row into a command number through buttonToCommand, and
     * addAttachment starts the matching picker or capture.
     */
    private void showAddFileDialog(final boolean replace) {
        // Prepare AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_dialog_attach);
        builder.setTitle("Send File");

        if (mAttachmentTypeSelectorAdapter == null) {
            mAttachmentTypeSelectorAdapter = new AttachmentTypeSelectorAdapter(this);
        }
        builder.setAdapter(mAttachmentTypeSelectorAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dispatch activity request codes to onActivityResult().
                addAttachment(mAttachmentTypeSelectorAdapter.buttonToCommand(which), replace);
            }
        });

        builder.show();
    }

    /**
     * Command 0 picks an image, 1 takes a photo, 2 picks a video and 3 records one; any other
     * value does nothing. Each request carries the same 12582912-byte size limit that the upload
     * enforces.
     */
    private void addAttachment(int type, boolean replace) {
        switch (type) {
            case 1: {
                File f = new File(Environment.getExternalStorageDirectory(),
                        "/liveprofile/media/");
                f.mkdirs();
                if(f.exists()) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full image to .tmpfile in the media folder, and the
                    // TAKE_PICTURE case of onActivityResult reads it back from there.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(f, ".tmpfile")));
                    cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 12582912L);
                    startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PICTURE);
                }
                break;
            }
            case 0: {
                Intent photoIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
                photoIntent.setType("image/*");
                photoIntent.putExtra("return-data", true);
                photoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 12582912L);
                startActivityForResult(photoIntent, REQUEST_CODE_ATTACH_IMAGE);
                break;
            }
            case 3: {
                Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // A video quality of 0 asks MediaStore for low-quality capture.
                videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                videoIntent.putExtra("return-data", true);
                videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 12582912L);
                startActivityForResult(videoIntent, REQUEST_CODE_TAKE_VIDEO);
                break;
            }
            case 2: {
                Intent selectorIntent = new Intent(Intent.ACTION_GET_CONTENT);
                selectorIntent.setType("video/*");
                selectorIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 12582912L);

                // Wrapping the picker in a chooser lets the user pick which app supplies the
                // video.
                Intent videoIntent = Intent.createChooser(selectorIntent, null);
                startActivityForResult(videoIntent, REQUEST_CODE_ATTACH_VIDEO);
                break;
            }
            default:
                // do nothing
                break;
        }
    }

    /**
     * Show the smiley dialog.
     */
    public void showSmileyDialog() {
        // The dialog is built only on the first call. The name, text and icon-ID arrays are used
        // in parallel by index.
        if (mSmileyDialog == null) {
            Resources res = getResources();
            final String[] names = res.getStringArray(R.array.default_smiley_names);
            final String[] texts = res.getStringArray(R.array.default_smiley_texts);

            final int N = names.length;

            List<Map<String, ?>> entries = new ArrayList<Map<String, ?>>();

            // An entry whose icon ID matches an earlier entry's is skipped, so the first spelling
            // wins: if entries 2 and 5 share an icon, only entry 2 appears.
            for (int i = 0; i < N; i++) {
                // We might have different ASCII for the same emoji. Preventing to show them.
                boolean add = true;
                for (int j = 0; j < i; j++) {
                    if (Markup.DEFAULT_SMILEY_RES_IDS[i] == Markup.DEFAULT_SMILEY_RES_IDS[j]) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    HashMap<String, Object> entry = new HashMap<String, Object>();

                    entry.put("icon", Markup.DEFAULT_SMILEY_RES_IDS[i]);
                    entry.put("name", names[i]);
                    entry.put("text", texts[i]);

                    entries.add(entry);
                }
            }

            final SimpleAdapter a = new SimpleAdapter(
                this,
                entries,
                R.layout.smiley_menu_item,
                new String[] {"icon", "name", "text"},
                new int [] { R.id.smiley_icon, R.id.smiley_name, R.id.smiley_text });

            // The binder sets the icon from its resource ID; returning false for other views
            // leaves SimpleAdapter to bind the name and text by default.
            SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view, Object data,
                    String textRepresentation) {
                    if (view instanceof ImageView) {
                        ((ImageView)view).setImageResource((Integer)data);
                        return true;
                    }
                    return false;
                }
            };
            a.setViewBinder(viewBinder);

            AlertDialog.Builder b = new AlertDialog.Builder(this);

            b.setTitle("Insert Smiley");
            b.setCancelable(true);
            b.setAdapter(a, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    // getItem returns the map stored in entries, so the "text" key gives the
                    // smiley's typed form.
                    @SuppressWarnings("unchecked")
                    Map<String,Object> item = (Map<String,Object>) a.getItem(which);

                    String smile = (String)item.get("text");
                    // The converted smiley is appended at the end of the input, not at the cursor
                    // position.
                    mInputField.append(mMarkup.applyEmoticons(smile));
                }
            });

            mSmileyDialog = b.create();
        }
        mSmileyDialog.show();
    }

    /**
     * Every callback posts to mHandler before touching views, and the message list is requeried
     * only while the chat tab is showing.
     */
    private MessageListener mMessageListener = new MessageListener() {

        // parseName keeps the part of the sender JID before '@', so "abc@host/res" gives "abc";
        // messages from anyone other than the bound PIN are ignored.
        public void processMessage(IChat chat, com.gardelix.android.service.Message msg) {
            // check that the JID matches this contact
            if (mPin.equals(StringUtils.parseName(msg.getFrom()))) {
                mHandler.post(new Runnable() {

                    public void run() {
                        final TabHost mTabHost = getTabHost();
                        final int tabSelected = mTabHost.getCurrentTab();
                        if (tabSelected == TAB_CHAT)
                            mChatView.requeryMessageCursor();
                    }
                });
            }
        }

        // Delivery, display and sent notices need no data of their own; requerying reloads the
        // message rows, which carry the new status.
        public void onMessageDelivered(String packetID) {
            mHandler.post(new Runnable() {

                public void run() {
                    final TabHost mTabHost = getTabHost();
                    final int tabSelected = mTabHost.getCurrentTab();
                    if (tabSelected == TAB_CHAT)
                        mChatView.requeryMessageCursor();
                }
            });
        }

        public void onMessageDisplayed(String packetID) {
            mHandler.post(new Runnable() {

                public void run() {
                    final TabHost mTabHost = getTabHost();
                    final int tabSelected = mTabHost.getCurrentTab();
                    if (tabSelected == TAB_CHAT)
                        mChatView.requeryMessageCursor();
                }
            });
        }

        public void onMessageSent(String packetID) {
            mHandler.post(new Runnable() {

                public void run() {
                    final TabHost mTabHost = getTabHost();
                    final int tabSelected = mTabHost.getCurrentTab();
                    if (tabSelected == TAB_CHAT)
                        mChatView.requeryMessageCursor();
                }
            });
        }

        // The state name is converted by ChatState.valueOf, which throws for a name that is not a
        // ChatState constant. Composing shows a typing notice and restarts a 15-second timeout;
        // every other state restores the status line and cancels the timeout.
        public void onStateChanged(final String state) {
            mHandler.post(new Runnable() {
                public void run() {
                    switch (ChatState.valueOf(state)) {
                        case composing:
                            String message = "is typing a message...";
                            mContactStatusMsgTextView.setText(message);

                            // remove old callbacks
                            mHandler.removeCallbacks(mStateCallback);

                            // in fifteen seconds show status msg anyway
                            mHandler.postDelayed(mStateCallback, 15000);

                            // set state
                            mState = ChatState.composing;

                            break;
                        default:
                            // set state
                            mState = ChatState.active;

                            String userMessage = mStatus;
                            // mState was just set to active, so this reduces to the empty-status
                            // check in updateContactInfo.
                            if (TextUtils.isEmpty(mStatus) && mState == ChatState.active) {
                                userMessage = Status.toString(mMode);
                            }

                            mContactStatusMsgTextView.setText(userMessage);
                            mContactStatusMsgTextView.setVisibility(View.VISIBLE);

                            // remove old callbacks
                            mHandler.removeCallbacks(mStateCallback);

                            break;
                    }
                }
            });
        }
    };

    /**
     * Reacts only to presence for the bound PIN; the null check covers the time before the first
     * updateContactInfo. The posted update re-reads recipients from mConversation.
     */
    private LPRosterListener mRosterListener = new LPRosterListener() {

        public void onPresenceChanged(PresenceAdapter presence) {
            if (mPin != null && mPin.equals(StringUtils.parseName(presence.getFrom()))) {
                mHandler.post(new Runnable() {

                    public void run() {
                        updateContactInfo();
                    }
                });
            }
        }
    };

    /**
     * The no-argument Handler posts to the looper of the thread that constructs the activity,
     * which is where every posted view update runs.
     */
    private Handler mHandler = new Handler();

    /**
     * Ends a typing notice that no new state followed and restores the status line, using the
     * same fallback rule as updateContactInfo.
     */
    private Runnable mStateCallback = new Runnable() {

        public void run() {
            mState = ChatState.active;
            String userMessage = mStatus;
            if (TextUtils.isEmpty(mStatus) && mState == ChatState.active) {
                userMessage = Status.toString(mMode);
            }
            mContactStatusMsgTextView.setText(userMessage);
            mContactStatusMsgTextView.setVisibility(View.VISIBLE);
        }
    };
}
