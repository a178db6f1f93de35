/*
 * Keeps at most one screen wake lock and one partial wake lock in static fields shared by every
 * caller, with all methods synchronized on the class. An acquire call does nothing while its lock
 * exists, and a release clears the field so the next acquire builds a new lock. The screen lock's
 * flags come from default shared preferences.
 */
package com.gardelix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.receiver.ClearWakeLockReceiver;

public class WakeLockUtil {

	private static String TAG = WakeLockUtil.class.getSimpleName();
	private static PowerManager.WakeLock mWakeLock = null;
	private static PowerManager.WakeLock mPartialWakeLock = null;


	/**
	 * Light and deep wakelock for activity display
	 * 
	 * @param mContext
	 */
	public static synchronized void acquireFull( final Context mContext ) {
		if( mWakeLock == null ){
			PowerManager mPm = (PowerManager)mContext.getSystemService( Context.POWER_SERVICE );
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences( mContext );

			int wakeFlags = 0;

			// The dim preference defaults to false, giving a bright screen lock; the screen-on
			// preference defaults to true, adding ACQUIRE_CAUSES_WAKEUP.
			if( mPrefs.getBoolean( LiveProfile.NOTIFICATION_WAKELOCK_DIMSCREEN, false ) ){
				wakeFlags = PowerManager.SCREEN_DIM_WAKE_LOCK;
			} else {
				wakeFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
			}


			if( mPrefs.getBoolean( LiveProfile.NOTIFICATION_WAKELOCK_SCREENON, true ) ){
				wakeFlags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
			}

			//wakelock
			mWakeLock = mPm.newWakeLock( wakeFlags, TAG + ".full" );
			// Not reference counted, so one release frees the lock however many times it was
			// acquired.
			mWakeLock.setReferenceCounted( false );
			mWakeLock.acquire();

			int wakeLockTimeout = 30;
			ClearWakeLockReceiver.setCancel( mContext, wakeLockTimeout );
		}
	}

	/**
	 * Ensures wakelock turned on
	 * 
	 * @param mContext
	 */
	public static synchronized void acquirePartial( final Context mContext ) {
		if( mPartialWakeLock == null ){
			PowerManager mPm = (PowerManager)mContext.getSystemService( Context.POWER_SERVICE );
			mPartialWakeLock = mPm.newWakeLock( 
					PowerManager.PARTIAL_WAKE_LOCK,
					TAG + ".partial" );

			mPartialWakeLock.setReferenceCounted( false );
			mPartialWakeLock.acquire();
		}
	}

	public static synchronized void releaseFull() {
		if( mWakeLock != null ){
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	public static synchronized void releasePartial() {
		if( mPartialWakeLock != null ){
			mPartialWakeLock.release();
			mPartialWakeLock = null;
		}
	}

	/**
	 * Either lock may already be null, in which case its release step is skipped.
	 */
	public static synchronized void releaseAll() {
		releaseFull();
		releasePartial();
	}
}
