/*
 * Top settings screen, built from R.xml.settings, that opens a sub-screen for each known
 * preference key and shows the network state in the "network_status" summary. The summary is set
 * once from the stored NETWORK_STATUS flag, then kept current by a receiver that is live only
 * between onResume and onPause. Keys it does not know go to the superclass.
 */
package com.mirovo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.mirovo.application.NiftyApplication;
import com.mirovo.settings.Chat_Settings;
import com.mirovo.settings.contacts_setting;
import com.mirovo.settings.delete_account_settings;
import com.mirovo.settings.profile;
import com.mirovo.settings.settings_notifications;
import com.mirovo.util.Constants;

public class settings extends com.mirovo.application.BasePreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getToolbar().setTitle(R.string.settings);
		// A missing NETWORK_STATUS entry counts as false, so the summary starts as "Not
		// Connected".
		if(NiftyApplication.getsharedpreferences().getBoolean(Constants.NETWORK_STATUS, false))
		{
			findPreference("network_status").setSummary("Connected");
		}
		else
		{
			findPreference("network_status").setSummary("Not Connected");
		}
	}
    	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Returning true tells the framework the click was handled here.
		boolean pageOpened = true;

		if (preference.getKey().equals("chat")) {
			startActivity(new Intent(this,Chat_Settings.class));
		}

		else if(preference.getKey().equals("contacts"))
		{
			startActivity(new Intent(this,contacts_setting.class));		
		}
		else if(preference.getKey().equals("account"))
		{
			startActivity(new Intent(this,delete_account_settings.class));
		}
		else if(preference.getKey().equals("notifications"))
		{
			startActivity(new Intent(this,settings_notifications.class));
		}	
		else if(preference.getKey().equals("profile"))
		{
			startActivity(new Intent(this,profile.class));
		}		
		else {
			// Unknown keys, including "network_status" itself, get the default preference
			// handling.
			pageOpened = super.onPreferenceTreeClick(preferenceScreen,
					preference);
		}

		return pageOpened;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The toolbar's up button just closes this screen.
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	@Override
	protected int getPreferencesXmlId() {
		return R.xml.settings;
	}
    @Override
 	protected void onResume() {
 		// The action is the NETWORK_STATUS key plus "_connection"; it must be unregistered in
 		// onPause, since registering twice and unregistering an absent receiver are both errors.
 		registerReceiver(broadcast, new IntentFilter(Constants.NETWORK_STATUS+"_connection"));
 		super.onResume();
 	}
    @Override
    protected void onPause() {
    	unregisterReceiver(broadcast);
    	super.onPause();
    }
    // Updates the network status summary when the connection state changes
    BroadcastReceiver broadcast = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// getBoolean yields false when the "status" extra is absent, which shows "Not
			// Connected".
			Boolean status = intent.getExtras().getBoolean("status");
			if(status)
			{
				findPreference("network_status").setSummary("Connected");
			}
			else
			{
				findPreference("network_status").setSummary("Not Connected");
			}
		}
	};
}
