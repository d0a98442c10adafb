package com.mirovo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.mirovo.application.SherlockFragmentBaseActivity;

/**
 * Shows a shared contact card (extra "vcard", the card text Chat sends). A received card (extra
 * "status" true) can be added to the phone's contacts.
 */
public class contact_view extends SherlockFragmentBaseActivity {
	String vcard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_view);
		vcard = getIntent().getStringExtra("vcard");
		((TextView) findViewById(R.id.txt_vcard)).setText(vcard);
		View btn_add_contact = findViewById(R.id.btn_add_contact);
		btn_add_contact.setVisibility(getIntent().getBooleanExtra("status", false) ? View.VISIBLE : View.GONE);
		btn_add_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone's contact editor opens filled with the card's name and number.
				Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
				intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
				for (String line : vcard.split("\n")) {
					if (line.startsWith("FN:"))
						intent.putExtra(ContactsContract.Intents.Insert.NAME, line.substring(3));
					else if (line.startsWith("TEL"))
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, line.substring(line.indexOf(':') + 1));
				}
				startActivity(intent);
			}
		});
	}
}
