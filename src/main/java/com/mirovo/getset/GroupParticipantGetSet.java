/*
 * Carries one group_members row: addGroupMembers stores gjid, jid and the admin number as given,
 * and updateGroupMembers later changes only admin.
 */
package com.mirovo.getset;

public class GroupParticipantGetSet {

	private String gjid;
	private String jid;
	private int admin;

	public String getGjid() {
		return gjid;
	}

	public void setGjid(String gjid) {
		this.gjid = gjid;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public int getAdmin() {
		return admin;
	}

	public void setAdmin(int admin) {
		this.admin = admin;
	}
}
