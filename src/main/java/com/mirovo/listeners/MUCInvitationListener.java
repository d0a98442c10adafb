/*
 * Reacts to multi-user chat invitations by recording when one arrived and handing the room's
 * address to NiftyService.setJoinRoom; the listener does not join the room itself. The constructor
 * caches the service's connection, the database helper, the content resolver and the app's private
 * preferences with their editor. Any exception while an invitation is handled is caught and
 * logged, so it never reaches Smack's invitation dispatch.
 */
package com.mirovo.listeners;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.service.NiftyService;
import com.mirovo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class MUCInvitationListener implements InvitationListener {
	AbstractXMPPConnection connection;
	static String TAG=MUCInvitationListener.class.getSimpleName();
	Context context;
	ContentResolver cr;
	NiftyService service;
	DatabaseHelper dbadapter;
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	VCard vc = new VCard();
	ArrayList<String> non_contactlist = new ArrayList<String>();
	MultiUserChat muc;

	public MUCInvitationListener(Context context, NiftyService service) {
		this.context = context;
		this.service = service;
		this.connection = service.getConnection();
		this.dbadapter = NiftyApplication.getDatabaseAdapter();
		this.cr = this.context.getContentResolver();
		this.sp = this.context.getSharedPreferences(
				NiftyApplication.getPereference_label(), Context.MODE_PRIVATE);
		this.editor = this.sp.edit();
	}

	@Override
	public void invitationReceived(XMPPConnection conn,
			final MultiUserChat room, final String inviter, final String reason,
			final String password, final Message message) {
		
		System.out.println("Invitation received is inviter:" + inviter+ " room:" + room.getRoom() +" isAuth::"+conn.isAuthenticated());
		
		try {			
			Calendar c=Calendar.getInstance();
			Log.d(TAG, "UTC::"+c.getTimeInMillis());			
			// Stored as epoch milliseconds under "last_refresh_time"; commit writes synchronously,
			// so the value is saved before the room is passed on.
			editor.putLong("last_refresh_time", c.getTimeInMillis());
			editor.commit();			
			// Joining is left to the service, which receives only the room address.
			service.setJoinRoom(room.getRoom());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Room::Bookmarking:", e.toString());
		}
		
	}

}
