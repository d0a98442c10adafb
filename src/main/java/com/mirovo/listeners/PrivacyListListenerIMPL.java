/*
 * Both callbacks act only on the list whose name equals getUserID() and ignore every other list.
 * setPrivacyList gets its items directly, while updatedPrivacyList fetches them through the
 * service's PrivacyListManager. setBlocked then replaces the in-memory blocked set and the stored
 * preference together.
 */
package com.mirovo.listeners;

import com.mirovo.application.NiftyApplication;
import com.mirovo.service.NiftyService;
import com.mirovo.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.privacy.PrivacyListListener;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

/**
 * The privacy list named after the user id holds the blocked users: a change refreshes them as
 * NiftyService.add_Listeners reads them (NiftyApplication.setBlocked_user and pref BLOCKED_USERS).
 */
public class PrivacyListListenerIMPL implements PrivacyListListener {
	NiftyService service;

	public PrivacyListListenerIMPL(NiftyService service) {
		this.service = service;
	}

	@Override
	public void setPrivacyList(String listName, List<PrivacyItem> listItem) {
		if (listName.equals(NiftyApplication.getUserID())) {
			setBlocked(listItem);
		}
	}

	@Override
	public void updatedPrivacyList(String listName) {
		if (!listName.equals(NiftyApplication.getUserID())) {
			return;
		}
		List<PrivacyItem> items = new ArrayList<PrivacyItem>();
		// Any failure leaves items empty, so setBlocked clears both the list and the preference.
		try {
			items = service.getPrivacyListManager().getPrivacyList(listName).getItems();
		} catch (Exception e) {
			// a removed list blocks nobody
		}
		setBlocked(items);
	}

	/**
	 * Example: values "a@x" and "b@x" give the list [a@x, b@x] and the preference "a@x,b@x". No
	 * items give an empty list and "".
	 */
	void setBlocked(List<PrivacyItem> items) {
		ArrayList<String> list = new ArrayList<String>();
		String blocked = "";
		for (PrivacyItem item : items) {
			list.add(item.getValue());
			blocked = blocked.equals("") ? item.getValue() : blocked + "," + item.getValue();
		}
		NiftyApplication.setBlocked_user(list);
		// commit writes synchronously, so the preference is stored before this callback returns.
		NiftyApplication.getsharedpreferences_Editor().putString(Constants.BLOCKED_USERS, blocked).commit();
	}
}
