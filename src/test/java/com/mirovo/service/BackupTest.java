package com.mirovo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.util.Constants;
import com.mirovo.util.encry_decry;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	@Test
	public void aBackupBroadcastWritesAnEncryptedCopyThatRestoresTheSameRows() throws Exception {
		DatabaseHelper db = NiftyApplication.getDatabaseAdapter();
		MessageGetSet message = new MessageGetSet();
		message.setKey_remote_jid("919812345678@localhost");
		message.setKey_id("1481900000000");
		message.setData("kept in the backup");
		message.setMedia_wa_type("0");
		db.setInsertMessages(message);
		Robolectric.buildService(NiftyService.class).create();

		// NiftyService reads the extras of every broadcast it receives, so the backup request carries one too.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("backup").putExtra("ID", 0));
		ShadowLooper.idleMainLooper();
		File[] backups = new File(Constants.local_database_dir).listFiles();
		assertEquals(1, backups.length);
		assertTrue(new String(java.nio.file.Files.readAllBytes(backups[0].toPath()), "ISO-8859-1")
				.indexOf("kept in the backup") < 0);

		db.setDeleteMessages("919812345678@localhost");
		assertNull(db.getMessages_by_key_id("1481900000000"));
		assertTrue(new encry_decry(RuntimeEnvironment.getApplication()).restoreFile());
		assertEquals("kept in the backup", db.getMessages_by_key_id("1481900000000").getData());
	}
}
