/*
 * Runs sign-in by phone number. The user picks a country, which fills the dial code and the
 * parsing region; a tap on next first asks a web service whether the number is registered and, if
 * it is, shows the password field so the next tap logs in through MySync. Unregistered numbers go
 * to signup_3. The XMPP connection comes from the bound NiftyService and is only set once
 * onServiceConnected fires. After login, the profile is loaded from the vCard, and the user is
 * sent on to a local restore, a cloud restore prompt or the main tabs. Login(), started through
 * connect(), is a threaded path that searches the user directory with the admin account.
 */
package com.mirovo.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mirovo.application.NiftyApplication;
import com.mirovo.application.SherlockBaseActivity;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.CountryCodeGetSet;
import com.mirovo.service.Contact_server;
import com.mirovo.service.NiftyService;
import com.mirovo.ui.R;
import com.mirovo.ui.TabsExample;
import com.mirovo.ui.adapters.countryAdapter;
import com.mirovo.util.AlertManager;
import com.mirovo.util.AlertUtils;
import com.mirovo.util.AvatarManager;
import com.mirovo.util.Constants;
import com.mirovo.util.LastModifiedFileComparator;
import com.mirovo.util.Log;
import com.mirovo.util.XMLParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.Header;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * This class will handle signIn process
 *
 */
public class signin extends SherlockBaseActivity implements
		android.view.View.OnClickListener {
	/**
	 * txt_code is filled from the selected country and put in front of the typed number whenever a
	 * jid is built for the web services.
	 */
	private EditText txt_mobileno, txt_password, txt_code;
	/**
	 * Static, and set only by the spinner listener; it is the prefix of the XMPP username in
	 * MySync and Login(), so it stays null until a country is selected.
	 */
	private static String COUNTRYCODE;
	private Button btn_next;
	private AbstractXMPPConnection connection;
	/**
	 * Turns true when the registration service answers "1" or the directory search finds the
	 * number; from then on the next button logs in instead of checking registration.
	 */
	private Boolean isUserExist = false;
	/**
	 * Set just before a password login, so failure alerts appear only after a real attempt.
	 */
	private Boolean isLogintry = false;
	/**
	 * Used by Login() only while the user is not yet known, to authenticate before running the
	 * directory search.
	 */
	private String admin_username = "admin";
	private String admin_password = "ADMIN_PASSWORD_PLACEHOLDER";
	/**
	 * The device's own line number as reported by TelephonyManager; it may be null, and Login()
	 * compares it with the full entered number.
	 */
	private String strMobileNumber = null;
	private String TAG = signin.class.getSimpleName();
	private NiftyService mBoundService;
	private ProgressDialog progressdialog;
	private Spinner spn_country;
	private countryAdapter adapter;
	private ArrayList<CountryCodeGetSet> country_list;
	private SharedPreferences sp;
	private TextView txt_forgot_password;
	private SharedPreferences.Editor editor;
	/**
	 * COUNTRYCODE_CHAR is the selected country's region code in upper case, used as the default
	 * region when parsing the typed number.
	 */
	private static String COUNTRY, COUNTRYCODE_CHAR;
	/**
	 * The parsed number, or null when parsing throws, which onClick reports as an invalid number.
	 */
	private Phonenumber.PhoneNumber NumberProto;
	private AsYouTypeFormatter formatter;
	private DatabaseHelper dbAdapter;
	private Boolean isBound;
	private PhoneNumberUtil phoneUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding is asynchronous, so connection stays null until mConnection.onServiceConnected
		// runs; anything that uses it must come after that callback.
		doBindService();
		setContentView(R.layout.signin);
		txt_mobileno = (EditText) findViewById(R.id.txt_mobileno);
		txt_password = (EditText) findViewById(R.id.txt_password);
		txt_code = (EditText) findViewById(R.id.txt_code);
		btn_next = (Button) findViewById(R.id.btn_next);
		txt_forgot_password = (TextView) findViewById(R.id.txt_forgot_password);
		btn_next.setOnClickListener(this);

		spn_country = (Spinner) findViewById(R.id.spn_country);
		sp = getSharedPreferences(NiftyApplication.getPereference_label(),
				MODE_PRIVATE);
		editor = sp.edit();
		// Index 0 of this list is a "select country" placeholder, which onClick rejects by
		// checking the spinner position.
		country_list = getCountry();
		Log.d(TAG, "Country List Size::" + country_list.size());

		adapter = new countryAdapter(signin.this, R.layout.country_list_item,
				country_list, getResources());
		spn_country.setAdapter(adapter);
		TelephonyManager telephonyManager = ((TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE));
		// The platform may return null or an empty string here when the SIM does not expose its
		// number.
		strMobileNumber = telephonyManager.getLine1Number();
		phoneUtil = PhoneNumberUtil.getInstance();
		formatter = phoneUtil.getAsYouTypeFormatter(Locale.getDefault()
				.getCountry());

		txt_forgot_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Time in whole seconds, the same unit as the value stored under
				// "forgot_password".
				long current_time = System.currentTimeMillis() / 1000L;
				// With no earlier request the default is now, giving a difference of 0, which
				// falls outside the guard below and lets the request go out.
				long last_send_time = sp.getLong("forgot_password",
						current_time);
				long diff_time = (current_time - last_send_time);

				Log.d(TAG, "Diff Time::" + diff_time);
				// Example: a request stored at 1000 and a tap at 1200 gives 200 < 300, so only the
				// toast shows; a tap at 1300 gives 300, which is not below 300, so a new request
				// is sent. A negative difference also sends.
				if (diff_time > 0 && diff_time < (5 * 60)) {

					new AlertUtils().Toast_call(
							signin.this,
							getResources().getString(
									R.string.password_already_send_on_your_mobile_number));
				} else {

					if (NiftyApplication.getIsNetAvailable()) {
						// saved only for a request sent, and dropped again if it fails
						editor.putLong("forgot_password", current_time);
						editor.commit();
						RequestParams request_params = new RequestParams();
						// The jid is the dial code, the number as typed and the application host
						// joined with no separator, e.g. "91" + "9876543210" + host.
						request_params
								.put("jid",
										txt_code.getText().toString()
												+ txt_mobileno.getText()
												+ NiftyApplication.getHost());

						AsyncHttpClient client = new AsyncHttpClient();
						client.post(getString(R.string.webservice_host)
								+ getString(R.string.forgot_password_webservice),
								request_params,
								new AsyncHttpResponseHandler(Looper
										.getMainLooper()) {

									@Override
									public void onFailure(int arg0,
											Header[] arg1, byte[] arg2,
											Throwable arg3) {
										editor.remove("forgot_password");
										editor.commit();
										new AlertUtils()
												.Toast_call(
														signin.this,
														getResources()
																.getString(
																		R.string.no_internet_connection));
									}

									@Override
									public void onSuccess(int arg0,
											Header[] arg1, byte[] arg2) {
										new AlertManager()
												.showAlertDialog(
														signin.this,
														getResources()
																.getString(
																		R.string.you_will_recieve_sms),
														true);
									}
								});
					} else {
						new AlertUtils()
								.Toast_call(
										signin.this,
										getResources()
												.getString(
														R.string.no_internet_connection));
					}
				}
			}
		});

		spn_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				try {
					// Each selection rewrites the visible dial code, the country name, the static
					// prefix and the parsing region together.
					txt_code.setText(country_list.get(position).getCode());
					COUNTRY = country_list.get(position).getName();
					COUNTRYCODE = country_list.get(position).getCode();
					// Region codes are upper-cased for libphonenumber; even the placeholder at
					// index 0 carries "in", giving "IN".
					COUNTRYCODE_CHAR = country_list.get(position)
							.getCountry_Code().toUpperCase();
					formatter = phoneUtil
							.getAsYouTypeFormatter(COUNTRYCODE_CHAR);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		dbAdapter = NiftyApplication.getDatabaseAdapter();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// This local instance hides the field of the same name for the rest of the case.
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			try {
				Log.d(TAG, "Country::" + COUNTRYCODE_CHAR);
				// Parsing runs before the checks below, so NumberProto reflects the current text
				// even when the later checks stop on an earlier message.
				NumberProto = phoneUtil.parse(txt_mobileno.getText()
						.toString(), COUNTRYCODE_CHAR);
			} catch (NumberParseException e) {
				NumberProto = null;
				System.err.println("NumberParseException was thrown: "
						+ e.toString());
			}
			// Checks run in order: placeholder country, empty number, invalid number, then
			// network. Only the first failing one shows a message.
			if (spn_country.getSelectedItemPosition() == 0) {
				new AlertManager().showAlertDialog(signin.this, getResources()
						.getString(R.string.please_select_country), true);
			} else if (txt_mobileno.getText().toString().length() == 0) {
				new AlertManager()
						.showAlertDialog(
								signin.this,
								getResources().getString(
										R.string.please_enter_phone_number),
								true);
			} else if (NumberProto == null || !phoneUtil.isValidNumber(NumberProto)) {
				new AlertManager().showAlertDialog(signin.this,
						"Invalid phone number", true);
			} else if (NiftyApplication.getIsNetAvailable()) {
				// The first successful tap checks registration; once that sets isUserExist, the
				// same button runs the password login.
				if (isUserExist) {
					new MySync().execute();
				} else {
					IS_USER_REGISTER();

				}

			} else {
				new AlertUtils().Toast_call(
						signin.this,
						getResources().getString(
								R.string.no_internet_connection));
			}

			break;

		}
	}

	/**
	 * Posts the jid to the registration web service. A body of exactly "1" keeps the user here for
	 * a password login; any other body saves the dial code and opens signup_3 with the number and
	 * country code, then closes this screen.
	 */
	public void IS_USER_REGISTER() {/*
									 * Method for check is register on server
									 * with given mobile number
									 */
		RequestParams request_params = new RequestParams();
		request_params.put(
				"jid",
				txt_code.getText().toString() + txt_mobileno.getText()
						+ NiftyApplication.getHost());
		Log.d(TAG,
				"Jid::" + txt_code.getText().toString() + txt_mobileno.getText()
						+ NiftyApplication.getHost());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(getString(R.string.webservice_host)
				+ getString(R.string.is_user_register_webservice),
				request_params,
				new AsyncHttpResponseHandler(Looper.getMainLooper()) {
					@Override
					public void onFinish() {
						super.onFinish();
						// Pairs with onStart, which creates the dialog before the request goes
						// out, so it is dismissed after both success and failure.
						progressdialog.dismiss();
					}

					@Override
					public void onStart() {
						super.onStart();
						progressdialog = ProgressDialog
								.show(signin.this,
										getResources().getString(
												R.string.please_wait),
										getResources().getString(
												R.string.loading), true);
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						new AlertUtils().Toast_call(
								signin.this,
								getResources().getString(
										R.string.no_internet_connection));
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
						Log.d(TAG, "IS_USER_REGISTER::" + new String(responseBody));
						// The comparison is exact, so a body such as "1\n" or "0" leads to the
						// sign-up path.
						if (new String(responseBody).equals("1")) {
							isUserExist = true;
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Showing the password field and renaming the button is what
									// makes the next tap take the MySync branch.
									txt_password.setVisibility(View.VISIBLE);
									txt_forgot_password
											.setVisibility(View.VISIBLE);
									btn_next.setText("Login");
								}
							});
						} else {
							// The dial code is saved under COUNTRY_CODE_LABEL before the screen is
							// handed to signup_3.
							editor.putString(Constants.COUNTRY_CODE_LABEL,
									txt_code.getText().toString());
							editor.commit();
							Intent intent = new Intent(signin.this,
									signup_3.class);
							intent.putExtra("mobileno",
									txt_mobileno.getText().toString());
							intent.putExtra("country_code", COUNTRYCODE);
							startActivity(intent);
							finish();
						}

					}
				});
	}

	/**
	 * Builds the spinner data: first the placeholder entry, then one entry per <country> element
	 * of assets/countrylist.xml with its phoneCode, name and code. The list size is the element
	 * count plus one.
	 */
	public ArrayList<CountryCodeGetSet> getCountry() {
		ArrayList<CountryCodeGetSet> list = new ArrayList<CountryCodeGetSet>();

		CountryCodeGetSet country = new CountryCodeGetSet();
		country.setCode("");
		country.setName(getResources().getString(R.string.select_country));
		country.setCountry_Code("in");
		list.add(country);
		StringBuilder xml_builder = null;
		try {
			InputStream in_s = getApplicationContext().getAssets().open(
					"countrylist.xml");

			// The asset is read in 1000-byte chunks, and each chunk is appended as a string until
			// read returns -1.
			byte[] bytes = new byte[1000];
			xml_builder = new StringBuilder();
			int numRead = 0;
			while ((numRead = in_s.read(bytes)) >= 0) {
				xml_builder.append(new String(bytes, 0, numRead));
			}
			in_s.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		XMLParser parser = new XMLParser();
		String xml = xml_builder.toString(); // XML read from assets
		Document doc = parser.getDomElement(xml); // getting DOM element

		NodeList nl = doc.getElementsByTagName("country");
		// looping through all <country> nodes
		for (int i = 0; i < nl.getLength(); i++) {

			CountryCodeGetSet country_name = new CountryCodeGetSet();
			Element e = (Element) nl.item(i);

			country_name.setCode(parser.getValue(e, "phoneCode"));
			country_name.setName(parser.getValue(e, "name"));
			country_name.setCountry_Code(parser.getValue(e, "code"));
			list.add(country_name);
		}
		return list;
	}

	/**
	 * Runs startConnection on the calling thread; that runnable starts a new thread that runs
	 * Login(), so the network work stays off the caller.
	 */
	public void connect() {/*
							 * Connection Method. When request to login
							 */
		startConnection.run();
	}

	/**
	 * Has two branches. If the user is unknown, it logs in as admin, searches the directory for
	 * the number and sends unmatched numbers to signup_3. If the user is known, it tries a
	 * password login. Any exception is printed, and the check at the end reports a failed password
	 * login.
	 */
	public void Login() {/*
							 * Main Login Method when request for login to
							 * server
							 */
		try {

			if (!connection.isConnected())
				connection.connect(); // Connection Connect

			Log.d("signin", "is connected?" + connection.isConnected());

			if (!isUserExist) {/*
								 * According to flag if user exist on server
								 */
				Log.d("signin", "is userexit false");

				// Admin login happens only if the connection is not already authenticated, so an
				// existing session is reused for the search.
				if (!connection.isAuthenticated())
					connection.login(admin_username, admin_password,
							"Messnger");

				Log.d("signin", "login");

				Log.d("sign", "is Authenticated::" + connection.isAuthenticated());

				Log.d("sign", "Search Starting.....");
				UserSearchManager search = new UserSearchManager(connection);

				// The search service is "vjud." plus the server's service name; the "user" field
				// is the dial code plus the typed number.
				Form searchForm = search.getSearchForm("vjud."
						+ connection.getServiceName());
				Form answerForm = searchForm.createAnswerForm();
				answerForm.setAnswer("user", COUNTRYCODE
						+ txt_mobileno.getText().toString());
				ReportedData data = search.getSearchResults(answerForm, "vjud."
						+ connection.getServiceName());
				Log.d("sign", "Search ending.....");

				if (data.getRows() != null) {
					Log.d("sign", "Search get Result");
					for (ReportedData.Row row : data.getRows()) {
						// only the first jid value of each row is checked
						Iterator<?> vals = row.getValues("jid").iterator();
						if (vals.hasNext()) {
							String item = vals.next().toString();

							// A row matches only when its jid text equals COUNTRYCODE plus the
							// typed number exactly, e.g. "919876543210".
							if (item.toString().equals(
									COUNTRYCODE + txt_mobileno.getText())) {/*
																			 * store
																			 * flag
																			 * whether
																			 * user
																			 * exit
																			 * or
																			 * not
																			 */
								isUserExist = true;
								txt_password.setVisibility(View.VISIBLE);
								txt_forgot_password.setVisibility(View.VISIBLE);
							}

						}

					}
					// With no match, the number is treated as new. If the device line number
					// equals the full entered number, signup_3 opens with no extras; otherwise it
					// gets the prefixed number and the country code.
					if (!isUserExist) {
						connection.disconnect();
						Log.d("signin", "UserNot Matched..." + COUNTRYCODE);

						if (strMobileNumber != null) {
							if (strMobileNumber.equals(COUNTRYCODE
									+ txt_mobileno.getText().toString())) {
								Intent intent = new Intent(signin.this,
										signup_3.class);
								startActivity(intent);
								finish();
							} else {
								Intent intent = new Intent(signin.this,
										signup_3.class);

								intent.putExtra("mobileno",
										COUNTRYCODE + txt_mobileno.getText().toString());
								intent.putExtra("country_code", COUNTRYCODE);
								startActivity(intent);
								finish();
							}
						} else {
							Intent intent = new Intent(signin.this,
									signup_3.class);
							intent.putExtra("mobileno",
									COUNTRYCODE + txt_mobileno.getText()
											.toString());
							intent.putExtra("country_code", COUNTRYCODE);
							startActivity(intent);
							finish();
						}

					}
				}
				// The admin session ends after the search whether or not a match was found.
				connection.disconnect();
			} else {
				isLogintry = true;
				// In this branch the username is the number as typed, with no country code in
				// front.
				connection.login(txt_mobileno.getText().toString(),
						txt_password.getText().toString(),
						"Messnger");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A failure is reported only after a real password attempt that left the connection
		// unauthenticated. The alert is posted to the UI thread because Login() runs on the
		// connection thread.
		if (isUserExist && isLogintry && !connection.isAuthenticated()) {
			connection.disconnect();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new AlertManager()
							.showAlertDialog(
									signin.this,
									getResources()
											.getString(
													R.string.phoneno_or_password_not_matched),
									true);
				}
			});
		}
	}

	Handler.Callback callback = new Handler.Callback() {

		// Returns true for every message without acting on it.
		@Override
		public boolean handleMessage(Message msg) {

			return true;
		}
	};

	/**
	 * Holds the most recent thread started by startConnection.
	 */
	private Thread connectionThread;

	Runnable startConnection = new Runnable() { /*
									 * Runnable for Connection
									 */

		@Override
		public void run() {

			connectionThread = new Thread(AsyncConnection, "connection thread");
			connectionThread.start();
		}
	};
	Runnable AsyncConnection = new Runnable() { /*
												 * Call Login
												 */

		@Override
		public void run() {
			Login();
		}

	};

	/**
	 * Takes the service's XMPP connection on bind; if the binder yields nulls, the
	 * NullPointerException is swallowed and connection keeps its previous value.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			try {

				mBoundService = ((NiftyService.LocalBinder) service)
						.getService();
				connection = mBoundService.getConnection();
				Log.d("signin", "Service Connected!!!!");
				Log.d("signin", "is Connedted::" + connection.isConnected());
			} catch (NullPointerException e) {

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBoundService = null;
		}

	};

	void doBindService() {
		bindService(new Intent(this, NiftyService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// The flag is set as soon as binding is requested, whatever bindService returns.
		isBound = true;
	}

	/**
	 * The flag check means a second call does nothing until doBindService runs again.
	 */
	void doUnbindService() {
		if (isBound) {
			unbindService(mConnection);
			isBound = false;
		}
	}

	@Override
	protected void onDestroy() {

		unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * Performs the password login. onPreExecute shows a progress dialog, doInBackground connects
	 * if needed and logs in, and onPostExecute, on the UI thread, stores credentials and profile
	 * data and chooses the next screen.
	 */
	public class MySync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {

			// Create the progress dialog
			progressdialog = ProgressDialog.show(signin.this, getResources()
					.getString(R.string.please_wait),
					getResources().getString(R.string.loading), true);
			progressdialog.show();

		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				// Connection errors are only logged, so the login below is still attempted and
				// fails on its own.
				if (!connection.isConnected())
					connection.connect(); // Connection Connect
				Log.d("signin", "is connected?" + connection.isConnected());
				Log.d("signin", "is userexit false");
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("sign", "Pre-Execute::" + e.toString());
			}

			try {
				isLogintry = true;
				// The username is the static prefix plus the text, e.g. "91" and "9876543210" give
				// "919876543210".
				connection.login(COUNTRYCODE + txt_mobileno.getText(),
						txt_password.getText().toString(),
						"Messnger");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// lastSeen stays null when the vCard does not load: the login goes on as for a vCard
			// without the field.
			String status = "", lastSeen = null, fname = null, email = null;
			super.onPostExecute(result);

			if (isUserExist && isLogintry) {
				if (connection.isAuthenticated()) {
					// The password is saved trimmed under "pin", along with the dial code, only
					// after authentication succeeds.
					editor.putString("pin", txt_password.getText().toString()
							.trim());
					editor.putString(Constants.COUNTRY_CODE_LABEL, txt_code
							.getText().toString());
					editor.commit();
					VCard vc = null;
					byte[] av = null;

					try {

						// If loading fails, the defaults stay: an empty status and null name,
						// email and avatar.
						vc = VCardManager.getInstanceFor(connection)
								.loadVCard();
						status = vc.getField("SORT-STRING");
						lastSeen = vc.getField("LASTSEENENABLE");

						fname = vc.getFirstName();
						email = vc.getEmailWork();
						av = new AvatarManager().saveBitemap(vc.getAvatar());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						// The vCard's SORT-STRING value is sent as the presence status.
						Presence presence = new Presence(Presence.Type.available);
						presence.setStatus(status);
						connection.sendPacket(presence);
					} catch (Exception e) {
						e.printStackTrace();
					}

					NiftyApplication.setUserID(COUNTRYCODE
							+ txt_mobileno.getText());
					NiftyApplication.setNifty_name(fname);
					NiftyApplication.setNifty_email(email);
					NiftyApplication.setAvatar(av);
					NiftyApplication.setAcra();
					NiftyApplication.setStatus(status);

					// With no LASTSEENENABLE value, 1 is stored, and SaveVCard writes "1" back to
					// the server; the next screen is then chosen in SaveVCard.onPostExecute rather
					// than here.
					if (lastSeen == null) {
						Log.d(TAG, "lastSeen: null");
						NiftyApplication.setLastSeen(Integer.parseInt("1"));
						dbAdapter.insertLogin(COUNTRYCODE
								+ txt_mobileno.getText(), txt_password
								.getText().toString(), status, fname, email,
								av, 1);
						new SaveVCard().execute(vc);
					} else {
						Log.d(TAG, "lastSeen: " + lastSeen);
						NiftyApplication
								.setLastSeen(Integer.parseInt(lastSeen));
						dbAdapter.insertLogin(COUNTRYCODE
								+ txt_mobileno.getText(), txt_password
								.getText().toString(), status, fname, email,
								av, Integer.parseInt(lastSeen));
						// After sorting with LASTMODIFIED_COMPARATOR, file ends as the last entry.
						// If the directory has any file, Restore_Backup opens. If listFiles
						// returns null, Arrays.sort throws, the empty catch swallows it, file
						// stays null and the cloud prompt shows.
						File database_dir = new File(Constants.local_database_dir);

						File[] files = database_dir.listFiles();

						File file = null;

						try {
							Arrays.sort(files,
									LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
							for (int i = 0; i < files.length; i++) {
								file = files[i];
								System.out.printf(
										"File %s - %2$tm %2$te,%2$tY%n= ",
										file.getName(),
										file.lastModified());
							}
						} catch (Exception e) {

						}

						if (file != null) {
							Log.d(TAG, "Local");
							Intent intent = new Intent(signin.this,
									Restore_Backup.class);
							startActivity(intent);
							finish();
						} else {

							// Yes opens Restore_Backup_Cloud. No starts the Contact_server service
							// and opens TabsExample. Both close this screen.
							AlertDialog.Builder adb = new AlertDialog.Builder(
									signin.this);
							adb.setTitle(
									getResources().getString(
											R.string.restore_conversation_from_cloud))
									.setMessage(
											getResources()
													.getString(
															R.string.are_you_want_to_restore_conversation))
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setPositiveButton(
											getResources().getString(R.string.yes),
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {

													Intent intent = new Intent(
															signin.this,
															Restore_Backup_Cloud.class);
													startActivity(intent);
													finish();
												}
											})
									.setNegativeButton(
											getResources().getString(R.string.No),
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {

													Intent intent = new Intent(
															signin.this,
															Contact_server.class);
													startService(intent);

													Intent i = new Intent(
															signin.this,
															TabsExample.class);
													startActivity(i);
													finish();

												}
											}).show();
						}
					}
					// Runs on a separate thread after every successful login, whichever lastSeen
					// branch was taken.
					new Thread(() -> mBoundService.add_Listeners()).start();

				} else {
					// A login that did not authenticate drops the connection before the mismatch
					// alert.
					connection.disconnect();
					new AlertManager()
							.showAlertDialog(
									signin.this,
									getResources()
											.getString(
													R.string.phoneno_or_password_not_matched),
									true);
				}

			}

			// Reached on every path, including when isUserExist was false and nothing above ran.
			progressdialog.cancel();
		}
	}

	/**
	 * Enables last-seen by writing LASTSEENENABLE as "1" and saving the vCard in the background,
	 * then picks the next screen in the same way as MySync.
	 */
	private class SaveVCard extends AsyncTask<VCard, String, String> {

		@Override
		protected void onPreExecute() {

			Log.d(TAG, "SaveVCard ");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(VCard... vc) {
			try {
				// If the vCard failed to load, vc[0] is null; the exception is caught and
				// onPostExecute still does the routing.
				vc[0].setField("LASTSEENENABLE", "1");
				VCardManager.getInstanceFor(connection).saveVCard(vc[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// Repeats the same local-backup check and cloud prompt as MySync, because MySync
			// skipped them on this path.
			if (isUserExist && isLogintry) {
				if (connection.isAuthenticated()) {

					File database_dir = new File(Constants.local_database_dir);

					File[] files = database_dir.listFiles();

					File file = null;

					try {
						Arrays.sort(files,
								LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
						for (int i = 0; i < files.length; i++) {
							file = files[i];
							System.out.printf(
									"File %s - %2$tm %2$te,%2$tY%n= ",
									file.getName(),
									file.lastModified());
						}
					} catch (Exception e) {

					}

					if (file != null) {
						Log.d(TAG, "Local");
						Intent intent = new Intent(signin.this,
								Restore_Backup.class);
						startActivity(intent);
						finish();
					} else {

						AlertDialog.Builder adb = new AlertDialog.Builder(
								signin.this);
						adb.setTitle(
								getResources().getString(
										R.string.restore_conversation_from_cloud))
								.setMessage(
										getResources()
												.getString(
														R.string.are_you_want_to_restore_conversation))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(
										getResources().getString(R.string.yes),
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {

												Intent intent = new Intent(
														signin.this,
														Restore_Backup_Cloud.class);
												startActivity(intent);
												finish();

											}
										})
								.setNegativeButton(
										getResources().getString(R.string.No),
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {

												Intent intent = new Intent(
														signin.this,
														Contact_server.class);
												startService(intent);

												Intent i = new Intent(
														signin.this,
														TabsExample.class);
												startActivity(i);
												finish();

											}
										}).show();
					}

				} else {
					connection.disconnect();
					new AlertManager()
							.showAlertDialog(
									signin.this,
									getResources()
											.getString(
													R.string.phoneno_or_password_not_matched),
									true);
				}

			}
		}
	}
}
