/*
 * Talks to an HTTP API using a token read from the user's profile. Construction registers a
 * listener on the service connection. Each authentication starts a thread that stores the token in
 * a volatile field, and until a token arrives the URL builders return null. An attachment upload
 * buffers the whole input stream in memory, posts it as a multipart form with the token, recipient
 * and packet ID, and parses the reply as JSON.
 */
package com.gardelix.android.service;

import android.util.Log;

import com.gardelix.android.apache.ByteArrayPartSource;
import com.gardelix.android.apache.FilePart;
import com.gardelix.android.apache.MultipartEntity;
import com.gardelix.android.apache.Part;
import com.gardelix.android.apache.StringPart;
import com.gardelix.android.xmpp.Profile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal Beta API class.
 */
public class InternalBetaAPI {
  
  private static final String TAG = InternalBetaAPI.class.getSimpleName();
  
  private LiveProfileService mService;
  private ConnectivityListener mListener = new MyConnectivityListener();
  /**
   * Written by the authentication thread and read by callers on other threads; volatile makes each
   * new token visible without locking. It stays null until the first successful profile fetch, and
   * a failed fetch leaves the previous value.
   */
  private volatile String mToken = null;
  
  public InternalBetaAPI(LiveProfileService service) {
    mService = service;
    mService.getConnection().addConnectivityListener(mListener);
  }
  
  /**
   * Builds a message attachment's picture URL with the token as query parameter t. It returns null
   * while no token is known.
   */
  public String getMessageAttachmentPicture(String messageID) {
    if (mToken == null) return null;
      
    return "https://betaapi.example/message/attachment/"+messageID+"/picture?t="+mToken;
  }

  /**
   * Same as the picture URL, but for the attachment's source.
   */
  public String getMessageAttachmentSource(String messageID) {
    if (mToken == null) return null;
  
    return "https://betaapi.example/message/attachment/"+messageID+"/source?t="+mToken;
  }
  
  /**
   * The stream is closed here both at end of data and on a read error. A read error is logged and
   * rethrown.
   */
  public JSONObject sendMessageAttachment(InputStream is, String recipient, String packetID, String fileName) throws IOException, JSONException {
    JSONObject json;
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try {
      // Reads in 1024-byte chunks until read returns -1, so the whole file is held in memory
      // before upload.
      byte[] buffer = new byte[1024];
      while (true) {
        int len = is.read(buffer);
        if (len == -1) {
          is.close();
          break;
        }
        baos.write(buffer, 0, len);
      }
    } catch (IOException e) {
      Log.w(TAG, "IOException", e);
      try { is.close(); } catch (Exception ignore) {}
      throw e;
    }
    
    // Form fields: the file under source, then t, recipient and packet_id.
    Part[] parts = {
        new FilePart("source", new ByteArrayPartSource(fileName, baos.toByteArray())),
        new StringPart("t", mToken),
        new StringPart("recipient", recipient),
        new StringPart("packet_id", packetID)
    };
    
    
    try {
      // IO and JSON errors are both logged and rethrown to the caller.
      String response = request("message/attachment", parts, "POST");
      json = new JSONObject(response);
    } catch (IOException e) {
      Log.w(TAG, "IOException when sending request", e);
      throw e;
    } catch (JSONException e) {
      Log.w(TAG, "JSONException when reading response", e);
      throw e;
    }
    
    Log.e(TAG, "Response: "+ json.toString());
    return json;
  }

  /**
   * Posts the parts as a multipart body to the given function path under the API base, using a new
   * client for each call. It returns the whole response body as a string.
   */
  private String request(String function, Part[] parts, String method) throws IOException {
    String url = "https://betaapi.example/" + function;
    
    MultipartEntity multipartContent = new MultipartEntity(parts);
    
    DefaultHttpClient client = new DefaultHttpClient();
    HttpPost post = new HttpPost(url);
    post.setEntity(multipartContent);
    
    HttpResponse response = client.execute(post);
    
    InputStream is = response.getEntity().getContent();
    byte[] buffer = new byte[1024];
    // The bytes are decoded once at the end, so a character split across two reads stays whole.
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    try {
      while (true) {
        int len = is.read(buffer);
        if (len == -1) {
          break;
        }
        result.write(buffer, 0, len);
      }
    } finally {
      is.close();
    }
    // toString decodes the collected bytes with the platform default charset.
    return result.toString();
  }

  private class MyConnectivityListener extends ConnectivityListener {
    @Override
    public void onAuthenticated() {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
              // Runs off the caller's thread. Any exception is logged, and mToken keeps its
              // previous value.
              Profile profile = mService.getConnection().getProfile(true);
              mToken = profile.get(Profile.INTERNALBETAAPI_TOKEN);
          } catch (Exception e) {
            Log.w(TAG, "Unable to get profile token.");
          }
        }
      }).start();
    }
  }
}
