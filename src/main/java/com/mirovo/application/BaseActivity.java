/*
 * Base activity that reports each resume and pause to the shared application object, then sends an
 * online signal on resume and an offline signal on pause through static NiftyService calls.
 */
package com.mirovo.application;

import android.app.Activity;
import android.os.Bundle;

import com.mirovo.service.NiftyService;
import com.mirovo.util.Log;

public class BaseActivity extends Activity {
	private static String TAG = SherlockBaseActivity.class.getSimpleName();

	private NiftyApplication globalApplication;
	private NiftyService service;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails unless the app's application object is a NiftyApplication, and it must
		// run here because onResume and onPause use globalApplication.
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
            Log.d(TAG, "IS Paused::"+ globalApplication.isApplicationBroughtToBackground());
            NiftyService.SendOffline();
	}
	
	@Override
    protected void onDestroy() {
            super.onDestroy();
    }
}
