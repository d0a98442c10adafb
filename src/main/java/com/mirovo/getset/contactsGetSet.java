/*
 * A mutable holder for one contact row, with a getter and setter per field and no checks or
 * defaults beyond Java's own. ChatStateListenerImpl builds one for an unknown sender: jid, number
 * and display name (the part before '@') and is_mirovo_user 1, then passes it to insertContacts.
 * Vcard_Sync_Service reads these objects from getAllContacts, skips those whose is_mirovo_user is
 * not 1, fills the profile fields from the contact's vCard and hands each back to setUpdateVcard.
 */
package com.mirovo.getset;

public class contactsGetSet {

	private String jid;
	private String display_name;
	private String number;
	/**
	 * Used as a flag: the shown code only ever sets it to 1 and tests it against 1.
	 */
	private int is_mirovo_user;
	private String raw_contact_id;
	private String phone_label;
	private String phone_type;
	private int unseen_msg_count;
	/**
	 * Bytes returned by AvatarManager.saveBitemap for the vCard avatar; getter and setter pass the
	 * same array reference, so changing the returned array changes this object.
	 */
	private byte[] photo_ts;
	/**
	 * Filled from the vCard field SORT-STRING, which the profile screen writes as the user's
	 * status text.
	 */
	private String status;
	private String nifty_name;
	private String nifty_email;
	/**
	 * Parsed from the vCard field LASTSEENENABLE, which the profile screen writes as "1" or "0";
	 * it is set only when that field is present.
	 */
	private int isLastSeenEnable;
	private int isInContactList;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getDisplay_name() {
		return display_name;
	}

	public void setDisplay_name(String display_name) {
		this.display_name = display_name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getIs_mirovo_user() {
		return is_mirovo_user;
	}

	public void setIs_mirovo_user(int is_mirovo_user) {
		this.is_mirovo_user = is_mirovo_user;
	}

	public String getRaw_contact_id() {
		return raw_contact_id;
	}

	public void setRaw_contact_id(String raw_contact_id) {
		this.raw_contact_id = raw_contact_id;
	}

	public String getPhone_label() {
		return phone_label;
	}

	public void setPhone_label(String phone_label) {
		this.phone_label = phone_label;
	}

	public String getPhone_type() {
		return phone_type;
	}

	public void setPhone_type(String phone_type) {
		this.phone_type = phone_type;
	}

	public int getUnseen_msg_count() {
		return unseen_msg_count;
	}

	public void setUnseen_msg_count(int unseen_msg_count) {
		this.unseen_msg_count = unseen_msg_count;
	}

	public byte[] getPhoto_ts() {
		return photo_ts;
	}

	public void setPhoto_ts(byte[] photo_ts) {
		this.photo_ts = photo_ts;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getNifty_name() {
		return nifty_name;
	}

	public void setNifty_name(String nifty_name) {
		this.nifty_name = nifty_name;
	}

	public String getNifty_email() {
		return nifty_email;
	}

	public void setNifty_email(String nifty_email) {
		this.nifty_email = nifty_email;
	}

	public int getIsLastSeenEnable() {
		return isLastSeenEnable;
	}

	public void setIsLastSeenEnable(int isLastSeenEnable) {
		this.isLastSeenEnable = isLastSeenEnable;
	}

	public int getIsInContactList() {
		return isInContactList;
	}

	public void setIsInContactList(int isInContactList) {
		this.isInContactList = isInContactList;
	}
}
