package com.mirovo.util;

import android.content.Context;

import com.mirovo.getset.MessageGetSet;

/**
 * The cloud copy of an uploaded group message; the row's key_remote_jid is the room.
 */
public class SendWeb_Group {
	public static void Add_Message_on_web(Context context, MessageGetSet message) {
		SendWeb.Add_Message_on_web(context, message);
	}
}
