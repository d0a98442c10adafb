/*
 * Shows the terms; its agree button opens signin and finishes this screen, so Back from signin
 * does not return to the terms.
 */
package com.mirovo.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirovo.application.SherlockBaseActivity;
import com.mirovo.ui.R;

/**
 * The terms of service, opened by the slideshow's Start; agreeing opens signin.
 */
public class I_agree extends SherlockBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.i_agree);
		findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(I_agree.this, signin.class));
				finish();
			}
		});
	}
}
