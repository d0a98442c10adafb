package com.mirovo.application;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mirovo.service.NiftyService;
import com.mirovo.util.Log;

/**
 * AppCompat base of the sign-in screens and the group info: each resume and pause is reported to
 * the application and toggles online status. It stays open without a stored PIN, since sign-in
 * runs before one exists.
 */
public class SherlockBaseActivity extends AppCompatActivity {
	private static String TAG = SherlockBaseActivity.class.getSimpleName();

	private NiftyApplication globalApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalApplication = (NiftyApplication) getApplication();
	}

	@Override
	protected void onResume() {
		super.onResume();
		globalApplication.onActivityResumed(this);
		NiftyService.SendOnline();
	}

	@Override
	protected void onPause() {
		super.onPause();
		globalApplication.onActivityPaused(this);
		Log.d(TAG, "IS Paused::" + globalApplication.isApplicationBroughtToBackground());
		NiftyService.SendOffline();
	}
}
