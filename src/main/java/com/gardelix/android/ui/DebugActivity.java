/*
 * Runs a fixed series of network checks and shows each result in its own text view, with header
 * buttons to close the screen or send the results as a plain-text report through an app chooser.
 * One background thread runs five checks in order: an HTTP fetch of a public page, a host lookup
 * through SlbConnectionConfiguration, a TLS socket to the chat host on port 443, and plain and
 * secure HTTP requests to an echo endpoint. Each label is set to "Updating..." just before its
 * check runs. Every label change goes through updateText, which posts the write to the UI thread.
 * The report copies whatever the labels show when Email is tapped, so it can contain unfinished
 * "Updating..." entries.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardelix.android.R;
import com.gardelix.android.service.SlbConnectionConfiguration;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DebugActivity extends Activity implements View.OnClickListener {

	private NavigationHeaderBar mHeader;
	private Button mCancelButton;
	private Button mEmailButton;

	private TextView mConnection;
	private TextView mSLBConnection;
	private TextView mChatConnection;
	private TextView mWebConnection;
	private TextView mWebSecureConnection;

	@Override
	protected void onCreate(Bundle savedBundle) {
		super.onCreate(savedBundle);
		
		setContentView(R.layout.debug_activity);
		
		mHeader = (NavigationHeaderBar) findViewById(R.id.header);
		mHeader.setTitle("Debug");
		
		// The header's own left and right buttons are reused, and onClick tells them apart by
		// reference.
		mCancelButton = mHeader.getLeftButton();
		mCancelButton.setVisibility(View.VISIBLE);
		mCancelButton.setText("Cancel");
		mCancelButton.setOnClickListener(this);
		
		mEmailButton = mHeader.getRightButton();
		mEmailButton.setVisibility(View.VISIBLE);
		mEmailButton.setText("Email");
		mEmailButton.setOnClickListener(this);
		
		mConnection = (TextView)findViewById(R.id.connection);
		mSLBConnection = (TextView)findViewById(R.id.slbconnection);
		mChatConnection = (TextView)findViewById(R.id.chatconnection);
		mWebConnection = (TextView)findViewById(R.id.webconnection);
		mWebSecureConnection = (TextView)findViewById(R.id.websecureconnection);

		// The checks run one after another on this single thread, so a slow or hanging check
		// delays every check after it.
		new Thread(new Runnable() {
			public void run() {
				updateText(mConnection, "Updating...");
				mConnectionRunnable.run();
				updateText(mSLBConnection, "Updating...");
				mSLBConnectionRunnable.run();
				updateText(mChatConnection, "Updating...");
				mChatConnectionRunnable.run();
				updateText(mWebConnection, "Updating...");
				mWebConnectionRunnable.run();
				updateText(mWebSecureConnection, "Updating...");
				mWebSecureConnectionRunnable.run();
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		if(v == mCancelButton) {
			finish();
		}
		else if(v == mEmailButton) {
			// Lines are joined with CRLF, and the last line has no line break after it.
			final StringBuffer sb = new StringBuffer();
			sb.append("Google: " + mConnection.getText().toString() + "\r\n");
			sb.append("SLB: " + mSLBConnection.getText().toString() + "\r\n");
			sb.append("Chat: " + mChatConnection.getText().toString() + "\r\n");
			sb.append("Web: " + mWebConnection.getText().toString() + "\r\n");
			sb.append("Web (Secure): " + mWebSecureConnection.getText().toString());

			final Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@chatplace.example"});
			i.putExtra(Intent.EXTRA_SUBJECT, "ChatPlace Debug Report");
			i.putExtra(Intent.EXTRA_TEXT, sb.toString());
			// createChooser lets the user pick which app sends the report.
			startActivity(Intent.createChooser(i, "Send Debug Report"));
		}
	}
	
	private Runnable mConnectionRunnable = new Runnable() {
		public void run() {

			try {
				// The timing runs from before the client is built until execute returns, so it
				// includes client creation and connection setup.
				long start = System.currentTimeMillis();
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet("http://www.google.com/");

				HttpResponse response = httpclient.execute(httpget);
				long finish = System.currentTimeMillis() - start;
				// Aborting the request releases the connection without reading the response body.
				httpget.abort();
				int status = response.getStatusLine().getStatusCode();
				// Integer division keeps only the status class: 200 / 100 = 2 gives "OK 200
				// (…ms)", while 404 / 100 = 4 gives "Failed 404 (…ms)".
				if( (status / 100) != 2) {
					updateText(mConnection, "Failed " + status + " (" + finish + "ms)");
				}
				else {
					updateText(mConnection, "OK " + status + " (" + finish + "ms)");
				}

			} catch (UnknownHostException e) {
				// UnknownHostException is a subclass of IOException, so it has to be caught first
				// to get its own "DNS Failure" text.
				updateText(mConnection, "DNS Failure");
			} catch (IOException e) {
				// Any other I/O failure shows the exception's toString, which is its class name
				// followed by its message.
				updateText(mConnection, e.toString());
			}

		}
	};
	
	private Runnable mSLBConnectionRunnable = new Runnable() {
		public void run() {
			// Only the getHost call is timed. The check passes when the returned host is non-null
			// and contains the expected domain; a null result is shown as "FAILED null (…ms)".
			final SlbConnectionConfiguration slb = new SlbConnectionConfiguration("messenger.chatplace.example", 443);
			
			long start = System.currentTimeMillis();
			String server = slb.getHost();
			long finish = System.currentTimeMillis() - start;
			if(server != null && server.contains("chatplace.example")) {
				updateText(mSLBConnection, "OK (" + finish + "ms)");
			}
			else {
				updateText(mSLBConnection, "FAILED " + server + " (" + finish + "ms)");
			}
		}
	};

	private Runnable mChatConnectionRunnable = new Runnable() {
		public void run() {

			SSLSocketFactory factory = null;
			Socket  socket = null;

			try {
				// The handshake is not started explicitly, and JSSE begins it only on first I/O or
				// startHandshake, so the time measured covers opening the socket connection.
				factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

				long start = System.currentTimeMillis();
				socket = factory.createSocket("chat1.chatplace.example", 443);
				long finish = System.currentTimeMillis() - start;
				// The socket is closed straight away because only the connect time is reported.
				socket.close();
				updateText(mChatConnection, "OK (" + finish + "ms)");

			} catch (UnknownHostException e) {
				updateText(mChatConnection, "DNS Failure");
			} catch (IOException e) {
				updateText(mChatConnection, e.toString());
			}

		}
	};
	
	/**
	 * Follows the same pattern as the first check, against the echo endpoint over plain HTTP.
	 */
	private Runnable mWebConnectionRunnable = new Runnable() {
		public void run() {

			try {
				long start = System.currentTimeMillis();
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet("http://internalbetaapi.chatplace.example/echo");

				HttpResponse response = httpclient.execute(httpget);
				long finish = System.currentTimeMillis() - start;
				httpget.abort();
				int status = response.getStatusLine().getStatusCode();
				if( (status / 100) != 2) {
					updateText(mWebConnection, "Failed " + status + " (" + finish + "ms)");
				}
				else {
					updateText(mWebConnection, "OK " + status + " (" + finish + "ms)");
				}

			} catch (UnknownHostException e) {
				updateText(mWebConnection, "DNS Failure");
			} catch (IOException e) {
				updateText(mWebConnection, e.toString());
			}

		}
	};
	
	/**
	 * Follows the same pattern as the plain echo check, but over HTTPS, so the time also includes
	 * the TLS setup done by the HTTP client.
	 */
	private Runnable mWebSecureConnectionRunnable = new Runnable() {
		public void run() {

			try {
				long start = System.currentTimeMillis();
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet("https://internalbetaapi.chatplace.example/echo");

				HttpResponse response = httpclient.execute(httpget);
				long finish = System.currentTimeMillis() - start;
				httpget.abort();
				int status = response.getStatusLine().getStatusCode();
				if( (status / 100) != 2) {
					updateText(mWebSecureConnection, "Failed " + status + " (" + finish + "ms)");
				}
				else {
					updateText(mWebSecureConnection, "OK " + status + " (" + finish + "ms)");
				}

			} catch (UnknownHostException e) {
				updateText(mWebSecureConnection, "DNS Failure");
			} catch (IOException e) {
				updateText(mWebSecureConnection, e.toString());
			}

		}
	};

	/**
	 * Can be called from the background thread because the setText call is posted to the UI thread
	 * and runs there later.
	 */
	private void updateText(final TextView v, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.setText(text);
			}
		});
	}
}
