/*
 * Shows a list of contacts' status updates, fetched from the service's connection. The host
 * activity drives it by calling onResume with a service (or null) and onPause to detach. Once the
 * connection is authenticated, the connectivity listener calls refresh. refresh fetches on a
 * background thread and posts the result to the UI thread, which replaces the shared list behind
 * the adapter. A progress dialog covers loading; cancelling it, or a failed fetch, swaps the list
 * for a warning box whose button starts another refresh. An atomic flag keeps at most one fetch
 * running, and tapping an item opens that contact's profile.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.service.ConnectivityListener;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.service.UpdatesFeedItem;
import com.gardelix.android.utils.HumanTime;
import com.gardelix.android.utils.ThumbnailUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.util.StringUtils;

public class UpdatesView extends LinearLayout {
    private static final String TAG = UpdatesView.class.getSimpleName();

    private final Activity mActivity;
    private final LayoutInflater mInflater;
    private final Resources mResources;

    private static final Intent SERVICE_INTENT;

    static {
        SERVICE_INTENT = new Intent();
        SERVICE_INTENT.setComponent(LiveProfileService.SERVICE_COMPONENT);
    }

    private ListView mListView;
    private UpdatesAdapter mUpdatesAdapter = new UpdatesAdapter();
    /**
     * Backing list for the adapter; it is cleared and refilled only inside the runnable that
     * refresh posts to the UI thread, so the adapter never sees it change mid-layout.
     */
    private final List<UpdatesFeedItem> mUpdatesList = new ArrayList<UpdatesFeedItem>();
    private final AdapterView.OnItemClickListener mClickListener = new UpdatesClickListener();
    private LinearLayout mWarning;
    private Button mWarningButton;
    private ProgressDialog mDlgProgress;

    /**
     * Becomes true only when a fetch returns at least one item and is never reset; until then
     * every onResume shows the loading dialog.
     */
    private boolean mIsInitialized = false;
    private LiveProfileService mService;
    /**
     * Guard for refresh: it is set by compareAndSet before a fetch thread starts, and each exit
     * path of that thread sets it back to false.
     */
    private final AtomicBoolean mIsRefreshing = new AtomicBoolean(false);

    /**
     * The context is cast to Activity, so inflating this view under any other context type throws
     * ClassCastException.
     */
    public UpdatesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = (Activity) context;
        mInflater = mActivity.getLayoutInflater();
        mResources = mActivity.getResources();
    }

    @Override
    protected void onFinishInflate() {
        // Runs after the children are inflated, so the list, warning box and button can be looked
        // up here.
        mListView = (ListView)findViewById(R.id.updateslist);
        mListView.setAdapter(mUpdatesAdapter);
        mListView.setOnItemClickListener(mClickListener);
        mListView.setDivider(null);
        mWarning = (LinearLayout)findViewById(R.id.updates_warning);
        mWarningButton = (Button)findViewById(R.id.updates_warning_button);
        // If a fetch is already running, refresh does nothing and this dialog stays up until that
        // fetch dismisses it.
        mWarningButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startProgressBar(null, "Refreshing updates...");
                refresh();
            }
        });

        // The striped bitmap is tiled along the horizontal axis only.
        BitmapDrawable background = new BitmapDrawable(
                BitmapFactory.decodeResource(mResources, R.drawable.striped_background));
        background.setTileModeX(Shader.TileMode.REPEAT);
        setBackgroundDrawable(background);
    }

    /**
     * With a null service, mService is cleared and nothing is fetched until onServiceConnected is
     * called later.
     */
    public void onResume(LiveProfileService service) {
        if (!mIsInitialized)
            startProgressBar(null, "Loading updates...");

        if (service != null) {
            onServiceConnected(service);
        } else {
            mService = null;
        }
    }

    /**
     * The listener is removed while mService is still set, because removal goes through its
     * connection; mService is cleared afterwards. A fetch thread already running can still post
     * its result.
     */
    public void onPause() {
        if (mService != null)
            mService.getConnection().removeConnectivityListener(mConnectivityListener);
        stopProgressBar();
        onServiceDisconnected();
    }

    /**
     * Refreshes at once if the connection is already authenticated, then registers the listener so
     * its onAuthenticated can trigger later refreshes.
     */
    public void onServiceConnected(LiveProfileService service) {
        mService = service;
        if (mService.getConnection().isAuthenticated())
            mConnectivityListener.onAuthenticated();
        mService.getConnection().addConnectivityListener(mConnectivityListener);
    }

    public void onServiceDisconnected() {
        mService = null;
    }

    /**
     * Adapter over mUpdatesList; an item's id is just its position.
     */
    private class UpdatesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUpdatesList.size();
        }

        @Override
        public Object getItem(int position) {
            return mUpdatesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.updates_item, null);
                holder = new ViewHolder();
                holder.photo = (ImageView)
                        convertView.findViewById(R.id.updatesview_photo);
                holder.nickname = (TextView)
                        convertView.findViewById(R.id.updatesview_nickname);
                holder.status_message = (TextView)
                        convertView.findViewById(R.id.updatesview_status_message);
                holder.when = (TextView)
                        convertView.findViewById(R.id.updatesview_when);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            final UpdatesFeedItem item = mUpdatesList.get(position);
            final String photo = item.getPhoto();
            ThumbnailUtils.handleThumbnailView(
                    mActivity, holder.photo, photo, R.drawable.photo_default);
            holder.nickname.setText(item.getName());
            holder.status_message.setText(item.getMessage());
            // getDate is treated as seconds and scaled to milliseconds with a long multiplier, so
            // int dates cannot overflow. Example: a date 90 seconds old passes an age of 90000 ms
            // to HumanTime.
            holder.when.setText(HumanTime.humanReadableString(System.currentTimeMillis() -
                    item.getDate() * 1000L));
            return convertView;
        }

        class ViewHolder {
            ImageView  photo;
            TextView   nickname;
            TextView   status_message;
            TextView   when;
        }
    }

    /**
     * Calls refresh, which starts its own thread, so the caller of onAuthenticated is not blocked
     * by the fetch.
     */
    private ConnectivityListener mConnectivityListener = new ConnectivityListener() {
        @Override
        public void onAuthenticated() {
            refresh();
        }
    };

    /**
     * Builds the dialog once and reuses it until stopProgressBar clears it. Cancelling it, for
     * example with Back, shows the warning box.
     */
    private void startProgressBar(String title, String message) {
       if (mDlgProgress == null) {
           mDlgProgress = ProgressDialog.show(mActivity, title, message);
           mDlgProgress.setCancelable(true);
           mDlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                   showRefreshBox();
               }
           });
       }
        mDlgProgress.show();
    }

    /**
     * Nulling the field makes the next startProgressBar build a fresh dialog with the cancel
     * listener attached.
     */
    private void stopProgressBar() {
        if (mDlgProgress != null) {
            mDlgProgress.dismiss();
            mDlgProgress = null;
        }
    }

    /**
     * Posted to the UI thread because both the fetch thread and the dialog's cancel callback call
     * it.
     */
    private void showRefreshBox() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListView.setVisibility(GONE);
                mWarning.setVisibility(VISIBLE);
                stopProgressBar();
            }
        });

    }

    private class UpdatesClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The contact is looked up by the local part of the item's JID. Its row id is narrowed
            // to int for the "contact_id" extra, and the activity opens with the VIEW_PROFILE
            // action.
            UpdatesFeedItem item = mUpdatesList.get(position);
            Contact contact = Contact.get(StringUtils.parseName(item.getJID()), true);
            Intent i = new Intent(mActivity, ChatActivity.class);
            i.putExtra("contact_id", (int) contact.getRowId());
            i.setAction("com.gardelix.android.VIEW_PROFILE");
            mActivity.startActivity(i);
        }
    }

    /**
     * Fetches the updates feed on a new thread; calls made while a fetch is running are dropped.
     */
    private void refresh() {
        // Check and set in one step, so two callers cannot both start a fetch.
        if (mIsRefreshing.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no service or no authenticated connection, the flag is simply reset
                        // and the views and dialog stay as they are.
                        if (mService != null && mService.getConnection().isAuthenticated()) {
                            final List<UpdatesFeedItem> items =
                                    mService.getConnection().getUpdatesFeed();
                            // A null feed counts as a failure and shows the warning box.
                            if (items == null) {
                                mIsRefreshing.set(false);
                                Log.w(TAG, "Unable to get updates feed.");
                                showRefreshBox();
                            } else {
                                // The list is swapped and notifyDataSetChanged is called on the UI
                                // thread. An empty feed still shows the empty list and hides the
                                // warning, but does not set mIsInitialized.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mUpdatesList.clear();
                                        mUpdatesList.addAll(items);
                                        if (items.size() > 0)
                                            mIsInitialized = true;
                                        mUpdatesAdapter.notifyDataSetChanged();
                                        mListView.setVisibility(VISIBLE);
                                        mWarning.setVisibility(GONE);
                                        stopProgressBar();
                                    }
                                });
                                // The flag is reset right after posting, possibly before the UI
                                // runnable runs; a second fetch may then start, but list changes
                                // still happen only on the UI thread.
                                mIsRefreshing.set(false);
                            }
                        } else {
                            mIsRefreshing.set(false);
                        }
                    } catch (Exception e) {
                        mIsRefreshing.set(false);
                        Log.w(TAG, "Problem fetching status updates.");
                        showRefreshBox();
                    }
                }
            }).start();
        }
    }
}
