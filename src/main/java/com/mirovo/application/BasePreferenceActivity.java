/*
 * Preference-screen base built on an action-bar preference activity, with the same resume and
 * pause reporting and online and offline signals as the plain base activity. On each resume it
 * also closes the screen when the shared preferences hold no "pin" key.
 */
package com.mirovo.application;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import com.lb.action_bar_preference_activity_library.ActionBarPreferenceActivity;
import com.mirovo.service.NiftyService;
import com.mirovo.util.Log;

public class BasePreferenceActivity extends ActionBarPreferenceActivity {
	private static String TAG = SherlockBaseActivity.class.getSimpleName();

	private NiftyApplication globalApplication;
	private NiftyService service;
	  SharedPreferences sp ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalApplication = (NiftyApplication) getApplication();
        // The preferences are opened in onCreate so that sp is set before onResume reads it; the
        // file name comes from NiftyApplication.
        sp = getSharedPreferences(NiftyApplication.getPereference_label(),MODE_PRIVATE);
	 
	}
	@Override
    protected void onResume() {
            super.onResume();
            globalApplication.onActivityResumed(this);
		    NiftyService.SendOnline();
		    // Close the screen when no PIN has been stored
		    if (!sp.contains("pin")) {
	         // finish() only schedules the close, so onResume still returns normally, and the
	         // online signal above has already been sent.
	         finish();
		    } 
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
    @Override
    protected int getPreferencesXmlId() {
        // Returns 0 as the preferences XML id.
        return 0;
    }
    // The toolbar's home button closes the screen.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Any other menu item gets the base class's handling.
        return super.onOptionsItemSelected(item);
    }
}
