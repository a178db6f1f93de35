/*
 * Scans the device address book and runs a LiveProfile server lookup, then shows the matches in an
 * expandable list. Each row has a button that either adds the person as a LiveProfile contact or
 * sends an SMS invite. scan() starts FindContactsTask, which shows a progress dialog, builds two
 * lists off the UI thread and hands them to onFindContactsTaskComplete. That method either shows a
 * toast that nothing was found or passes the lists to ContactsAdapter.setContacts. The adapter
 * keeps the lists in mContactToGroup, keyed by group title, and rebuilds its group arrays on every
 * notifyDataSetChanged, so group positions follow which lists are non-empty while group id 1
 * always means LiveProfile and 2 the address book. setService must be called before scan for the
 * server lookup to run.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.utils.AddressBookEmailBuilder;
import com.gardelix.android.utils.AddressBookUtils;
import com.gardelix.android.utils.ThumbnailUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AddressBookScanView extends ExpandableListView {

    private static final String TAG = ContactListView.class.getSimpleName();
    protected ContactsAdapter mAdapter;
    protected LiveProfileService mService;
    protected Activity mActivity;
    /**
     * Holds the dialog opened by startProgressBar so stopProgressBar can dismiss it; null means no
     * dialog is open.
     */
    protected ProgressDialog mDlgProgress;

    public AddressBookScanView(Context context) {
        this(context, null);
    }

    public AddressBookScanView(Context context, AttributeSet set) {
        super(context, set);
        mActivity = (Activity) context;
        // The default group indicator is turned off because getGroupView draws its own expanded or
        // contracted icon.
        setGroupIndicator(null);
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        setDividerHeight(0);
        mAdapter = new ContactsAdapter();
        setAdapter(mAdapter);
        // The adapter also receives child clicks, but onChildClick returns false, so row taps get
        // the list's default handling; the actions are on each row's button instead.
        setOnChildClickListener(mAdapter);
    }

    public void setService(LiveProfileService service) {
        mService = service;
    }

    public void scan() {
        final FindContactsTask task = new FindContactsTask();
        // Each call creates a new task, since an AsyncTask instance can be executed only once.
        task.execute();
    }

    protected void startProgressBar(String title, String message) {
        // Démarrage du dialogue d'attente
        if (mDlgProgress == null) {
            // ProgressDialog.show creates and displays the dialog, which is then made cancelable
            // so the user can dismiss it. A dialog that is already open is reused instead of
            // stacking a second one.
            mDlgProgress = ProgressDialog.show(mActivity, title, message);
            mDlgProgress.setCancelable(true);
        }
        mDlgProgress.show();
    }

    protected void stopProgressBar() {
        // Arret du dialogue d'attente
        if (mDlgProgress != null) {
            try {
                // Any exception from dismiss is swallowed, and the field is cleared either way so
                // the next start creates a new dialog.
                mDlgProgress.dismiss();
            } catch (Exception e) {
            }
            mDlgProgress = null;
        }
    }

    protected void onFindContactsTaskComplete(ArrayList<List<ContactItem>> result, Exception reason) {
        // A null result comes from a failed or cancelled search; only the progress dialog is
        // closed and the list is left as it was.
        if (result == null) {
            stopProgressBar();
        } else {
            // Index 0 holds the LiveProfile matches and index 1 the address-book contacts, the
            // order doInBackground builds them in. For example, 0 and 0 entries give the "No
            // results" toast, while 0 and 5 show the address-book group alone.
            final List<ContactItem> lpFriends = result.get(0);
            final List<ContactItem> abFriends = result.get(1);
            if (lpFriends.size() == 0 && abFriends.size() == 0) {
                Toast.makeText(mActivity, "No results were found.", Toast.LENGTH_SHORT).show();
                stopProgressBar();
            } else {
                mAdapter.setContacts(lpFriends, abFriends);
                stopProgressBar();
            }
        }
    }

    /**
     * onPreExecute and the completion callbacks run on the UI thread. doInBackground runs off it,
     * so it only reads the address book and calls the server, and leaves all view work to
     * onFindContactsTaskComplete.
     */
    private final class FindContactsTask extends AsyncTask<String, Void, ArrayList<List<ContactItem>>> {

        /**
         * Set by doInBackground on failure and passed on in onPostExecute along with the null
         * result.
         */
        private Exception mReason;

        @Override
        protected void onPreExecute() {
            startProgressBar("Address Book", "Searching address book...");
        }

        @Override
        protected ArrayList<List<ContactItem>> doInBackground(String... params) {
            try {
                final ContentResolver cr = mActivity.getContentResolver();
                final List<ContactItem> abFriends = new LinkedList<ContactItem>();
                final Cursor c = AddressBookUtils.getAllContactsDisplayName(cr);
                if (c.moveToFirst()) {
                    do {
                        final ContactItem contact = new ContactItem();
                        // Column 0 of the cursor is read as the contact id and column 1 as the
                        // display name.
                        contact.mId = c.getLong(0);
                        contact.mName = c.getString(1);
                        contact.mNumbers = AddressBookUtils.getContactMobileNumbers(cr, contact.mId);
                        // Contacts without a mobile number are left out, so every address-book row
                        // has at least one number for the invite button.
                        if (contact.mNumbers.size() != 0) {
                            abFriends.add(contact);
                        }
                    } while (c.moveToNext());
                }
                c.close();
                final List<ContactItem> lpFriends = new LinkedList<ContactItem>();
                // Without a service, or when the address book yields no phone numbers, lpFriends
                // stays empty and only the address-book group appears.
                if (mService != null) {
                    final AddressBookEmailBuilder bld = AddressBookUtils.getAllContactsEmailAddressesInfo(mActivity);
                    final String phones = AddressBookUtils.getAllContactsPhoneNumbers(mActivity);
                    final String emails = bld.getEmailsCommaSeparated();
                    if (TextUtils.isEmpty(phones) == false) {
                        // All phones and emails go to the server in one findContacts call. Each
                        // returned Contact becomes a row with a PIN, a nickname and a photo, but
                        // its mId stays 0, which is how onClick later tells these rows apart.
                        final List<Contact> contacts = mService.getConnection().findContacts(null, phones, emails, null, null);
                        for (int i = 0, s = contacts.size(); i < s; i++) {
                            Contact contact = contacts.get(i);
                            ContactItem item = new ContactItem();
                            item.mPin = contact.getPin();
                            item.mName = contact.getNickname();
                            item.mPhoto = contact.getPhoto();
                            lpFriends.add(item);
                        }
                    }
                }
                ArrayList<List<ContactItem>> items = new ArrayList<List<ContactItem>>(2);
                items.add(lpFriends);
                items.add(abFriends);
                return items;
            } catch (Exception e) {
                Log.w(TAG, "FindContactsTask: Exception searching for contacts.", e);
                mReason = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<List<ContactItem>> result) {
            onFindContactsTaskComplete(result, mReason);
        }

        @Override
        protected void onCancelled() {
            // Cancellation takes the same path as a failure: the null result closes the dialog.
            onFindContactsTaskComplete(null, new Exception("Address book search cancelled."));
        }
    }

    /**
     * One row of either list. Address-book rows fill mId, mName and mNumbers; LiveProfile rows
     * fill mPin, mName and mPhoto.
     */
    private class ContactItem {

        public long mId = 0;
        public String mPin = null;
        public String mName = null;
        public List<String> mNumbers = null;
        public String mPhoto = null;
    }

    private class ContactsAdapter extends BaseExpandableListAdapter implements OnClickListener, OnChildClickListener {

        private final Resources mResources = mActivity.getResources();
        private final LayoutInflater mInflater = mActivity.getLayoutInflater();
        private final Drawable mIcon = mResources.getDrawable(R.drawable.user_listing_button_icon);
        private Drawable iconExpanded;
        private Drawable iconContracted;
        // Paires: "nom du groupe", List<ContactItem>
        private HashMap<String, List<ContactItem>> mContactToGroup = new HashMap<String, List<ContactItem>>(2);
        // Noms des groupes affichés
        private String[] mListGroup = {"Address Book Contacts"};
        /**
         * The ids match mListGroup by index: 1 marks the LiveProfile group and 2 the address-book
         * group, whatever position each holds. Before the first scan only the address-book group
         * exists, and its child count is 0 because the map is empty.
         */
        private long[] mListGroupId = {2};

        public ContactsAdapter() {
        }

        @Override
        public ContactItem getChild(int groupPosition, int childPosition) {
            // The group-name lookup and the list access both happen under the mContactToGroup
            // lock, the same lock setContacts and onClick hold while changing the lists.
            synchronized (mContactToGroup) {
                final List<ContactItem> contacts = mContactToGroup.get(mListGroup[groupPosition]);
                return (contacts != null) ? contacts.get(childPosition) : null;
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            synchronized (mContactToGroup) {
                final List<ContactItem> contacts = mContactToGroup.get(mListGroup[groupPosition]);
                return (contacts != null) ? contacts.size() : 0;
            }
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            final View v;
            final ContactListItemHolder holder;
            // The contact is null when no list is stored for the group, and the row's content is
            // then left as the recycled view had it.
            final ContactItem contact = getChild(groupPosition, childPosition);
            if (view == null) {
                // Create a new view if needed
                v = mInflater.inflate(R.layout.contact_list_item, null);
                holder = new ContactListItemHolder();
                holder.photo = (ImageView) v.findViewById(R.id.contactlistphoto);
                holder.name = (TextView) v.findViewById(R.id.contactlistpseudo);
                holder.button = (Button) v.findViewById(R.id.contactlistbutton);
                holder.message = (TextView) v.findViewById(R.id.contactlistmsgperso);
                // The ItemPosition is set as the button's tag, so onClick can find which row was
                // pressed without walking the view tree.
                holder.position = new ItemPosition();
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setTag(holder.position);
                holder.button.setOnClickListener(this);
                // The new_messages and contactlistitem_when views of the shared contact_list_item
                // layout are hidden for these rows.
                v.findViewById(R.id.new_messages).setVisibility(View.GONE);
                v.findViewById(R.id.contactlistitem_when).setVisibility(View.GONE);
                v.setTag(holder);
            } else {
                // Reuse existing view
                v = view;
                // Get the cache
                holder = (ContactListItemHolder) v.getTag();
            }
            // Update the position of the item
            holder.position.group = groupPosition;
            // The position is rewritten on every bind because recycled rows move, so the button's
            // tag always holds the position last drawn.
            holder.position.child = childPosition;
            // Update the content of the item
            if (contact != null) {
                final String displayName = contact.mName;
                holder.name.setText(displayName);
                holder.message.setText("Address Book");
                final String photo = contact.mPhoto;
                ThumbnailUtils.handleThumbnailView(mActivity, holder.photo, photo, R.drawable.photo_default);
                // The group id, not the position, picks the button. Id 1 (LiveProfile) shows ADD
                // with the listing icon, and id 2 shows INVITE without one.
                if (getGroupId(groupPosition) == 1) {
                    holder.button.setText("ADD");
                    holder.button.setCompoundDrawablesWithIntrinsicBounds(mIcon, null, null, null);
                } else {
                    holder.button.setText("INVITE");
                    holder.button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
            return v;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return mListGroupId[groupPosition];
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            final TextView textView;
            if (view == null) {
                textView = (TextView) mInflater.inflate(R.layout.list_header, null);
                textView.setCompoundDrawablePadding(6);
            } else {
                textView = (TextView) view;
            }
            // The icons are loaded once, on first use, and then reused by every header.
            if (iconExpanded == null || iconContracted == null) {
                iconExpanded = mResources.getDrawable(R.drawable.friendslist_header_icon_expanded);
                iconContracted = mResources.getDrawable(R.drawable.friendslist_header_icon_contracted);
            }
            final String currentGroup = getGroup(groupPosition);
            // The header reads the group name plus its child count, for example "LiveProfile
            // Contacts (3)".
            textView.setText(new StringBuilder(String.valueOf(currentGroup)).append(" (").append(getChildrenCount(groupPosition)).append(")").toString());
            textView.setCompoundDrawablesWithIntrinsicBounds(isExpanded ? iconExpanded : iconContracted, null, null, null);
            return textView;
        }

        @Override
        public int getGroupCount() {
            return mListGroup.length;
        }

        @Override
        public String getGroup(int groupPosition) {
            return mListGroup[groupPosition];
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void notifyDataSetChanged() {
            synchronized (mContactToGroup) {
                // This requires setContacts to have stored the LiveProfile list first. With 0
                // LiveProfile matches the groups become {"Address Book Contacts"} with ids {2};
                // with 2 matches both groups are kept, with ids {1, 2}.
                final int inviteSize = mContactToGroup.get("LiveProfile Contacts").size();
                if (inviteSize == 0) {
                    mListGroup = new String[]{"Address Book Contacts"};
                    mListGroupId = new long[]{2};
                } else {
                    mListGroup = new String[]{"LiveProfile Contacts", "Address Book Contacts"};
                    mListGroupId = new long[]{1, 2};
                }
                // The base notification runs after the arrays are swapped, so the list reads the
                // new group layout.
                super.notifyDataSetChanged();
            }
        }

        /**
         * Runs on the UI thread, called from onFindContactsTaskComplete. The given lists are
         * stored as they are, and onClick later removes rows from them.
         */
        public void setContacts(List<ContactItem> lpFriends, List<ContactItem> abFriends) {
            synchronized (mContactToGroup) {
                mContactToGroup.put("LiveProfile Contacts", lpFriends);
                mContactToGroup.put("Address Book Contacts", abFriends);
                notifyDataSetChanged();
                // Expand group list
                expandGroup(0);
                // expandGroup and setVisibility are the outer ExpandableListView's methods. Group
                // 0 is always opened, and group 1 only when the LiveProfile group is present.
                if (mListGroup.length == 2) {
                    expandGroup(1);
                }
                // Show the list
                setVisibility(VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            synchronized (mContactToGroup) {
                // The tag is the ItemPosition set in getChildView, so it names the row this button
                // was last bound to.
                ItemPosition position = (ItemPosition) view.getTag();
                final ContactItem contact = mAdapter.getChild(position.group, position.child);
                if (contact != null) {
                    // An mId of 0 marks a LiveProfile match from the server, so the button adds
                    // the contact by PIN; a non-zero id marks an address-book row, whose button
                    // sends an SMS invite.
                    if (contact.mId == 0) {
                        if (mService != null) {
                            Contact cc = Contact.get(contact.mPin, false);
                            // A row id other than -1 is taken to mean the PIN is already stored
                            // locally, so the add is skipped with a toast. The early returns also
                            // skip the refresh at the end, since nothing changed.
                            if (cc.getRowId() != -1) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.AddCContactAlready), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // A false result keeps the row in the list; only a successful add
                            // removes it.
                            boolean result = mService.getConnection().getRoster().addContact(contact.mPin);
                            if (result == false) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.AddCContactAddedError), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Toast.makeText(mActivity, mActivity.getString(R.string.AddCContactAdded), Toast.LENGTH_SHORT).show();
                            // remove(int) removes by index, so position.child must match the
                            // current list. The refresh below redraws the groups and drops the
                            // LiveProfile group once it is empty.
                            mContactToGroup.get(mListGroup[position.group]).remove(position.child);
                        }
                    } else {
                        final String[] items;
                        try {
                            final int size = contact.mNumbers.size();
                            // With several numbers the user picks one in a dialog, and the SMS
                            // goes out from that dialog's click callback; on this path the row
                            // stays in the list.
                            if (size != 1) {
                                items = new String[size];
                                for (int i = 0; i < size; i++) {
                                    items[i] = PhoneNumberUtils.formatNumber(contact.mNumbers.get(i));
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(contact.mName);
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        SmsManager sms = SmsManager.getDefault();
                                        sms.sendTextMessage(items[item], null, "You should get LiveProfile it's a free mobile messenger for Android, iPhone, and BlackBerry http://messenger.example/get my PIN is " + LiveProfile.getApplication().getPIN(), null, null);
                                        Toast.makeText(mActivity, "Successfully sent an SMS invite to " + contact.mName + " (" + items[item] + ").", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                // A single number is invited straight away, and the row is removed
                                // from its group.
                                final String phone = contact.mNumbers.get(0);
                                final SmsManager sms = SmsManager.getDefault();
                                sms.sendTextMessage(phone, null, "You should get LiveProfile it's a free mobile messenger for Android, iPhone, and BlackBerry http://messenger.example/get my PIN is " + LiveProfile.getApplication().getPIN(), null, null);
                                Toast.makeText(mActivity, "Successfully sent an SMS invite to " + contact.mName + " (" + phone + ").", Toast.LENGTH_SHORT).show();
                                mContactToGroup.get(mListGroup[position.group]).remove(position.child);
                            }
                        } catch (Exception e) {
                            // Any failure while formatting or sending is logged and reported with
                            // a toast, and the row stays.
                            Log.w(TAG, "Unable to send SMS invite.", e);
                            Toast.makeText(mActivity, "Unable to send an SMS invite to " + contact.mName + ".", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            // Reached after every click that does not return early, so the group arrays and
            // headers are recomputed from the current lists.
            notifyDataSetChanged();
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
            // Returning false leaves the tap to the list's default handling.
            return false;
        }

        public class ItemPosition {

            int group = 0;
            int child = 0;
        }

        public class ContactListItemHolder {

            TextView name;
            TextView message;
            ImageView photo;
            Button button;
            ItemPosition position;
        }
    }
}
