/*
 * Shows the signed-in user's profile as three lists and lets the user edit it. Each row comes from
 * a static table entry of title, field id and Type. onItemClick turns a tap into a text dialog, a
 * date picker, a toggle of a public flag or a copy to the clipboard. Dialog results come back
 * through onClick and onDateSet and end in updateField or updatePublic. Rows read mPin and
 * mProfile, which the connectivity listener fills after authentication and onServiceDisconnected
 * clears. Each change calls notifyDataSetChanged so all three lists redraw.
 */
package com.gardelix.android.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.app.ServiceActivity;
import com.gardelix.android.service.ConnectivityListener;
import com.gardelix.android.xmpp.Profile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

public class EditProfileActivity extends ServiceActivity implements DialogInterface.OnClickListener, DatePickerDialog.OnDateSetListener, AdapterView.OnItemClickListener
{

	/**
	 * Pseudo field id for the PIN row; getFieldValue answers it from mPin instead of asking the
	 * Profile.
	 */
	private static final int LIVEPROFILE_PIN = -1;

	private static final String NOT_SPECIFIED_TEXT = "Not specified";

	/**
	 * Each entry is {title, field id, Type}. getView, onItemClick and getFieldValue read indexes
	 * 0, 1 and 2 by position, so the order inside an entry must hold and index 1 must be an
	 * Integer.
	 */
	private static final Object mDetails[][] = new Object[][] { { "LiveProfile PIN", LIVEPROFILE_PIN, Type.Clipboard }, { "Display Name", Profile.NICKNAME, Type.EditField }, { "First Name", Profile.FIRSTNAME, Type.EditField }, { "Last Name", Profile.LASTNAME, Type.EditField }, { "Birthday", Profile.BIRTHDAY, Type.DateField }, { "Location", Profile.LOCATION, Type.EditField } };

	/**
	 * Privacy rows draw a checkbox bound to Profile.isPublic for the field rather than the field's
	 * text.
	 */
	private static final Object mPrivacy[][] = new Object[][] { { "Show friends count", Profile.FRIENDS, Type.CheckBox } };

	/**
	 * The e-mail row is Disabled, so it is shown as text and has no click case in onItemClick.
	 */
	private static final Object mPrivate[][] = new Object[][] { { "E-Mail", Profile.EMAIL, Type.Disabled }, { "Phone", Profile.MOBILE, Type.EditField } };

	private static final String TAG = EditProfileActivity.class.getSimpleName();

	private AlertDialog mAlertDialog;

	private AlertDialog.Builder mBuilder;

	private Dialog mDialog;

	private EditText mEditField;

	private LayoutInflater mInflater;

	private ListView mPrivacyOptions;

	private ListView mPrivateDetails;

	private ListView mProfileDetails;

	/**
	 * Upper-cased user part of the connection's user address; empty until the first
	 * authentication.
	 */
	private String mPin = "";

	/**
	 * Null whenever no authenticated profile is loaded. Each reader checks it: rows then show the
	 * placeholder and every save path shows the not-connected toast.
	 */
	private Profile mProfile = null;

	/**
	 * Set by onItemClick before a text dialog opens and read by onClick when Save is pressed, so
	 * it names the field the dialog edits.
	 */
	private int mSelectedField;

	/**
	 * Stored birthday format, e.g. "1985-03-07"; mUserFormat shows the same date as "March 07,
	 * 1985" in an English locale.
	 */
	private final SimpleDateFormat mServerFormat = new SimpleDateFormat("yyyy-MM-dd");

	private final SimpleDateFormat mUserFormat = new SimpleDateFormat("MMMMM dd, yyyy");

	// since all the actual values get updated when connected
	// they might not be available yet, so we need to add a connectivity listener
	private ConnectivityListener mConnectivityListener = new ConnectivityListener()
	{

		@Override
		public void onAuthenticated()
		{
			// The reads and adapter refresh touch views, so they are posted to the UI thread.
			// mService is checked inside the runnable because it can be null by the time it runs.
			runOnUiThread(new Runnable()
			{

				public void run()
				{
					if (mService != null)
					{
						// parseName keeps the part before '@', e.g. "abc12@host/res" gives
						// "ABC12".
						mPin = StringUtils.parseName(mService.getConnection().getUser()).toUpperCase();
						mProfile = mService.getConnection().getProfile(false);
						notifyDataSetChanged();
					}
				}
			});
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile_activity);

		mInflater = getLayoutInflater();

		final NavigationHeaderBar header = (NavigationHeaderBar) findViewById(R.id.header);
		header.setTitle("Edit Profile");

		mProfileDetails = (ListView) findViewById(R.id.profile_details);
		// Each list gets its own adapter over its static table, and all three share this activity
		// as click listener. onItemClick tells them apart only by the row it gets back, never by
		// the parent.
		mProfileDetails.setAdapter(new EditProfileAdapter(mDetails));
		mProfileDetails.setOnItemClickListener(this);

		mPrivateDetails = (ListView) findViewById(R.id.private_details);
		mPrivateDetails.setAdapter(new EditProfileAdapter(mPrivate));
		mPrivateDetails.setOnItemClickListener(this);

		mPrivacyOptions = (ListView) findViewById(R.id.privacy_options);
		mPrivacyOptions.setAdapter(new EditProfileAdapter(mPrivacy));
		mPrivacyOptions.setOnItemClickListener(this);

		final BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.striped_background));
		background.setTileModeX(Shader.TileMode.REPEAT);
		findViewById(R.id.editprofileactivity).setBackgroundDrawable(background);

	}

	/**
	 * Gets called when the connection state has been setup.
	 */
	@Override
	protected void onServiceConnected()
	{
		super.onServiceConnected();

		// get all the values right away
		if (mService.getConnection().isAuthenticated())
		{
			// Calling the listener directly covers an authentication that finished before this
			// activity bound, since that event would not reach a listener added afterwards.
			mConnectivityListener.onAuthenticated();
		}

		mService.getConnection().addConnectivityListener(mConnectivityListener);
	}

	/**
	 * The listener goes while mService is still set, before the unbind; the next connect adds it again.
	 */
	@Override
	protected void onPause()
	{
		if (mService != null)
		{
			mService.getConnection().removeConnectivityListener(mConnectivityListener);
		}
		super.onPause();
	}

	/**
	 * Gets called in order to reset the connection state when disconnecting from the service.
	 */
	@Override
	protected void onServiceDisconnected()
	{
		super.onServiceDisconnected();

		// Clearing the profile makes rows show the placeholder and disables the checkboxes until
		// the next authentication.
		mProfile = null;

		notifyDataSetChanged();
	}

	private String getFieldValue(int field)
	{
		// Returns mPin for the PIN row, null for any other field while no profile is loaded, and
		// otherwise the profile's value. Callers treat null and empty alike through
		// TextUtils.isEmpty.
		return (field == LIVEPROFILE_PIN) ? mPin : (mProfile != null) ? mProfile.get(field) : null;
	}

	private void switchCheckboxValue(int field)
	{
		// With no profile loaded the tap is ignored silently; getView has already drawn the
		// checkbox disabled in that case.
		if (mProfile != null)
		{
			if (mProfile.isPublic(field))
			{
				updatePublic(field, false);
			}
			else
			{
				updatePublic(field, true);
			}
		}
	}

	private void showTextFieldDialog(Object[] item)
	{
		// The activity listens to both buttons, but onClick acts only on BUTTON_POSITIVE, so
		// Cancel just closes the dialog.
		mBuilder = new AlertDialog.Builder(this).setTitle(item[0].toString()).setPositiveButton("Save", this).setNegativeButton("Cancel", this);

		mEditField = new EditText(this);
		mBuilder.setView(mEditField);
		// The dialog starts with the current value; a null value leaves the field empty.
		mEditField.setText(getFieldValue((Integer) item[1]));

		// Kept in mDialog so the invalid-phone alert's Change button can reopen this same dialog.
		mDialog = mBuilder.create();
		mDialog.show();
	}

	private void showDateFieldDialog(Object[] item)
	{
		final String dateString = getFieldValue((Integer) item[1]);

		// Defaults to January 1, 1970 when no birthday is stored or it fails to parse. Month 0 is
		// January, as in Calendar.MONTH.
		int year = 1970;
		int month = 0;
		int day = 1;

		if (!TextUtils.isEmpty(dateString))
		{
			try
			{
				final Date birthday = mServerFormat.parse(dateString);
				final Calendar cal = Calendar.getInstance();
				cal.setTime(birthday);

				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH);
				day = cal.get(Calendar.DAY_OF_MONTH);
			}
			catch (ParseException e)
			{
				Log.w(TAG, "There was a problem parsing the date format from the server.", e);
			}
		}

		// The activity is both context and date listener, so the chosen date arrives in onDateSet,
		// not in onClick.
		mDialog = new DatePickerDialog(this, this, year, month, day);
		mDialog.show();
	}

	private void notifyDataSetChanged()
	{
		((EditProfileAdapter) mProfileDetails.getAdapter()).notifyDataSetChanged();
		((EditProfileAdapter) mPrivateDetails.getAdapter()).notifyDataSetChanged();
		((EditProfileAdapter) mPrivacyOptions.getAdapter()).notifyDataSetChanged();
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Only text dialogs reach here; the date picker reports through onDateSet.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			String value = mEditField.getText().toString();
			// Only the phone row is checked. An empty value is saved as is. A non-empty value with
			// fewer than 10 characters after stripping separators is rejected, e.g. "555-1234"
			// becomes "5551234", length 7.
			if (mSelectedField == Profile.MOBILE)
			{
				final String clean = PhoneNumberUtils.stripSeparators(value);
				int length = value.length();
				int cleanLength = clean.length();
				if (length != 0 && cleanLength < 10)
				{
					if (length < 10 || cleanLength < 10)
					{
						// The alert is built once and reused; only its message changes between
						// attempts.
						if (mAlertDialog == null)
						{
							final AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setPositiveButton("Change", new DialogInterface.OnClickListener()
							{

								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
									// mEditField still holds the rejected text, so the reopened
									// dialog lets the user correct it.
									mDialog.show();
								}

							}).setNegativeButton("Cancel", null);
							mAlertDialog = builder.create();
						}
						mAlertDialog.setMessage("The phone number '" + value + "' is invalid.");
						mAlertDialog.show();
					}
				}
				else
				{
					updateField(mSelectedField, value);
				}
			}
			else
			{
				updateField(mSelectedField, value);
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

		// The row is the Object[] entry returned by the adapter's getItem.
		final Object[] item = (Object[]) parent.getItemAtPosition(position);

		final int field = (Integer) item[1];

		final String value = getFieldValue(field);

		switch ((Type) item[2])
		{
			case EditField:
				mSelectedField = field;
				showTextFieldDialog(item);
				break;
			case CheckBox:
				switchCheckboxValue(field);
				break;
			case DateField:
				mSelectedField = field;
				showDateFieldDialog(item);
				break;
			case Clipboard:
				// Before authentication the PIN is empty, so nothing is copied and no toast is
				// shown.
				if (!TextUtils.isEmpty(value))
				{
					final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(value);
					Toast.makeText(this, "Successfully copied '" + value + "' to your clipboard.", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * DatePicker months are 0-based like Date's, and the deprecated Date constructor takes years
	 * since 1900. For example, 1985, 2, 7 is saved as "1985-03-07". The value always goes to the
	 * birthday field, the only DateField row.
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		final Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
		updateField(Profile.BIRTHDAY, mServerFormat.format(date));
	}

	private void updatePublic(int field, boolean value)
	{
		if (mService != null && mProfile != null && mService.getConnection().isAuthenticated())
		{
			try
			{
				// mProfile changes before the save. It is not rolled back if save throws, so the
				// next redraw still shows the new flag.
				mProfile.setPublic(field, value);

				// create a new to-be-saved profile
				final Profile profile2Save = new Profile();
				// The saved Profile is new and carries only this one flag, not a copy of mProfile.
				profile2Save.setPublic(field, value);
				profile2Save.save(mService.getConnection());

				notifyDataSetChanged();
				Toast.makeText(this, "You've successfully updated your profile.", Toast.LENGTH_SHORT).show();
			}
			catch (Exception e)
			{
				Log.w(TAG, "Unable to save profile!", e);
				Toast.makeText(this, "You're not connected to LiveProfile. Please try again later.", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(this, "You're not connected to LiveProfile. Please try again later.", Toast.LENGTH_SHORT).show();
		}
	}

	private void updateField(int field, String value)
	{
		// Same checks and order as updatePublic. Only XMPPException and IllegalStateException are
		// caught here; any other exception leaves the method.
		if (mService != null && mProfile != null && mService.getConnection().isAuthenticated())
		{
			try
			{
				mProfile.set(field, value);

				// create a new to-be-saved profile
				final Profile profile2Save = new Profile();
				profile2Save.set(field, value);
				profile2Save.save(mService.getConnection());

				notifyDataSetChanged();
				Toast.makeText(this, "You've successfully updated your profile.", Toast.LENGTH_SHORT).show();
			}
			catch (XMPPException e)
			{
				Log.w(TAG, "Unable to save profile!", e);
				Toast.makeText(this, "You're not connected to LiveProfile. Please try again later.", Toast.LENGTH_SHORT).show();
			}
			catch (IllegalStateException e)
			{
				Toast.makeText(this, "You're not connected to LiveProfile. Please try again later.", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(this, "You're not connected to LiveProfile. Please try again later.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Read-only adapter over one static row table. Position is the id and the rows never change,
	 * hence stable ids. Values are read live through getFieldValue in getView, so
	 * notifyDataSetChanged is enough to show new data.
	 */
	private class EditProfileAdapter extends BaseAdapter
	{

		private final Object[][] mList;

		public EditProfileAdapter(Object[][] list)
		{
			mList = list;
		}

		public int getCount()
		{
			return mList.length;
		}

		public Object getItem(int position)
		{
			return mList[position];
		}

		public long getItemId(int position)
		{
			return position;
		}

		public boolean hasStableIds()
		{
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			EditProfileItemHolder holder;
			// Recycled rows reuse the child views cached in the holder stored as the view's tag,
			// so findViewById runs only once per inflated row.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.edit_profile_item, null);
				holder = new EditProfileItemHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.summary = (TextView) convertView.findViewById(R.id.summary);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
				holder.more = (ImageView) convertView.findViewById(R.id.more);
				holder.borderTop = convertView.findViewById(R.id.border_top);
				holder.borderBottom = convertView.findViewById(R.id.border_bottom);
				convertView.setTag(holder);
			}
			else
			{
				holder = (EditProfileItemHolder) convertView.getTag();
			}

			final String title = mList[position][0].toString();
			holder.title.setText(title);

			final int field = (Integer) mList[position][1];

			String value = getFieldValue(field);
			// Null or empty values show the placeholder. Phone numbers are formatted for display
			// only; the stored value is unchanged.
			value = TextUtils.isEmpty(value) ? NOT_SPECIFIED_TEXT : (field == Profile.MOBILE) ? PhoneNumberUtils.formatNumber(value) : value;

			switch ((Type) mList[position][2])
			{
				case CheckBox:
					holder.summary.setVisibility(View.GONE);
					holder.checkbox.setVisibility(View.VISIBLE);
					holder.more.setVisibility(View.GONE);
					// With no profile the checkbox is unchecked and disabled, matching
					// switchCheckboxValue, which then ignores the tap.
					if (mProfile != null)
					{
						holder.checkbox.setChecked(mProfile.isPublic(field));
						holder.checkbox.setEnabled(true);
					}
					else
					{
						holder.checkbox.setChecked(false);
						holder.checkbox.setEnabled(false);
					}
					break;
				case Spinner:
					holder.summary.setVisibility(View.VISIBLE);
					holder.checkbox.setVisibility(View.GONE);
					holder.more.setVisibility(View.VISIBLE);
					holder.summary.setText(value);
					break;
				case DateField:
					holder.summary.setVisibility(View.VISIBLE);
					holder.checkbox.setVisibility(View.GONE);
					holder.more.setVisibility(View.GONE);
					// The placeholder is skipped because it is not a date. A stored value that
					// fails to parse is shown raw.
					if (!value.equals(NOT_SPECIFIED_TEXT))
					{
						try
						{
							value = mUserFormat.format(mServerFormat.parse(value));
						}
						catch (ParseException e)
						{
							Log.w(TAG, "There was a problem parsing the date format from the server.", e);
						}
					}
					holder.summary.setText(value);
					break;
				default:
					holder.summary.setVisibility(View.VISIBLE);
					holder.checkbox.setVisibility(View.GONE);
					holder.more.setVisibility(View.GONE);
					holder.summary.setText(value);
					break;
			}
			// The top border is hidden on the first row and the bottom border on the last, so the
			// one-row privacy list hides both.
			holder.borderTop.setVisibility((position == 0) ? View.INVISIBLE : View.VISIBLE);
			holder.borderBottom.setVisibility((position == mList.length - 1) ? View.INVISIBLE : View.VISIBLE);

			// a clickable row consumes the click, so disabled rows never reach onItemClick
			convertView.setClickable(mList[position][2] == Type.Disabled);

			return convertView;
		}

		@Override
		public boolean isEmpty()
		{
			return mList.length == 0;
		}

	}

	/**
	 * One holder per inflated row, kept in the row's tag.
	 */
	private class EditProfileItemHolder
	{
		TextView title;
		TextView summary;
		CheckBox checkbox;
		ImageView more;
		View borderTop;
		View borderBottom;
	}

	/**
	 * Chooses both how getView draws a row and what onItemClick does on a tap. Disabled and
	 * Spinner have no click case and fall to default.
	 */
	private enum Type
	{
		Disabled,
		EditField,
		CheckBox,
		Spinner,
		DateField,
		Clipboard
	}

}
