/*
 * Prepares avatar images: one method shrinks raw image bytes and re-encodes them as JPEG, and the
 * other masks a bitmap to rounded corners; the two share no state.
 */
package com.mirovo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

public class AvatarManager {
	private static final int AVATAR_SIZE = 200;

	/**
	 * An avatar scaled to at most AVATAR_SIZE pixels a side and re-encoded as JPEG; null, or bytes
	 * that are no image, give null.
	 */
	public byte[] saveBitemap(byte[] avatar) {
		if (avatar == null)
			return null;
		Bitmap bmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
		if (bmp == null)
			return null;
		// The longer side sets the factor, and the min with 1 prevents upscaling: an 800x400 image
		// gives 200/800 = 0.25 and becomes 200x100, while a 150x100 image keeps scale 1 and is
		// only re-encoded.
		float scale = Math.min(1f, (float) AVATAR_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
		if (scale < 1f)
			bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
					Math.max(1, Math.round(bmp.getHeight() * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public Bitmap roundCornerImage(Bitmap src, float round) {
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		canvas.drawRoundRect(new RectF(rect), round, round, paint);
		// SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the corners
		// outside it stay transparent in the ARGB_8888 result.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return result;
	}
}
