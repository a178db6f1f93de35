/*
 * Shows the profile pane of a chat, filling a header and a list of key/value rows either from a
 * group (showGroup) or from a contact (showContact). onFinishInflate looks up the child views into
 * fields, so it must have run before setPhotoOnClickListener, showGroup, showContact or
 * hideProfile, which all use them. Both show methods store a JID in groupJid, which onClick later
 * passes to the members and edit screens, while the notifications box is forwarded to the hosting
 * ChatActivity. Rows are built by createAttributeRow, which hides the outer borders of the first
 * and last row so the list reads as one block.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardelix.android.R;
import com.gardelix.android.model.ContactProfile;
import com.gardelix.android.model.GroupInfo;
import com.gardelix.android.util.ImageLoader;
import com.gardelix.android.service.LiveProfileChatService;
import com.gardelix.android.xmpp.ProfileUpdate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class ChatProfileView extends ScrollView implements View.OnClickListener {
	private static final String logTag = ChatProfileView.class.getSimpleName();

	public ChatProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private LayoutInflater layoutInflater;

	private Resources resources;

	RelativeLayout headerView = null;
	private TextView summaryView = null;
	private ImageView photoView = null;
	LinearLayout profileContainer = null;
	private RelativeLayout notificationsView = null;
	private CheckBox notificationsCheckBox = null;
	private Button membersButton = null;
	private Button editButton = null;
	private TextView detailsView1 = null;
	private TextView detailsView2 = null;
	private TextView detailsView3 = null;
	private Button contactWarningButton;
	LinearLayout contactWarningView;

	/**
	 * JID of whatever is currently shown, set by showGroup or showContact; it stays null until one
	 * of them has run, so a click before then sends a null extra.
	 */
	private String groupJid = null;

	@Override
	protected void onFinishInflate() {
		// Runs once the XML children exist; the inflater and resources cached here are used later
		// by createAttributeRow and by the background below.
		layoutInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		resources = getContext().getResources();

		headerView = (RelativeLayout) findViewById(R.id.chatprofileview_header);
		photoView = (ImageView) findViewById(R.id.chatprofileview_photo);
		detailsView1 = (TextView) findViewById(R.id.chatprofileview_details1);
		detailsView2 = (TextView) findViewById(R.id.chatprofileview_details2);
		detailsView3 = (TextView) findViewById(R.id.chatprofileview_details3);
		summaryView = (TextView) findViewById(R.id.chatprofileview_summary);
		profileContainer = (LinearLayout) findViewById(R.id.chatprofileview_profile);
		notificationsView = (RelativeLayout) findViewById(R.id.chatprofileview_notifications);
		notificationsCheckBox = (CheckBox) findViewById(R.id.chatprofileview_notificationscheckbox);
		// This view itself handles clicks on the checkbox and both buttons, and onClick tells them
		// apart by reference.
		notificationsCheckBox.setOnClickListener(this);
		membersButton = (Button) findViewById(R.id.chatprofileview_members);
		membersButton.setOnClickListener(this);
		editButton = (Button) findViewById(R.id.chatprofileview_edit);
		editButton.setOnClickListener(this);
		contactWarningView = (LinearLayout) findViewById(R.id.contact_warning);
		contactWarningButton = (Button) findViewById(R.id.contact_warning_button);
		contactWarningButton
				.setOnClickListener(new ContactWarningClickListener(this));

		BitmapDrawable bd = new BitmapDrawable(
				BitmapFactory.decodeResource(
						resources,
						R.drawable.striped_background)
						);

		// Only the X axis is set to repeat, so the stripe bitmap tiles across the width; with Y
		// left unset, BitmapDrawable uses clamp mode on that axis and stretches the edge pixels
		// downward.
		bd.setTileModeX(Shader.TileMode.REPEAT);

		setBackgroundDrawable(bd);
	}

	public void setPhotoOnClickListener(OnClickListener listener) {
		photoView.setOnClickListener(listener);
	}

	/**
	 * The cast requires the context to be a ChatActivity and throws ClassCastException otherwise;
	 * the posted ChatUiUpdater receives this view.
	 */
	protected void refreshOnUiThread() {
		((ChatActivity) getContext()).runOnUiThread(new ChatUiUpdater(this));
	}

	/**
	 * Inflates one row without a parent, so the caller must add it to profileContainer. position
	 * is the row's index and btotal the number of rows: the top border is hidden on index 0 and
	 * the bottom border on index btotal-1. With btotal 2, row 0 shows only its bottom border and
	 * row 1 only its top, so a single line separates them; with btotal 1 both are hidden.
	 */
	private View createAttributeRow(String key, String value, int position,
			int btotal) {
		View row = layoutInflater.inflate(R.layout.contact_attribute_item,
				null);

		TextView tkey = (TextView) row.findViewById(R.id.key);
		TextView tval = (TextView) row.findViewById(R.id.value);
		View btop = row.findViewById(R.id.border_top);
		View bbot = row.findViewById(R.id.border_bottom);

		tkey.setText(key);
		tval.setText(value);
		btop.setVisibility((position == 0) ? View.INVISIBLE : View.VISIBLE);
		bbot.setVisibility(
				(position != btotal - 1) ? View.VISIBLE : View.INVISIBLE);

		return row;
	}

	public void showGroup(LiveProfileChatService chatService, GroupInfo group) {

		groupJid = group.getJid();

		detailsView1.setText(group.getName());
		detailsView2.setText(group.getType().getLabel());
		// COUNT_MEMBERS is a format string that receives the member count.
		detailsView3.setText(String.format(
				getContext().getString(R.string.COUNT_MEMBERS), group.getMemberCount()));

		summaryView.setText(group.getDescription());
		// An empty or null description hides the summary with GONE, so it takes no space in the
		// layout.
		summaryView.setVisibility(
				(TextUtils.isEmpty(group.getDescription())) ? View.GONE
						: View.VISIBLE
				);

		ImageLoader.load(
				(Activity) getContext(),
				photoView,
				group.getPhotoUrl(),
				R.drawable.photo_default,
				7);

		// Clears rows left by an earlier call before adding exactly two, so btotal is 2 and
		// indices 0 and 1 match the insert positions.
		profileContainer.removeAllViews();
		// The PIN is the local part of the group JID, the text before '@', upper-cased with
		// Locale.US so the result does not depend on the device locale.
		View invitePin = createAttributeRow(
				getContext().getString(R.string.LiveProfilePIN),
				StringUtils.parseName(group.getJid()).toUpperCase(Locale.US),
				0,
				2);

		profileContainer.addView(invitePin, 0);

		profileContainer.addView(
				createAttributeRow(
						getContext().getString(R.string.InvitePolicy),
						group.getInvitePolicy().getLabel(),
						1,
						2),
				1);

		// The three group-only controls are shown here and hidden by showContact, so each call
		// fully resets their visibility; the edit button appears only when the group reports
		// canEdit.
		notificationsView.setVisibility(View.VISIBLE);
		notificationsCheckBox.setChecked(group.isNotificationsEnabled());
		membersButton.setVisibility(View.VISIBLE);
		editButton.setVisibility(group.canEdit() ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Fills the pane for a contact. When pu is null, the second and third detail lines are not
	 * touched and keep whatever text they had before.
	 */
	public void showContact(ContactProfile contact, ProfileUpdate pu) {

		groupJid = contact.getJid();

		String pin = contact.getPin();
		detailsView1.setText(contact.getDisplayName());
		summaryView.setText(contact.getSummary());
		summaryView.setVisibility(
				(TextUtils.isEmpty(contact.getSummary())) ? View.GONE
						: View.VISIBLE
				);
		Log.e(logTag, "Contact Photo: " + contact.getPhotoUrl());
		ImageLoader.load(
				(Activity) getContext(),
				photoView,
				contact.getPhotoUrl(),
				R.drawable.photo_default,
				7);
		profileContainer.removeAllViews();
		notificationsView.setVisibility(View.GONE);
		membersButton.setVisibility(View.GONE);
		editButton.setVisibility(View.GONE);

		View invitePin = createAttributeRow(
				getContext().getString(R.string.LiveProfilePIN),
				contact.getPin().toUpperCase(Locale.US),
				0,
				1);

		profileContainer.addView(invitePin, 0);

		profileContainer.removeAllViews();

		// A LinkedHashMap keeps insertion order, so the rows appear as PIN, then birthday, then
		// friends when present; a repeated key would replace the earlier value in its original
		// place.
		Map<String, String> attributeMap = new LinkedHashMap<String, String>();

		attributeMap.put("Acme PIN", pin.toUpperCase(Locale.US));

		if (pu != null) {
			// Fields 2 and 3 are joined with a space, and trim removes that space when one side is
			// empty, e.g. "Ann" and "" give "Ann".
			detailsView2.setText((pu.getField(2) + " " + pu.getField(3)).trim());
			detailsView3.setText(pu.getField(6));
			String dob = pu.getField(5);
			if (!TextUtils.isEmpty(dob)) {
				// The stored date is read as yyyy-MM-dd and shown as month and day only, so
				// 1990-03-07 becomes "Mar 7" and the year is dropped.
				SimpleDateFormat shownFormat = new SimpleDateFormat("MMM d", Locale.US);
				SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				try {
					Date birthday = storedFormat.parse(dob);
					attributeMap.put(getContext().getString(R.string.BIRTHDAY), shownFormat.format(birthday));
				} catch (ParseException pe) {
					// An unparseable date is logged and the birthday row is left out; the other
					// rows still appear.
					Log.e(logTag, "Unable to parse bday!", pe);
				}
			}

			String friends = pu.getField(8);
			if (!TextUtils.isEmpty(friends)) {
				attributeMap.put(getContext().getString(R.string.FRIENDS), friends);
			}
		}

		// removeAllViews above leaves the container empty, so ecount starts at 0 and each entry's
		// index serves both as its insert position and its border position. With PIN, birthday and
		// friends, mcount is 3 and the rows go in at 0, 1 and 2, with only the first lacking a top
		// border and only the last lacking a bottom one.
		int ecount = profileContainer.getChildCount();
		int mcount = attributeMap.size();

		for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
			profileContainer.addView(
					createAttributeRow(entry.getKey(), entry.getValue(), ecount,
							mcount),
					ecount
					);

			ecount++;
		}


		// Reverses hideProfile: the header and rows come back and the contact warning goes away.
		headerView.setVisibility(View.VISIBLE);
		profileContainer.setVisibility(View.VISIBLE);
		contactWarningView.setVisibility(View.GONE);
	}

	/**
	 * Swaps the profile for the contact warning. showContact reverses this, while showGroup leaves
	 * these three views as they are.
	 */
	protected void hideProfile() {
		headerView.setVisibility(View.GONE);
		profileContainer.setVisibility(View.GONE);
		contactWarningView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields set in onFinishInflate. Both buttons
		// open their screen with groupJid under "extra_group_jid", the key EditGroupActivity
		// reads. The checkbox branch passes the box's state after the click to the host, and its
		// cast requires a ChatActivity.
		if (v == membersButton) {
			Intent intent = new Intent(getContext(),
					GroupMembersActivity.class);
			intent.putExtra("extra_group_jid", groupJid);
			getContext().startActivity(intent);
		} else if (v == editButton) {
			Intent intent = new Intent(getContext(),
					EditGroupActivity.class);
			intent.putExtra("extra_group_jid", groupJid);
			getContext().startActivity(intent);
		} else if (v == notificationsCheckBox) {
			((ChatActivity)getContext()).setNotificationsEnabled(notificationsCheckBox.isChecked());
		}
	}
}
