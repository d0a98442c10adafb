/*
 * Sets up process-wide static state once, in onCreate: the server suffix, the preference store
 * with its one editor, the single DatabaseHelper and the media paths in Constants. The static
 * getters return these values only after that point, and before it host, sp, editor and dbAdapter
 * are null. The signed-in user's fields are plain statics filled by their setters and are not
 * persisted here. Screens report their own resume and pause, which lets
 * isApplicationBroughtToBackground tell whether any of them is in front.
 */
package com.mirovo.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mirovo.database.DatabaseHelper;
import com.mirovo.service.NiftyService;
import com.mirovo.ui.R;
import com.mirovo.util.Constants;

import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;

/**
 * The app's start: opens the database, sets the directories and starts NiftyService. Holds the
 * signed-in user's state for every screen. No crash report server is configured.
 */
@ReportsCrashes(formKey = "")
public class NiftyApplication extends Application {
	public static SharedPreferences sp;
	/**
	 * Set in onCreate to the profile_pictures folder under the app's external files directory,
	 * with a trailing slash so callers can append a file name directly.
	 */
	public static String PROFILE_PIC_DIR;

	private static final String PREFERENCE_LABEL = "mirovo_preferences";
	/**
	 * There is one editor for every caller, so edits made through it from different screens
	 * collect in the same pending set until one of them commits or applies it.
	 */
	private static SharedPreferences.Editor editor;
	private static DatabaseHelper dbAdapter;
	private static String host;
	private static String userID, nifty_name, nifty_email, status;
	private static byte[] avatar;
	private static int lastSeen;
	private static boolean isNetAvailable;
	private static boolean IS_FROM_NOTIFICATION;
	/**
	 * The getter hands out this same list, so a caller's changes to it are seen everywhere; the
	 * setter replaces the whole list.
	 */
	private static ArrayList<String> blocked_user = new ArrayList<String>();
	private Activity resumedActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs first so that ACRA's crash handler is in place for the steps below.
		ACRA.init(this);
		host = "@" + getString(R.string.host);
		sp = getSharedPreferences(PREFERENCE_LABEL, MODE_PRIVATE);
		editor = sp.edit();
		dbAdapter = new DatabaseHelper(this);
		// Only path strings are built here and no folder is created. getExternalFilesDir returns
		// null when shared storage is unavailable, and in that case the concatenation starts with
		// the text null.
		String files = getExternalFilesDir(null) + "/";
		PROFILE_PIC_DIR = files + "profile_pictures/";
		Constants.local_image_dir = files + "images/";
		Constants.local_video_dir = files + "videos/";
		Constants.local_audio_dir = files + "audio/";
		Constants.local_files_dir = files + "files/";
		Constants.local_database_dir = files + "backup/";
		ServerPingWithAlarmManager.onCreate(this);
		startService(new Intent(this, NiftyService.class));
	}

	public void onActivityResumed(Activity activity) {
		resumedActivity = activity;
	}

	/**
	 * The check keeps a late pause of an older screen from clearing a newer one: if B has resumed
	 * before A's pause arrives, resumedActivity stays B.
	 */
	public void onActivityPaused(Activity activity) {
		if (resumedActivity == activity)
			resumedActivity = null;
	}

	/**
	 * True when none of the app's screens is in front.
	 */
	public boolean isApplicationBroughtToBackground() {
		return resumedActivity == null;
	}

	public static String getHost() {
		return host;
	}

	public static String getPereference_label() {
		return PREFERENCE_LABEL;
	}

	public static SharedPreferences getsharedpreferences() {
		return sp;
	}

	public static SharedPreferences.Editor getsharedpreferences_Editor() {
		return editor;
	}

	public static DatabaseHelper getDatabaseAdapter() {
		return dbAdapter;
	}

	public static void setUserID(String userID) {
		NiftyApplication.userID = userID;
	}

	public static String getUserID() {
		return userID;
	}

	public static String getjid() {
		return userID + host;
	}

	public static void setNifty_name(String nifty_name) {
		NiftyApplication.nifty_name = nifty_name;
	}

	public static String getNifty_name() {
		return nifty_name;
	}

	public static void setNifty_email(String nifty_email) {
		NiftyApplication.nifty_email = nifty_email;
	}

	public static void setAvatar(byte[] avatar) {
		NiftyApplication.avatar = avatar;
	}

	public static byte[] getAvatar() {
		return avatar;
	}

	public static void setStatus(String status) {
		NiftyApplication.status = status;
	}

	public static void setLastSeen(int lastSeen) {
		NiftyApplication.lastSeen = lastSeen;
	}

	/**
	 * Puts the signed-in user into the crash reports' data.
	 */
	public static void setAcra() {
		// getjid is read at the time of the call, so call this after setUserID.
		ACRA.getErrorReporter().putCustomData("user", getjid());
		// The string concatenation makes a null name arrive as the text null.
		ACRA.getErrorReporter().putCustomData("name", "" + nifty_name);
	}

	public static void setIsNetAvailable(boolean isNetAvailable) {
		NiftyApplication.isNetAvailable = isNetAvailable;
	}

	public static boolean getIsNetAvailable() {
		return isNetAvailable;
	}

	public static void setBlocked_user(ArrayList<String> blocked_user) {
		NiftyApplication.blocked_user = blocked_user;
	}

	public static ArrayList<String> getBlocked_user() {
		return blocked_user;
	}

	public static void setIS_FROM_NOTIFICATION(boolean is_from_notification) {
		IS_FROM_NOTIFICATION = is_from_notification;
	}
}
