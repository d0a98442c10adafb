/*
 * AppCompat base activity with the same resume and pause reporting and online and offline signals
 * as the other base activities. On each resume it also logs the background state and ends the
 * whole process when the shared preferences hold no "pin" key.
 */
package com.mirovo.application;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mirovo.service.NiftyService;
import com.mirovo.util.Log;

public class SherlockFragmentBaseActivity extends AppCompatActivity {
	private static String TAG = SherlockBaseActivity.class.getSimpleName();

	private NiftyApplication globalApplication;
	private NiftyService service;
   
	SharedPreferences sp ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalApplication = (NiftyApplication) getApplication();
        // This is set in onCreate because onResume reads sp and would throw if it were still null.
        sp = getSharedPreferences(NiftyApplication.getPereference_label(),MODE_PRIVATE);
	 
	}
	@Override
    protected void onResume() {
            super.onResume();
            globalApplication.onActivityResumed(this);
            Log.d(TAG, "IS Resume::"+ globalApplication.isApplicationBroughtToBackground()); 
		    NiftyService.SendOnline();
		    // Terminate the process when no PIN has been stored
		    if (!sp.contains("pin")) {
		        // System.exit ends the whole process, not only this activity, so all in-process
		        // state, other activities included, is lost; the online signal above has already
		        // been sent.
		        System.exit(0);
		    } 
	}
	@Override
    protected void onPause() {
            super.onPause();
            globalApplication.onActivityPaused(this);
            Log.d(TAG, "IS Paused::"+ globalApplication.isApplicationBroughtToBackground());
            NiftyService.SendOffline();
	 
	}
   
}
