package com.mirovo.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mirovo.application.NiftyApplication;
import com.mirovo.application.SherlockFragmentBaseActivity;
import com.mirovo.database.DatabaseHelper;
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
 * MUC_Chat_Adapter; its menu also opens the group's info.
 */
public class MUC_Chat extends SherlockFragmentBaseActivity {
	String jid;
	ListView list_chat;
	EditText edt_msg;
	MUC_Chat_Adapter adapter;
	NiftyService mBoundService;
	MultiUserChat muc;
	DatabaseHelper dbAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		dbAdapter = NiftyApplication.getDatabaseAdapter();
		jid = getIntent().getStringExtra("jid");
		getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
		edt_msg = (EditText) findViewById(R.id.edt_msg);
		list_chat = (ListView) findViewById(R.id.list_chat);
		list_chat.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		list_chat.setMultiChoiceModeListener(new Chat.Selection(list_chat) {
			void toggle(int position) {
				adapter.toggleSelection(position);
			}

			void clear() {
				adapter.removeSelection();
				refresh();
			}
		});
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = edt_msg.getText().toString().trim();
				if (adapter == null || text.length() == 0)
					return;
				MessageGetSet msg = Chat.ownMessage(jid, "0");
				msg.setData(text);
				send(store(msg));
				edt_msg.setText("");
				refresh();
			}
		});
		bindService(new Intent(this, NiftyService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((NiftyService.LocalBinder) service).getService();
			muc = NiftyService.MUC_MANAGER.getMultiUserChat(jid);
			refresh();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	BroadcastReceiver chat_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (jid.equals(intent.getStringExtra("jid")))
				refresh();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(chat_receiver, new IntentFilter("chat"));
		Chat.clearNotification(this);
		refresh();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(chat_receiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		if (adapter != null)
			adapter.changeCursor(null);
		super.onDestroy();
	}

	/** Reloads the room's rows once the service is bound; received rows become read. */
	void refresh() {
		if (mBoundService == null)
			return;
		Cursor c = dbAdapter.getMessagesCursor(jid);
		while (c.moveToNext()) {
			if (c.getInt(2) == 1 && c.getInt(4) == 1)
				dbAdapter.setUpdateMessage_status(c.getString(3), 0);
		}
		dbAdapter.setUpdateContact_unseen_msg_chat(jid, 0, 1);
		if (adapter == null) {
			adapter = new MUC_Chat_Adapter(this, c, false, jid, null, mBoundService.getConnection(), muc,
					mBoundService.getMUC_MessageListener(), jid);
			list_chat.setAdapter(adapter);
		} else {
			adapter.changeCursor(c);
		}
	}

	/** Stores an own row of the room, sent by this user, and updates the chat list. */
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
		getMenuInflater().inflate(R.menu.chat, menu);
		menu.findItem(R.id.menu_self_destruct).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_group_info) {
			Intent intent = new Intent(this, ADV_Group_Info.class);
			intent.putExtra("jid", jid);
			startActivity(intent);
		} else if (adapter == null) {
			return super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.menu_attach) {
			Chat.pick(this);
		} else if (item.getItemId() == R.id.menu_contact) {
			Chat.pickContact(this);
		} else if (item.getItemId() == R.id.menu_location) {
			MessageGetSet msg = Chat.locationMessage(this, jid);
			if (msg != null) {
				long id = store(msg);
				refresh();
				adapter.new uploa_Location().execute("" + id, jid);
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || adapter == null)
			return;
		try {
			if (requestCode == Chat.PICK_FILE) {
				store(Chat.mediaMessage(this, jid, data.getData()));
			} else if (requestCode == Chat.PICK_CONTACT) {
				send(store(Chat.cardMessage(this, jid, data.getData())));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		refresh();
	}
}
