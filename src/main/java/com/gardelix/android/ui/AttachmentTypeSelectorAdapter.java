/*
 * Supplies the four attachment rows, each with a label and an icon, and maps a chosen row to its
 * command index.
 */
package com.gardelix.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.gardelix.android.R;

/**
 * The rows of the "Send File" dialog, in the order of ChatActivity.addAttachment's types.
 */
public class AttachmentTypeSelectorAdapter extends ArrayAdapter<String> {
	/**
	 * TEXTS and ICONS are parallel: row i shows TEXTS[i] with ICONS[i], so both must change
	 * together.
	 */
	private static final String[] TEXTS = { "Pictures", "Capture picture", "Videos", "Capture video" };
	private static final int[] ICONS = { R.drawable.ic_launcher_gallery, R.drawable.ic_launcher_camera,
			R.drawable.ic_launcher_video_player, R.drawable.ic_launcher_camera_record };

	public AttachmentTypeSelectorAdapter(Context context) {
		super(context, R.layout.icon_list_item, R.id.text1, TEXTS);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates icon_list_item and puts TEXTS[position] into text1; only the
		// icon is set here.
		View view = super.getView(position, convertView, parent);
		((ImageView) view.findViewById(R.id.icon)).setImageResource(ICONS[position]);
		return view;
	}

	/**
	 * 0 picks an image, 1 takes a photo, 2 picks a video, 3 records one.
	 */
	public int buttonToCommand(int which) {
		// Identity, so reordering the rows changes which command a row sends.
		return which;
	}
}
