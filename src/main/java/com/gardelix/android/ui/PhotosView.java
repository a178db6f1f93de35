package com.gardelix.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.service.ConnectivityListener;
import com.gardelix.android.service.GalleryItem;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.utils.PinUtils;
import com.gardelix.android.utils.ThumbnailUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the Photos tab.
 */
public class PhotosView extends LinearLayout {
	
	// The view's tag
	private static final String TAG = PhotosView.class.getSimpleName();

	// The service intent
	private static final Intent SERVICE_INTENT;
	static {
		SERVICE_INTENT = new Intent();
		SERVICE_INTENT.setComponent(LiveProfileService.SERVICE_COMPONENT);
	}
	
	// The variables used to indicate if the user needs to refresh
	private LinearLayout mWarning;
	private Button mWarningButton;
	
	// The progress dialog
	private ProgressDialog mDlgProgress;
	
	// The gallery adapter
	private GalleryAdapter mGalleryAdapter = new GalleryAdapter();

	// The list of items
	private final List<GalleryItem> mItemList = new ArrayList<GalleryItem>();
	
	// The grid used to display the photos
	private GridView mPhotosGrid;
	
	// The onclick listener
	private final AdapterView.OnItemClickListener mClickListener = new GalleryClickListener();
	
	// The LiveProfile service
	private LiveProfileService mService;

	// The activity and resources
	private final Activity mActivity;
	private final Resources mResources;
	
	// The contact
	private Contact mContact = null;
	
	/**
	 * The inflating context must be an Activity, which is also used for dialogs and UI-thread
	 * posts.
	 */
	public PhotosView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		mActivity = (Activity) context;
		mResources = mActivity.getResources();
	}
	
	@Override
	protected void onFinishInflate() {		
		mPhotosGrid = (GridView) findViewById(R.id.photosgrid);
		mPhotosGrid.setAdapter(mGalleryAdapter);
		mPhotosGrid.setOnItemClickListener(mClickListener);
		
		mWarning = (LinearLayout) findViewById(R.id.photos_warning);
		mWarningButton = (Button) findViewById(R.id.photos_warning_button);
		mWarningButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startProgressBar(null, "Refreshing photos...");
				refresh();
			}			
		});
	}
	
	/**
	 * The dialog shows at once and closes when the gallery loads, on failure, or when the user
	 * cancels. With a null service no load starts.
	 */
	public void onResume(LiveProfileService svc) {
		startProgressBar(null, "Loading photos...");

		// And bind to the service too
		if (svc != null) {
			onServiceConnected(svc);
		} else {
			mService = null;
		}
	}
	
	/**
	 * Remove the listener while mService is still set, since onServiceDisconnected clears it.
	 */
	public void onPause() {
		
		if (mService != null) {
			mService.getConnection().removeConnectivityListener(mConnectivityListener);
		}
		
		// Clean up any progress still shown
		stopProgressBar();
		
		// Disconnect from the service
		onServiceDisconnected();
	}
	
	/**
	 * Called when connected to the service.
	 */
	public void onServiceConnected(LiveProfileService svc) {
		
		// Get the service and connection
		mService = svc;
		// Load now if already authenticated; the listener added next only hears later
		// authentications.
		if (mService.getConnection().isAuthenticated()) {
			mConnectivityListener.onAuthenticated();
		}
		mService.getConnection().addConnectivityListener(mConnectivityListener);
	}
	
	/**
	 * Called when disconnected from the service.
	 */
	public void onServiceDisconnected() {
		mService = null;
	}

	
	/**
	 * A single dialog is reused. Cancelling it swaps the grid for the refresh warning.
	 */
	private void startProgressBar(String title, String message) {
		if (mDlgProgress == null) {
			mDlgProgress = ProgressDialog.show(mActivity, title, message);
			mDlgProgress.setCancelable(true);
			mDlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showRefreshBox();
				}
			});
		}
		mDlgProgress.show();
	}
	
	private void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
			mDlgProgress = null;
		}
	}

	/**
	 * Posted to the UI thread because the loading thread in refresh() also calls this.
	 */
	private void showRefreshBox() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPhotosGrid.setVisibility(View.GONE);
				mWarning.setVisibility(View.VISIBLE);
				stopProgressBar();
			}
		});
	}
	
	/**
	 * Does nothing unless the service is present and authenticated. The gallery is fetched off the
	 * UI thread with the service held at the start, since onPause clears mService, and a null
	 * contact passes a null JID.
	 */
	private void refresh() {
		final LiveProfileService service = mService;
		if (service != null && service.getConnection().isAuthenticated()) {
			new Thread(new Runnable() {
				public void run() {
					final List<GalleryItem> items = service.getConnection().getGallery(mContact != null ? PinUtils.createJidFromPin(mContact.getPin()) : null);
					if (items == null) {
						Log.w(TAG,"Unable to get updates feed.");
						showRefreshBox();
					} else {
						// Add the updates on the UI thread
						mActivity.runOnUiThread(new Runnable() {
			            	@Override
			            	public void run() {
			            		// The list is only changed on the UI thread, where the adapter
			            		// reads it during layout.
			            		mItemList.clear();
			            		mItemList.addAll(items);
			            		mGalleryAdapter.notifyDataSetChanged();
			            		mPhotosGrid.setVisibility(View.VISIBLE);
			    				mWarning.setVisibility(View.GONE);
			    				stopProgressBar();
			            	}
			            });
					}
				}			
			}).start();
		}
	}
	
	/**
	 * Simple adapter that shows the photos in the gallery.
	 */	
	private class GalleryAdapter extends BaseAdapter {
		
		private int mWidth = 0;
		
		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int i) {
			return mItemList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertable, ViewGroup viewGroup) {

			float density = mResources.getDisplayMetrics().density;
		    ImageView image = null;
			
	        // Populate the view
	        if (convertable == null) {
	            image = new ImageView(mActivity);
	            image.setScaleType(ImageView.ScaleType.FIT_XY);
	        } else {
	        	image = (ImageView) convertable;
	        }
	        
	        int width = mPhotosGrid.getWidth();
	        if (mWidth != width) {
	        	// Example at density 1.0 and a 480px grid: 480 / 77 = 6 cells, 480 - 462 = 18px
	        	// left over, 3px each, so rows are 80px high.
	        	int size = (int) (77 * density);	// 77dp
				// Whole number of cells per row; the leftover width is spread over them
				float cells = width / size;
				float leftover = width - (size * cells);
				float inc = leftover / cells;
				size += inc;
        		// Only the height is set here; the grid column decides the width.
        		image.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, size));
	        }
			
			ThumbnailUtils.handleThumbnailView(mActivity, image, mItemList.get(i).getThumbnail(), R.drawable.photo_default);
	        return image;
		}
	}
	
	private class GalleryClickListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clicking a photo does nothing
		}
	}

	/**
	 * Every authentication, including reconnects, reloads the gallery.
	 */
	private ConnectivityListener mConnectivityListener = new ConnectivityListener() {
		@Override
		public void onAuthenticated() {
			refresh();
		}
	}; 
	
	/**
	 * Takes effect at the next refresh; null means no contact JID is sent.
	 */
	public void setContact(Contact contact) {
		mContact = contact;
	}
}
