package com.gardelix.android.ui;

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
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.filetransfer.FileTransfer;
import com.gardelix.android.filetransfer.FileTransferListener;
import com.gardelix.android.filetransfer.FileTransferManager;
import com.gardelix.android.filetransfer.IncomingFileTransfer;
import com.gardelix.android.utils.LiveProfileUtils;
import com.gardelix.android.utils.ThumbnailUtils;
import com.gardelix.android.xmpp.MessageAttachment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One chat row: a text bubble or an attachment thumbnail, plus date, photo and status. The same
 * instance can be bound again and again, so bind() resets or overwrites everything a previous bind
 * set.
 */
public class MessageView extends RelativeLayout implements View.OnClickListener {

	
	private final static int TYPE_MESSAGE_SENDING = 1;
	private final static int TYPE_MESSAGE_RECEIVING = 2;
	
	// The date format
	private static final SimpleDateFormat chatDateFormat = new SimpleDateFormat("MMM dd, '<b>'h:mm'</b>' a");

	// The various drawables to use
	private Drawable mBubbleGreen;
	private Drawable mBubbleBlue;
	private Drawable mFrameGreen;
	private Drawable mFrameBlue;

	// The layout params
	private static float mDensity;
	/**
	 * Built by each row's constructor, using its context's screen density. Each row has its own,
	 * since a RelativeLayout keeps a child's measured bounds in the child's params.
	 */
	private LayoutParams mLayoutParamsLeft;
	private LayoutParams mLayoutParamsLeftPhoto;
	private LayoutParams mLayoutParamsRight;
	private LayoutParams mLayoutParamsRightPhoto;

	// The Views
	private ImageView mPhoto;
	private TextView mDate;
	private RelativeLayout mBubble;
	private TextView mMessage;
		
	// The attachment and status views
	private ImageView mThumb;
	private LinearLayout mStatus;
	private ImageView mReceipt;
	private TextView mFileSize;
	private TextView mProgressText;
	private ProgressBar mProgressBar;

	
	// The local variables
	private int mType = 0;
	private String mReferenceId = null;
	private String mPacketID = null;
	private String mAttachmentName = null;
	private int mAttachmentStatus = 0;
	private int mAttachmenType = 0;
		
	// The activity and resources
	private Activity mActivity;
	private Resources mResources;

	private FileTransfer mFileTransfer = null;
	
	private FileTransferListener mListener = new MessageFileTransferListener();
	
	
		
	public MessageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		// The inflating context must be an Activity; any other context throws ClassCastException
		// here.
		mActivity = (Activity) context;
		mResources = context.getResources();
		
		// Get all the drawables
		mBubbleGreen = mResources.getDrawable(R.drawable.chat_roundcorners_green);
		mBubbleBlue = mResources.getDrawable(R.drawable.chat_roundcorners_blue);
		mFrameGreen = mResources.getDrawable(R.drawable.attachment_frame_green);
		mFrameBlue = mResources.getDrawable(R.drawable.attachment_frame_blue);
		
		// mLayoutParamsLeft acts as the "already built" flag for all four params, so they must stay
		// assigned together.
		if (mLayoutParamsLeft == null) {
			
			// Get the density
			mDensity = mResources.getDisplayMetrics().density;

			// Example at density 1.5: padding 7px, margin 15px, photo 64px (43 * 1.5 = 64.5,
			// truncated).
			int padding = (int) (5 * mDensity); // pixels
			int margin = (int) (10 * mDensity); // pixels		
			int width = (int) (43 * mDensity); // pixels
			
			// Set up the on the left layout params
			mLayoutParamsLeft = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mLayoutParamsLeft.addRule(RelativeLayout.RIGHT_OF, R.id.chatmessagephoto);
			mLayoutParamsLeft.addRule(RelativeLayout.BELOW, R.id.chatmessagedate);
			mLayoutParamsLeft.setMargins(padding, margin, 0, 0);
			
			// Set up the on the left photo layout params
			mLayoutParamsLeftPhoto = new LayoutParams(width, width);
			mLayoutParamsLeftPhoto.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			mLayoutParamsLeftPhoto.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.chatmessagebubble);
			mLayoutParamsLeftPhoto.setMargins(0, 0, 0, (int) (1 * mDensity)); // Shifted upward 1dp
			
			// Set up the on the right layout params
			mLayoutParamsRight = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mLayoutParamsRight.addRule(RelativeLayout.LEFT_OF, R.id.chatmessagephoto);
			mLayoutParamsRight.addRule(RelativeLayout.BELOW, R.id.chatmessagedate);
			mLayoutParamsRight.setMargins(0, margin, padding, 0);
			
			// Set up the on the right photo layout params
			mLayoutParamsRightPhoto = new LayoutParams(width, width);
			mLayoutParamsRightPhoto.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			mLayoutParamsRightPhoto.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.chatmessagebubble);
			mLayoutParamsRightPhoto.setMargins(0, 0, 0, (int) (1 * mDensity)); // Shifted upward 1dp
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mPhoto = (ImageView) findViewById(R.id.chatmessagephoto);
		mDate = (TextView) findViewById(R.id.chatmessagedate);
		mBubble = (RelativeLayout) findViewById(R.id.chatmessagebubble);
		mMessage = (TextView) findViewById(R.id.chatmessagetext);
		
		mThumb = (ImageView) findViewById(R.id.chatmessagethumb);
		mStatus = (LinearLayout) findViewById(R.id.chatmessagestatus);
		mReceipt = (ImageView) findViewById(R.id.chatmessagereceipt);
		mFileSize = (TextView) findViewById(R.id.chatmessagefilesize);
		mProgressText = (TextView) findViewById(R.id.chatmessageprogresstext);
		mProgressBar = (ProgressBar) findViewById(R.id.chatmessageprogressbar);
		// Progress values from the file transfer are percentages, 0 to 100.
		mProgressBar.setMax(100);
	}
	
	public void bind(int rowID, String packetID, String message, Bitmap photo, Date date, int receipt, int type, String referenceId, int attachmentType, int attachmentStatus, int attachmentFileSize, int attachmentDuration, String attachmentFileName, String attachmentLocalFile, Markup markup) {
			
		if (mProgressBar != null) {
			mProgressText.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
		}
		
		// Set the message
		if (message != null) {
			// markup must be non-null whenever message is; a null message leaves the previous
			// bind's text in place.
			mMessage.setText(markup.markup(message));
		}
		
		// Set the date
		if (date != null) {
			mDate.setVisibility(View.VISIBLE);
			mDate.setText(Html.fromHtml(chatDateFormat.format(date)));
		} else {
			mDate.setVisibility(View.GONE);
		}
		
		// If there's a listener, remove it since this view will gain a new one
		FileTransferManager manager = FileTransferManager.getInstance();
		// Detach from the transfer of the previously bound packet so its callbacks stop moving
		// this row's progress bar. This must run before mPacketID is overwritten below.
		if (mListener != null && mPacketID != null) {
			FileTransfer transfer = manager.getFileTransfer(mPacketID);
			if (transfer != null) {
				transfer.removeFileTransferListener(mListener);
			}
		}
		
		// Every time the view is bound it gets a new one..
		mListener = null;
		
		// Set up fields used in the onClick upon touching an attachment
		mPacketID = packetID;
		mAttachmentName = attachmentFileName;
		mAttachmentStatus = attachmentStatus;
		mAttachmenType = attachmentType;
		
		// Set file transfer / message attachments
		if (attachmentType != 0) {
			
			// Only attachment rows keep a reference id; onClick uses it to find where to download
			// from.
			mReferenceId = referenceId;
			
			// Show the attachment thumbnail and hide the message view
			mMessage.setVisibility(View.GONE);			
			mThumb.setVisibility(View.VISIBLE);
			mThumb.setBackgroundDrawable((type == TYPE_MESSAGE_SENDING) ? mFrameGreen : mFrameBlue);
						
				
			// Set up the progress view based on the file's status
			if (attachmentStatus == LiveProfileDBHelper.ATTACHMENT_STATUS_PENDING) {
				
				// Create the listener for the message
				mListener = new MessageFileTransferListener();
			
				// Get the transfer in progress (if there is one)
				mFileTransfer = manager.getFileTransfer(packetID);
				// A finished transfer gets no listener; its progress views stay hidden.
				if (mFileTransfer != null && mFileTransfer.getStatus() != AsyncTask.Status.FINISHED) {
					
					// Update the view
					mFileTransfer.addFileTransferListener(mListener);
					int progress = mFileTransfer.getProgress();
					mProgressText.setText(progress + "%");
					mProgressBar.setProgress(progress);
					mProgressText.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
				} else {
					
					// Just hide the views
					mProgressText.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
				}
				mThumb.setOnClickListener(this);	
			} else if (attachmentStatus == LiveProfileDBHelper.ATTACHMENT_STATUS_SUCCEEDED) {
				mProgressText.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
				mThumb.setOnClickListener(this);
			} else if (attachmentStatus == LiveProfileDBHelper.ATTACHMENT_STATUS_FAILED) {
				mThumb.setOnClickListener(null);
				mProgressText.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
			} else {
				mThumb.setOnClickListener(null);
				mProgressText.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
			}
			
			// Relies on mPacketID having just been set to this row's packet.
			ThumbnailUtils.handleAttachmentThumbnailView(mActivity, mThumb, mPacketID, attachmentLocalFile, referenceId, attachmentType);
			
			// Set size and show the status view
			mFileSize.setVisibility(View.VISIBLE);
			mFileSize.setText(LiveProfileUtils.getSizeAsText(attachmentFileSize));		
			mStatus.setVisibility(View.VISIBLE);			
			
		} else {
			
			mReferenceId = null;
			
			// Show the message view and hide the thumbnail view
			mMessage.setVisibility(View.VISIBLE);
			
			// Hide the thumbnail view
			mThumb.setVisibility(View.GONE);
			mThumb.setOnClickListener(null);
			mThumb.setTag(null);
			mProgressText.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);

			// Hide the filesize and set the status
			mFileSize.setVisibility(View.GONE);
			// For text messages, the status row only appears on outgoing messages, where it
			// carries the receipt icon.
			mStatus.setVisibility(((type == TYPE_MESSAGE_SENDING)) ? View.VISIBLE : View.GONE);
			
		}
		
		// Lay out the bubble for the message direction and show the receipt icon when necessary
		if (type == TYPE_MESSAGE_SENDING) {
			// mType remembers the direction already applied, so params and background are only
			// swapped when it changes. It starts at 0, so the first bind always applies them.
			// Types other than 1 or 2 keep the previous layout.
			if (mType != type) {
				mPhoto.setLayoutParams(mLayoutParamsRightPhoto);				
				mBubble.setBackgroundDrawable(mBubbleGreen);
				mBubble.setLayoutParams(mLayoutParamsRight);
				mMessage.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				mType = type;
			}
			
			// Draw the receipt indicator
			drawReceiptIndicator(receipt);			
			
		} else if (type == TYPE_MESSAGE_RECEIVING) {
			if (mType != type) {
				mPhoto.setLayoutParams(mLayoutParamsLeftPhoto);				
				mBubble.setBackgroundDrawable(mBubbleBlue);
				mBubble.setLayoutParams(mLayoutParamsLeft);
				mReceipt.setVisibility(View.GONE);
				mMessage.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				mType = type;
			}
		}
		
		// Set the photo
		mPhoto.setImageBitmap(photo);
	}
	
	@Override
	public void onClick(View view) {
		
		// Option 1: Download the attachment
		if (mAttachmentStatus == LiveProfileDBHelper.ATTACHMENT_STATUS_PENDING && mType == TYPE_MESSAGE_RECEIVING) {
			FileTransferManager manager = FileTransferManager.getInstance();
			FileTransfer transfer = manager.getFileTransfer(mPacketID);
			if (transfer == null) {
				
				String from = LiveProfile.getApplication().getService().getInternalBetaAPI().getMessageAttachmentSource(mReferenceId);
				if (from != null) {
					mFileTransfer = new IncomingFileTransfer(mPacketID, from, mAttachmentName);
					// Registering with the manager lets a later bind() of any row for this packet
					// find the transfer and reattach a listener.
					manager.putFileTransfer(mPacketID, mFileTransfer);		
					
					// Set up listeners
					mListener = new MessageFileTransferListener();
					mFileTransfer.addFileTransferListener(mListener);
					 
					// Show the progress bar
					mProgressText.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
					
					// Started only after the listener is added, so no progress callback is missed.
					mFileTransfer.execute();
				}
			}
		}
		
		// Option 2: Open the local file
		else {
						
			// Everything else opens the stored local file; without one, nothing happens.
			Uri uri = LiveProfileDBHelper.getInstance(LiveProfile.getApplication()).getAttachmentLocalFile(mPacketID);
			if (uri != null) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Attachment type 1 is image, 2 video, 3 audio; any other type returns without
				// launching anything.
				switch (mAttachmenType) {
					case MessageAttachment.TYPE_IMAGE:
						intent.setDataAndType(uri, "image/*");
						break;
					case MessageAttachment.TYPE_VIDEO:
						intent.setDataAndType(uri, "video/*");
						break;
					case MessageAttachment.TYPE_AUDIO:
						intent.setDataAndType(uri, "audio/*");
						break;
					default:
						return;
				}

				// startActivity throws when no app handles the MIME type, so the failure is logged
				// instead of crashing.
				try {
					getContext().startActivity(intent);
				} catch (Exception e) {
					Log.e("MessageView", "Unable to open attachment!", e);
				}
			}
		}
	}
	
	/**
	 * Receipt 1 is sent, 2 delivered, 3 read; any other value shows pending.
	 */
	private void drawReceiptIndicator(int receipt) {
		mReceipt.setVisibility(View.VISIBLE);
		switch(receipt) {
			case 1:
				mReceipt.setImageResource(R.drawable.chat_message_sent);
				break;
			case 2:
				mReceipt.setImageResource(R.drawable.chat_message_delivered);
				break;
			case 3:
				mReceipt.setImageResource(R.drawable.chat_message_read);
				break;
			default:
				mReceipt.setImageResource(R.drawable.chat_message_pending);
				break;
		}
	}
		
	/**
	 * Updates this row's progress views. The terminal callbacks record the outcome in
	 * mAttachmentStatus, which decides what the next click does.
	 */
	private class MessageFileTransferListener extends FileTransferListener {

		@Override
		public void onProgressUpdate(int progress) {
			mProgressText.setText(progress + "%");
			mProgressBar.setProgress(progress);
		}

		@Override
		public void onComplete() {
			
			// Set the attachment status and hide the view
			mAttachmentStatus = LiveProfileDBHelper.ATTACHMENT_STATUS_SUCCEEDED;
			mProgressText.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);	
			
			// Remove this listener from the FileTransfer
			mFileTransfer.removeFileTransferListener(mListener);
			mListener = null;
		}

		@Override
		public void onCancelled() {
			
			// Set the attachment status and hide the view
			mAttachmentStatus = LiveProfileDBHelper.ATTACHMENT_STATUS_FAILED;
			mProgressText.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			
			// Remove this listener from the FileTransfer
			mFileTransfer.removeFileTransferListener(mListener);
			mListener = null;
		}		
		
		@Override
		public void onError() {

			// Set the attachment status and hide the view
			mAttachmentStatus = LiveProfileDBHelper.ATTACHMENT_STATUS_FAILED;
			mProgressText.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);

			// Remove this listener from the FileTransfer
			mFileTransfer.removeFileTransferListener(mListener);
			mListener = null;
		}
	}
}
