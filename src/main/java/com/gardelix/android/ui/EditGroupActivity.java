/*
 * Lets the user create a new group or edit an existing one, chosen by whether the intent carries
 * "extra_group_jid". onCreate fills the form, from the stored GroupInfo in edit mode or with
 * public and invite-all defaults in create mode, and both header buttons share
 * EditGroupHeaderClickListener. A submit validates the fields and shows every problem in one
 * dialog; otherwise it disables the submit button, shows a non-cancelable progress dialog and
 * hands the request to GroupManager with a callback. A photo picked through the photo container is
 * kept as JPEG bytes in photoBytes, which storePhoto uploads for a given JID.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.apache.ByteArrayPartSource;
import com.gardelix.android.apache.FilePart;
import com.gardelix.android.apache.MultipartEntity;
import com.gardelix.android.apache.Part;
import com.gardelix.android.model.GroupAccess;
import com.gardelix.android.model.GroupInfo;
import com.gardelix.android.model.GroupType;
import com.gardelix.android.service.GroupCreateListener;
import com.gardelix.android.service.GroupManager;
import com.gardelix.android.service.GroupUpdateListener;
import com.gardelix.android.utils.ThumbnailUtils;
import com.gardelix.android.xmpp.Profile;
import com.gardelix.android.xmpp.RoomInvitePolicy;
import com.gardelix.android.xmpp.RoomVisibility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class EditGroupActivity extends Activity implements View.OnClickListener {
	static final String logTag = EditGroupActivity.class.getName();

	ImageView photoView;

	Button leftButton;

	Button rightButton;

	private NavigationHeaderBar header;

	private RelativeLayout photoContainer;

	private EditText groupNameField;

	private EditText descriptionField;

	private RadioButton publicRadio;

	private RadioButton privateRadio;

	private RadioButton inviteAllRadio;

	private RadioButton inviteAdminRadio;

	/**
	 * One listener serves both header buttons and receives this activity.
	 */
	private final View.OnClickListener clickListener = new EditGroupHeaderClickListener(
			this);

	/**
	 * Callback objects handed to GroupManager by createGroup and updateGroup; each receives this
	 * activity.
	 */
	private final GroupCreateListener createListener = new GroupCreateCallback(
			this);

	private final GroupUpdateListener updateListener = new GroupUpdateCallback(
			this);

	/**
	 * JPEG bytes of the picked photo. They stay null until onActivityResult accepts a photo, and
	 * storePhoto sends nothing while they are null.
	 */
	byte[] photoBytes = null;

	/**
	 * Assigned by submitCreate or submitUpdate; it is package-private, so other classes in this
	 * package can reach it.
	 */
	Dialog progressDialog;

	private GroupManager groupService;

	/**
	 * A null value means create mode; otherwise it holds the JID of the group being edited, which
	 * is also passed to updateGroup.
	 */
	String groupJid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_group_activity);

		// An extra that is present but empty ends the activity, while a missing extra leaves
		// groupJid null and opens the create form.
		if (getIntent().hasExtra("extra_group_jid")) {
			groupJid = getIntent().getStringExtra("extra_group_jid");
			if (TextUtils.isEmpty(groupJid)) {
				Log.e(logTag, "required extra 'extra_group_jid' missing in intent");
				finish();
				return;
			}
		}

		// The cast needs the application to be LiveProfile, and each step of the chain is
		// dereferenced, so a null service or connection throws here.
		groupService = ((LiveProfile) getApplication()).getService().getConnection()
				.getGroupManager();

		header = (NavigationHeaderBar) findViewById(R.id.header);
		TextView tv = (TextView) header.setCenterLayout(
				R.layout.navigation_header_text).inflate();
		// The title and the right button's text both follow the mode: CreateGroup and CREATE
		// without a JID, EditGroup and UpdateButton with one.
		tv.setText(getString(groupJid == null ? R.string.CreateGroup
				: R.string.EditGroup));

		leftButton = header.getLeftButton();
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setText(getString(R.string.CANCEL));
		leftButton.setOnClickListener(clickListener);

		rightButton = header.getRightButton();
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(getString(groupJid == null ? R.string.CREATE
				: R.string.UpdateButton));
		rightButton.setOnClickListener(clickListener);

		photoContainer = (RelativeLayout) findViewById(R.id.photo_container);
		photoContainer.setOnClickListener(this);
		photoView = (ImageView) findViewById(R.id.photo);
		groupNameField = (EditText) findViewById(R.id.group_name);
		descriptionField = (EditText) findViewById(R.id.group_description);
		publicRadio = (RadioButton) findViewById(R.id.group_type_public);
		privateRadio = (RadioButton) findViewById(R.id.group_type_private);
		inviteAllRadio = (RadioButton) findViewById(R.id.group_invite_all);
		inviteAdminRadio = (RadioButton) findViewById(R.id.group_invite_admin);

		BitmapDrawable bd = new BitmapDrawable(
				BitmapFactory.decodeResource(
						getResources(),
						R.drawable.striped_background));

		// Only the X axis tiles; Y falls back to BitmapDrawable's clamp mode.
		bd.setTileModeX(Shader.TileMode.REPEAT);

		findViewById(R.id.editgroupactivity).setBackgroundDrawable(bd);

		if (groupJid != null) {
			// The result of getGroup is used without a null check, so the JID must name a group
			// the manager knows.
			GroupInfo group = groupService.getGroup(groupJid);

			groupNameField.setText(group.getName());
			descriptionField.setText(group.getDescription());
			// Each radio is set by comparing against one constant. A type or policy matching
			// neither leaves both radios of that pair unchecked, and the submit checks then report
			// it.
			publicRadio.setChecked(group.getType() == GroupType.PUBLIC);
			privateRadio.setChecked(group.getType() == GroupType.PRIVATE);
			inviteAllRadio.setChecked(group.getInvitePolicy() == GroupAccess.ALL);
			inviteAdminRadio.setChecked(group.getInvitePolicy() == GroupAccess.ADMIN);

			ThumbnailUtils.handleThumbnailView(
					this,
					photoView,
					group.getPhotoUrl(), R.drawable.photo_default
					);
		} else {
			publicRadio.setChecked(true);
			inviteAllRadio.setChecked(true);

			ThumbnailUtils.handleThumbnailView(
					this,
					photoView,
					null,
					R.drawable.photo_default
					);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the picker started in onClick; other requests and cancelled picks
		// are ignored.
		if (requestCode == 1 &&
				resultCode == Activity.RESULT_OK) {

			if (data == null) {
				Toast.makeText(
						EditGroupActivity.this,
						getString(R.string.GroupPhotoError),
						Toast.LENGTH_SHORT).show();
			} else {
				// The cropped bitmap arrives in the "data" extra because onClick asked for
				// return-data. A missing intent or bitmap shows GroupPhotoError and keeps any
				// earlier photo.
				Bitmap photo = data.getParcelableExtra("data");

				if (photo == null) {
					Toast.makeText(
							EditGroupActivity.this,
							getString(R.string.GroupPhotoError),
							Toast.LENGTH_SHORT).show();
				} else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The bitmap is compressed to JPEG at quality 90 and the preview is decoded
					// from those same bytes, so the photo shown is the one storePhoto will send.
					photo.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					photoBytes = bos.toByteArray();
					photo = BitmapFactory.decodeByteArray(photoBytes, 0,
							photoBytes.length);
					photoView.setImageBitmap(photo);
				}
			}
		}
	}

	final void submitCreate() {
		// All three checks run before anything is sent, so one dialog can list every problem, one
		// per line.
		List<String> error = new ArrayList<String>();

		if (groupNameField.length() == 0) {
			error.add(getString(R.string.edit_group_empty_name));
		}

		if (publicRadio.isChecked() == false &&
				privateRadio.isChecked() == false) {
			error.add(getString(R.string.edit_group_no_type));
		}

		if (inviteAllRadio.isChecked() == false &&
				inviteAdminRadio.isChecked() == false) {
			error.add(getString(R.string.edit_group_no_invite));
		}

		if (error.size() > 0) {
			showErrors(error);
		} else {
			RoomVisibility roomVisibility = publicRadio.isChecked() ?
					RoomVisibility.PUBLIC : RoomVisibility.PRIVATE;

			RoomInvitePolicy invitePolicy = inviteAllRadio.isChecked() ?
					RoomInvitePolicy.ALL : RoomInvitePolicy.ADMIN;

			// Disabling the button and making the progress dialog non-cancelable keep a second tap
			// from sending a second create request while GroupManager works.
			rightButton.setEnabled(false);

			progressDialog = ProgressDialog.show(
					this,
					getString(R.string.creating_group_title),
					getString(R.string.creating_group_msg)
					);

			progressDialog.setCancelable(false);
			progressDialog.show();

			// Only the name, the description and the two choices are sent; the photo is not part
			// of this call.
			groupService.createGroup(
					groupNameField.getText().toString(),
					descriptionField.getText().toString(),
					roomVisibility,
					invitePolicy,
					createListener);
		}
	}

	/**
	 * Uses the same checks and steps as submitCreate, but calls updateGroup with groupJid and
	 * reports through updateListener.
	 */
	final void submitUpdate() {
		List<String> error = new ArrayList<String>();

		if (groupNameField.length() == 0) {
			error.add(getString(R.string.edit_group_empty_name));
		}

		if (publicRadio.isChecked() == false &&
				privateRadio.isChecked() == false) {
			error.add(getString(R.string.edit_group_no_type));
		}

		if (inviteAllRadio.isChecked() == false &&
				inviteAdminRadio.isChecked() == false) {
			error.add(getString(R.string.edit_group_no_invite));
		}

		if (error.size() > 0) {
			showErrors(error);
		} else {
			RoomVisibility roomVisibility = publicRadio.isChecked() ?
					RoomVisibility.PUBLIC : RoomVisibility.PRIVATE;

			RoomInvitePolicy invitePolicy = inviteAllRadio.isChecked() ?
					RoomInvitePolicy.ALL : RoomInvitePolicy.ADMIN;

			rightButton.setEnabled(false);

			progressDialog = ProgressDialog.show(
					this,
					getString(R.string.updating_group_title),
					getString(R.string.updating_group_msg)
					);

			progressDialog.setCancelable(false);
			progressDialog.show();

			groupService.updateGroup(
					groupJid,
					groupNameField.getText().toString(),
					descriptionField.getText().toString(),
					roomVisibility,
					invitePolicy,
					updateListener);
		}
	}

	/**
	 * Stores the picked photo under the group's JID, the way MainActivity stores the user's own
	 * photo. Runs on the caller's thread; nothing is sent when no photo was picked.
	 */
	final void storePhoto(String jid) {
		if (photoBytes == null) {
			return;
		}
		// Builds a multipart POST whose single file part, named photo, carries photoBytes; the
		// profile's token and the JID go in the query string.
		String t = ((LiveProfile) getApplication()).getService().getConnection().getProfile(true).get(Profile.INTERNALBETAAPI_TOKEN);
		HttpPost post = new HttpPost("https://internalbeta.api.example/group/profile?t=" + t + "&jid=" + jid);
		post.setEntity(new MultipartEntity(new Part[] {
				new FilePart("photo", new ByteArrayPartSource("photo", photoBytes)) }));
		// A new client is made for each call and its connection manager is shut down in finally,
		// whether the request succeeded or threw. The response is not read and an IOException is
		// only logged, so the caller gets no result.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			client.execute(post);
		} catch (IOException e) {
			Log.e(logTag, "Unable to store the group photo.", e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Starts a GroupPhotoPickerThread, given this activity, on a new thread.
	 */
	final void runPhotoPickerInBackground() {
		(new Thread(new GroupPhotoPickerThread(this))).start();
	}

	/**
	 * The title follows the mode, and ErrorDialogOkListener, given this activity, handles the OK
	 * button.
	 */
	private void showErrors(List<String> error) {

		(new AlertDialog.Builder(EditGroupActivity.this))
		.setTitle(
				groupJid == null ? R.string.create_group_error_title :
					R.string.update_group_error_title)
					.setMessage(TextUtils.join("\n", error))
					.setPositiveButton(
							R.string.OK,
							new ErrorDialogOkListener(this)
							).create().show();
	}

	@Override
	public void onClick(View view) {
		// Only the photo container is handled here. The intent asks for any image cropped to a 1:1
		// square of 350 by 350 and returned inline, which onActivityResult reads from "data" under
		// request code 1.
		if (view == photoContainer) {
			Intent photoIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
			photoIntent.setType("image/*");
			photoIntent.putExtra("return-data", true);
			photoIntent.putExtra("crop", "true");
			photoIntent.putExtra("aspectX", 1);
			photoIntent.putExtra("aspectY", 1);
			photoIntent.putExtra("outputX", 350);
			photoIntent.putExtra("outputY", 350);
			startActivityForResult(photoIntent, 1);
		}
	}
}
