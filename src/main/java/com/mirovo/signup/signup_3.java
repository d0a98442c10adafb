package com.mirovo.signup;

import android.support.v7.app.AppCompatActivity;

public class signup_3 extends AppCompatActivity {
}
