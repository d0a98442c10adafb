/*
 * Maps the roster callbacks onto NiftyService calls; deletions are ignored and leave the stored
 * contact as it is.
 */
package com.mirovo.listeners;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.service.NiftyService;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;
import org.jxmpp.util.XmppStringUtils;

/**
 * Roster entries not stored yet become contacts (Add_New_Contact); an updated entry or a presence
 * reloads the contact's vCard (ChangeVcard, which broadcasts "Profile_Update").
 */
public class RosterListener implements org.jivesoftware.smack.roster.RosterListener {
	NiftyService service;
	DatabaseHelper dbadapter;

	public RosterListener(NiftyService service) {
		this.service = service;
		this.dbadapter = NiftyApplication.getDatabaseAdapter();
	}

	@Override
	public void entriesAdded(Collection<String> addresses) {
		// Only jids not yet in the contacts table are added, so an entry reported again does not
		// create a second contact.
		for (String jid : addresses) {
			if (!dbadapter.isjidExist(jid)) {
				service.Add_New_Contact(jid);
			}
		}
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		for (String jid : addresses) {
			service.ChangeVcard(jid);
		}
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
	}

	@Override
	public void presenceChanged(Presence presence) {
		// The presence comes from a full jid; the resource is stripped so ChangeVcard gets the
		// same bare form as the roster addresses.
		service.ChangeVcard(XmppStringUtils.parseBareJid(presence.getFrom()));
	}
}
