package com.mirovo.service;

import android.app.IntentService;
import android.content.Intent;

public class Vcard_Sync_Service extends IntentService {
	public Vcard_Sync_Service() {
		super(Vcard_Sync_Service.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
