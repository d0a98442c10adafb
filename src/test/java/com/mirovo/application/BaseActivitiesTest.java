/*
 * Checks, through Robolectric activity controllers, how the app's base screens report resume and
 * pause to NiftyApplication, and whether a screen closes depending on a stored PIN. Each test
 * writes the "pin" preference only where it needs one, builds a screen with setup(), then reads
 * the application's background flag or the activity's isFinishing().
 */
package com.mirovo.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirovo.ui.settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActivitiesTest {
	/**
	 * The Robolectric application cast to NiftyApplication, so the background flag that the
	 * screens set can be read.
	 */
	private NiftyApplication application() {
		return (NiftyApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void resumeAndPauseAreReportedToTheApplication() {
		// A PIN is stored first because, as the next test shows, the settings screen finishes at
		// once without one, and this test would then fail.
		NiftyApplication.getsharedpreferences().edit().putString("pin", "1234").commit();
		ActivityController<?>[] screens = { Robolectric.buildActivity(BaseActivity.class),
				Robolectric.buildActivity(SherlockFragmentBaseActivity.class),
				Robolectric.buildActivity(SherlockBaseActivity.class), Robolectric.buildActivity(settings.class) };
		// Each screen is checked in turn: setup() resumes it and must clear the flag, and pause()
		// must set it, so the same flag flips back for every screen.
		for (ActivityController<?> screen : screens) {
			screen.setup();
			assertFalse(application().isApplicationBroughtToBackground());
			screen.pause();
			assertTrue(application().isApplicationBroughtToBackground());
		}
	}

	@Test
	public void aPreferenceScreenClosesWithoutAPinAndStaysWithOne() {
		// With no pin stored, the settings screen is finishing right after setup; with pin 1234 it
		// stays open.
		assertTrue(Robolectric.buildActivity(settings.class).setup().get().isFinishing());
		NiftyApplication.getsharedpreferences().edit().putString("pin", "1234").commit();
		assertFalse(Robolectric.buildActivity(settings.class).setup().get().isFinishing());
	}

	@Test
	public void signInScreensStayOpenWithoutAPin() {
		// No PIN is stored here, so SherlockBaseActivity must not follow the settings screen's
		// rule.
		assertFalse(Robolectric.buildActivity(SherlockBaseActivity.class).setup().get().isFinishing());
	}
}
