/*
 * Carries one messages row between DatabaseHelper and its callers. setInsertMessages reads every
 * field except _id into a new row, and readMessages fills every field, _id included, from a row's
 * columns by position. Each field is a plain value with a getter and a setter and no checks.
 */
package com.mirovo.getset;

public class MessageGetSet {

	/**
	 * This stays 0 on a new object; the new _id comes from setInsertMessages' return value, not
	 * from this field.
	 */
	private int _id;
	private String key_remote_jid;
	/**
	 * getUnsendMessages looks for 0 together with status 3, and getunseen_msg looks for 1 together
	 * with status 1.
	 */
	private int key_from_me;
	/**
	 * Not unique: status, push flag and delete calls change every row that shares it, and
	 * getMessages_by_key_id returns the newest of them.
	 */
	private String key_id;
	/**
	 * setUpdateMessage_status rewrites this value by key_id.
	 */
	private int status;
	private int needs_push;
	private String data;
	/**
	 * getAllChat_List orders chats by this value on each chat's last message, the highest first.
	 */
	private long timestamp;
	private String media_url;
	private String media_mime_type;
	private String media_wa_type;
	private int media_size;
	private String media_name;
	private double latitude;
	private double longitude;
	private String remote_resource;
	private long received_timestamp;
	/**
	 * Stored in the BLOB column at index 22. The setter keeps the array it is given without
	 * copying it.
	 */
	private byte[] row_data;
	private long media_duration;
	/**
	 * setUpdateMessage_Origin rewrites this value by _id.
	 */
	private int origin;
	// 0 marks a secret chat; a row is a normal chat unless set
	private int is_sec_chat = 1;
	/**
	 * Stored and read back as given; nothing in DatabaseHelper interprets it.
	 */
	private int self_des_time;
	private int is_owner;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getKey_remote_jid() {
		return key_remote_jid;
	}

	public void setKey_remote_jid(String key_remote_jid) {
		this.key_remote_jid = key_remote_jid;
	}

	public int getKey_from_me() {
		return key_from_me;
	}

	public void setKey_from_me(int key_from_me) {
		this.key_from_me = key_from_me;
	}

	public String getKey_id() {
		return key_id;
	}

	public void setKey_id(String key_id) {
		this.key_id = key_id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNeeds_push() {
		return needs_push;
	}

	public void setNeeds_push(int needs_push) {
		this.needs_push = needs_push;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getMedia_url() {
		return media_url;
	}

	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}

	public String getMedia_mime_type() {
		return media_mime_type;
	}

	public void setMedia_mime_type(String media_mime_type) {
		this.media_mime_type = media_mime_type;
	}

	public String getMedia_wa_type() {
		return media_wa_type;
	}

	public void setMedia_wa_type(String media_wa_type) {
		this.media_wa_type = media_wa_type;
	}

	public int getMedia_size() {
		return media_size;
	}

	public void setMedia_size(int media_size) {
		this.media_size = media_size;
	}

	public String getMedia_name() {
		return media_name;
	}

	public void setMedia_name(String media_name) {
		this.media_name = media_name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getRemote_resource() {
		return remote_resource;
	}

	public void setRemote_resource(String remote_resource) {
		this.remote_resource = remote_resource;
	}

	public long getReceived_timestamp() {
		return received_timestamp;
	}

	public void setReceived_timestamp(long received_timestamp) {
		this.received_timestamp = received_timestamp;
	}

	public byte[] getRow_data() {
		return row_data;
	}

	public void setRow_data(byte[] row_data) {
		this.row_data = row_data;
	}

	public long getMedia_duration() {
		return media_duration;
	}

	public void setMedia_duration(long media_duration) {
		this.media_duration = media_duration;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getIs_sec_chat() {
		return is_sec_chat;
	}

	public void setIs_sec_chat(int is_sec_chat) {
		this.is_sec_chat = is_sec_chat;
	}

	public int getSelf_des_time() {
		return self_des_time;
	}

	public void setSelf_des_time(int self_des_time) {
		this.self_des_time = self_des_time;
	}

	public int getIs_owner() {
		return is_owner;
	}

	public void setIs_owner(int is_owner) {
		this.is_owner = is_owner;
	}
}
