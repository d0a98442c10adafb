/*
 * Re-runs contact discovery on a worker thread: it reads every phone number from the device
 * contacts, normalises each to an international digit string, refreshes rows already known as app
 * users and sends the rest as one comma-joined JID list to a web service. JIDs the service returns
 * are checked through their vCards; found users are stored, subscribed to and added to the roster,
 * the rest are stored as non-users. Two preference flags mark the run as in progress until
 * callBrodcast resets them and announces the result.
 */
package com.mirovo.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.App_Users;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.ui.R;
import com.mirovo.util.AvatarManager;
import com.mirovo.util.Constants;
import com.mirovo.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.codehaus.jackson.map.ObjectMapper;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xroster.RosterExchangeManager;
import org.json.JSONArray;

public class Contact_Re_Sync_Service extends IntentService {
	
	private static String TAG = Contact_Re_Sync_Service.class.getSimpleName();
	private AbstractXMPPConnection connection;
	private ContentResolver cr;
	private DatabaseHelper dbAdapter;
	private String country_code;

	private VCard vc = new VCard();

	public Contact_Re_Sync_Service() {
		super(Contact_Re_Sync_Service.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// IS_RE_SYNC stays true and CONTACT_GROUP_SYNC_STATUS stays false until callBrodcast flips
		// both, so other code can tell a re-sync is running.
		NiftyApplication.getsharedpreferences_Editor()
				.putBoolean("IS_RE_SYNC", true).commit();
		// Read from NiftyService's static field; the later vCard, presence and roster calls all go
		// through it.
		connection = NiftyService.connection;
		cr = getContentResolver();
		dbAdapter = NiftyApplication.getDatabaseAdapter();
		
		// With no stored code this is empty, so local numbers get no country prefix.
		country_code = NiftyApplication.getsharedpreferences().getString(
				Constants.COUNTRY_CODE_LABEL, "");

		NiftyApplication.getsharedpreferences_Editor().putBoolean(
				Constants.CONTACT_GROUP_SYNC_STATUS, false).commit();

		ArrayList<contactsGetSet> Contacts = new ArrayList<contactsGetSet>();

		// Filled with numbers each joined to NiftyApplication.getHost() and separated by commas,
		// sent as the "jids" parameter.
		String jidQuery = "";

		// No projection, selection or sort: every phone row of every contact is read, so a contact
		// with two numbers is handled twice.
		Cursor phones = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null,
				null, null);

		while (phones.moveToNext()) {

			String name = phones.getString(phones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			String phoneNumber = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			int row_contact_id = phones
					.getInt(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));

			if (phoneNumber == null)
				continue;
			// Keeps only digits and plus signs, e.g. "+44 (0)20-1234" becomes "+440201234".
			phoneNumber = phoneNumber.replaceAll("[^0-9+]", "");
			
			if(phones!=null)
				Log.d(TAG, "Cursor size::"+phones.getCount()+"::"+ phones.getPosition());
			
			Log.d(TAG, "Mobile No Before::"+ phoneNumber);
			
			// Normalize to international format without leading "00" or "+"
			try {
				// Order matters because "00" also starts with "0". With country code 44: "004412"
				// and "+4412" both become "4412", "012" becomes "4412", and "12" becomes "4412".
				if (Utils.check_prefix(phoneNumber, "00", 2))
				{
					phoneNumber = ""
							+ phoneNumber.substring(2 ,phoneNumber.length());
				}
				else	if (Utils.check_prefix(phoneNumber, "+", 1))
				{
					phoneNumber = ""
							+ phoneNumber.substring(1 ,phoneNumber.length());				
				}
				else	if (Utils.check_prefix(phoneNumber, "0", 1))
				{					
					phoneNumber = country_code
							+ phoneNumber.substring(1 ,phoneNumber.length());	
				}
				else
				{
					phoneNumber = country_code+phoneNumber;					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			Log.d(TAG, "Mobile No After::"+ phoneNumber);

			// Numbers already stored as app users only get their name and number refreshed; all
			// others are queued for the web lookup.
			if (!dbAdapter.isMiroVoUser(phoneNumber +NiftyApplication.getHost()) )
			{
				if (!jidQuery.equals("")) {
					jidQuery = jidQuery + ",";
				}
				jidQuery = jidQuery + phoneNumber
						+ NiftyApplication.getHost();
				
				contactsGetSet contects = new contactsGetSet();
				contects.setDisplay_name(name);
				contects.setIs_mirovo_user(0);
				contects.setJid(phoneNumber + NiftyApplication.getHost());
				contects.setNumber(phoneNumber);
				contects.setPhone_label("");
				contects.setRaw_contact_id("" + row_contact_id);
				contects.setPhone_type("");
				contects.setUnseen_msg_count(0);

				// The user's own JID is kept out of Contacts but has already been appended to
				// jidQuery.
				if (!contects.getJid().equals(
						NiftyApplication.getUserID()+ NiftyApplication.getHost())) {
					Contacts.add(contects);
				}

				Log.d(TAG, "Contact not exist");
			}
			else
			{
				try {
					
					dbAdapter.setUpdateContact_onob(
							phoneNumber
									+ NiftyApplication.getHost(), name,
							phoneNumber);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		phones.close();
		
		// With nothing to look up, the run ends at once so the flags are reset and the broadcasts
		// still go out.
		if(!jidQuery.equals(""))
		{
			GetNiftyUser(Contacts,jidQuery);
		}
		else
		{
			callBrodcast();
		}
		
	}

	/**
	 * Handles the contacts the server confirmed, each inside its own try, so one failure skips
	 * only that contact; callBrodcast runs once after the loop.
	 */
	private void loadVCard(ArrayList<contactsGetSet> contacts) {
		for (contactsGetSet contects : contacts) {
			try {
				try {
					Log.d(TAG, contects.getJid());
					vc = VCardManager.getInstanceFor(
							connection).loadVCard(contects.getJid());
					Log.d(TAG, vc.toString());
				} catch (Exception e) {
					e.printStackTrace();
					// A blank VCard has a null JabberId, which sends this contact to the non-user
					// branch below.
					vc = new VCard();
				}

				if (vc.getJabberId() != null) {

					Log.d("Vcard", "Vcard Called..." + vc.getJabberId()
							+ " Name::" + vc.getFirstName());

					contects.setIs_mirovo_user(1);
					contects.setJid(vc.getJabberId());
					
					contects.setPhone_label("");
					contects.setPhone_type("");
					contects.setUnseen_msg_count(0);
					contects.setNifty_email(vc.getEmailWork());

					// A non-numeric LASTSEENENABLE throws into the outer catch, and the rest of
					// this contact is skipped.
					if (vc.getField("LASTSEENENABLE") != null) {
						contects.setIsLastSeenEnable(Integer.parseInt(vc
								.getField("LASTSEENENABLE")));
					}
					try {
						contects.setStatus(vc.getField("SORT-STRING"));
					} catch (Exception e) {
						e.printStackTrace();
					}

					AvatarManager av = new AvatarManager();
					// The avatar bytes are saved through AvatarManager, and the value it returns
					// is stored as the photo timestamp.
					contects.setPhoto_ts(av.saveBitemap(vc.getAvatar()));

					if (!contects.getJid().equals(
							NiftyApplication.getUserID()
									+ NiftyApplication
											.getHost())) {
						
						
						// Any existing row for this JID is deleted first, so the insert below
						// replaces it.
						if(dbAdapter.isjidExist(contects.getJid()))
						{
							dbAdapter.setDeleteContact(contects.getJid());
						}
						
						dbAdapter.insertContacts(contects);
						
					}

					ArrayList<String> user_rosters = new ArrayList<String>();


					// The list is created empty just above, so this check passes for every vCard
					// holder.
					if (!user_rosters.contains(vc.getJabberId())) {

						Log.d(TAG, "Subscribed user::" + vc.getJabberId());
						// Sends a subscribe presence, sets the roster to accept every subscription
						// request, adds the JID with itself as name and no groups, then offers the
						// roster to that user by roster exchange.
						Presence subscribed = new Presence(
								Presence.Type.subscribe);
						subscribed.setTo(vc.getJabberId());
						connection.sendPacket(subscribed);

						Roster roster = Roster
								.getInstanceFor(connection);
						roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
						roster.createEntry(vc.getJabberId(),
								vc.getJabberId(), null);
						RosterExchangeManager rem = new RosterExchangeManager(
								connection);
						rem.send(roster, vc.getJabberId());

					}

				} else {

					contects.setIs_mirovo_user(0);
										
					contects.setPhone_label("");
					contects.setPhone_type("");
					contects.setUnseen_msg_count(0);

					if (!contects.getJid().equals(
							NiftyApplication.getUserID()
									+ NiftyApplication.getHost())) {
						dbAdapter.insertContacts(contects);
					}

					Log.d(TAG, "User Not Exist::" + contects.getNumber());

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		callBrodcast();
	}

	/**
	 * End point of a run: marks the sync finished, clears IS_RE_SYNC, then sends the
	 * "Profile_Update" and "Contact Update" broadcasts.
	 */
	private void callBrodcast() {

		NiftyApplication.getsharedpreferences_Editor().putBoolean(Constants.CONTACT_GROUP_SYNC_STATUS, true).commit();
		NiftyApplication.getsharedpreferences_Editor()
		.putBoolean("IS_RE_SYNC", false).commit();
		
		Intent intn = new Intent("Profile_Update");
		sendBroadcast(intn);
		Intent intn2 = new Intent("Contact Update");
		sendBroadcast(intn2);
	}

	/**
	 * Posts the JID list to selectdata.php on the configured web service host, then narrows
	 * Contacts down to the JIDs the reply lists; the timeout is 600000 ms, ten minutes.
	 */
	private void GetNiftyUser(final ArrayList<contactsGetSet> Contacts,String jidQuery)
	{
		RequestParams request_params = new RequestParams();
		request_params.put("jids", jidQuery);
						
		// On this worker thread: the vCard and roster calls of the reply must not run on the UI thread
		AsyncHttpClient client = new SyncHttpClient();
		client.setTimeout(600000);
		client.post(
				getString(R.string.webservice_host) + "selectdata.php",
				request_params,
				new AsyncHttpResponseHandler(Looper.getMainLooper()) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						// Every failure, with or without a body, still ends the run through
						// callBrodcast.
						if (responseBody != null) {
							Log.d(TAG, "Service Failure Response::"
									+ new String(responseBody));
						}
						callBrodcast();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						try {

							ObjectMapper mapper = new ObjectMapper();

							String response = new String(responseBody);
							Log.d(TAG, "Service Success Response::" + response);

							// The body is parsed as a JSON array whose text Jackson then maps into
							// App_Users objects, dropping unknown fields because of App_Users'
							// annotation.
							JSONArray jarry = new JSONArray(new String(
									response));

							ArrayList<App_Users> ar_list = mapper.readValue(
									jarry.toString(), mapper.getTypeFactory()
											.constructCollectionType(
													List.class, App_Users.class));
							
							
							ArrayList<contactsGetSet> selectedContact = new ArrayList<contactsGetSet>();
							
							Log.d(TAG, "App_Users Size: "+ ar_list.size());
							Log.d(TAG, "Contacts Size: "+ Contacts.size());
							
							// A contact is added once for each reply entry carrying its JID, so
							// repeated entries add it repeatedly; contacts absent from the reply
							// are neither stored nor checked.
							for (App_Users item : ar_list)
							{								
								for (contactsGetSet contactItem : Contacts) 
								{									
									if (item.jid.equals(contactItem.getJid())) {
										
										selectedContact.add(contactItem);
									}
								}
								
							}
							
							Log.d(TAG, "Contacts Size: "+ Contacts.size());
							Log.d(TAG, "Contacts Size: "+ selectedContact.size());
							
							loadVCard(selectedContact);
						} catch (Exception e) {
							e.printStackTrace();
							
							// A failure in parsing or matching skips loadVCard but still ends the
							// run.
							callBrodcast();
						}
					}

				});

	}
}
