package com.gardelix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.service.InternalBetaAPI;
import com.gardelix.android.xmpp.MessageAttachment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Helpers that decode, scale, round and cache image thumbnails. Results go into the application
 * BitmapCache under keys the callers build.
 */
public class ThumbnailUtils {
	
	/**
	 * Create a rounded bitmap from a given bitmap.
	 * 
	 * @param bitmap
	 * @param pixels
	 * @return
	 */
	public static Bitmap makeRounded(Bitmap bitmap, float pixels) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff000000);
		// Clear the output to fully transparent first, so everything outside the rounded mask
		// stays see-through.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		
		// SRC_IN keeps source pixels only where the opaque mask was drawn, which cuts the corners.
		// The same rect is used for source and destination, so nothing is scaled here.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		return output;
	}
	
	public interface ThumbnailListener {
		void onComplete(Bitmap bitmap, String key);
	}
	/**
	 * Get the thumbnail, using the cache when possible, and pass it to the listener.
	 * 
	 * @param context
	 * @param key The cache key of the thumbnail
	 * @param uri The uri of the image
	 * @param width The final width of the thumbnail
	 * @param height The final height of the thumbnail
	 * @param round Corner radius, rounding is skipped when not positive
	 * @param handler Receives the thumbnail
	 */
	public static void getThumbnail(final Context context, final String key, final Uri uri, final int width, final int height, final float round, final ThumbnailListener handler) {
		// An empty key or a null uri returns without ever calling the handler.
		if(TextUtils.isEmpty(key) || uri == null)
			return;
		
		final BitmapCache cache = LiveProfile.getApplication().getBitmapCache();
		
		Bitmap bitmap = cache.get(key);
		
		if(bitmap != null) {
			// A cache hit calls the handler synchronously, on the caller's thread.
			handler.onComplete(bitmap, key);
		} else {
			// See if we have the original
			final Bitmap originCachedBitmap = cache.get(uri.toString());
			
			Runnable runnable = new Runnable() {
				public void run() {
					Bitmap bitmap = originCachedBitmap;
					if(bitmap == null) {
						// The decode budget is the larger requested side. For example, 64x48 asks
						// decodeFile for at least 64 on both axes.
						bitmap = ThumbnailUtils.getBitmapFromUri(context, uri, width > height ? width : height);
						cache.put(uri.toString(), bitmap);
						// If the read fails, the handler is never called.
						if(bitmap == null)
							return;
					}
					
					int w = bitmap.getWidth(), h = bitmap.getHeight();
					if(w != width || h != height) { 
						bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
					}
						
					if(round > 0) {
						bitmap = ThumbnailUtils.makeRounded(bitmap, round);
					}
					
					cache.put(key, bitmap);
					
					// This may run on a background thread, so listeners must switch to the UI
					// thread themselves.
					handler.onComplete(bitmap, key);
				}
			};
			
			// No need to run on another thread if we've got the bitmap in cache
			if(originCachedBitmap == null)
				new Thread(runnable).start();
			else
				runnable.run();
		}
	}
	
	/**
	 * Returns the corresponding bitmap for a <code>Uri</code> object,
	 * either downloaded over http(s) or decoded from the content resolver.
	 * 
	 * @param context
	 * @param uri
	 * @param maxSize
	 * @return <code>null</code> if the bitmap can't be read.
	 */
	private static Bitmap getBitmapFromUri(Context context, Uri uri, int maxSize) {
		Bitmap bitmap = null;
		
		try {
			String schema = uri.getScheme();
			// Over http(s) the image is downloaded at full size and maxSize is not used. Other
			// schemes go through the content resolver.
			if(schema != null && (schema.equals("http") || schema.equals("https"))) {
				URL imageURL = new URL(uri.toString());
				InputStream is = imageURL.openStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} else
				bitmap = decodeFile(context, uri, maxSize, maxSize);
		} catch(IOException ioe) {
			// ignore exception, deal with null bitmaps
		}
		
		return bitmap;
	}
	
	public static void handleThumbnailView(final Activity context, final ImageView view, final String uri, final int no_image) {
		String uri_final;
		if(TextUtils.isEmpty(uri))
			uri_final = "android.resource://com.gardelix.android/" + no_image;
		else
			uri_final = uri;
		
		float mod = context.getResources().getDisplayMetrics().density;
		// size is in layout units and is also used in the key. For example, a width of 50 with
		// padding 2 at density 1.5 gives 48, which becomes 72 px with a 15 px corner.
		int padding = view.getPaddingTop(), size = view.getLayoutParams().width - padding;
		
		// The size is part of the key, so different sizes of one image are cached separately.
		final String key = uri_final + ":uphoto:" + size;
		// The tag holds the latest requested key. A slower, older request for a recycled view
		// fails the tag check in onComplete and is dropped.
		view.setTag(key);
		
		ThumbnailUtils.getThumbnail(view.getContext(), key, Uri.parse(uri_final), (int) (size * mod), (int) (size * mod), (int) (10 * mod), new ThumbnailListener() {
			public void onComplete(final Bitmap bitmap, String key) {
				if(view != null && context != null && view.getTag().equals(key))
					context.runOnUiThread(new Runnable() {
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
			}
		});
	}
	
	/**
	 * Decoding and downloads here run on the calling thread. Only view updates are posted to the
	 * UI thread.
	 */
	public static void handleAttachmentThumbnailView(final Activity context, final ImageView view, final String msgid, final String uri, final String service_uri, final int type) {
		final BitmapCache cache = LiveProfile.getApplication().getBitmapCache();
		
		final String key = "attachmentthumb:" + msgid;
		view.setTag(key);
		
		// type 2 is a video, type 1 a photo
		context.runOnUiThread(new Runnable() {
			public void run() {
				if(type == MessageAttachment.TYPE_VIDEO)
					view.setImageResource(R.drawable.attachment_noimage_video);
				else
					view.setImageResource(R.drawable.attachment_noimage_photo);
			}
		});
		
		Bitmap bitmap = cache.get(key);
		if(bitmap != null) {
			final Bitmap finalBitmap = bitmap;
			context.runOnUiThread(new Runnable() {
				public void run() {
					if(view != null && finalBitmap != null)
						view.setImageBitmap(finalBitmap);
				}
			});
		} else {
			if(!TextUtils.isEmpty(uri)) {
				if(type == MessageAttachment.TYPE_IMAGE) {
					bitmap = getBitmapFromUri(context, Uri.parse(uri), 350);
					if(bitmap != null) {
						cache.put(key, bitmap);
						updateImageViewBitmap(context, view, key, bitmap);
					}
				} else if(type == MessageAttachment.TYPE_VIDEO) {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					
					try {
						retriever.setDataSource(context, Uri.parse(uri));
						// Thumbnail returned might be really big... so compress it to a max size with keeping proportions
						bitmap = retriever.getFrameAtTime();
						if(bitmap != null) {
							float bitmap_width = bitmap.getWidth();
							float bitmap_height = bitmap.getHeight();
							
							float threshold = 350;
							// Frames larger than 350 on either side are fitted inside 350 with the
							// aspect ratio kept. For example, 1280x720 gives a modifier of
							// 350/1280, so 350x196. Smaller frames are rescaled at their own size.
							if(bitmap_width > threshold || bitmap_height > threshold) {
								// Keep proportions
								if(bitmap_width > bitmap_height) {
									float modifier = threshold / bitmap_width;
									bitmap_width = (int) (bitmap_width * modifier);
									bitmap_height = (int) (bitmap_height * modifier);
								} else {
									float modifier = threshold / bitmap_height;
									bitmap_width = (int) (bitmap_width * modifier);
									bitmap_height = (int) (bitmap_height * modifier);
								}
							}
							
							bitmap = Bitmap.createScaledBitmap(bitmap, (int) bitmap_width, (int) bitmap_height, true);
							cache.put(key, bitmap);
							updateImageViewBitmap(context, view, key, bitmap);
						}
					} catch(RuntimeException e) {
						// Bitmap can't be retrieved
					} finally {
						try {
							// Releasing in finally frees the retriever even when capture fails.
							// Its own exception is swallowed so it cannot replace the first one.
							retriever.release();
						} catch(Exception ex){
							// Ignore
						}
					}
				}
			} else if(!TextUtils.isEmpty(service_uri)){
				// Get thumbnail from service
				InternalBetaAPI api = LiveProfile.getApplication().getService().getInternalBetaAPI();
				bitmap = getBitmapFromUri(context, Uri.parse(api.getMessageAttachmentPicture(service_uri)), 0);
				if(bitmap != null) {
					Log.e("ThumbnailUtils", "Adding remote thumbnail to cache");
					cache.put(key, bitmap);
					updateImageViewBitmap(context, view, key, bitmap);
				}
			}
		}
	}
	
	/**
	 * Used to update an ImageView with a given key and a bitmap (used by handleAttachmentThumbnailView).
	 * 
	 * @param activity
	 * @param view
	 * @param key
	 * @param bitmap
	 */
	private static void updateImageViewBitmap(final Activity activity, final ImageView view, final String key, final Bitmap bitmap) {
		if(activity == null) {
			Log.e("ThumbnailUtils", "activity is null!");
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(key == null)
						Log.e("ThumbnailUtils","key is null!");
					
					if(view == null)
						Log.e("ThumbnailUtils", "view is null!");
					
					if(bitmap == null)
						Log.e("ThumbnailUtils", "bitmap is null!");
					
					if(key == null)
						Log.e("ThumbnailUtils", "key is null!");
					
					if(key != null && view != null && bitmap != null) {
						String tag = (String)view.getTag();
						// A view reused for another item carries a different tag, so a stale
						// result is not shown.
						if((tag != null && key != null && tag.equals(key)) || tag == key)
							view.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
	
	/**
	 * Returns a smaller <code>Bitmap</code> instance obtained after
	 * decoding a file in order to have a lower width and height.
	 * 
	 * @param uri <code>Uri</code> of the file to decode
	 * @param width requested width
	 * @param height requested height
	 * @return <code>Bitmap</code> object
	 */
	public static Bitmap decodeFile(Context context, Uri uri, int width, int height) {
		Bitmap bitmap = null;
		
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions and allocates no pixels. The stream is
			// opened again for the real decode.
			o.inJustDecodeBounds = true;
			InputStream is = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, o);
			is.close();
			
			// Find the correct scale value. It should be the power of 2.
			int widthTmp = o.outWidth;
			int heightTmp = o.outHeight;
			int scale = 1;
			
			// Halve while both halves still meet the requested size. For example, 2000x1500 asked
			// for 350x350 stops at scale 4, about 500x375. The result is never smaller than
			// requested unless the original already was.
			while(true) {
				if(widthTmp / 2 < width || heightTmp / 2 < height) {
					break;
				}
				
				widthTmp /= 2;
				heightTmp /= 2;
				scale *= 2;
			}
			
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			is = context.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is, null, o2);
			is.close();
		} catch(IOException ioe) {
			// ignore exception
		}
		
		return bitmap;
	}
	
	/**
	 * Saves a JPEG inSampleSize version of a file passed as parameter.
	 * 
	 * @param context Actual {@code Context}
	 * @param uri {@code Uri} of the file of which obtain the scaled version
	 * @param dest Destination {@code File}
	 * @param width Desired scaled width
	 * @param height Desired scaled height
	 * @return {@code File} instance of the saved file
	 * @throws FileNotFoundException if the source can't be decoded or the destination can't be opened
	 */
	public static File saveScaledBitmap(Context context, Uri uri, File dest, int width, int height) throws FileNotFoundException {
		Bitmap bOut = decodeFile(context, uri, width, height);
		if(bOut == null)
			throw new FileNotFoundException("Unable to decode " + uri);
		
		FileOutputStream fOut = new FileOutputStream(dest);
		// The output is always JPEG at quality 75. Its size follows decodeFile's power-of-two
		// sampling, so it is not exactly width x height.
		bOut.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
		try {
			fOut.close();
		} catch(IOException ioe) {
			// ignore exception
		}
		
		return dest;
	}
	
}
