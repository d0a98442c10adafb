/*
 * Runs as an IntentService, so the work happens off the main thread, using the static
 * NiftyService.connection. For each contact flagged as an app user, it loads that contact's vCard
 * and copies the status, last-seen flag, name, email and avatar into the stored row. It then
 * subscribes to the contact, adds a roster entry and sends a roster exchange. A single
 * "Profile_Update" broadcast follows the loop, whether or not individual contacts failed.
 */
package com.mirovo.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.util.AvatarManager;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xroster.RosterExchangeManager;

public class Vcard_Sync_Service extends IntentService {
	private static String TAG = Vcard_Sync_Service.class.getSimpleName();

	private AbstractXMPPConnection connection;
	private DatabaseHelper dbAdapter;

	public Vcard_Sync_Service() {
		super(Vcard_Sync_Service.class.getSimpleName());
	}

	// Loads the vCards of the app users among the contacts, stores their data and subscribes them
	@Override
	protected void onHandleIntent(Intent intent) {
		// Read on each intent, so the connection current at that moment is used.
		connection = NiftyService.connection;
		dbAdapter = NiftyApplication.getDatabaseAdapter();

		for (contactsGetSet contect : dbAdapter.getAllContacts()) {
			if (contect.getIs_mirovo_user() != 1) {
				continue;
			}
			// Each contact has its own try block: a network error or an unparsable LASTSEENENABLE
			// is logged and the loop goes on to the next contact.
			try {
				VCard vc = VCardManager.getInstanceFor(connection).loadVCard(contect.getJid());
				// A vCard without a Jabber id counts as no profile: the row is not updated and no
				// subscription is sent.
				if (vc.getJabberId() == null) {
					continue;
				}
				contect.setStatus(vc.getField("SORT-STRING"));
				// When the field is absent, the last-seen value already in the object is kept.
				if (vc.getField("LASTSEENENABLE") != null) {
					contect.setIsLastSeenEnable(Integer.parseInt(vc.getField("LASTSEENENABLE")));
				}
				contect.setNifty_name(vc.getFirstName());
				contect.setNifty_email(vc.getEmailWork());
				contect.setPhoto_ts(new AvatarManager().saveBitemap(vc.getAvatar()));
				dbAdapter.setUpdateVcard(contect);

				Log.d(TAG, "Subscribed user::" + vc.getJabberId());
				Presence subscribed = new Presence(Presence.Type.subscribe);
				subscribed.setTo(vc.getJabberId());
				connection.sendPacket(subscribed);
				Roster roster = Roster.getInstanceFor(connection);
				// accept_all makes the roster accept incoming subscription requests automatically,
				// including these contacts' replies to the subscribe just sent.
				roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				// The roster entry uses the jid as its name and has no groups.
				roster.createEntry(vc.getJabberId(), vc.getJabberId(), null);
				RosterExchangeManager rem = new RosterExchangeManager(connection);
				rem.send(roster, vc.getJabberId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Intent intn = new Intent("Profile_Update");
		sendBroadcast(intn);
	}
}
