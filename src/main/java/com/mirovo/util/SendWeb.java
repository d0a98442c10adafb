/*
 * Uploads a message's record to the web service as form parameters. It rereads the row by key_id,
 * fills almost every parameter from that fresh row, and takes only the text from the caller's
 * object. It then posts asynchronously and only logs the outcome.
 */
package com.mirovo.util;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mirovo.application.NiftyApplication;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.ui.R;

import org.apache.http.Header;

/**
 * Keeps a copy of an uploaded message on the web service, from which Restore_Backup_Cloud
 * restores it. The post runs in the background and never blocks the upload.
 */
public class SendWeb {
	public static void Add_Message_on_web(Context context, MessageGetSet message) {
		// The callers' copy was read before the upload: the row holds its URL and status since.
		MessageGetSet row = NiftyApplication.getDatabaseAdapter().getMessages_by_key_id(message.getKey_id());
		// Numbers and flags are sent as text by concatenating them with "", so a status of 1
		// becomes "1".
		RequestParams params = new RequestParams();
		params.put("jid", NiftyApplication.getjid());
		params.put("key_remote_jid", row.getKey_remote_jid());
		params.put("key_from_me", "" + row.getKey_from_me());
		params.put("key_id", row.getKey_id());
		params.put("status", "" + row.getStatus());
		// Unlike every other field, data comes from the caller's object, not the reread row.
		params.put("data", message.getData());
		params.put("timestamp", "" + row.getTimestamp());
		params.put("media_url", row.getMedia_url());
		params.put("media_mime_type", row.getMedia_mime_type());
		params.put("media_wa_type", row.getMedia_wa_type());
		params.put("media_size", "" + row.getMedia_size());
		params.put("media_name", row.getMedia_name());
		params.put("latitude", "" + row.getLatitude());
		params.put("longitude", "" + row.getLongitude());
		params.put("remote_resource", row.getRemote_resource());
		params.put("media_duration", "" + row.getMedia_duration());
		params.put("is_sec_chat", "" + row.getIs_sec_chat());
		params.put("self_des_time", "" + row.getSelf_des_time());
		params.put("is_owner", "" + row.getIs_owner());
		// Binary row data is sent only when present, as Base64 without line breaks so it stays a
		// single form value.
		if (row.getRow_data() != null)
			params.put("row_data", Base64.encodeToString(row.getRow_data(), Base64.NO_WRAP));
		// The URL joins the webservice_host string with the add_message_webservice path; the
		// handler is bound to the main looper, so its callbacks run on the main thread whichever
		// thread made the call.
		new AsyncHttpClient().post(context.getString(R.string.webservice_host)
				+ context.getString(R.string.add_message_webservice), params,
				new AsyncHttpResponseHandler(Looper.getMainLooper()) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] body) {
						Log.d("SendWeb", "Message stored on web");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
						// A failed post is only logged; the local row is left as it is and this
						// code does not retry.
						Log.e("SendWeb", "Message not stored on web: " + error);
					}
				});
	}
}
