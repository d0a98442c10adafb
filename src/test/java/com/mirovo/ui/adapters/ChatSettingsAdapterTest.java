/*
 * Sets options through the Chat_Settings screen and checks that a newly built CopyOfChatAdapter
 * reads them. A PIN is stored first, then font size choice 2 is picked and the image auto-download
 * switch is turned on. The adapter must then report a message font of 18, a notice font of 14,
 * image auto-download on and video auto-download still off.
 */
package com.mirovo.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirovo.application.NiftyApplication;
import com.mirovo.settings.Chat_Settings;
import com.mirovo.settings.SettingsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsAdapterTest {
	@Test
	public void fontSizeAndAutoDownloadSetInChatSettingsChangeTheChatAdapter() {
		NiftyApplication.getsharedpreferences().edit().putString("pin", "1").commit();
		Chat_Settings screen = Robolectric.setupActivity(Chat_Settings.class);
		SettingsTest.choose(screen, "pref_font_size", 2);
		SettingsTest.click(screen, "media_auto_download_images");

		// The cursor for "918@localhost" only gives the adapter something to build on. The checks
		// read settings, not rows.
		CopyOfChatAdapter adapter = new CopyOfChatAdapter(screen, NiftyApplication.getDatabaseAdapter()
				.getMessagesCursor_chat("918@localhost", 1), false, "918@localhost", null, null, null, null);
		assertEquals(18, adapter.msg_font_size);
		assertEquals(14, adapter.notificatiob_font_size);
		assertTrue(adapter.is_auto_dowload_image);
		assertFalse(adapter.is_auto_dowload_video);
	}
}
