package com.mirovo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.Chat_list_GetSet;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.util.AvatarManager;
import com.mirovo.util.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The chats tab of TabsExample: the chat list's rows, newest first, with name, photo, last message and
 * unread count. A group is a contacts row without number and opens MUC_Chat; any other row opens Chat.
 * Reloads when shown and on the broadcasts sent when rows change.
 */
public class Chats extends ListFragment
{
	DatabaseHelper dbAdapter=NiftyApplication.getDatabaseAdapter();
	ArrayList<Chat_list_GetSet> chats;

	BroadcastReceiver chat_event = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			load();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.chats_list, container, false);
	}

	void load()
	{
		chats=dbAdapter.getAllChat_List();
		setListAdapter(new ChatListAdapter(getActivity(), chats));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		IntentFilter filter=new IntentFilter();
		filter.addAction("chat");
		filter.addAction("group_list");
		filter.addAction("Add_New_Contact");
		filter.addAction("Profile_Update");
		filter.addAction(Constants.BROADCAST_UPDATE_GROUP_ICON);
		getActivity().registerReceiver(chat_event, filter);
		load();
	}

	@Override
	public void onPause()
	{
		getActivity().unregisterReceiver(chat_event);
		super.onPause();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Chat_list_GetSet chat=chats.get(position);
		contactsGetSet contact=getContact(chat.getJid());
		Intent i;
		if(contact.getNumber()==null)
		{
			i=new Intent(getActivity(), MUC_Chat.class);
		}
		else
		{
			i=new Intent(getActivity(), Chat.class);
			i.putExtra("avatar", contact.getPhoto_ts());
			i.putExtra("IS_SECRET_CHAT", chat.getIs_sec_chat()==0);
			i.putExtra("is_owner", "1");
		}
		i.putExtra("jid", chat.getJid());
		i.putExtra("name", contact.getDisplay_name());
		startActivity(i);
	}

	/** The contacts row of jid; until the service has stored it, one named by the number. */
	contactsGetSet getContact(String jid)
	{
		contactsGetSet contact=dbAdapter.getContact(jid);
		if(contact==null)
		{
			contact=new contactsGetSet();
			contact.setNumber(jid.split("@")[0]);
			contact.setDisplay_name(jid.split("@")[0]);
		}
		return contact;
	}

	/** The last message as the message notification labels it: a text its text, media their kind, a notice nothing. */
	String label(MessageGetSet msg)
	{
		String[] labels={msg.getData(), "Image", "Video", "Audio", "Location", "Contact", "File"};
		int type=Arrays.asList("0", "1", "2", "3", "4", "5", "6").indexOf(msg.getMedia_wa_type());
		return type<0 ? "" : labels[type];
	}

	private class ChatListAdapter extends ArrayAdapter<Chat_list_GetSet>
	{
		public ChatListAdapter(Context context, ArrayList<Chat_list_GetSet> objects)
		{
			super(context, R.layout.chat_list_item, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row=LayoutInflater.from(getContext()).inflate(R.layout.chat_list_item, parent, false);
			Chat_list_GetSet chat=getItem(position);
			contactsGetSet contact=getContact(chat.getJid());

			((TextView)row.findViewById(R.id.name)).setText(contact.getDisplay_name());

			MessageGetSet msg=dbAdapter.getMessages_by_msg_id(""+chat.getMsg_id());
			((TextView)row.findViewById(R.id.last_message)).setText(msg==null ? "" : label(msg));

			int unseen=dbAdapter.getunseen_msg(chat.getJid(), chat.getIs_sec_chat());
			((TextView)row.findViewById(R.id.unseen_count)).setText(unseen==0 ? "" : ""+unseen);

			// a group's icon is the file the service downloads; any other photo is the contacts row's
			File icon=new File(NiftyApplication.PROFILE_PIC_DIR+chat.getJid().split("@")[0]+".png");
			Bitmap bmp=null;
			if(contact.getNumber()==null && icon.exists())
				bmp=BitmapFactory.decodeFile(icon.getPath());
			else if(contact.getPhoto_ts()!=null)
				bmp=BitmapFactory.decodeByteArray(contact.getPhoto_ts(), 0, contact.getPhoto_ts().length);
			ImageView img=(ImageView)row.findViewById(R.id.avtarimg);
			if(bmp!=null)
				img.setImageBitmap(new AvatarManager().roundCornerImage(bmp, 180));
			else
				img.setImageResource(R.drawable.avtar);
			return row;
		}
	}
}
