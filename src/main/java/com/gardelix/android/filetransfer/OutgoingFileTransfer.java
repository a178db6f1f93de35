/*
 * Uploads an outgoing attachment as a multipart/form-data POST, written by hand over a TLS socket
 * to API_HOST, and then reads the server's JSON reply. The request carries the token, recipient
 * and packet ID as form fields, followed by the file part. Its Content-Length is worked out before
 * any byte is sent, from the known sizes of the form prefix, the file and the closing delimiter.
 * An "ok" reply stores the returned ref and SUCCEEDED on the message row, and any other status
 * marks the row FAILED.
 */
package com.gardelix.android.filetransfer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.database.LiveProfileDBHelper;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingFileTransfer extends FileTransfer
{
  private final static String TAG = OutgoingFileTransfer.class.getSimpleName();
  
  private final static String API_HOST = "files.example";
  
  /**
   * The caller's stream over the file to send; this task reads it to the end and closes it after
   * sending, and also when setting up or sending fails with an IOException.
   */
  private String mToken;
  private FileInputStream mInputStream = null;
  private String mRecipient = null;
  private String mPacketID = null;
  private String mName = null;

  public OutgoingFileTransfer(String token, FileInputStream is, String recipient, String packetID, String name)
  {
    mToken = token;
    mInputStream = is;
    mRecipient = recipient;
    mPacketID = packetID;
    mName = name;
  }
  
  @Override
  protected Boolean doInBackground(Void... params)
  {
    // The multipart delimiter; under multipart rules it must not appear inside any part's content.
    String boundary = "5zmNVTnsqLltcO2iliQo6MwqFCcuaKsvfzTuzAY6";
    // Each part opens with CRLF, "--", the boundary and CRLF, so the very first divider also
    // places a CRLF before the first delimiter, and that CRLF is counted in the length.
    String boundaryDivider = "\r\n--" + boundary + "\r\n";
    
    Socket socket = null;
    DataInputStream input = null;
    OutputStream output = null;
    
    try
    {
      SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
      // getSession in the check below runs the TLS handshake if it has not happened yet.
      socket = factory.createSocket(API_HOST, 443);
      
      // A raw SSL socket does not check the host name of the certificate
      if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(API_HOST, ((SSLSocket)socket).getSession()))
      {
        throw new IOException("Server certificate does not match host " + API_HOST);
      }
      
      // Matches the 8192-byte chunks sent in the write loop below.
      socket.setSendBufferSize(8192);
      socket.setTcpNoDelay(true);
      
      input = new DataInputStream(socket.getInputStream());
      output = new BufferedOutputStream(socket.getOutputStream());
    }
    catch(IOException exc)
    {
      if (mInputStream != null)
      {
        try
        {
          mInputStream.close();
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
      
      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch(Exception exc2)
        {
          
        }
      }
      
      Log.e(TAG, "Unable to initialize output stream.", exc);
      return false;
    }
    
    try
    {
      float uploadedBytes = 0;
      
      // The channel size gives the file's byte count up front, which Content-Length needs before
      // any file data is read.
      int fileLength = (int)mInputStream.getChannel().size();
      
      byte[] contentFirstBytes;
      byte[] headersBytes;
      
      byte[] boundaryDividerEndBytes = ("\r\n--" + boundary + "--").getBytes();
      
      StringBuilder content = new StringBuilder();
      
      content.append(boundaryDivider);
      content.append("Content-Disposition: form-data; name=\"t\"\r\n\r\n");
      content.append(mToken);
      
      content.append(boundaryDivider);
      content.append("Content-Disposition: form-data; name=\"recipient\"\r\n\r\n");
      content.append(mRecipient);
      
      content.append(boundaryDivider);
      content.append("Content-Disposition: form-data; name=\"packet_id\"\r\n\r\n");
      content.append(mPacketID);
      
      content.append(boundaryDivider);
      content.append("Content-Disposition: form-data; name=\"source\"; filename=\"" + mName + "\"\r\n");
      content.append("Content-Type: application/octet-stream\r\n");
      content.append("Content-Transfer-Encoding: binary\r\n\r\n");
      
      // Converted to bytes here so that the byte length, not the character count, goes into
      // Content-Length.
      contentFirstBytes = content.toString().getBytes();
  
      StringBuilder headers = new StringBuilder();
      
      headers.append("POST /message/attachment HTTP/1.1\r\n");
      headers.append("User-Agent: ");
      headers.append(System.getProperties().getProperty("http.agent"));
      headers.append(" LiveProfileAndroidClient\r\n");
      headers.append("Host: " + API_HOST + "\r\n");
      headers.append("Accept: */*\r\n");
      // For example, a 400-byte prefix and a 10,000-byte file give 10,400 plus the closing
      // delimiter's length; the request headers themselves are not counted.
      headers.append("Content-Length: " + (contentFirstBytes.length + fileLength + boundaryDividerEndBytes.length) + "\r\n");
      // With Connection: close, the reader below can take the end of the stream as the end of the
      // response.
      headers.append("Connection: close\r\n");
      headers.append("Content-Type: multipart/form-data; boundary=");
      headers.append(boundary);
      headers.append("\r\n\r\n");
  
      headersBytes = headers.toString().getBytes();
      
      // The header bytes are later added to uploadedBytes but not to this total, so the last
      // reports go over 100 and are capped in onProgressUpdate.
      float contentLength = contentFirstBytes.length + fileLength + boundaryDividerEndBytes.length;
      
      Log.e(TAG, "Content length: " + contentLength);
      
      output.write(headersBytes);
      uploadedBytes += headersBytes.length;
      output.write(contentFirstBytes);
      uploadedBytes += contentFirstBytes.length;
      
      publishProgress(STATE_TRANSFERING, (int)((uploadedBytes / contentLength) * 100F));
      
      byte data[] = new byte[8192];
      int count;
      
      while ((count = mInputStream.read(data)) != -1)
      {
        output.write(data, 0, count);
        
        uploadedBytes += count;
        
        publishProgress(STATE_TRANSFERING, (int)((uploadedBytes / contentLength) * 100F));
      }
      
      output.write(boundaryDividerEndBytes);
      uploadedBytes += boundaryDividerEndBytes.length;
      
      publishProgress(STATE_TRANSFERING, (int)((uploadedBytes / contentLength) * 100F));
      
      mInputStream.close();
      
      // BufferedOutputStream holds data until it is flushed, so without this call the tail of the
      // request may not reach the server before the reply is read.
      output.flush();
    }
    catch(IOException exc)
    {
      if (mInputStream != null)
      {
        try
        {
          mInputStream.close();
        }
        catch(Exception exc2)
        {
          
        }
      }
      
      // input, output and socket are all non-null here, because the first block finished without
      // an exception.
      try
      {
        input.close();
      }
      catch(Exception exc2)
      {
        
      }
      
      try
      {
        output.close();
      }
      catch(Exception exc2)
      {
        
      }
      
      try
      {
        socket.close();
      }
      catch(Exception exc2)
      {
        
      }
      
      Log.w(TAG, "Unable to send file.", exc);
      
      return false;
    }
    
    StringBuffer sb = new StringBuffer();
    String inputLine;
    boolean inBody = false;
    try
    {
      // readLine strips the line endings; from the first empty line, which separates headers from
      // body, every line is appended back to back, so a body spread over several lines is joined
      // with no line breaks.
      while ((inputLine = input.readLine()) != null)
      {
        Log.e(TAG, "Line: " + inputLine);
        if(inputLine.equals(""))
        {
          inBody = true;
        }
        
        if(inBody)
        {
          sb.append(inputLine);
        }
      }
      
      input.close();
      output.close();
      socket.close();
    }
    catch(Exception e)
    {
      try
      {
        input.close();
      }
      catch(Exception exc2)
      {
        
      }
      
      try
      {
        output.close();
      }
      catch(Exception exc2)
      {
        
      }
      
      try
      {
        socket.close();
      }
      catch(Exception exc2)
      {
        
      }
      
      // A read error returns false and leaves the message row unchanged.
      return false;
    }
    
    try
    {
      LiveProfileDBHelper db = LiveProfileDBHelper.getInstance(LiveProfile.getApplication());
      
      Log.e(TAG, "Response: " + sb.toString());
      // A body that does not parse, or one with no "status" key, throws JSONException and returns
      // false without touching the row.
      JSONObject rspJSON = new JSONObject(sb.toString());
      
      if(rspJSON.getString("status").equalsIgnoreCase("ok"))
      {
        ContentValues values = new ContentValues(2);
        values.put("attachment_ref", rspJSON.getString("ref"));
        values.put("attachment_status", LiveProfileDBHelper.ATTACHMENT_STATUS_SUCCEEDED);
        
        // Written here directly rather than through setAttachmentStatus, so that the ref and the
        // status land in one update.
        SQLiteDatabase mWrite = db.getWritableDatabase();
        mWrite.update(LiveProfileDBHelper.TABLE_MESSAGE, values, "packet_id=?", new String[] { mPacketID });
        
        return true;
      }
      else
      {
        Log.e(TAG, "Error when uploading file: " + rspJSON.optString("reason"));
        
        db.setAttachmentStatus(mPacketID, LiveProfileDBHelper.ATTACHMENT_STATUS_FAILED);
      }
    }
    catch(JSONException e)
    {
      Log.w(TAG, "JSONException when reading response", e);
    }
    
    return false;
  }
}
