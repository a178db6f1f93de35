/*
 * Transfer callbacks with empty bodies, so a subclass overrides only the events it needs.
 */
package com.gardelix.android.filetransfer;

public class FileTransferListener
{
  public void onProgressUpdate(int progress)
  {
    
  }
  
  public void onComplete()
  {
    
  }
  
  public void onCancelled()
  {
    
  }
  
  public void onError()
  {
    
  }
}
