package com.mirovo.settings;

import com.mirovo.application.BasePreferenceActivity;

public class Chat_Settings extends BasePreferenceActivity {
}
