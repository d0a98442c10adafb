package com.mirovo.settings;

import com.mirovo.application.BasePreferenceActivity;

public class contacts_setting extends BasePreferenceActivity {
}
