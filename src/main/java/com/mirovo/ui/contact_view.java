package com.mirovo.ui;

import android.support.v7.app.AppCompatActivity;

public class contact_view extends AppCompatActivity {
}
