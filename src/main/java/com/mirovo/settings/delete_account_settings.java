package com.mirovo.settings;

import com.mirovo.application.BasePreferenceActivity;

public class delete_account_settings extends BasePreferenceActivity {
}
