package com.mirovo.listeners;

import com.mirovo.service.NiftyService;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

public class RecieptRecievedListenersImpl implements ReceiptReceivedListener {
	public RecieptRecievedListenersImpl(NiftyService service) {
	}

	@Override
	public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
	}
}
