package com.mirovo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.Menu;
import android.view.MenuItem;

import com.mirovo.application.SherlockFragmentBaseActivity;

/**
 * The main screen: the chats list and the contacts list as two tabs; the menu opens settings.
 * Showing it clears the message notification and what it collected.
 */
public class TabsExample extends SherlockFragmentBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.tab_content);
		tabHost.addTab(tabHost.newTabSpec("chats").setIndicator(getString(R.string.chats)), Chats.class, null);
		tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator(getString(R.string.contacts)), Contacts.class, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Chat.clearNotification(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tabs, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, settings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
