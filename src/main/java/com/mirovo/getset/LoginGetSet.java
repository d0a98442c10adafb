/*
 * Holds the single login row as getLogin reads it, each field filled from its column by position.
 * insertLogin takes the same values as separate arguments rather than this object, so the two stay
 * in step only through DatabaseHelper's column order.
 */
package com.mirovo.getset;

public class LoginGetSet {

	private String userName;
	private String password;
	private String status;
	private String nifty_name;
	private String nifty_email;
	/**
	 * The setter keeps the array reference it is given; it makes no copy.
	 */
	private byte[] avatar;
	/**
	 * Mirrors the is_last_seen_enable column, stored as a plain int.
	 */
	private int isLastSeenEnable;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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

	public byte[] getAvatar() {
		return avatar;
	}

	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}

	public int getIsLastSeenEnable() {
		return isLastSeenEnable;
	}

	public void setIsLastSeenEnable(int isLastSeenEnable) {
		this.isLastSeenEnable = isLastSeenEnable;
	}
}
