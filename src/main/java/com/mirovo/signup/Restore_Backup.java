package com.mirovo.signup;

import android.support.v7.app.AppCompatActivity;

public class Restore_Backup extends AppCompatActivity {
}
