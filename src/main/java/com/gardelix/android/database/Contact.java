/*
 * Represents a person identified either by a LiveProfile pin or by an address-book phone number,
 * and keeps one shared in-memory cache of such contacts. Contact.init() must run before get() or
 * reload(), which both go through the cache. Ids that PinUtils accepts as pins are loaded from the
 * app's contact table. Other ids have their separators stripped and are looked up in the device
 * address book. A fresh cached entry is returned as is; otherwise the same object is returned and
 * filled either on the caller's thread or later on one background worker thread. A content
 * observer marks address-book entries stale on contact changes and queues their reload.
 */
package com.gardelix.android.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.gardelix.android.utils.AddressBookUtils;
import com.gardelix.android.utils.LiveProfileUtils;
import com.gardelix.android.utils.PinUtils;

import java.util.ArrayList;
import java.util.List;

public class Contact 
{
	private static final String TAG = Contact.class.getSimpleName();

	public static final int TYPE_LIVEPROFILE = 0; 
	public static final int TYPE_ADDRESSBOOK = 1;

	private int mType;
	private String mPin = null;
	/**
	 * -1 means no matching row. Together with mode 100 and mIsStale true, these are the defaults
	 * before a load.
	 */
	long mRowId = -1L;
	private String mPhone = null;
	private String mNickname = null;
	private String mPhoto = null;
	private String mLookupKey;
	int mMode = 100;
	String mStatus = null;	
	boolean mIsStale = true;
	
	/**
	 * Null until init() runs; any get() or reload() before that dereferences null.
	 */
	private static ContactCache mContactCache;
	public static void init(Context context)
	{
		mContactCache = new ContactCache(context);
	}
	public static Contact get(String id, boolean canBlock)
	{
		return mContactCache.get(id, canBlock);
	}

	/**
	 * Pin contacts show the upper-cased pin as their nickname until a loaded row supplies one.
	 * Phone contacts show the number.
	 */
	private Contact(String id, int type)
	{
		mType = type;
		
		if(mType == TYPE_ADDRESSBOOK)
		{ mPhone = id; mNickname = mPhone; }
		else
		{ mPin = id; mNickname = mPin.toUpperCase(); }
	}	
	
	/**
	 * Marks the contact stale and asks the cache for its id with canBlock false, so the refresh is
	 * queued on the worker thread instead of running here.
	 */
	public synchronized void reload()
	{
		mIsStale = true;
		
		if(mType == TYPE_ADDRESSBOOK)
			mContactCache.get(PhoneNumberUtils.stripSeparators(mPhone), false);
		else
			mContactCache.get(mPin, false);
	}
	
	public String getPin() { return mPin; }
	public String getJid() { return PinUtils.createJidFromPin(mPin); }
	public String getPhone() { return mPhone; }
	
	public void setRowId(long rowId) { mRowId = rowId; }
	public long getRowId() { return mRowId; }
	
	public void setNickname(String nickname) { mNickname = nickname; }
	public String getNickname() { return mNickname; }	
	public void setPhoto(String photo) { mPhoto = photo; }
	public String getPhoto() { return mPhoto; }
	
    final void setMode(int mode) { mMode = mode; }
    public int getMode() { return mMode; }
    public void setStatus(String status) { mStatus = status; }
    public String getStatus() { return mStatus; }
    
    public void setLookupKey(String lookupKey) { mLookupKey = lookupKey; }
    public String getLookupKey() { return mLookupKey; }
    
    public synchronized void invalidate() {mIsStale = true;}
     
	static class ContactCache
	{
		private final List<Contact> mCache = new ArrayList<Contact>(10);
		private final ContentObserver mContentObserver = new ContactContentObserver();
		private final TaskStack mTaskQueue = new TaskStack();
		LiveProfileDBHelper mDbHelper;
		ContentResolver mResolver;
		
		public ContactCache(Context context)
		{
			mDbHelper = LiveProfileDBHelper.getInstance(context);
			mResolver = context.getContentResolver();
			mResolver.registerContentObserver(AddressBookUtils.CONTACTS_CONTENT_URI, true, mContentObserver);
		}
		
		/**
		 * Non-pin ids go through PhoneNumberUtils.stripSeparators, so "+1 (555) 123-4567" and
		 * "+15551234567" reach the same entry. An id that is empty afterwards returns null.
		 */
		public Contact get(String id, boolean canBlock)
		{
			Contact c = null;
			boolean isPin = PinUtils.isPin(id);
			if(!isPin) id = PhoneNumberUtils.stripSeparators(id);
			
			if(TextUtils.isEmpty(id)) return null;
			if(isPin) c = getContactFromLiveProfile(id, canBlock);
			else c = getContactFromAddressBook(id, canBlock);

			return c;
		}
		
		private Contact getContactFromLiveProfile(final String pin, boolean canBlock)
		{
			// Pins are stored and matched in lower case, so "AB12" and "ab12" share one entry.
			final String lpin = pin.toLowerCase();
			Contact c = null;
			// Scanning and inserting under one lock stops two threads from adding separate entries
			// for the same new pin.
			synchronized(mCache)
			{
				for(int i = 0, s = mCache.size(); i < s; i++)
				{
					c = mCache.get(i);
					if(c.mType == TYPE_LIVEPROFILE && c.mPin.equals(lpin))
						break;
					else c = null;
				}
				
				// A new entry starts stale and is loaded below. A found entry that is fresh
				// returns early with no query.
				if(c == null)
				{
					c = new Contact(lpin, TYPE_LIVEPROFILE);
					mCache.add(c); 
				}
				else if(!c.mIsStale)
					return c;				
			}

			final Contact contact = c;
			Runnable r = new Runnable() { public void run()
			{				
				synchronized(contact)
				{
					// Checked again under the contact's lock because a queued task and a blocking
					// caller can both get here; the later one finds the contact fresh and skips
					// the query.
					if(contact.mIsStale)
					{
						SQLiteDatabase db = mDbHelper.getWritableDatabase();
						Cursor cursor = db.query("contact", new String[]{"_id", "nickname", "photo", "mode", "status"}, "pin=?", new String[] {lpin}, null, null, null);
						if (cursor != null)
						{
							synchronized(contact)
							{						
								// When no row matches, the contact is still marked fresh, with row
								// id -1, mode 100 and empty status. Later gets therefore skip the
								// query until it is invalidated.
								if(cursor.moveToFirst())
								{
									contact.setRowId(cursor.getLong(0));
									contact.setNickname(cursor.getString(1));				
									contact.setPhoto(cursor.getString(2));
									contact.setMode(cursor.getInt(3));
									contact.setStatus(cursor.getString(4));
									contact.mIsStale = false;
								}
								else
								{
									contact.mRowId = -1L;
									contact.mMode = 100;
									contact.mStatus = "";
									contact.mIsStale = false;
								}
							}
							cursor.close();
						}				
					}//if(contact.mIsStale)					
				}				
			}};

			// With canBlock the query runs on the caller's thread, so the returned contact is
			// already filled. Otherwise it is returned at once and its fields change when the
			// worker runs the task.
			if(canBlock)
				r.run();
			else
				pushTask(r);
			
			return c;
		}
		
		private Contact getContactFromAddressBook(final String phone, boolean canBlock)
		{
			Contact c = null;
			synchronized(mCache)
			{
				for(int i = 0, s = mCache.size(); i < s; i++)
				{
					c = mCache.get(i);
					// Stored numbers are already stripped and are compared ignoring case.
					if(c.mType == TYPE_ADDRESSBOOK && c.mPhone.equalsIgnoreCase(phone))
						break;
					else c = null;
				}
				
				if(c == null)
				{
					c = new Contact(phone, TYPE_ADDRESSBOOK);
					mCache.add(c); 
				}
				else if(!c.mIsStale)
					return c;				
			}
			
			final Contact contact = c;
			Runnable r = new Runnable() { public void run()
			{
				synchronized(contact)
				{
					if(contact.mIsStale)
					{ 
						Cursor cursor = AddressBookUtils.getContactDisplayName(mResolver, phone);
						if (cursor != null)
						{
							// With no address-book match the contact stays stale and keeps the
							// number as its nickname, so each later get() tries the lookup again.
							if(cursor.moveToFirst()) {
								synchronized(contact)
								{								
									contact.setRowId(cursor.getLong(0));
									contact.setNickname(cursor.getString(1));
									// The photo field holds the address-book row id as a decimal
									// string.
									contact.setPhoto(Long.toString(cursor.getLong(0)));
									// The lookup key column is read only when
									// LiveProfileUtils.PRE_ECLAIR is false.
									if(!LiveProfileUtils.PRE_ECLAIR)
										contact.setLookupKey(cursor.getString(2));
									contact.mIsStale = false;
								}
							}
							cursor.close();		
						}    		
					}//if(contact.mIsStale)
				}				
			}};
			
			if(canBlock)
				r.run();
			else
				pushTask(r);
			
			return c;
		}

		public void pushTask(Runnable r) { mTaskQueue.push(r); }
		
		private class ContactContentObserver extends ContentObserver {
	    	private ContactContentObserver() { super(null); }

	    	@Override public void onChange(boolean selfChange) 
	    	{
	    		super.onChange(selfChange);
	    		
				// Only address-book entries are marked stale. Each reload() queues a lookup on the
				// worker thread, so this callback runs no contact query itself.
				synchronized(mCache)
				{
					for(int i = 0, s = mCache.size(); i < s; i++)
					{
						Contact c = mCache.get(i);
						synchronized(c)
						{
							if(c.mType == TYPE_ADDRESSBOOK)
							{
								c.mIsStale = true;
								c.reload();								
							}
						}
					}
				}
	    	}
	    }

		/**
		 * Runs pushed tasks one at a time on a single thread started by the constructor, taking
		 * the oldest task first.
		 */
		static class TaskStack
		{
			final List<Runnable> mThingsToLoad = new ArrayList<Runnable>();
		   	Thread mWorkerThread = new Thread(new Runnable() {
		   			public void run() {
		                while (true)
		                {
		                	Runnable r = null;
		                    synchronized (mThingsToLoad) {
		                        // The size is checked again after the wait, because the wait can
		                        // end with nothing queued, for example after an ignored interrupt;
		                        // the loop then goes round again.
		                        if (mThingsToLoad.size() == 0) {
		                            try { mThingsToLoad.wait(); }
		                            catch (InterruptedException e) { }
		                        }
		 
		                        if (mThingsToLoad.size() > 0)
			                        r = mThingsToLoad.remove(0);
		                    }
		                    
		                    // The task runs outside the queue lock, so push() is not held up while
		                    // a query runs.
		                    if(r != null) r.run();
		                }
		           }
		        });
		 
		    public TaskStack()
		    {
		        mWorkerThread.start();
		    }
		    
			public void push(Runnable r)
			{
                synchronized (mThingsToLoad)
                {
                    mThingsToLoad.add(r);
                    // Wakes the worker if it is waiting on an empty queue.
                    mThingsToLoad.notify();
                }
			}
		}		
	}	
}
