/*
 * Edits the user's own name, status and last-seen switch. onCreate copies the first login row into
 * the three preferences and registers this activity as their change listener. Each change re-reads
 * that row, changes one field and writes the whole row back through insertLogin. It then copies
 * the values into NiftyApplication and starts SaveVCard, so the local state is updated before the
 * network save and keeps the change even if the save fails.
 */
package com.mirovo.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.mirovo.application.BasePreferenceActivity;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.LoginGetSet;
import com.mirovo.service.NiftyService;
import com.mirovo.ui.R;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * The own name, status and last-seen switch: shown from the stored login row, and a change is
 * saved to the login row, the NiftyApplication state and the own vCard (FirstName, SORT-STRING,
 * LASTSEENENABLE), which other accounts read.
 */
public class profile extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {
	DatabaseHelper dbAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getToolbar().setTitle(R.string.settings_profile);
		dbAdapter = NiftyApplication.getDatabaseAdapter();
		// Requires a stored login row: with none, get(0) throws.
		LoginGetSet login = dbAdapter.getLogin().get(0);
		EditTextPreference name = (EditTextPreference) findPreference("profile_name");
		name.setText(login.getNifty_name());
		name.setSummary(login.getNifty_name());
		name.setOnPreferenceChangeListener(this);
		EditTextPreference status = (EditTextPreference) findPreference("profile_status");
		status.setText(login.getStatus());
		status.setSummary(login.getStatus());
		status.setOnPreferenceChangeListener(this);
		CheckBoxPreference last_seen = (CheckBoxPreference) findPreference("profile_last_seen");
		// The box is checked only when the stored value is exactly 1.
		last_seen.setChecked(login.getIsLastSeenEnable() == 1);
		last_seen.setOnPreferenceChangeListener(this);
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Re-read on every change, so a field changed earlier in the same visit is kept.
		LoginGetSet login = dbAdapter.getLogin().get(0);
		if (preference.getKey().equals("profile_name")) {
			login.setNifty_name((String) newValue);
			preference.setSummary((String) newValue);
		} else if (preference.getKey().equals("profile_status")) {
			login.setStatus((String) newValue);
			preference.setSummary((String) newValue);
		} else {
			login.setIsLastSeenEnable((Boolean) newValue ? 1 : 0);
		}
		// Every field is passed, so the fields not changed are written back with their current
		// values.
		dbAdapter.insertLogin(login.getUserName(), login.getPassword(), login.getStatus(),
				login.getNifty_name(), login.getNifty_email(), login.getAvatar(), login.getIsLastSeenEnable());
		NiftyApplication.setNifty_name(login.getNifty_name());
		NiftyApplication.setStatus(login.getStatus());
		NiftyApplication.setLastSeen(login.getIsLastSeenEnable());
		new SaveVCard().execute(login);
		// Returning true lets the preference store the new value itself.
		return true;
	}
	@Override
	protected int getPreferencesXmlId() {
		return R.xml.profile_settings;
	}

	private class SaveVCard extends AsyncTask<LoginGetSet, String, Boolean> {
		@Override
		protected Boolean doInBackground(LoginGetSet... login) {
			try {
				VCardManager manager = VCardManager.getInstanceFor(NiftyService.connection);
				// The user's current vCard is loaded first, so fields not set here survive
				// saveVCard.
				VCard vc = manager.loadVCard();
				vc.setFirstName(login[0].getNifty_name());
				vc.setField("SORT-STRING", login[0].getStatus());
				// Stored as text, for example "1", which Vcard_Sync_Service reads back with
				// Integer.parseInt.
				vc.setField("LASTSEENENABLE", "" + login[0].getIsLastSeenEnable());
				manager.saveVCard(vc);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			// A failed save only shows a toast; the local change stays and the vCard is not
			// retried.
			if (!saved) {
				Toast.makeText(profile.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
