package com.mirovo.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirovo.application.NiftyApplication;
import com.mirovo.application.SherlockBaseActivity;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.LoginGetSet;
import com.mirovo.service.Contact_server;
import com.mirovo.ui.R;
import com.mirovo.ui.TabsExample;
import com.mirovo.util.encry_decry;

/**
 * Opened by signin after a login when a local backup exists: restores the newest backup into the
 * app's database (keeping the login just made), then starts the contact sync and opens the main
 * screen.
 */
public class Restore_Backup extends SherlockBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore_backup);
		findViewById(R.id.btn_restore).setOnClickListener(this);
		findViewById(R.id.btn_skip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_restore) {
			DatabaseHelper dbAdapter = NiftyApplication.getDatabaseAdapter();
			LoginGetSet login = dbAdapter.getLogin().get(0);
			if (new encry_decry(this).restoreFile())
				dbAdapter.insertLogin(login.getUserName(), login.getPassword(), login.getStatus(),
						login.getNifty_name(), login.getNifty_email(), login.getAvatar(),
						login.getIsLastSeenEnable());
		}
		startService(new Intent(this, Contact_server.class));
		startActivity(new Intent(this, TabsExample.class));
		finish();
	}
}
