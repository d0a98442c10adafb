package com.mirovo.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.mirovo.application.BasePreferenceActivity;
import com.mirovo.application.NiftyApplication;
import com.mirovo.ui.R;

/**
 * Chat settings: the font size and the media auto-download switches that the chat adapters read
 * from the default preferences, and a backup of the conversations now.
 */
public class Chat_Settings extends BasePreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getToolbar().setTitle(R.string.settings_chat);
	}
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if (preference.getKey().equals("backup")) {
			// NiftyService's receiver saves the encrypted copy into Constants.local_database_dir,
			// where signin looks. It reads the extras of every intent, so they must not be empty.
			Intent backup = new Intent("backup");
			backup.putExtra("is_available", NiftyApplication.getIsNetAvailable());
			sendBroadcast(backup);
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	@Override
	protected int getPreferencesXmlId() {
		return R.xml.chat_settings;
	}
}
