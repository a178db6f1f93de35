/*
 * Returns a rounded-corner copy of a bitmap by drawing an opaque rounded mask onto a new
 * transparent canvas and then drawing the source through it.
 */
package com.gardelix.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class UserImage {
	
	public static Bitmap makeRounded(Bitmap bitmap, float roundPx) {
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		// Corners outside the rounded rectangle stay fully transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the mask is opaque, so the grey colour is fully
		// replaced.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

}
