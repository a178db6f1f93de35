/*
 * After a transaction carrying a message event finishes successfully, raises the stored receipt
 * status of the message that the event refers to.
 */
package com.gardelix.android.xmpp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.service.TransactionAsyncTask;
import com.gardelix.android.service.XmppConnectionAdapter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.MessageEvent;

public class MessageEventTransactionAsyncTask extends TransactionAsyncTask {

	public MessageEventTransactionAsyncTask( XmppConnectionAdapter connectionAdapter ) {
		super( connectionAdapter );
	}

	@Override
	protected void onPostExecute( boolean result ) {
		Transaction transaction = getTransaction();
		Message packet = (Message) transaction.getPacket();
		if ( result ) {
			// receipt status: 0 = none, 2 = delivered, 3 = displayed
			int status = 0;
			// lets see what they sent us!
			MessageEvent extension = (MessageEvent) packet.getExtension( "x", "jabber:x:event" );
			// Displayed takes priority over delivered. An event with neither flag leaves status 0,
			// and no update runs.
			if ( extension.isDisplayed() ) {
				status = 3;
			} else if ( extension.isDelivered() ) {
				status = 2;
			}
			if ( status != 0 ) {
				ContentValues values = new ContentValues();
				values.put( "receipt", status );

				SQLiteDatabase db = LiveProfileDBHelper.getInstance( LiveProfile.getApplication() ).getWritableDatabase();
				// The receipt < ? condition lets the status only move up: a row already at 3 stays
				// at 3 when a later delivered event (2) arrives. Rows are matched by the packet ID
				// carried inside the event.
				db.update( "message", values, "receipt < ? AND packet_id=?", new String[] { Integer.toString( status ), extension.getPacketID() } );
			}
		}
	}
}
