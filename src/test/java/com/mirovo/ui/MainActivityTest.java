/*
 * Checks where the launcher activity sends the user based only on stored state: a new install, a
 * PIN with a login row, and a PIN without one. launch() resolves the package's launch intent,
 * asserts that it names MainActivity, and runs MainActivity through setup with that intent. Each
 * test then reads the next started activity and, where it matters, whether MainActivity finished.
 */
package com.mirovo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mirovo.application.NiftyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Activity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// A launcher entry pointing anywhere else in the manifest fails here first.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	@Test
	public void aNewInstallOpensTheSlideshow() {
		Activity main = launch();
		assertEquals(slideshow.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aStoredPinAndLoginOpenTheMainScreenWithTheStoredProfile() {
		NiftyApplication.getsharedpreferences().edit().putString("pin", "1234").commit();
		byte[] avatar = { 1, 2, 3 };
		// The login row holds the user id, password, status, name, email and avatar. The test
		// expects the id, name and avatar to be loaded into NiftyApplication on launch.
		NiftyApplication.getDatabaseAdapter().insertLogin("919812345678", "1234", "Busy", "Asha", "asha@example.org", avatar, 1);

		Activity main = launch();
		assertEquals(TabsExample.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("919812345678", NiftyApplication.getUserID());
		assertEquals("Asha", NiftyApplication.getNifty_name());
		assertArrayEquals(avatar, NiftyApplication.getAvatar());
	}

	@Test
	public void aPinWithoutALoginRowStillOpensTheSlideshow() {
		// A PIN on its own does not count as signed in, so the slideshow still opens.
		NiftyApplication.getsharedpreferences().edit().putString("pin", "1234").commit();
		Activity main = launch();
		assertEquals(slideshow.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
