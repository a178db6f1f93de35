package com.gardelix.android.filetransfer;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Process-wide registry of transfers, keyed by packet ID.
 */
public class FileTransferManager
{ 
  protected HashMap<String, FileTransfer> mFileTransfers = new HashMap<String, FileTransfer>();
  
  public static FileTransferManager getInstance()
  {
    // The holder class creates the instance on first use, and class initialization makes this
    // thread-safe.
    return SingletonHolder.INSTANCE;
  }
  
  private static class SingletonHolder
  {
    public final static FileTransferManager INSTANCE = new FileTransferManager();
  }
  
  public FileTransfer getFileTransfer(String packetID)
  {
    synchronized(mFileTransfers)
    {
      return mFileTransfers.get(packetID);
    }
  }

  /**
   * Returns false for an empty ID, or while an earlier transfer for the same ID is pending or
   * running. A FINISHED transfer is replaced.
   */
  public boolean putFileTransfer(String packetID, FileTransfer ft)
  {
    if(TextUtils.isEmpty(packetID))
    {
      return false;
    }
    
    // Only place a new file transfer in the HashMap if it is completed or if no file transfer with this id is running.
    
    synchronized(mFileTransfers)
    {
      FileTransfer oldFileTransfer = mFileTransfers.get(packetID);
      if(oldFileTransfer == null || oldFileTransfer.getStatus() == AsyncTask.Status.FINISHED)
      {
        mFileTransfers.put(packetID, ft);
        return true;
      }
    }
    
    return false;
  }
}
