package com.mirovo.ui;

import android.support.v7.app.AppCompatActivity;

public class MUC_Chat extends AppCompatActivity {
}
