/*
 * Receives Smack's notices about changes to the local user's own role and affiliation in a
 * multi-user chat room. Only the ownership granted and revoked callbacks do anything, and both
 * just write a debug log line; every other callback, kick and ban included, is empty. The
 * constructor keeps the service and the application's database helper.
 */
package com.mirovo.listeners;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.service.NiftyService;
import com.mirovo.util.Log;

import org.jivesoftware.smackx.muc.UserStatusListener;

public class MUC_UserStatusListener implements UserStatusListener {

	NiftyService service;
	DatabaseHelper dbadapter;
	String uid;
	
	public MUC_UserStatusListener(NiftyService service) {
		this.service = service;		
		this.uid = uid;
		this.dbadapter = NiftyApplication.getDatabaseAdapter();

	}

	@Override
	public void voiceRevoked() {

	}

	@Override
	public void voiceGranted() {

	}

	@Override
	public void ownershipRevoked() {
		Log.d("UserStatus Listener", "UserRemoved");

	}

	@Override
	public void ownershipGranted() {
		Log.d("UserStatus Listener", "User Addd");

	}

	@Override
	public void moderatorRevoked() {

	}

	@Override
	public void moderatorGranted() {

	}

	@Override
	public void membershipRevoked() {

	}

	@Override
	public void membershipGranted() {

	}

	@Override
	public void kicked(String arg0, String arg1) {

	}

	@Override
	public void banned(String arg0, String arg1) {

	}

	@Override
	public void adminRevoked() {

	}

	@Override
	public void adminGranted() {

	}

}
