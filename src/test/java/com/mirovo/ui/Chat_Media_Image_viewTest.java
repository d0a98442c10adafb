/*
 * Sizes Chat_Media_Image_view as an activity's only content. The measured width must be 75% of the
 * shorter side of the decor view, and the height width * 10 / 24, using integer division; for
 * example, a 480 by 800 window gives 360 by 150.
 */
package com.mirovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Chat_Media_Image_viewTest {
	@Test
	public void measuresThreeQuartersOfTheShorterSideAndTenTwentyFourthsOfThatHigh() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Chat_Media_Image_view view = new Chat_Media_Image_view(activity);
		activity.setContentView(view);
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		// w must be positive, or the equality checks would prove nothing.
		int w = Math.min(root.getWidth(), root.getHeight()) * 75 / 100;
		assertTrue(w > 0);
		assertEquals(w, view.getMeasuredWidth());
		assertEquals(w * 10 / 24, view.getMeasuredHeight());
	}
}
