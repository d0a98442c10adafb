package com.mirovo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Locale;

public class ScalingUtilities {
	/**
	 * Decodes the image file scaled to fit a dstWidth x dstHeight box, keeping its aspect; null
	 * when the file is no image.
	 */
	public static Bitmap decodeFile(String path, int dstWidth, int dstHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0 || dstWidth <= 0 || dstHeight <= 0)
			return BitmapFactory.decodeFile(path);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= dstWidth
				&& options.outHeight / (options.inSampleSize * 2) >= dstHeight)
			options.inSampleSize *= 2;
		Bitmap bmp = BitmapFactory.decodeFile(path, options);
		if (bmp == null)
			return null;
		float scale = Math.min((float) dstWidth / bmp.getWidth(), (float) dstHeight / bmp.getHeight());
		if (scale >= 1f)
			return bmp;
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
				Math.max(1, Math.round(bmp.getHeight() * scale)), true);
	}

	/**
	 * A byte count as text, in powers of 1000 (si) or 1024: "999 B", "1.5 kB", "2.0 MiB".
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
