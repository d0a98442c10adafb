package com.mirovo.util;

import android.content.Context;
import android.util.Base64;

import com.mirovo.database.DatabaseHelper;
import com.mirovo.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
	private static final String BOOKMARK_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * True when s starts with the first len characters of prefix; false for shorter strings.
	 */
	public static boolean check_prefix(String s, String prefix, int len) {
		return s != null && s.length() >= len && s.regionMatches(0, prefix, 0, len);
	}

	/**
	 * The current time in the bookmark format, which getBookmarkDate reads back.
	 */
	public static String getBookmarkTime() {
		return bookmarkFormat().format(new Date());
	}

	public static Date getBookmarkDate(String time) {
		try {
			return bookmarkFormat().parse(time);
		} catch (Exception e) {
			return null;
		}
	}

	private static SimpleDateFormat bookmarkFormat() {
		SimpleDateFormat format = new SimpleDateFormat(BOOKMARK_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * The bytes of one of the app's slide images, chosen at random, as a group's first icon.
	 */
	public byte[] getGroupRandomeIcon(Context context) {
		int[] icons = { R.drawable.slide_im_2, R.drawable.slide_im_3, R.drawable.slide_im_4,
				R.drawable.slide_im_5, R.drawable.slide_im_6 };
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(context.getResources().openRawResource(icons[new Random().nextInt(icons.length)]), out);
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The contact's name for a jid, else the jid's local part; text that is no jid comes back as
	 * it is.
	 */
	public static String getDisplayName(DatabaseHelper dbAdapter, String jid) {
		if (jid == null || !jid.contains("@"))
			return jid;
		String name = dbAdapter.getDisplay_name(jid);
		return name != null ? name : jid.split("@")[0];
	}

	public static String EncryptMessage(String message) {
		if (message == null)
			return "";
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(message.getBytes("UTF-8")),
					Base64.NO_WRAP);
		} catch (Exception e) {
			return message;
		}
	}

	/**
	 * Reverses EncryptMessage; a body that was not encrypted comes back unchanged.
	 */
	public static String DecryptMessage(String message) {
		if (message == null)
			return null;
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(message, Base64.NO_WRAP)),
					"UTF-8");
		} catch (Exception e) {
			return message;
		}
	}

	/** Copies in to out and closes both. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		out.close();
	}

	static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Constants.ENCRYPTION_KEY.getBytes("UTF-8"), "AES"));
		return cipher;
	}
}
