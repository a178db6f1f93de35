package com.gardelix.android.ui;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.apache.ByteArrayPartSource;
import com.gardelix.android.apache.FilePart;
import com.gardelix.android.apache.MultipartEntity;
import com.gardelix.android.apache.Part;
import com.gardelix.android.app.ServiceTabActivity;
import com.gardelix.android.database.Contact;
import com.gardelix.android.database.Conversation;
import com.gardelix.android.service.ChatManager;
import com.gardelix.android.service.ChatManagerListener;
import com.gardelix.android.service.IChat;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.service.Message;
import com.gardelix.android.utils.UiUtils;
import com.gardelix.android.xmpp.Profile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends ServiceTabActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    
    public static final String SHOW_TOUR = "show_tour";
    public static final String SELECT_TAB = "select_tab";
    
    public static final int TAB_CHATS = 0;
    public static final int TAB_FRIENDS = 1;
    public static final int TAB_UPDATES = 2;
    public static final int TAB_USER = 3;
    
    private TabHost mTabHost;
    private ContactListView mContactListView;
    private UserPanelView mUserView;
    private UpdatesView mUpdatesView;
   
    private LiveProfile mLiveProfile = null;
    
    private Contact mSelectedContact = null;
    private Conversation mSelectedConversation = null;
    
    private Button mStatus;
    
    private int mLastTab = -1;
    
    SharedPreferences mSettings;
    Drawable mStatusDrawable;
    
    private SharedPreferences.OnSharedPreferenceChangeListener mStatusChangeListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				if (key.equals("status")) {
					mStatusDrawable.setLevel(mSettings.getInt("status", 500));	
				}
			}
    	
    };
    
    private ChatManagerListener mChatListener = new ChatManagerListener() {

    	@Override
    	public void onConversationUpdated() {
    		final int count = Conversation.getUnreadMessageCount(MainActivity.this);
   			runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				if (getTabHost() == null) {
    					// We don't have a tab host yet
    					return;
    				}
    		    	 final TextView t = (TextView) getTabHost().getTabWidget()
    		    			 .getChildAt(TAB_CHATS).findViewById(R.id.new_items);
    		    	 if (count == 0) {
    		    		 t.setVisibility(View.GONE);
    		    	 } else {
    		    		 t.setText(Integer.toString(count));
    		    		 t.setVisibility(View.VISIBLE);
    		    	 }
    			}
    		});
    	}

		@Override
		public void onChatMessage(IChat chat, Message msg) {
			onConversationUpdated();
		}

		@Override
		public void chatDestroyed() {
			onConversationUpdated();
		}

    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        mLiveProfile = (LiveProfile) getApplication();
        if (!mLiveProfile.isAuthenticated() && !mLiveProfile.isAccountConfigured()) {
            startActivity(new Intent(this, SigninActivity.class));
            finish();
        } else {
            // Mark that we successfully passed the login activity
            mLiveProfile.setPassedLogin();
            
            // Start our LiveProfile service
            Intent i = new Intent();
            i.setComponent(LiveProfileService.SERVICE_COMPONENT);
            startService(i);
            
            initTabHost();
            
            mStatus = (Button) findViewById(R.id.header_status); 
            mStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, StatusActivity.class));
                }
            });
            
            // Get status settings from SharedPreferences
            mSettings = PreferenceManager.getDefaultSharedPreferences(this);
            mStatusDrawable = mStatus.getCompoundDrawables()[0];
           
            boolean showTour = getIntent().getBooleanExtra(SHOW_TOUR, false);           
            if (showTour) {
                startActivity(new Intent(this, TourActivity.class));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Update status icon
        mStatusDrawable.setLevel(mSettings.getInt("status", 500));
        
        // Start monitoring status
        mSettings.registerOnSharedPreferenceChangeListener(mStatusChangeListener);
        
        // Resume current tab
        final int tab = mTabHost.getCurrentTab();
        switch (tab) {
        	case TAB_CHATS:
        	case TAB_FRIENDS:
        		mContactListView.onResume(tab);
                if (mService != null) {
                    mContactListView.onServiceConnected(mService);
                }
        		break;
        	case TAB_UPDATES:
        		mUpdatesView.onResume(mService);
        		break;
        	case TAB_USER:
        		mUserView.onResume(mService);
        		break;
        }
    }
    
    @Override
    protected void onPause() {
    	mSettings.unregisterOnSharedPreferenceChangeListener(mStatusChangeListener);
    	
    	switch (mTabHost.getCurrentTab()) {
    		case TAB_CHATS:
    		case TAB_FRIENDS:
    			mContactListView.onPause();
    			break;
    		case TAB_UPDATES:
    			mUpdatesView.onPause();
    			break;
    		case TAB_USER:
    			mUserView.onPause();
    			break;
    	}
    	
    	// Stop listening for chat messages.
        if (mService != null) {
            mService.getConnection().getChatManager().removeChatListener(mChatListener);
        }
    	
    	super.onPause();
    }

    @Override
    protected void onDestroy() {
    	Log.e(TAG, "DESTROYED!");
        mLiveProfile = null;
        if (mContactListView != null) mContactListView.shutdown();  	
        super.onDestroy();
    }
    
    @Override
    protected void onServiceConnected() {
    	super.onServiceConnected();
    	
    	if (!isFinishing()) {
    		switch (getTabHost().getCurrentTab()) {
	    		case TAB_CHATS:
	    		case TAB_FRIENDS:
	    			mContactListView.onServiceConnected(mService);
	    			break;
	    		case TAB_UPDATES:
	    			mUpdatesView.onServiceConnected(mService);
	    			break;
	    		case TAB_USER:
	    			mUserView.onServiceConnected(mService);
	    			break;
    		}
    		
    		mService.getConnection().getChatManager().addChatListener(mChatListener);
    		mChatListener.onConversationUpdated();
    	}
    }
    
    @Override
    protected void onServiceDisconnected() {
    	switch (getTabHost().getCurrentTab()) {
	    	case TAB_CHATS:
	    	case TAB_FRIENDS:
	    		mContactListView.onServiceDisconnected();
	    		break;
	    	case TAB_UPDATES:
	    		mUpdatesView.onServiceDisconnected();
	    		break;
	    	case TAB_USER:
	    		mUserView.onServiceDisconnected();
	    		break;
    	}
    	super.onServiceDisconnected();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Don't show the add a friend button if we're not on a contact list tab.
    	final int tab = mTabHost.getCurrentTab();
    	if (tab == TAB_CHATS || tab == TAB_FRIENDS) {
    		menu.findItem(R.id.menu_addfriend).setVisible(true);
    		menu.findItem(R.id.menu_editprofile).setVisible(false);
    	} else {
    		menu.findItem(R.id.menu_addfriend).setVisible(false);
    		
    		menu.findItem(R.id.menu_editprofile).setVisible(tab == TAB_USER);
    	}
    	
    	return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.menu_addfriend:
        		startActivity(new Intent(this, AddContactsActivity.class));
        		return true;
    		case R.id.menu_status:
    			startActivity(new Intent(this, StatusActivity.class));
    			return true;
    		case R.id.menu_editprofile:
    			startActivity(new Intent(this, EditProfileActivity.class));
    			return true;
            case R.id.menu_settings:
            	startActivity(new Intent(this, SettingsActivity.class));
            	return true;
        }

        return false;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	if (v == mContactListView) {
    		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
    		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
    		int gp = ExpandableListView.getPackedPositionGroup(info.packedPosition);
    		int cp = ExpandableListView.getPackedPositionChild(info.packedPosition);
    		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
        		ContactListAdapter a = (ContactListAdapter) mContactListView.getExpandableListAdapter();
        		boolean isConversation = a.isPosForConversations(gp);
        		boolean isSubscription = a.isPosForSubscriptions(gp);
        		Cursor cursor = a.getChild(gp, cp);
        		
        		if (!isSubscription) {
        			// Show contact options
        			getMenuInflater().inflate(R.menu.contactlist_context, menu);
        			if (isConversation) {
        				MenuItem i = menu.getItem(0);
        				i.setVisible(true);
        			}
        			mSelectedContact = null;
        			mSelectedConversation = null;
        			if (isConversation) {
        				if (cursor.getInt(2) == Conversation.TYPE_LPMS) {
        					mSelectedConversation = Conversation.getFromConversationId(cursor.getLong(0));
        				} else {
        					mSelectedConversation = Conversation.getFromThreadId(cursor.getLong(0));
        				}
        				Contact[] conversationContacts = mSelectedConversation.getRecipients();
            			if (conversationContacts.length == 1 && conversationContacts[0] != null) {
            				mSelectedContact = conversationContacts[0];
            				menu.setHeaderTitle(mSelectedContact.getNickname());
            			} else {
            				// Group chat, or a sender who is no contact
            				menu.setHeaderTitle(conversationContacts.length == 1 ? "Unknown" : "Group Conversation");
            			}
        			} else {
        				mSelectedContact = Contact.get(cursor.getString(1), true);
        				menu.setHeaderTitle(mSelectedContact.getNickname());
        			}
        		}
    		}
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	if (mSelectedContact != null) {
    		switch (item.getItemId()) {
    			case R.id.contactlist_context_menu_close:
    				confirmDeleteDialog();	
    				return true;
    			case R.id.contactlist_context_menu_profile:
    				Intent i = new Intent(this, ChatActivity.class);
    				i.putExtra("contact_id", (int) mSelectedContact.getRowId());
    				i.setAction("com.gardelix.android.VIEW_PROFILE");
    				startActivity(i);
    				return true;
    			case R.id.contactlist_context_menu_block:
    				try {
    					mService.getConnection().getRoster().blockContact(mSelectedContact.getPin());
    					Toast.makeText(this, "Successfully blocked " + mSelectedContact.getNickname() + ".", Toast.LENGTH_SHORT).show();
    				} catch (Exception e) {
    					Toast.makeText(this, "Unable to block " + mSelectedContact.getNickname() + ".", Toast.LENGTH_SHORT).show();
    				}
    				return true;
    			case R.id.contactlist_context_menu_remove:
    				mContactListView.confirmDeleteContactDialog(mSelectedContact);
    				return true;
    		}
    	}
    	return super.onContextItemSelected(item);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            ((ContactListAdapter) mContactListView.getExpandableListAdapter()).getFilter().filter(intent.getStringExtra(SearchManager.QUERY));
            return;
        }
        
        final int curTabIdx = mTabHost.getCurrentTab();
        final int newTabIdx = intent.getIntExtra(SELECT_TAB, curTabIdx);
        
        if (curTabIdx != newTabIdx) {
            mTabHost.setCurrentTab(newTabIdx);
        }
    }

    @Override
    public boolean onSearchRequested() {
    	// Only search if we're on the friends tab
        if (mTabHost.getCurrentTab() != TAB_FRIENDS) return false;
        else return super.onSearchRequested();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (resultCode != RESULT_OK) {
				Log.e(TAG, "Result not OK");
				UiUtils.showToast(this, "Your user photo was not changed.",
						Toast.LENGTH_SHORT);
			} else if (requestCode == UserPanelView.PHOTO_PICKED) {
				if (data == null) {
					Log.e(TAG, "Data is null");
					UiUtils.showToast(this, "Your user photo was not changed.",
							Toast.LENGTH_SHORT);
				} else {
					final Bitmap bitmap = data.getParcelableExtra("data");
					if (bitmap == null) {
						Log.e(TAG, "Photo is null");
						UiUtils.showToast(this, "Your user photo was not changed.",
								Toast.LENGTH_SHORT);
					} else {
						new Thread(new Runnable() {
							@Override
							public void run() {
								while (mService == null) {
									try {
										Thread.sleep(100);
									} catch (Exception e) {}
								}
								Profile p = mService.getConnection().getProfile(false);
								if (p == null) {
									Log.e(TAG, "Profile is null");
									UiUtils.showToast(MainActivity.this, "Your user photo was not changed.", Toast.LENGTH_SHORT);
								} else {
									final String t = p.get(Profile.INTERNALBETAAPI_TOKEN);
									if (TextUtils.isEmpty(t)) {
										Log.e(TAG, "Empty token.");
										UiUtils.showToast(MainActivity.this, "Your user photo was not changed.", Toast.LENGTH_SHORT);
									} else {
										final ByteArrayOutputStream os = new ByteArrayOutputStream();
										bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
										Part[] parts = {
											new FilePart("photo", new ByteArrayPartSource("photo", os.toByteArray()))
										};
									    MultipartEntity multipartContent = new MultipartEntity(parts);
									    DefaultHttpClient client = new DefaultHttpClient();
									    HttpPost post = new HttpPost("https://internalbeta.api.example/user/profile?t=" + t);
									    post.setEntity(multipartContent);
									    boolean sent = false;
									    try {
									    	// Only a 2xx answer counts; e.g. a refused token does not.
									    	sent = client.execute(post).getStatusLine().getStatusCode() / 100 == 2;
									    } catch (ClientProtocolException e) {
									    	Log.e(TAG, "ClientProtocolException", e);
									    } catch (IOException e) {
									    	Log.e(TAG, "IOException", e);
									    } finally {
									    	client.getConnectionManager().shutdown();
									    }
									    UiUtils.showToast(MainActivity.this, 
									    		sent ? "Successfully updated your photo! You should see your photo updated shortly." : "Your user photo was not changed.",
									    		Toast.LENGTH_SHORT);
									}
								}
							}
						}).start();
					}
				}
			}
		}
    }
 
    private void confirmDeleteDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to delete the conversation " + mSelectedContact.getNickname() + "?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Get the current user chat
				if (mSelectedConversation != null && mService != null) {
					ChatManager chatManager = mService.getConnection().getChatManager();
					if (chatManager != null) {
						IChat chat = (mSelectedConversation.getType() == Conversation.TYPE_LPMS) ?
								chatManager.getUserChat(mSelectedContact.getJid()) : 
									chatManager.getUserChat(mSelectedContact.getPhone());
						if (chat != null) {
							// Set the old conversation
							chat.setConversationId(mSelectedConversation.getThreadId());
							
							// Delete this chat.
							chatManager.destroyChat(chat);
							
							Toast.makeText(MainActivity.this, "Successfully closed the conversation with " + mSelectedContact.getNickname() + ".",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
    }
    
    private void initTabHost() {
        if (mTabHost != null) {
            throw new IllegalStateException("Trying to initialize already initialized TabHost");
        }
        
        mTabHost = getTabHost();

        mContactListView = (ContactListView) findViewById(R.id.contactlist);
        registerForContextMenu(mContactListView);
        
        mUserView = (UserPanelView) findViewById(R.id.user_panel);
        mUpdatesView = (UpdatesView) findViewById(R.id.updates);
        
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
            	int tabSelected = mTabHost.getCurrentTab();            	
            	int max = mTabHost.getTabWidget().getTabCount();
            	for(int i=0; i<max; i++) {
            		View v = mTabHost.getTabWidget().getChildAt(i);
                	TextView tv = (TextView) v.findViewById(R.id.tabtext);
            		if (tabSelected == i) {
            			v.setBackgroundResource(R.drawable.tab_selected);
            			tv.setTextColor(Color.rgb(54, 54, 54));
            		} else {
            			v.setBackgroundResource(R.drawable.tab_unselected);
            			tv.setTextColor(Color.rgb(220, 220, 220));
            		}
            	}
            	
            	switch (mLastTab) {
            		case TAB_CHATS:
            		case TAB_FRIENDS:
            			mContactListView.onPause();
            			break;
            		case TAB_UPDATES:
            			mUpdatesView.onPause();
            			break;
            		case TAB_USER:
            			mUserView.onPause();
            			break;
            	}
            	
            	switch (tabSelected) {
            		case TAB_CHATS:
            		case TAB_FRIENDS:
            			mContactListView.onResume(tabSelected);
            			if (mService != null) mContactListView.onServiceConnected(mService);
            			break;
            		case TAB_UPDATES:
            			mUpdatesView.onResume(mService);
            			break;
            		case TAB_USER:
            			mUserView.onResume(mService);
            			break;
            	}
            	
            	mLastTab = tabSelected;
            }             
        });
        
        mTabHost.addTab(mTabHost.newTabSpec(
                "tab1").setIndicator(prepareTabView(TAB_CHATS)).setContent(
                R.id.contactlist));
        mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(
        		prepareTabView(TAB_FRIENDS)).setContent(R.id.contactlist));
        mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator(
        		prepareTabView(TAB_UPDATES)).setContent(R.id.updates));
        mTabHost.addTab(mTabHost.newTabSpec("tab4").setIndicator(
        		prepareTabView(TAB_USER)).setContent(R.id.user_panel));
        
        // Set the current tab to "Friends"
        mTabHost.setCurrentTab(TAB_FRIENDS);
    }
    
    /**
     * Sets up the view for a tab
     */
    private View prepareTabView(int whichTab) {
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.main_tab, null);
        TextView title = (TextView) tabIndicator.findViewById(R.id.tabtext);
        int iconRes = 0;

        switch (whichTab) {
        case TAB_CHATS:
            title.setText("Chats");
            iconRes = R.drawable.main_tab_chats_icon;
            break;
        case TAB_FRIENDS:
        	title.setText("Friends");
        	iconRes = R.drawable.main_tab_friendslist_icon;
        	break;
        case TAB_UPDATES:
        	title.setText("Updates");
        	iconRes = R.drawable.main_tab_updates_icon;
        	break;
        case TAB_USER:
        	title.setText("Me");
        	iconRes = R.drawable.main_tab_myprofile_icon;
        	break;
        }

        Drawable icon = getResources().getDrawable(iconRes);
        title.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        return tabIndicator;
    }
    
    /**
     * Switches to the tab at the given index.
     */
    public void switchTab(int tabIndex) {
        mTabHost.setCurrentTab(tabIndex);
    }
}
