package com.mirovo.ui;

import android.support.v7.app.AppCompatActivity;

public class TabsExample extends AppCompatActivity {
}
