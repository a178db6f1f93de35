/*
 * Downloads a received attachment over HTTP into a media folder chosen from the message's
 * attachment type, publishing percent progress as bytes arrive. It picks a file name that does not
 * clash with an existing file, checks that the name stays inside that folder, streams the body
 * there, and then stores the local file URI and SUCCEEDED on the message row. An IOException marks
 * the row FAILED; non-2xx responses and missing lengths return false and leave the row unchanged.
 */
package com.gardelix.android.filetransfer;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.xmpp.MessageAttachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IncomingFileTransfer extends FileTransfer
{
  private final static String TAG = IncomingFileTransfer.class.getSimpleName();
  
  private String mPacketID = null;
  private String mUrl = null;
  private String mName = null;
      
  public IncomingFileTransfer(String packetID, String url, String name)
  {
    mPacketID = packetID;
    mUrl = url;
    mName = name;
  }
  
  @Override
  protected Boolean doInBackground(Void... params)
  {
    LiveProfileDBHelper db = LiveProfileDBHelper.getInstance(LiveProfile.getApplication());
    
    InputStream input = null;
    FileOutputStream output = null;
    
    // The base folder stays the target when the message row or its type is not found.
    File mediaFolder = new File(Environment.getExternalStorageDirectory(), "liveprofile/media/");
    
    Cursor cursor = db.getAttachmentType(mPacketID);
    if(cursor != null)
    {
      if(cursor.moveToFirst())
      {
        // attachment type: 1 = photo, 2 = video
        switch(cursor.getInt(0))
        {
          case MessageAttachment.TYPE_IMAGE:
            mediaFolder = new File(mediaFolder, "LiveProfile Photos/");
            mediaFolder.mkdirs();
            break;
          case MessageAttachment.TYPE_VIDEO:
            mediaFolder = new File(mediaFolder, "LiveProfile Videos/");
            mediaFolder.mkdirs();
            break;
        }
      }
      cursor.close();
    }
    
    mediaFolder.mkdirs();
    
    try
    {
      URL url = new URL(mUrl);
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      
      // expect HTTP 2xx, so we don't mistakenly save error report
      // instead of the file
      connection.setRequestMethod("GET");
      connection.connect();
      // Integer division keeps only 200–299: a 404 gives 4 and a 302 gives 3, and both are
      // rejected.
      if (connection.getResponseCode() / 100 != 2)
      {
        connection.disconnect();
        return false;
      }
      
      // this will be useful to display download percentage
      // might be -1: server did not report the length
      float contentLength = connection.getContentLength();
      
      // Rejects -1 and 0, since this length is the divisor for the progress percentage below.
      if(contentLength < 1)
      {
        connection.disconnect();
        return false;
      }
      
      LiveProfile.setupDirectoryStructure();
      
      // getName drops any directory part of the sender's name, so "a/b/photo.jpg" becomes
      // "photo.jpg".
      String baseName = new File(mName).getName();
      String name = baseName;
      String ext = "";
      
      int i = baseName.lastIndexOf('.');
      // The check i > 0 keeps a leading dot as part of the name: ".nomedia" gets no extension,
      // while "photo.jpg" splits into "photo" and ".jpg".
      if(i > 0)
      {
        name = baseName.substring(0, i);
        ext = baseName.substring(i);
      }
      
      File file = null;
      
      // Tries "photo.jpg", then "photo (1).jpg", "photo (2).jpg" and so on, stopping at the first
      // name that is not on disk.
      for(i = 0; true; i++)
      {
        String filename;
        
        if(i > 0)
        {
          filename = name + " (" + i + ")" + ext;
        }
        else
        {
          filename = name + ext;
        }
        
        file = new File(mediaFolder, filename);
        if(!file.exists())
        {
          break;
        }
      }
      
      // A name such as "..", which survives getName but resolves above mediaFolder, is rejected
      // here before anything is written.
      if(!isInsideFolder(mediaFolder, file))
      {
        throw new IOException("Invalid attachment name: " + mName);
      }
      
      // download the file
      input = connection.getInputStream();
      
      output = new FileOutputStream(file);
      
      byte data[] = new byte[4096];
      int count;
      float read = 0;
      
      while ((count = input.read(data)) != -1)
      {
        output.write(data, 0, count);
        read += count;
        
        // For example, 2048 of 8192 bytes gives 25.
        publishProgress(FileTransfer.STATE_TRANSFERING, (int)(read / contentLength * 100F));
      }
      
      output.close();
      input.close();
      
      db.setAttachmentDownloaded(mPacketID, Uri.fromFile(file).toString());
      
      return true;
    }
    catch(IOException exc)
    {
      if (output != null)
      {
        try
        {
          output.close();
        }
        catch(Exception exc2)
        {
          
        }
      }
      
      if (input != null)
      {
        try
        {
          input.close();
        }
        catch(Exception exc2)
        {
          
        }
      }
      
      Log.e(TAG, "Unable to download file...");
      db.setAttachmentStatus(mPacketID, LiveProfileDBHelper.ATTACHMENT_STATUS_FAILED);
    }
    
    return false;
  }

  /**
   * True only when the file's canonical parent is exactly the canonical folder, so a file in a
   * subfolder also counts as outside.
   */
  private static boolean isInsideFolder(File folder, File file) throws IOException
  {
    File parent = file.getCanonicalFile().getParentFile();
    return parent != null && parent.equals(folder.getCanonicalFile());
  }

}
