package com.mirovo.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mirovo.application.NiftyApplication;
import com.mirovo.getset.MessageGetSet;

public class Self_Destruct_Messages {
	Context context;

	public Self_Destruct_Messages(Context context) {
		this.context = context;
	}

	/**
	 * Schedules, once per message, the "sec" broadcast that deletes the row with _id id after
	 * seconds. NiftyService's receiver looks the row up by its key_id, so that is what
	 * "message_id" carries.
	 */
	public void setDestruct(String id, int seconds, String jid) {
		MessageGetSet message = NiftyApplication.getDatabaseAdapter().getMessages_by_msg_id(id);
		if (message == null)
			return;
		Intent intent = new Intent("sec");
		intent.putExtra("message_id", message.getKey_id());
		intent.putExtra("jid", jid);
		int request_code = Integer.parseInt(id);
		if (PendingIntent.getBroadcast(context, request_code, intent, PendingIntent.FLAG_NO_CREATE) != null)
			return;
		PendingIntent pi = PendingIntent.getBroadcast(context, request_code, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, pi);
	}
}
