package com.mirovo.listeners;

import com.mirovo.service.NiftyService;

import java.util.List;

import org.jivesoftware.smackx.privacy.PrivacyListListener;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class PrivacyListListenerIMPL implements PrivacyListListener {
	public PrivacyListListenerIMPL(NiftyService service) {
	}

	@Override
	public void setPrivacyList(String listName, List<PrivacyItem> listItem) {
	}

	@Override
	public void updatedPrivacyList(String listName) {
	}
}
