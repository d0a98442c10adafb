package com.mirovo.signup;

import android.support.v7.app.AppCompatActivity;

public class I_agree extends AppCompatActivity {
}
