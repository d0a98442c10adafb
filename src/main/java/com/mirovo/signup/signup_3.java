package com.mirovo.signup;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mirovo.application.NiftyApplication;
import com.mirovo.application.SherlockBaseActivity;
import com.mirovo.service.Contact_server;
import com.mirovo.service.NiftyService;
import com.mirovo.ui.R;
import com.mirovo.ui.TabsExample;
import com.mirovo.util.AlertManager;
import com.mirovo.util.Constants;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Sign-up of a new number: creates the account (country code + number) on the XMPP server with the
 * password the user types, saves its vCard, stores the user as signin does for a login, then starts
 * the contact sync and opens the main screen.
 */
public class signup_3 extends SherlockBaseActivity implements View.OnClickListener {
	private EditText txt_password;
	private String user, country_code;
	private NiftyService mBoundService;
	private ProgressDialog progressdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService(new Intent(this, NiftyService.class), mConnection, Context.BIND_AUTO_CREATE);
		setContentView(R.layout.signup_3);
		country_code = getIntent().getStringExtra("country_code");
		user = getUserID(getIntent().getStringExtra("mobileno"));
		((TextView) findViewById(R.id.txt_mobileno)).setText("+" + user);
		txt_password = (EditText) findViewById(R.id.txt_password);
		findViewById(R.id.btn_next).setOnClickListener(this);
	}

	/**
	 * signin passes the number with or without the country code: the code is added only where it
	 * is missing, i.e. where code + number is a valid number.
	 */
	private String getUserID(String mobileno) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			if (!phoneUtil.isValidNumber(phoneUtil.parse("+" + country_code + mobileno, null)))
				return mobileno;
		} catch (NumberParseException e) {
			return mobileno;
		}
		return country_code + mobileno;
	}

	@Override
	public void onClick(View v) {
		new Register().execute(txt_password.getText().toString());
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((NiftyService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBoundService = null;
		}
	};

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

	private class Register extends AsyncTask<String, String, Boolean> {
		private String password;

		@Override
		protected void onPreExecute() {
			progressdialog = ProgressDialog.show(signup_3.this, getString(R.string.please_wait),
					getString(R.string.loading), true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			password = params[0];
			try {
				AbstractXMPPConnection connection = mBoundService.getConnection();
				if (!connection.isConnected())
					connection.connect();
				AccountManager.getInstance(connection).createAccount(user, password);
				connection.login(user, password, "Messnger");
				VCard vc = new VCard();
				vc.setJabberId(user + NiftyApplication.getHost());
				vc.setField("LASTSEENENABLE", "1");
				VCardManager.getInstanceFor(connection).saveVCard(vc);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean registered) {
			progressdialog.dismiss();
			if (!registered) {
				new AlertManager().showAlertDialog(signup_3.this,
						getString(R.string.registration_failed), true);
				return;
			}
			SharedPreferences.Editor editor = getSharedPreferences(
					NiftyApplication.getPereference_label(), MODE_PRIVATE).edit();
			editor.putString("pin", password.trim());
			editor.putString(Constants.COUNTRY_CODE_LABEL, country_code);
			editor.commit();
			NiftyApplication.setUserID(user);
			NiftyApplication.setLastSeen(1);
			NiftyApplication.setAcra();
			NiftyApplication.getDatabaseAdapter().insertLogin(user, password, null, null, null, null, 1);
			// The service adds its listeners at connect only when a login row exists.
			new Thread(() -> mBoundService.add_Listeners()).start();

			startService(new Intent(signup_3.this, Contact_server.class));
			startActivity(new Intent(signup_3.this, TabsExample.class));
			finish();
		}
	}
}
