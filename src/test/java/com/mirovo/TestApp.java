package com.mirovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.AsyncTask;

import com.mirovo.application.NiftyApplication;
import com.mirovo.service.NiftyService;
import com.mirovo.util.Constants;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's side of the tests: a signed-in user as signin leaves it, NiftyService started as Android
 * starts it, and waiting while the main looper runs.
 */
public class TestApp {
	public static final String PASSWORD = "secret";

	/** Waits up to 30 s for the condition, running the main looper's tasks meanwhile. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			ShadowLooper.idleMainLooper();
			Boolean done;
			try {
				done = condition.call();
			} catch (RuntimeException e) {
				done = false;
			}
			if (done)
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(50);
		}
	}

	/** A fresh account with a vCard named name; returns its user id ("91" + number). */
	public static String newAccount(String name) throws Exception {
		String user = "91" + TestServers.newNumber();
		TestServers.register(user, PASSWORD);
		XMPPTCPConnection c = TestServers.login(user, PASSWORD);
		TestServers.saveVCard(c, name, "status of " + name);
		c.disconnect();
		return user;
	}

	/** A fresh account stored as the app's signed-in user, as signin stores it: PIN, country code, login row. */
	public static String signIn(String name) throws Exception {
		String user = newAccount(name);
		NiftyApplication.getsharedpreferences().edit().putString("pin", PASSWORD)
				.putString(Constants.COUNTRY_CODE_LABEL, "91").commit();
		NiftyApplication.getDatabaseAdapter().insertLogin(user, PASSWORD, "status of " + name, name, null, null, 1);
		NiftyApplication.setUserID(user);
		NiftyApplication.setNifty_name(name);
		return user;
	}

	/** Starts NiftyService as Android does and waits until its connection thread has logged in and added its listeners. */
	public static NiftyService startService() throws Exception {
		stopService();
		NiftyService service = Robolectric.buildService(NiftyService.class).create().startCommand(0, 1).get();
		waitFor(() -> connectionThread() != null || NiftyService.connection != null);
		Thread thread = connectionThread();
		if (thread != null)
			thread.join(30000);
		// Robolectric hands a bound screen the running service only when it is registered.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NiftyService.class),
				service.onBind(null));
		return service;
	}

	/** Ends the service's connection, which is static and would otherwise outlive the test. */
	public static void stopService() {
		if (NiftyService.connection != null) {
			// An IQ cut off by the disconnection would wait out the app's reply timeout: later ones get a short one.
			NiftyService.connection.setPacketReplyTimeout(5000);
			finishAsyncTasks();
			// disconnect() of a connection the server has closed leaves its reconnection pending
			ReconnectionManager.getInstanceFor(NiftyService.connection).disableAutomaticReconnection();
			NiftyService.connection.disconnect();
		}
		finishAsyncTasks();
		NiftyService.connection = null;
	}

	/**
	 * Returns once the app's AsyncTasks queued so far have run. They run one at a time, and one whose IQ is cut off
	 * by a disconnection waits out the app's reply timeout (100 minutes), holding the queue for the next tests.
	 */
	public static void finishAsyncTasks() {
		try {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
			}.execute().get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError("the app's AsyncTasks did not finish", e);
		}
	}

	private static Thread connectionThread() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("connection thread"))
				return t;
		return null;
	}
}
