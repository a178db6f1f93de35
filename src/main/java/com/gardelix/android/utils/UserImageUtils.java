/*
 * Scales a user photo to fit an ImageView and rounds its corners. makeUserPhoto and getUserPhoto
 * both size a square from the view's layout width minus its top padding, multiplied by screen
 * density, then round it with a radius of 10 times density through makeRounded. The first sets the
 * result on the view; the second returns it.
 */
package com.gardelix.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

public class UserImageUtils {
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
		// The canvas is cleared to transparent, an opaque rounded rectangle is drawn, and SRC_IN
		// then keeps source pixels only where that shape was drawn, so the corners stay
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		return output;
	}
	
	public static void makeUserPhoto(Bitmap bitmap, ImageView view) {
		Resources r = view.getResources();
		// For example, layout width 60 and padding 5 give size 55; at density 2 the bitmap becomes
		// 110 by 110 with a corner radius of 20.
		float padding = view.getPaddingTop(), size = view.getLayoutParams().width - padding;
		float mod = r.getDisplayMetrics().density;
		
		bitmap = Bitmap.createScaledBitmap(bitmap, (int) (size * mod), (int) (size * mod), true);
		view.setImageBitmap(makeRounded(bitmap, 10 * mod));
	}
	
	public static Bitmap getUserPhoto(Bitmap bitmap, ImageView view) {
		Resources r = view.getResources();
		float padding = view.getPaddingTop(), size = view.getLayoutParams().width - padding;
		float mod = r.getDisplayMetrics().density;
		
		bitmap = Bitmap.createScaledBitmap(bitmap, (int) (size * mod), (int) (size * mod), true);
		return makeRounded(bitmap, 10 * mod);
	}
}
