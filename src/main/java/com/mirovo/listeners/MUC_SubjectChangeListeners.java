package com.mirovo.listeners;

import android.content.Context;
import android.content.Intent;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.service.NiftyService;

import java.util.Date;

import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jxmpp.util.XmppStringUtils;

/**
 * A room's subject is the group's name: a new subject renames the group and adds the
 * subject-changed notice (type 10: data the subject, remote_resource the member who set it).
 */
public class MUC_SubjectChangeListeners implements SubjectUpdatedListener {
	Context context;
	NiftyService service;
	DatabaseHelper dbadapter;

	public MUC_SubjectChangeListeners(Context context, NiftyService service) {
		this.context = context;
		this.service = service;
		this.dbadapter = NiftyApplication.getDatabaseAdapter();
	}

	@Override
	public void subjectUpdated(String subject, String from) {
		String room = XmppStringUtils.parseBareJid(from);
		String name = dbadapter.getDisplay_name(room);
		// Every join reports the subject again: only a stored group's new subject is a change
		if (subject == null || subject.equals("") || name == null || subject.equals(name)) {
			return;
		}
		dbadapter.setUpdateSubject(room, subject);
		MessageGetSet msg = new MessageGetSet();
		msg.setData(subject);
		msg.setKey_from_me(0);
		msg.setKey_id("" + new Date().getTime());
		msg.setKey_remote_jid(room);
		msg.setMedia_wa_type("10");
		msg.setNeeds_push(0);
		msg.setStatus(0);
		msg.setTimestamp(new Date().getTime());
		msg.setRemote_resource(XmppStringUtils.parseResource(from));
		dbadapter.setInsertMessages(msg);
		if (dbadapter.isExistinChatList(room)) {
			dbadapter.setUpdateChat_lits(room, dbadapter.getLastMsgid(room));
		}

		Intent intent = new Intent("group_list");
		intent.putExtra("jid", room);
		context.sendBroadcast(intent);
		intent = new Intent("chat");
		intent.putExtra("jid", room);
		context.sendBroadcast(intent);
	}
}
