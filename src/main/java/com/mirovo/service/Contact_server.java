/*
 * Syncs the device phone book into the local database and asks a web service which of those
 * numbers belong to app users. Each run first sets the sync flag in shared preferences to false
 * and inserts the team contact, its welcome message and its chat-list entry. It then reads every
 * phone row, turns each number into an international form, stores it as a non-user contact and
 * collects its jid. The joined jids are posted to the web service. On success, matching contacts
 * are rewritten as app users, the flag is set back to true, a broadcast is sent and the vcard sync
 * service is started.
 */
package com.mirovo.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.App_Users;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.ui.R;
import com.mirovo.util.Constants;
import com.mirovo.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;

/**
 * onHandleIntent runs on the IntentService worker thread, but the HTTP reply is handled later on
 * the main thread through the response handler below.
 */
public class Contact_server extends IntentService {
	private static String TAG = Contact_server.class.getSimpleName();

	private ContentResolver cr;
	private int row_contact_id;
	private DatabaseHelper dbAdapter;
	/**
	 * country_code is the stored dialing prefix used for local numbers; response keeps the raw
	 * body of the last successful reply.
	 */
	private String country_code, response = "";
	private SharedPreferences sp;
	/**
	 * The editor is shared with the success callback, which reuses it to set the sync flag back to
	 * true.
	 */
	private SharedPreferences.Editor editor;

	public Contact_server() {
		super(Contact_server.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		cr = getContentResolver();
		
		dbAdapter = NiftyApplication.getDatabaseAdapter();

		sp = getSharedPreferences(NiftyApplication.getPereference_label(), MODE_PRIVATE);
		editor = sp.edit();
		country_code = sp.getString(Constants.COUNTRY_CODE_LABEL, "");
		// The flag stays false until the success callback sets it, so a failed or unanswered
		// request leaves it false.
		editor.putBoolean(Constants.CONTACT_GROUP_SYNC_STATUS, false);
		editor.commit();
		
		
		contactsGetSet contects_getset = new contactsGetSet();
		contects_getset.setDisplay_name(getResources().getString(R.string.mirovo_team));
		contects_getset.setIs_mirovo_user(1);
		contects_getset.setJid(Constants.MIROVO_TEAMNO + NiftyApplication.getHost());
		contects_getset.setNumber("+" + Constants.MIROVO_TEAMNO);
		contects_getset.setPhone_label("");
		contects_getset.setRaw_contact_id("");
		contects_getset.setPhone_type("");
		contects_getset.setUnseen_msg_count(1);
		contects_getset.setStatus(getString(R.string.hey_im_usning_niftycha));
		// The team contact is marked as a user with one unseen message, matching the welcome
		// message inserted just after.
		dbAdapter.insertContacts(contects_getset);
		// Inserting the mirovo team welcome message first
		MessageGetSet msg_getset = new MessageGetSet();
		msg_getset.setData(getResources().getString(R.string.mirovo_team_welcome_message));
		msg_getset.setKey_from_me(1);
		msg_getset.setKey_id("" + System.currentTimeMillis());
		msg_getset.setKey_remote_jid(Constants.MIROVO_TEAMNO+NiftyApplication.getHost());
		msg_getset.setNeeds_push(1);
		msg_getset.setReceived_timestamp(System.currentTimeMillis());
		msg_getset.setStatus(1);
		msg_getset.setTimestamp(new Date().getTime());
		msg_getset.setMedia_wa_type("0");
		msg_getset.setIs_sec_chat(1);
		msg_getset.setIs_owner(0);
		dbAdapter.setInsertMessages(msg_getset);
		
		// The unseen count and latest message id are read back from the database after the insert,
		// so the contact's count reflects the stored messages rather than the fixed 1 above.
		int unseen_msg1=dbAdapter.getunseen_msg(Constants.MIROVO_TEAMNO+NiftyApplication.getHost(), msg_getset.getIs_sec_chat());
		int msg_id1=dbAdapter.getLastMsgid_chat(Constants.MIROVO_TEAMNO+NiftyApplication.getHost(), msg_getset.getIs_sec_chat());
		dbAdapter.setUpdateContact_unseen_msg_chat(Constants.MIROVO_TEAMNO+NiftyApplication.getHost(), unseen_msg1, msg_getset.getIs_sec_chat());
		
		// Points the existing chat-list row at the newest message id, or creates the row when the
		// team chat is not listed yet.
		if (dbAdapter.isExistinChatList_chat(Constants.MIROVO_TEAMNO+NiftyApplication.getHost(), msg_getset.getIs_sec_chat())) {
			Log.d(TAG, "True " +Constants.MIROVO_TEAMNO+NiftyApplication.getHost()+"  "+msg_getset.getIs_sec_chat());
			dbAdapter.setUpdateChat_lits_chat(Constants.MIROVO_TEAMNO+NiftyApplication.getHost(), msg_id1, msg_getset.getIs_sec_chat());
		} else {
			Log.d(TAG, "False "+Constants.MIROVO_TEAMNO+NiftyApplication.getHost()+"  "+msg_getset.getIs_sec_chat());
			dbAdapter.setInsertChat_list_chat(Constants.MIROVO_TEAMNO+NiftyApplication.getHost(), msg_id1, msg_getset.getIs_sec_chat());
		}
		
		List<String> ids = new ArrayList<String>();

		contactsGetSet contects;
		Cursor phones = cr.query(Phone.CONTENT_URI, null, null, null, null);
		while (phones.moveToNext()) {
			String name = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
			String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
			// The raw contact id is read by its literal column name.
			row_contact_id = phones.getInt(phones.getColumnIndex("raw_contact_id"));
		
			if (phoneNumber == null)
				continue;
			// Keeps only digits and plus signs, e.g. "+1 (555) 010-2000" becomes "+15550102000".
			phoneNumber = phoneNumber.replaceAll("[^0-9+]", "");
			// Normalize to an international number without a leading "00" or "+"
			if (Utils.check_prefix(phoneNumber, "00", 2) || Utils.check_prefix(phoneNumber, "+", 1)) {
				// The "00" case is tested before the single "0" case below, so "0049301234"
				// becomes "49301234" and never reaches the trunk-prefix branch.
				if (Utils.check_prefix(phoneNumber, "00", 2)) {
					phoneNumber = "" + phoneNumber.substring(2, phoneNumber.length());
				} else {
					phoneNumber = "" + phoneNumber.substring(1, phoneNumber.length());
				}
			} else if (Utils.check_prefix(phoneNumber, "0", 1)) {
				// A single leading zero is replaced by the country code, e.g. with country_code
				// "49", "030123" becomes "4930123".
				phoneNumber = country_code + phoneNumber.substring(1, phoneNumber.length());
			} else {
				// Numbers with no prefix get the country code prepended, e.g. "5551234" with "1"
				// becomes "15551234".
				phoneNumber = country_code + phoneNumber;
			}

			// Every number is stored with is_mirovo_user 0; the server reply later upgrades the
			// ones that belong to users.
			contects = new contactsGetSet();
			contects.setDisplay_name(name);
			contects.setIs_mirovo_user(0);
			contects.setJid(phoneNumber + NiftyApplication.getHost());
			contects.setNumber(phoneNumber);
			contects.setPhone_label("");
			contects.setRaw_contact_id("" + row_contact_id);
			contects.setPhone_type("");
			contects.setUnseen_msg_count(0);
			// The user's own number is not inserted, but its jid is still added to ids below.
			if (!contects.getJid().equals(NiftyApplication.getUserID()+NiftyApplication.getHost())){
				dbAdapter.insertContacts(contects);
			}

			phoneNumber = phoneNumber + NiftyApplication.getHost();
			ids.add(phoneNumber);
		}
		// The jids are joined with commas; an empty phone book gives an empty string.
		String str = TextUtils.join(",", ids);
		phones.close();
		com.mirovo.util.Log.d(TAG, "1str :" + str);

		RequestParams request_params = new RequestParams();
		request_params.put("jids", str);

		AsyncHttpClient client = new AsyncHttpClient();
		// The timeout is 600000 ms, i.e. ten minutes.
		client.setTimeout(600000);
		// The handler is bound to the main looper rather than the worker looper, which stops once
		// the intent queue is empty.
		client.post(getString(R.string.webservice_host) + "selectdata.php", request_params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				ObjectMapper mapper = new ObjectMapper();

				com.mirovo.util.Log.d(TAG, "Service Success Response::" + (new String(responseBody)));
				response = (new String(responseBody));

				ArrayList<App_Users> ar_list = new ArrayList<App_Users>();

				try {
					JSONArray jarry = new JSONArray(new String(response));
					// A parse failure is caught and logged, leaving ar_list empty; the loop then
					// does nothing, yet the sync flag is still set to true.
					ar_list = mapper.readValue(jarry.toString(), mapper.getTypeFactory().constructCollectionType(List.class, App_Users.class));

				} catch (Exception e) {
					e.printStackTrace();
				}
				com.mirovo.util.Log.d(TAG, "Size" + ar_list.size());
				for (int i = 0; i < ar_list.size(); i++) {
					App_Users user = ar_list.get(i);
					// Only jids already in the local contact table are updated; jids returned by
					// the server that are not stored locally are skipped.
					contactsGetSet co = dbAdapter.getContact(user.jid);
					if (co != null) {
						co.setIs_mirovo_user(1);
						co.setStatus(user.status);
						co.setPhoto_ts(user.avatar);
						co.setNifty_name(user.name);
						co.setNifty_email(user.email);
						// The contact is deleted and reinserted, carrying the server's status,
						// avatar timestamp, name and email.
						dbAdapter.setDeleteContact(co.getJid());
						dbAdapter.insertContacts(co);
					}
				}
				editor.putBoolean(Constants.CONTACT_GROUP_SYNC_STATUS, true);
				editor.commit();

				// Listeners of "Add_New_Contact" are told to refresh, and vcard sync starts only
				// after a successful reply.
				Intent intn = new Intent("Add_New_Contact");
				sendBroadcast(intn);
				Intent intent1 = new Intent(Contact_server.this,Vcard_Sync_Service.class);
				startService(intent1);
				
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failure only logs the body, which may be null; the sync flag stays false.
				com.mirovo.util.Log.d(TAG, "Service Failure Response::" + (responseBody == null ? "" : new String(responseBody)));
			}
		});
		// Logged as soon as the request is queued, before any reply arrives.
		com.mirovo.util.Log.d("ContactSync", "App Sync Finished....");
	}

}
