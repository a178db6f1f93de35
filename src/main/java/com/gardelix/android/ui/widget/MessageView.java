/*
 * Renders one chat message row: either text or an attachment thumbnail inside a colored bubble,
 * plus a date, the sender photo and, for sent messages, a receipt icon. The constructor loads the
 * bubble and frame drawables and builds left and right layout params. onFinishInflate looks up the
 * child views, and bind must run after it to fill them for each message. Download progress is
 * followed through an AttachmentTaskManager task keyed by file id, to which bind and onClick
 * attach a MessageProgressListener. onClick either starts that download or opens the stored file
 * in a viewer.
 */
package com.gardelix.android.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.im.app.Markup;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.attachment.AttachmentProgressListener;
import com.gardelix.android.data.AttachmentStore;
import com.gardelix.android.util.FileUtils;
import com.gardelix.android.util.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageView extends RelativeLayout implements View.OnClickListener {
	private final Activity activity;
	private final Resources resources;
	private ImageView photoView;
	private TextView displayNameView;
	private RelativeLayout bubbleView;
	private TextView textView;
	private TextView dateView;
	private ImageView thumbView;
	private LinearLayout statusView;
	private ImageView receiptView;
	private final Drawable greenBubble;
	private final Drawable blueBubble;
	private final Drawable greenFrame;
	private final Drawable blueFrame;
	private TextView fileSizeView;
	TextView progressTextView;
	ProgressBar progressBar;
	/**
	 * Starts at 0, which matches neither sent (1) nor received (2), so the first bind of either
	 * type always applies its layout.
	 */
	private int messageType = 0;
	private String attachmentKey = null;
	private String fileId = null;
	private String fileName = null;
	/**
	 * As read by bind and onClick: 1 means not yet downloaded and clickable, 3 means clickable
	 * with no progress shown, and 2 or any other value means not clickable.
	 */
	int downloadState = 0;
	private int attachmentType = 0;
	private boolean isFromMe = false;
	com.gardelix.android.attachment.AttachmentTask downloadTask = null;
	AttachmentProgressListener progressListener = new MessageProgressListener(this);
	/**
	 * '<b>' and '</b>' are quoted as literal text, so Html.fromHtml in bind renders the hour and
	 * minute in bold. Locale.US keeps month names and the AM/PM marker in English.
	 */
	static private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, '<b>'h:mm'</b>' a", Locale.US);
	//--------------------------------------------------------------------------------------------
	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		resources = context.getResources();
		greenBubble = resources.getDrawable(R.drawable.chat_message_bubble_green);
		blueBubble = resources.getDrawable(R.drawable.chat_message_bubble_blue);
		greenFrame = resources.getDrawable(R.drawable.attachment_frame_green);
		blueFrame = resources.getDrawable(R.drawable.attachment_frame_blue);
		
		// Each row builds its own layout params, from its density, since a RelativeLayout keeps a
		// child's measured bounds in the child's params.
		if (leftBubbleParams == null) {
			density = resources.getDisplayMetrics().density;
			// Margins are given in dp and converted to pixels. At density 2.0, 5 dp gives 10 px
			// and the 31 dp photo is 62 px square.
			int leftRightMargin = (int) (5 * density);
			int topBottomMargin = (int) (0 * density);
			int contactPhotoSize = (int) (31 * density);
			
			leftBubbleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// For received rows, the bubble sits to the right of the photo and below the date.
			leftBubbleParams.addRule(RelativeLayout.RIGHT_OF, R.id.chatmessagephoto);
			leftBubbleParams.addRule(RelativeLayout.BELOW, R.id.chatmessagedate);
			leftBubbleParams.setMargins(leftRightMargin, topBottomMargin, 0, 0);
			
			leftPhotoParams = new RelativeLayout.LayoutParams(contactPhotoSize, contactPhotoSize);
			leftPhotoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			// The photo's bottom is aligned with the bubble's bottom, so it lines up with the last
			// line of the message.
			leftPhotoParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.chatmessagebubble);
			leftPhotoParams.setMargins(0, 0, 0, (int) (1 * density));
			
			rightBubbleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// For sent rows, the layout mirrors the received one: the bubble sits left of the
			// photo, which is pinned to the right edge.
			rightBubbleParams.addRule(RelativeLayout.LEFT_OF, R.id.chatmessagephoto);
			rightBubbleParams.addRule(RelativeLayout.BELOW, R.id.chatmessagedate);
			rightBubbleParams.setMargins(0, topBottomMargin, leftRightMargin, 0);
			
			rightPhotoParams = new RelativeLayout.LayoutParams(contactPhotoSize, contactPhotoSize);
			rightPhotoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rightPhotoParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.chatmessagebubble);
			rightPhotoParams.setMargins(0, 0, 0, (int) (1 * density));
		}
	}//--------------------------------------------------------------------------------------------
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		photoView = (ImageView) findViewById(R.id.chatmessagephoto);
		dateView  = (TextView)  findViewById(R.id.chatmessagedate);
		bubbleView = (RelativeLayout) findViewById(R.id.chatmessagebubble);
		displayNameView = (TextView) findViewById(R.id.chatmessagedisplayname);
		// Both text sizes come from the app-wide font setting, in sp, and are read once at
		// inflation.
		displayNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, LiveProfile.getInstance().getFontSize());
		textView  = (TextView)  findViewById(R.id.chatmessagetext);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, LiveProfile.getInstance().getFontSize());
		thumbView = (ImageView) findViewById(R.id.chatmessagethumb);
		statusView = (LinearLayout) findViewById(R.id.chatmessagestatus);
		receiptView = (ImageView) findViewById(R.id.chatmessagereceipt);
		fileSizeView = (TextView) findViewById(R.id.chatmessagefilesize);
		progressTextView = (TextView) findViewById(R.id.chatmessageprogresstext);
		progressBar = (ProgressBar) findViewById(R.id.chatmessageprogressbar);
		// Progress is shown as a percentage, so the bar runs from 0 to 100.
		progressBar.setMax(100);
	}//--------------------------------------------------------------------------------------------
	public void bind(int messageId, String fileId, String messageText, Bitmap photo, Date date, 
			int receiptStatus, int messageType, String id, 
			int attachmentType, int downloadState, int fileSizeKb, int attachmentSize, String fileName, 
			String thumbKey, Markup linkifiedMarkup, boolean isFromMe, String fromDisplay, String fromUserId) {
		// This is computed before this.messageType changes. Layout params and bubble backgrounds
		// are reapplied only when the type differs from the previous bind, so recycled rows of the
		// same type skip re-layout.
		boolean newType = (this.messageType != messageType);
		
		// clear attachment transfer views
		if (progressBar != null) {
			progressTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
		
		// set message
		if (messageText != null)
			textView.setText(linkifiedMarkup.markup(messageText));
		
		// date stamp
		if (date != null) {
			dateView.setVisibility(View.VISIBLE);
			dateView.setText(Html.fromHtml(dateFormat.format(date)));
		} else
			dateView.setVisibility(View.GONE);
		
		// Detach the progress listener from the previous attachment's download
		this.isFromMe = isFromMe;
		com.gardelix.android.attachment.AttachmentTaskManager attachMgr = com.gardelix.android.attachment.AttachmentTaskManager.getInstance();
		// this.fileId still holds the previously bound attachment here, so it must be read before
		// it is overwritten below. Otherwise a reused row would keep receiving progress from the
		// old download.
		if (progressListener != null && this.fileId != null) {
			
			com.gardelix.android.attachment.AttachmentTask previousTask = attachMgr.getTask(this.fileId);
			if (previousTask != null)
				previousTask.removeProgressListener(progressListener);
		}
		// The listener stays null unless the state-1 branch below creates a new one.
		progressListener = null;
		
		this.fileId = fileId;
		this.fileName = fileName;
		this.downloadState = downloadState;
		
		// message attachment 
		if ((this.attachmentType = attachmentType) != 0) {
			this.attachmentKey = id;
			// image frame
			textView.setVisibility(View.GONE);
			thumbView.setVisibility(View.VISIBLE);
			// Type 1 gets the green frame, matching the green sent bubble; every other type is
			// framed blue.
			thumbView.setBackgroundDrawable(messageType == 1 ? greenFrame : blueFrame);
			
			// clickables
			if (downloadState == 1) {	// attachment still to be downloaded
				progressListener = new MessageProgressListener(this);
				downloadTask = attachMgr.getTask(fileId);
				// With no task, or a finished one, there is no progress to follow, so the new
				// listener is left unattached.
				if (downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
					progressTextView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				} else {
					downloadTask.addProgressListener(progressListener);
					// Current progress is shown immediately, so a recycled row need not wait for
					// the next update. For example, 42 appears as "42%" with the bar at 42 of 100.
					int p = downloadTask.getProgress();
					progressTextView.setText(p + "%");
					progressBar.setProgress(p);
					progressTextView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				}
				
				thumbView.setOnClickListener(this);
			} else if (downloadState == 3) {
				progressTextView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				thumbView.setOnClickListener(this);
			} else if (downloadState == 2) {
				thumbView.setOnClickListener(null);
				progressTextView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			} else {
				thumbView.setOnClickListener(null);
				progressTextView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
			
			// attachment thumb
			ImageLoader.loadAttachmentThumb(activity, thumbView, this.fileId, thumbKey, id, attachmentType, this.isFromMe);
			fileSizeView.setVisibility(View.VISIBLE);
			fileSizeView.setText(FileUtils.formatFileSize(fileSizeKb));
			statusView.setVisibility(View.VISIBLE);
		} else {
			this.attachmentKey = null;
			textView.setVisibility(View.VISIBLE);
			thumbView.setVisibility(View.GONE);
			thumbView.setOnClickListener(null);
			thumbView.setTag(null);
			progressTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			fileSizeView.setVisibility(View.GONE);
			// Text messages show the status area only for type 1.
			statusView.setVisibility(messageType != 1 ? View.GONE : View.VISIBLE);
		}
		
		
		// message metadata
		if (messageType == 1) {	// sent message
			if (newType) {
				photoView.setLayoutParams(rightPhotoParams);
				bubbleView.setBackgroundDrawable(greenBubble);
				bubbleView.setLayoutParams(rightBubbleParams);
				textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				displayNameView.setVisibility(View.GONE);
				this.messageType = messageType;
			}
			// For type 1, the receipt icon is shown only when isFromMe is false.
			if (!isFromMe) {
				receiptView.setVisibility(View.VISIBLE);
				setReceiptStatus(receiptStatus);
			}
			else 
				receiptView.setVisibility(View.GONE);
			
		} else if (messageType == 2) {	// received message
			if (newType) {
				photoView.setLayoutParams(leftPhotoParams);
				bubbleView.setBackgroundDrawable(blueBubble);
				bubbleView.setLayoutParams(leftBubbleParams);
				receiptView.setVisibility(View.GONE);
				textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				this.messageType = messageType;
			}
			// The name is shown or hidden and cleared for other senders on every bind, so a reused
			// row keeps no stale name.
			displayNameView.setVisibility(isFromMe ? View.VISIBLE : View.GONE);
			displayNameView.setText(isFromMe ? fromDisplay : "");
		}

		// Received rows with isFromMe set load the photo by user id, with a default drawable.
		// Every other row uses the passed bitmap, which may be null.
		if (isFromMe && messageType == 2) {
			ImageLoader.loadPhoto(activity, photoView, fromUserId, R.drawable.photo_default);
		} else {
			photoView.setImageBitmap(photo);
		}
		
	}
	//--------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// download the attachment & update view
		if (downloadState == 1 && messageType == 2) {
			String url;
			com.gardelix.android.attachment.AttachmentTaskManager attachMgr = com.gardelix.android.attachment.AttachmentTaskManager.getInstance();
			// A task already registered for this file id blocks a second download, and so does a
			// null URL. isFromMe selects the shared-attachment URL instead of the plain one.
			if (attachMgr.getTask(fileId) == null && 
					(url = isFromMe ? LiveProfile.getInstance().getService().getApiClient().getSharedAttachmentUrl(attachmentKey) : LiveProfile.getInstance().getService().getApiClient().getAttachmentUrl(attachmentKey)) != null) {
				downloadTask = new com.gardelix.android.attachment.AttachmentDownloadTask(fileId, url, fileName);
				// The task is registered under the file id before execute, so a bind on any row
				// showing this file finds it and can attach its listener.
				attachMgr.putTask(fileId, downloadTask);
				progressListener = new MessageProgressListener(this);
				downloadTask.addProgressListener(progressListener);
				progressTextView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				downloadTask.execute();
			}
			// Returns even when no download was started, so a click during a running download does
			// nothing more.
			return;
		}
		
		// otherwise, display attachment
		Uri uri = AttachmentStore.getInstance(LiveProfile.getInstance()).getAttachmentUri(fileId);
		// A null URI means nothing is stored for this file id, so the click is ignored.
		if (uri == null)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Attachment types 1, 2 and 3 map to image, video and audio MIME wildcards; any other type
		// opens nothing.
		switch (attachmentType) {
			case 1:
				intent.setDataAndType(uri, "image/*");
				break;
			case 2:
				intent.setDataAndType(uri, "video/*");
				break;
			case 3:
				intent.setDataAndType(uri, "audio/*");
				break;
			default:
				return;
		}
		// startActivity throws when no activity handles the intent; the error is logged instead of
		// propagating from the click.
		try {
			getContext().startActivity(intent);
		} catch (Exception ex) {
			Log.e(MessageView.class.getSimpleName(), "Unable to open attachment!", ex);
		}
	}//--------------------------------------------------------------------------------------------
	/**
	 * Codes 1, 2 and 3 show sent, delivered and read; any other value, including 0, shows pending.
	 */
	private void setReceiptStatus(int status) {
		receiptView.setVisibility(View.VISIBLE);
		switch (status) {
			case 1:
				receiptView.setImageResource(R.drawable.chat_message_sent);
				break;
			case 2:
				receiptView.setImageResource(R.drawable.chat_message_delivered);
				break;
			case 3:
				receiptView.setImageResource(R.drawable.chat_message_read);
				break;
			default:
				receiptView.setImageResource(R.drawable.chat_message_pending);
		}
	}//--------------------------------------------------------------------------------------------
	/**
	 * Static, so every instance shares it, and it holds the value from the most recent constructor
	 * run that built the params.
	 */
	static private float density;
	private RelativeLayout.LayoutParams leftBubbleParams, leftPhotoParams, rightBubbleParams, rightPhotoParams;
}
