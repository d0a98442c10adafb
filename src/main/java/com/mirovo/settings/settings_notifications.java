package com.mirovo.settings;

import android.os.Bundle;

import com.mirovo.application.BasePreferenceActivity;
import com.mirovo.ui.R;

/**
 * Notification settings: sound on/off, tone, vibration length and light colour, read by
 * NiftyService when it raises a notification.
 */
public class settings_notifications extends BasePreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getToolbar().setTitle(R.string.settings_notifications);
	}
	@Override
	protected int getPreferencesXmlId() {
		return R.xml.notification_settings;
	}
}
