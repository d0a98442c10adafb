/*
 * Lists the blocked contacts. onCreate starts GetBlocked, which fetches the privacy list over
 * NiftyService.connection in the background. onPostExecute then adds one untitled-key Preference
 * per item value to the "blocked" category, titled with the name Utils.getDisplayName finds. The
 * screen only shows the list; it does not change NiftyApplication's blocked set.
 */
package com.mirovo.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.mirovo.application.BasePreferenceActivity;
import com.mirovo.application.NiftyApplication;
import com.mirovo.service.NiftyService;
import com.mirovo.ui.R;
import com.mirovo.util.Utils;

import java.util.ArrayList;

import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

/**
 * The blocked contacts: the items of the privacy list named after the user, as NiftyService reads
 * it at login.
 */
public class contacts_setting extends BasePreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getToolbar().setTitle(R.string.settings_contacts);
		// The privacy list is fetched over the network, so it runs in an AsyncTask rather than on
		// the main thread.
		new GetBlocked().execute();
	}
	@Override
	protected int getPreferencesXmlId() {
		return R.xml.contacts_settings;
	}

	private class GetBlocked extends AsyncTask<String, String, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> list = new ArrayList<String>();
			try {
				for (PrivacyItem item : PrivacyListManager.getInstanceFor(NiftyService.connection)
						.getPrivacyList(NiftyApplication.getUserID()).getItems())
					list.add(item.getValue());
			} catch (Exception e) {
				// A missing list means nobody is blocked.
				e.printStackTrace();
			}
			// After a failure this returns whatever was collected, usually an empty list, so the
			// category stays empty.
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<String> list) {
			// Runs on the UI thread; the layout in R.xml.contacts_settings must contain a category
			// with the key "blocked".
			PreferenceCategory blocked = (PreferenceCategory) findPreference("blocked");
			for (String jid : list) {
				// Each entry has only a title: no key and no click action.
				Preference contact = new Preference(contacts_setting.this);
				contact.setTitle(Utils.getDisplayName(NiftyApplication.getDatabaseAdapter(), jid));
				blocked.addPreference(contact);
			}
		}
	}
}
