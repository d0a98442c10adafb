package com.mirovo.listeners;

import android.content.Context;

import com.mirovo.service.NiftyService;

import org.jivesoftware.smackx.muc.SubjectUpdatedListener;

public class MUC_SubjectChangeListeners implements SubjectUpdatedListener {
	public MUC_SubjectChangeListeners(Context context, NiftyService service) {
	}

	@Override
	public void subjectUpdated(String subject, String from) {
	}
}
