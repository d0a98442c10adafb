package com.mirovo;

import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

/**
 * The servers of servers/run.sh for tests: fresh accounts on the XMPP server (domain localhost, port 5222,
 * STARTTLS with the certificate of target/servers/truststore.jks) and plain Smack clients.
 */
public class TestServers {

	private static final AtomicLong next = new AtomicLong(System.currentTimeMillis());

	/** A new Indian mobile number without country code (10 digits, starting with 9), from the clock and a counter
	 *  so that runs do not collide; the user id is "91" + it. */
	public static String newNumber() {
		return String.format("9%09d", next.getAndIncrement() % 1000000000L);
	}

	/** Creates the account userId@localhost (in-band registration). */
	public static void register(String userId, String password) throws Exception {
		XMPPTCPConnection c = connect();
		try {
			AccountManager.getInstance(c).createAccount(userId, password);
		} finally {
			c.disconnect();
		}
	}

	/** A connected client logged in as userId@localhost. */
	public static XMPPTCPConnection login(String userId, String password) throws Exception {
		XMPPTCPConnection c = connect();
		c.login(userId, password);
		PingManager.getInstanceFor(c).pingMyServer(); // a round trip: the server has the initial presence, messages reach c
		return c;
	}

	/** Saves the user's vCard with the fields the app reads. */
	public static void saveVCard(XMPPTCPConnection c, String firstName, String status) throws Exception {
		VCard v = new VCard();
		v.setFirstName(firstName);
		v.setField("SORT-STRING", status);
		v.setJabberId(XmppStringUtils.parseBareJid(c.getUser()));
		v.setField("LASTSEENENABLE", "1");
		VCardManager.getInstanceFor(c).saveVCard(v);
	}

	private static XMPPTCPConnection connect() throws Exception {
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("localhost")
				.setHost("localhost").setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
		c.connect();
		return c;
	}
}
