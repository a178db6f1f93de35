/*
 * Lists two sharing options, each with an icon, a title and a summary. A tap starts
 * InviteFriendsByUserInputActivity with an input type chosen from the option. onCreate fills
 * mOptionsList, and OptionsAdapter reads it by position, so list index and row position match.
 * onItemClick reads the same list and switches on the option's icon id.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelix.android.R;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsActivity extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * <code>ListView</code> that is shown via the layout file.
	 */
	private ListView mListView;
	
	/**
	 * <code>BaseAdapter</code> that renders the list of options.
	 */
	private OptionsAdapter mOptionsAdapter;
	
	/**
	 * Filled in onCreate before the adapter is set. The adapter and the click handler both index
	 * into it by position, so a later change needs notifyDataSetChanged on the adapter.
	 */
	private final List<Item> mOptionsList = new ArrayList<InviteFriendsActivity.Item>();
	

	@Override
	protected void onCreate(final Bundle savedBundle)
	{
		super.onCreate(savedBundle);
		
		setContentView(R.layout.invite_friends_view);
				
		// Insertion order is display order. The icon id also picks the input type in onItemClick,
		// so each option needs a distinct icon that matches a case there.
		mOptionsList.add(new Item(R.drawable.ic_addcontacts_find_facebook_friends, "Share on Facebook", "Let your Facebook friends know about LiveProfile."));
		mOptionsList.add(new Item(R.drawable.ic_addcontacts_find_twitter_friends, "Share on Twitter", "Let your Twitter friends know about LiveProfile."));
		
		mListView = (ListView) findViewById(R.id.categorylist);
		mOptionsAdapter = new OptionsAdapter(getLayoutInflater());
		mListView.setAdapter(mOptionsAdapter);
		mListView.setOnItemClickListener(this);
		// Both calls are needed to remove row dividers: no divider drawable and zero divider
		// height.
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		

		// add the title of the activity to the header of the activity
		final NavigationHeaderBar header = (NavigationHeaderBar) findViewById(R.id.header);
		header.setTitle("Invite Friends");
		
	}
	

    /**
     * Draws each Item of mOptionsList; position also serves as the row id.
     */
    private class OptionsAdapter extends BaseAdapter{
    	
    	private final LayoutInflater mInflater;

		public OptionsAdapter(LayoutInflater inflater)
		{
			mInflater = inflater;
		}
    	
		@Override
		public int getCount()
		{
			return mOptionsList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mOptionsList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			final ViewHolder holder;
			
			View view = convertView;
			// Inflates and caches child views only for a new row; recycled rows get their holder
			// back from the tag.
			if(view == null){
				view = mInflater.inflate(R.layout.add_contacts_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.addcontactsview_icon);
				holder.title = (TextView) view.findViewById(R.id.addcontactsview_title);
				holder.summary = (TextView) view.findViewById(R.id.addcontactsview_summary);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			final Item option = mOptionsList.get(position);
			
			holder.icon.setImageResource(option.icon);
			holder.title.setText(option.title);
			holder.summary.setText(option.summary);
			
			return view;
		}
		
		class ViewHolder
		{
			ImageView icon;
			TextView title;
			TextView summary;
		}

    }


	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		// The intent is built for every tap but started only in a matching case.
		final Intent intent = new Intent(InviteFriendsActivity.this, InviteFriendsByUserInputActivity.class);
		final Item item = mOptionsList.get(position);
		
		// The option's icon resource id is its key and picks the input type sent.
		// An icon without a case starts nothing.
		switch(item.icon){
			case R.drawable.ic_addcontacts_find_facebook_friends:
				intent.putExtra(InviteFriendsByUserInputActivity.INPUT_TYPE, InviteFriendsByUserInputActivity.INPUT_TYPE_FACEBOOK);
				startActivity(intent);
				break;
			case R.drawable.ic_addcontacts_find_twitter_friends:
				intent.putExtra(InviteFriendsByUserInputActivity.INPUT_TYPE, InviteFriendsByUserInputActivity.INPUT_TYPE_TWITTER);
				startActivity(intent);
				break;
			case R.drawable.ic_addcontacts_scan_addressbook:
				intent.putExtra(InviteFriendsByUserInputActivity.INPUT_TYPE, InviteFriendsByUserInputActivity.INPUT_TYPE_ADDRESSBOOK);
				startActivity(intent);
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * Plain value holder. The icon is a drawable resource id, used both to draw the row and as the
	 * option's key.
	 */
	private class Item{
		
		private int icon;
		private String title;
		private String summary;
		
		public Item(int icon, String title, String summary){
			this.icon = icon;
			this.title = title;
			this.summary = summary;
		}
	}

}
