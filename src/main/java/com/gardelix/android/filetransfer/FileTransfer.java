/*
 * Base AsyncTask for file transfers that turns progress and the final outcome into callbacks on
 * registered FileTransferListener objects. Subclasses do the work in doInBackground and call
 * publishProgress with a state and a percentage. onProgressUpdate caps the percentage, stores it
 * for getProgress and dispatches by state. Completion, failure and cancellation are also routed
 * through onProgressUpdate, so listeners hear of every outcome from one place.
 */
package com.gardelix.android.filetransfer;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class FileTransfer extends AsyncTask<Void, Integer, Boolean>
{
  /**
   * These go first in each publishProgress call; only TRANSFERING uses the second value, the
   * percentage.
   */
  public final static int STATE_TRANSFERING = 0;
  public final static int STATE_COMPLETE = 1;
  public final static int STATE_CANCELLED = 2;
  public final static int STATE_ERROR = 3;
  
  private int mProgress = 0;
  private final List<FileTransferListener> mListeners = new ArrayList<FileTransferListener>();
  
  @Override
  protected void onPreExecute()
  {
    publishProgress(STATE_TRANSFERING, 0);
  }

  @Override
  protected Boolean doInBackground(Void... params)
  {
    return null;
  }

  @Override
  protected void onProgressUpdate(Integer... values)
  {
    // A call with only a state, as for the terminal states, gives 0; an upload that counts more
    // bytes than its total, say 104 percent, is stored as 100.
    int progress = (values.length == 2 ? values[1] : 0);
    if (progress > 100)
    {
      progress = 100;
    }

    mProgress = progress;

    // addFileTransferListener and removeFileTransferListener take this same lock, so the list
    // cannot change from another thread while it is being walked.
    synchronized (mListeners)
    {
      int count = mListeners.size();
      
      for(int i = 0; i < count; i++) // Iterate over listeners
      {
        FileTransferListener listener = mListeners.get(i);
        
        if (listener == null) // Remove null listeners from the list
        {
          mListeners.remove(i);
          count--;
        }
        else
        {
          switch (values[0])
          {
          case STATE_TRANSFERING:
            listener.onProgressUpdate(progress);
            break;
          case STATE_COMPLETE:
            listener.onComplete();
            break;
          case STATE_CANCELLED:
            listener.onCancelled();
            break;
          case STATE_ERROR:
            listener.onError();
            break;
          }
        }
      }
    }
  }

  @Override
  protected void onCancelled()
  {
    // Terminal states go through onProgressUpdate so that listeners get their matching callback.
    // This runs on the UI thread, and publishProgress does nothing once the task is cancelled.
    onProgressUpdate(STATE_CANCELLED);
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    // A true result from doInBackground is reported as COMPLETE, and false as ERROR.
    publishProgress((result.booleanValue() ? FileTransfer.STATE_COMPLETE : FileTransfer.STATE_ERROR));
  }
  
  public int getProgress()
  {
    return mProgress;
  }
  
  /**
   * @param listener Listener to add
   */
  public void addFileTransferListener(FileTransferListener listener)
  {
    if(listener == null)
    {
      return;
    }
    
    synchronized(mListeners)
    {
      mListeners.add(listener);
    }
  }
  
  /**
   * @param listener Listener to remove
   */
  public void removeFileTransferListener(FileTransferListener listener)
  {
    if(listener == null)
    {
      return;
    }
    
    synchronized(mListeners)
    {
      mListeners.remove(listener);
    }
  }
}
