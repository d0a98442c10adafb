package com.mirovo.signup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mirovo.application.NiftyApplication;
import com.mirovo.application.SherlockBaseActivity;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.service.Contact_server;
import com.mirovo.ui.R;
import com.mirovo.ui.TabsExample;
import com.mirovo.util.Log;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opened by signin when the user agrees to restore from the cloud: stores the account's messages
 * kept on the web service (SendWeb) that are not in the database yet, then starts the contact sync
 * and opens the main screen.
 */
public class Restore_Backup_Cloud extends SherlockBaseActivity {
	private String TAG = Restore_Backup_Cloud.class.getSimpleName();
	private DatabaseHelper dbAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progressbar);
		dbAdapter = NiftyApplication.getDatabaseAdapter();
		RequestParams request_params = new RequestParams();
		request_params.put("jid", NiftyApplication.getjid());
		new AsyncHttpClient().post(getString(R.string.webservice_host)
				+ getString(R.string.get_messages_webservice), request_params,
				new AsyncHttpResponseHandler(Looper.getMainLooper()) {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
						try {
							JSONArray rows = new JSONArray(new String(responseBody));
							for (int i = 0; i < rows.length(); i++)
								setMessage(rows.getJSONObject(i));
						} catch (Exception e) {
							Log.e(TAG, "Restore failed: " + e);
						}
						next();
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable error) {
						Log.e(TAG, "Restore failed: " + error);
						next();
					}
				});
	}

	private void setMessage(JSONObject row) {
		if (dbAdapter.getMessages_by_key_id(get(row, "key_id")) != null)
			return;
		MessageGetSet message = new MessageGetSet();
		message.setKey_remote_jid(get(row, "key_remote_jid"));
		message.setKey_from_me(row.optInt("key_from_me"));
		message.setKey_id(get(row, "key_id"));
		message.setStatus(row.optInt("status"));
		message.setData(get(row, "data"));
		message.setTimestamp(row.optLong("timestamp"));
		message.setMedia_url(get(row, "media_url"));
		message.setMedia_mime_type(get(row, "media_mime_type"));
		message.setMedia_wa_type(get(row, "media_wa_type"));
		message.setMedia_size(row.optInt("media_size"));
		message.setMedia_name(get(row, "media_name"));
		message.setLatitude(row.optDouble("latitude", 0));
		message.setLongitude(row.optDouble("longitude", 0));
		message.setRemote_resource(get(row, "remote_resource"));
		message.setMedia_duration(row.optLong("media_duration"));
		message.setIs_sec_chat(row.optInt("is_sec_chat", 1));
		message.setSelf_des_time(row.optInt("self_des_time"));
		message.setIs_owner(row.optInt("is_owner"));
		if (get(row, "row_data") != null)
			message.setRow_data(Base64.decode(get(row, "row_data"), Base64.DEFAULT));
		dbAdapter.setInsertMessages(message);

		String jid = message.getKey_remote_jid();
		int unseen_msg = dbAdapter.getunseen_msg(jid, message.getIs_sec_chat());
		int msg_id = dbAdapter.getLastMsgid_chat(jid, message.getIs_sec_chat());
		dbAdapter.setUpdateContact_unseen_msg_chat(jid, unseen_msg, message.getIs_sec_chat());
		if (dbAdapter.isExistinChatList_chat(jid, message.getIs_sec_chat()))
			dbAdapter.setUpdateChat_lits_chat(jid, msg_id, message.getIs_sec_chat());
		else
			dbAdapter.setInsertChat_list_chat(jid, msg_id, message.getIs_sec_chat());
	}

	/** The field's text; the web service gives "" for a field the message had no value in. */
	private String get(JSONObject row, String name) {
		String value = row.optString(name);
		return value.length() == 0 ? null : value;
	}

	private void next() {
		startService(new Intent(this, Contact_server.class));
		startActivity(new Intent(this, TabsExample.class));
		finish();
	}
}
