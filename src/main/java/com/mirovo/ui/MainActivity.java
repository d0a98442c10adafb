/*
 * Picks the first screen at launch from two sources: the app's preference file and the login rows
 * in NiftyApplication's database helper. On the registered path it first copies the stored profile
 * fields into NiftyApplication before starting the tabs screen. The activity shows no layout of
 * its own. It also carries helpers that bind NiftyService and hand out its XMPP connection through
 * the returned binder.
 */
package com.mirovo.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.mirovo.application.BaseActivity;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.service.NiftyService;
import com.mirovo.signup.I_agree;
import com.mirovo.util.Log;

import org.jivesoftware.smack.AbstractXMPPConnection;

/**
 * Routes on launch: a stored pin plus a saved login opens TabsExample, otherwise the slideshow, or the
 * terms screen once the slideshow was skipped.
 * Either way this activity finishes itself.
 */
public class MainActivity extends BaseActivity  {
/**
 * Only logs the isAuth extra, which reads as false when the intent does not carry it.
 */
BroadcastReceiver login_event = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Boolean isAuth = intent.getBooleanExtra("isAuth", false);
				Log.d("Connection", "Is Authenticate ?"+isAuth);
			}
		};	
SharedPreferences sp;
SharedPreferences.Editor editor;
Boolean isBound;
NiftyService mBoundService ;

		 @Override
		protected void onCreate(Bundle savedInstanceState) {
			getWindow().setBackgroundDrawable(null);
			super.onCreate(savedInstanceState);
			// MODE_PRIVATE limits the file to this app; slideshow opens the same file by the same
			// label, which is how its is_slideshow flag reaches this activity.
			sp = getSharedPreferences(NiftyApplication.getPereference_label(), MODE_PRIVATE);
			editor = sp.edit();
			DatabaseHelper dbadapter = NiftyApplication.getDatabaseAdapter();
			// A stored pin and a saved login mean the user is already registered
			if(sp.contains("pin")&&dbadapter.getLogin().size()!=0)	
				{
					// Only the first login row is used, and each field read calls getLogin() again
					// instead of keeping the list.
					NiftyApplication.setUserID(dbadapter.getLogin().get(0).getUserName());
					NiftyApplication.setNifty_name(dbadapter.getLogin().get(0).getNifty_name());
					NiftyApplication.setNifty_email(dbadapter.getLogin().get(0).getNifty_email());
					NiftyApplication.setAvatar(dbadapter.getLogin().get(0).getAvatar());
					NiftyApplication.setStatus(dbadapter.getLogin().get(0).getStatus());
					NiftyApplication.setLastSeen(dbadapter.getLogin().get(0).getIsLastSeenEnable());
					NiftyApplication.setAcra();
					Intent intent = new Intent(MainActivity.this,TabsExample.class);
					startActivity(intent);
					// Finishing drops this routing screen from the back stack, so Back from the
					// next screen does not return here.
					finish();
				}
		else
		{
			// Example: with no pin and is_slideshow false the user sees slideshow; once Skip there
			// stores true, the next launch goes to I_agree instead.
			Intent intent = new Intent(MainActivity.this,sp.getBoolean("is_slideshow", false)?I_agree.class:slideshow.class);
			startActivity(intent);
			finish();
		}
	
		 }
		@Override
		protected void onResume() {
			super.onResume();	
		}
@Override
protected void onDestroy() {
	super.onDestroy();
}
	void doBindService() {
		// BIND_AUTO_CREATE creates NiftyService if needed; isBound turns true at once, but
		// mBoundService stays null until onServiceConnected runs.
		bindService(new Intent(this, NiftyService.class), mConnection, Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	void doUnbindService() {
		if (isBound) {
		// Detach our existing connection.
			unbindService(mConnection);
			isBound = false;
		}
	}
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
		
			// The cast expects the binder to be NiftyService's LocalBinder, which exposes the
			// service instance directly.
			mBoundService = ((NiftyService.LocalBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};
	/**
	 * The service must be connected first, since mBoundService is null before onServiceConnected
	 * and after onServiceDisconnected.
	 */
	public AbstractXMPPConnection getServiceConnection() {
		return mBoundService.getConnection();
	}	
}
