package com.mirovo.settings;

import com.mirovo.application.BasePreferenceActivity;

public class settings_notifications extends BasePreferenceActivity {
}
