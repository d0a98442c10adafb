package com.mirovo.settings;

import com.mirovo.application.BasePreferenceActivity;

public class profile extends BasePreferenceActivity {
}
