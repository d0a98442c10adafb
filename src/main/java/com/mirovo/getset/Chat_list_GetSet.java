/*
 * Holds one chat_list row as readChatList fills it: the jid, the _id of the chat's last message,
 * the chat kind, and the creation time kept as text.
 */
package com.mirovo.getset;

public class Chat_list_GetSet {

	private String jid;
	private int msg_id;
	private int is_sec_chat;
	private String timestamp;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public int getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(int msg_id) {
		this.msg_id = msg_id;
	}

	public int getIs_sec_chat() {
		return is_sec_chat;
	}

	public void setIs_sec_chat(int is_sec_chat) {
		this.is_sec_chat = is_sec_chat;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
