package com.mirovo.ui;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.Menu;
import android.view.MenuItem;

import com.mirovo.application.NiftyApplication;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.service.NiftyService;
import com.mirovo.ui.adapters.MUC_Chat_Adapter;
import com.mirovo.util.Utils;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.xevent.MessageEventManager;

/**
 * Group conversation with extras jid (the room) and name. Works as Chat does, through
 * MUC_Chat_Adapter with the room as partner and id; its menu also opens the group's info.
 */
public class MUC_Chat extends Chat {
	MultiUserChat muc;

	@Override
	void bound() {
		muc = NiftyService.MUC_MANAGER.getMultiUserChat(jid);
	}

	@Override
	Cursor messages() {
		return dbAdapter.getMessagesCursor(jid);
	}

	@Override
	CursorAdapter newAdapter(Cursor c) {
		return new MUC_Chat_Adapter(this, c, false, jid, null, mBoundService.getConnection(), muc,
				mBoundService.getMUC_MessageListener(), jid);
	}

	@Override
	void toggleSelection(int position) {
		((MUC_Chat_Adapter) adapter).toggleSelection(position);
	}

	@Override
	void removeSelection() {
		((MUC_Chat_Adapter) adapter).removeSelection();
	}

	@Override
	void sendLocation(long id) {
		((MUC_Chat_Adapter) adapter).new uploa_Location().execute("" + id, jid);
	}

	/** Stores an own row of the room, sent by this user, and updates the chat list. */
	@Override
	long store(MessageGetSet msg) {
		msg.setRemote_resource(NiftyApplication.getUserID() + NiftyApplication.getHost());
		msg.setIs_sec_chat(1);
		long id = dbAdapter.setInsertMessages(msg);
		if (dbAdapter.isExistinChatList(jid))
			dbAdapter.setUpdateChat_lits(jid, dbAdapter.getLastMsgid(jid));
		return id;
	}

	/**
	 * Sends a text ("0") or contact ("5") row to the room as ResendMessageService does; the room's
	 * echo marks it sent.
	 */
	@Override
	void send(long id) {
		MessageGetSet item = dbAdapter.getMessages_by_msg_id("" + id);
		Message packet = new Message(jid, Message.Type.groupchat);
		packet.setPacketID(item.getKey_id());
		packet.setBody(Utils.EncryptMessage(item.getData()));
		if (item.getMedia_wa_type().equals("5")) {
			JivePropertiesManager.addProperty(packet, "msg_type", 4);
			JivePropertiesManager.addProperty(packet, "media_type", 5);
			JivePropertiesManager.addProperty(packet, "media_name", item.getMedia_name());
		}
		JivePropertiesManager.addProperty(packet, "ID", 5);
		JivePropertiesManager.addProperty(packet, "media_wa_type", item.getMedia_wa_type());
		MessageEventManager.addNotificationsRequests(packet, true, true, true, true);
		DeliveryReceiptRequest.addTo(packet);
		try {
			muc.sendMessage(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.findItem(R.id.menu_group_info).setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_group_info) {
			Intent intent = new Intent(this, ADV_Group_Info.class);
			intent.putExtra("jid", jid);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
