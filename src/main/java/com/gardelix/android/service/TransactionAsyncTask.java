package com.gardelix.android.service;

import android.util.Log;

import com.gardelix.android.xmpp.Transaction;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

/**
 * AsyncTask to send a transaction.
 */
public class TransactionAsyncTask {

	/**
	 * Every task shares the static pool below: five core threads, then up to ten queued tasks,
	 * then extra threads up to 128. Past that, ThreadPoolExecutor.execute throws
	 * RejectedExecutionException.
	 */
	private static final String TAG = TransactionAsyncTask.class.getSimpleName();
	
	public static final int STATE_RUNNING		= 0;
	public static final int STATE_SUCCESS		= 1;
	public static final int STATE_FAILED		= 2;
	
	// Sets the initial threadpool size to 5
	private static final int CORE_POOL_SIZE = 5;

	// Sets the maximum threadpool size to 128
	private static final int MAXIMUM_POOL_SIZE = 128;

	// Sets the amount of time (in seconds) an idle thread will wait for a task before terminating
	private static final int KEEP_ALIVE = 10;
	
	// Instantiates the queue of Runnables as a LinkedBlockingQueue
    private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(10);

    // Creates numbered worker threads
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // Static, so the numbering starts at 1 and keeps counting across all tasks for the life of
        // the process.
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    // Executes the transaction tasks
    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
        MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);
	
	
	
	protected final XmppConnectionAdapter mConnection;
	
	private String mErrorMessage;
	private Transaction mTransaction;
	
	public TransactionAsyncTask(XmppConnectionAdapter connection) {
		mConnection = connection;
	}

	/**
	 * Runs on a pool thread. Returns true only when authenticated and the matching IQ reply is not
	 * of type ERROR. Every other outcome, any exception included, returns false and sets
	 * mErrorMessage.
	 */
	protected boolean doInBackground() {
		try {
			
			boolean result = false;
			if(!mConnection.isAuthenticated()) {
				mErrorMessage = "Not authenticated.";
			}
			else {
				// Setup collector and send packet               
				IQ response = null;
				// The collector is registered before the packet goes out, so a reply that arrives
				// immediately is still caught by its packet ID.
				@SuppressWarnings("deprecation")
				PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(mTransaction.getPacketID()));
				try {
					mConnection.sendPacket(mTransaction);
					// Wait up to the packet reply timeout for a result.                    
					response = (IQ)collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				}
				catch(IllegalStateException e) {
					Log.w(TAG, "Unable to send packet " + mTransaction.toString() + ".", e);
				}
				finally {
					// Stop queuing results                    
					collector.cancel();
				}

				// A null response covers both a reply timeout and a failed send.
				if(response == null) {
					mErrorMessage = "No response from server.";
				}
				else if(response.getType() == IQ.Type.ERROR) {
					mErrorMessage = response.getError().toString();
				}
				else {
					// Success!
					result = true;
				}
			}
			return result;
		} catch(Exception e) {
			mErrorMessage = "Exceptiong during transaction: " + e.toString();
			return false;
		}
	}

	protected void onPostExecute(boolean result) {
		
	}
	
	public void execute(Transaction packet) {
		mTransaction = packet;
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// onPostExecute runs on the same pool thread as doInBackground, not on the UI
				// thread.
				onPostExecute(doInBackground());
			}
		});
	}
	
	/**
	 * Null until a run fails. A later successful run does not clear it.
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	public Transaction getTransaction() {
		return mTransaction;
	}
}
