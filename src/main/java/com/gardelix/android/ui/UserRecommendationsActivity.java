/*
 * Shows a recommendations list under a header bar whose left button goes back, and sends
 * recommendation queries over the XMPP connection. onCreate must run before
 * requestRecommendations, because it sets the connection that method uses. Each request registers
 * a response listener filtered by packet id and starts that listener's timer. It then either sends
 * the query or, when disconnected, fires the listener's timeout at once, so the caller's callback
 * is always reached through the same listener.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.service.XmppConnectionAdapter;
import com.gardelix.android.xmpp.RecommendationsIQ;
import com.gardelix.android.xmpp.TimedPacketListener;

public class UserRecommendationsActivity extends Activity {
	private static final String TAG = UserRecommendationsActivity.class.getSimpleName();
	
	private final Dialog dialog = null;
	private ListView listView;
	private RecommendationsAdapter recommendationsAdapter;
	XmppConnectionAdapter connection;
	
	//--------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_recommendations_activity);
		// The connection is taken once at creation; requests use this reference afterwards.
		connection = LiveProfile.getApplication().getService().getConnection();
		
		recommendationsAdapter = new RecommendationsAdapter(this, this);
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(recommendationsAdapter);
		listView.setOnItemClickListener(itemClickListener);
		
		NavigationHeaderBar header = (NavigationHeaderBar) findViewById(R.id.header);
		// setCenterLayout points the header's stub at the text layout, and inflate() replaces the
		// stub with that layout and returns its root. The root must therefore be a TextView for
		// this cast to hold.
		TextView headerText = (TextView) header.setCenterLayout(R.layout.navigation_header_text).inflate();
		headerText.setText(getString(R.string.Recommendations));
		header.getLeftButton().setVisibility(View.VISIBLE);
		header.getLeftButton().setText(getString(R.string.BACK));
		header.getLeftButton().setOnClickListener(new RecommendationsBackListener(this));
	}
	//--------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}
	//--------------------------------------------------------------------------------------------
	final void requestRecommendations(int id, RecommendationsCallback listener) {
		// The timeout value is 10 * 1000L = 10000; the long literal makes the product a long.
		final TimedPacketListener collector = new RecommendationsResponseListener(this, 10 * 1000L, listener);
		RecommendationsIQ iq = new RecommendationsIQ();
		iq.setId(id);
		// The listener is registered before anything is sent, so a reply matched by this packet id
		// cannot arrive before it is listening. The filter reads the packet id only after setId
		// has run.
		connection.getAdaptee().addPacketListener(collector, new org.jivesoftware.smack.filter.PacketIDFilter(iq.getPacketId()));
		collector.startTimer();
		// When disconnected, calling timeout() right away sends the failure down the same listener
		// path as a reply that never came.
		if (connection.isConnected())
			connection.sendPacket(iq);
		else
			collector.timeout();
	}
	
	//--------------------------------------------------------------------------------------------
	private final AdapterView.OnItemClickListener itemClickListener = new RecommendationClickListener(this);
	//--------------------------------------------------------------------------------------------
	
}
