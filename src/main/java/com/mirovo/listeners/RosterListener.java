package com.mirovo.listeners;

import com.mirovo.service.NiftyService;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

public class RosterListener implements org.jivesoftware.smack.roster.RosterListener {
	public RosterListener(NiftyService service) {
	}

	@Override
	public void entriesAdded(Collection<String> addresses) {
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
	}

	@Override
	public void presenceChanged(Presence presence) {
	}
}
