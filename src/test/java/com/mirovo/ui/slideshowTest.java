/*
 * Checks the intro slideshow. Each of the six pager pages shows its own image in the shared
 * R.id.image view. The start button opens the terms screen, I_agree, and finishes the slideshow.
 * Skipping stores is_slideshow and sends the launcher intent, after which MainActivity opens
 * I_agree instead of the slideshow.
 */
package com.mirovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.mirovo.application.NiftyApplication;
import com.mirovo.signup.I_agree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class slideshowTest {
	@Test
	public void eachOfTheSixPagesShowsItsImage() {
		slideshow screen = Robolectric.setupActivity(slideshow.class);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		ImageView image = (ImageView) screen.findViewById(R.id.image);
		int[] images = { R.drawable.ic_launcher_big, R.drawable.slide_im_2, R.drawable.slide_im_3,
				R.drawable.slide_im_4, R.drawable.slide_im_5, R.drawable.slide_im_6 };
		assertEquals(6, pager.getAdapter().getCount());
		// Pages are visited out of order, so each image must follow the selected page rather than
		// forward paging. Idling the looper applies each change before the check.
		for (int page : new int[] { 3, 0, 5, 1, 4, 2 }) {
			pager.setCurrentItem(page, false);
			ShadowLooper.idleMainLooper();
			assertEquals(images[page], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void startOpensTheTermsScreen() {
		slideshow screen = Robolectric.setupActivity(slideshow.class);
		screen.findViewById(R.id.btn_start_messanging).performClick();
		assertEquals(I_agree.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void skippingReturnsToTheLauncherWhichThenOpensTheTermsScreen() {
		slideshow screen = Robolectric.setupActivity(slideshow.class);
		// A plain RoboMenuItem is enough to take the skip path.
		screen.onOptionsItemSelected(new RoboMenuItem());
		assertTrue(NiftyApplication.getsharedpreferences().getBoolean("is_slideshow", false));
		Intent launcher = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// MainActivity is built from the very intent the slideshow sent, so this checks that the
		// stored is_slideshow flag changes where the launcher goes.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		assertEquals(I_agree.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
