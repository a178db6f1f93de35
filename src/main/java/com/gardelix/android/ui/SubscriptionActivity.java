/*
 * Shows a contact's subscription request and lets the user accept or decline it through the
 * connection's subscription manager, then closes. onCreate resolves the contact from the "from"
 * intent extra, and onClick acts on it only when mService is available.
 */
package com.gardelix.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.app.ServiceActivity;
import com.gardelix.android.database.Contact;

import org.jivesoftware.smack.util.StringUtils;

public class SubscriptionActivity extends ServiceActivity implements View.OnClickListener {
	private Contact mContact;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_activity);

		this.findViewById(R.id.SubscriptionAccept).setOnClickListener(this);
		this.findViewById(R.id.SubscriptionRefuse).setOnClickListener(this);

		// parseName keeps the part of the address before "@", and the contact is looked up by that
		// name.
		mContact = Contact.get(StringUtils.parseName(this.getIntent().getStringExtra("from")), true);
		TextView tv = (TextView)this.findViewById(R.id.SubscriptionText);
		String text = String.format(this.getString(R.string.SubscriptText), mContact.getNickname());
		tv.setText(text);
	}

	@Override
	public void onClick(View v) {
		// A tap while mService is null only shows an error toast and keeps the screen open.
		if (mService == null) {
			Toast.makeText(this, "An internal error has occurred. Please try again.", Toast.LENGTH_SHORT).show();
			return;
		}
		switch(v.getId())
		{
			case R.id.SubscriptionAccept:
			{
				mService.getConnection().getSubscriptionManager().acceptSubscription(mContact.getJid());
				Toast.makeText(this, this.getString(R.string.SubscriptAccept), Toast.LENGTH_SHORT).show();
				this.finish();
				break;
			}
			
			case R.id.SubscriptionRefuse:
			{
				mService.getConnection().getSubscriptionManager().declineSubscription(mContact.getJid());
				Toast.makeText(this, this.getString(R.string.SubscriptRefused), Toast.LENGTH_SHORT).show();
				this.finish();
				break;
			}
			
			default:
			{
				// Any other view id shows an error and leaves the activity open.
				Toast.makeText(this, this.getString(R.string.SubscriptError), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
