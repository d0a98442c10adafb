package com.mirovo.util;

import android.content.Context;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Encrypted copies of the app's database in Constants.local_database_dir, where signin looks for
 * backups, and the restore of the newest one.
 */
public class encry_decry {
	Context context;

	public encry_decry(Context context) {
		this.context = context;
	}

	public void saveFile() {
		DatabaseHelper dbAdapter = NiftyApplication.getDatabaseAdapter();
		synchronized (dbAdapter) {
			// Closing writes everything into the database file before it is copied.
			dbAdapter.close();
			try {
				new File(Constants.local_database_dir).mkdirs();
				Utils.copy(new FileInputStream(context.getDatabasePath(dbAdapter.getDatabaseName())),
						new CipherOutputStream(new FileOutputStream(Constants.local_database_dir
								+ "backup_" + System.currentTimeMillis() + ".db"),
								Utils.cipher(Cipher.ENCRYPT_MODE)));
			} catch (Exception e) {
				Log.e("encry_decry", "Backup failed: " + e);
			}
		}
	}

	/**
	 * Replaces the app's database with the newest backup; false when there is none.
	 */
	public boolean restoreFile() {
		File[] files = new File(Constants.local_database_dir).listFiles();
		if (files == null || files.length == 0)
			return false;
		Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
		DatabaseHelper dbAdapter = NiftyApplication.getDatabaseAdapter();
		synchronized (dbAdapter) {
			dbAdapter.close();
			try {
				File database = context.getDatabasePath(dbAdapter.getDatabaseName());
				new File(database.getPath() + "-wal").delete();
				new File(database.getPath() + "-shm").delete();
				Utils.copy(new CipherInputStream(new FileInputStream(files[files.length - 1]),
						Utils.cipher(Cipher.DECRYPT_MODE)), new FileOutputStream(database));
				return true;
			} catch (Exception e) {
				Log.e("encry_decry", "Restore failed: " + e);
				return false;
			}
		}
	}
}
