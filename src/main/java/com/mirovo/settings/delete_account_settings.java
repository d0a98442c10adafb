/*
 * A click on "delete_account" opens a confirmation dialog, and Yes starts DeleteAccount. That task
 * removes the account on the server in the background. Only on success does onPostExecute delete
 * the local login row and the "pin" preference, open MainActivity and close this screen. Any
 * failure shows a toast and leaves the local data untouched.
 */
package com.mirovo.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.mirovo.application.BasePreferenceActivity;
import com.mirovo.application.NiftyApplication;
import com.mirovo.service.NiftyService;
import com.mirovo.ui.MainActivity;
import com.mirovo.ui.R;

import org.jivesoftware.smackx.iqregister.AccountManager;

/**
 * Deletes the account from the XMPP server, then the stored login and PIN, and returns to
 * MainActivity, which routes to the slideshow.
 */
public class delete_account_settings extends BasePreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getToolbar().setTitle(R.string.settings_account);
	}
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Clicks on any other preference are passed to the base class.
		if (preference.getKey().equals("delete_account")) {
			new AlertDialog.Builder(this).setMessage(R.string.settings_delete_account_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// deleteAccount is a network call, so it runs in an AsyncTask rather
							// than on the main thread.
							new DeleteAccount().execute();
						}
					}).setNegativeButton(R.string.No, null).show();
			// Returning true marks the click as handled.
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	@Override
	protected int getPreferencesXmlId() {
		return R.xml.account_settings;
	}

	private class DeleteAccount extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				AccountManager.getInstance(NiftyService.connection).deleteAccount();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// Every exception becomes false, so the caller cannot tell a network error from a
				// refusal by the server.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean deleted) {
			if (deleted) {
				// The local login is removed only after the server confirms the deletion, so a
				// failed attempt leaves the app signed in.
				NiftyApplication.getDatabaseAdapter().deleteLogin();
				NiftyApplication.getsharedpreferences().edit().remove("pin").commit();
				startActivity(new Intent(delete_account_settings.this, MainActivity.class));
				// finish after starting MainActivity, so Back does not return to this screen.
				finish();
			} else {
				// This message is shown for every failure, not only for a lost connection.
				Toast.makeText(delete_account_settings.this, R.string.no_internet_connection,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
