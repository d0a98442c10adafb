package com.mirovo.util;

/**
 * Keys, actions, directories and numbers shared by the app. The media and backup directories end
 * in '/' and are set by NiftyApplication.onCreate under the app's external files directory.
 */
public class Constants {
	// Private preference keys
	public static final String NETWORK_STATUS = "NETWORK_STATUS";
	public static final String COUNTRY_CODE_LABEL = "COUNTRY_CODE";
	public static final String CONTACT_GROUP_SYNC_STATUS = "CONTACT_GROUP_SYNC_STATUS";
	public static final String BLOCKED_USERS = "BLOCKED_USERS";
	public static final String LAST_REFRESH_TIME = "LAST_REFRESH_TIME";

	// Broadcast action sent when a group's icon has been stored
	public static final String BROADCAST_UPDATE_GROUP_ICON = "update_group_icon";

	// Keys of the JSON kept in a room's description: {"data":{...}}
	public static final String GROUP_ADMIN = "group_admin";
	public static final String GROUP_TYPE = "group_type";
	public static final String GROUP_TOPIC = "group_topic";
	public static final String TOPIC_OPTION = "topic_option";
	public static final String TIMESTAMP = "timestamp";

	// The team account that greets every new user
	public static final String MIROVO_TEAMNO = "910000000001";

	// Digits of a national number, and of the same number with its country code
	public static final int PHONE_NO_SIZE_MIN = 10;
	public static final int PHONE_NO_SIZE_MAX = 12;

	// Key of the message and backup cipher (AES, 16 bytes)
	public static final String ENCRYPTION_KEY = "m1r0v0-ch4t-k3y!";

	public static String local_image_dir;
	public static String local_video_dir;
	public static String local_audio_dir;
	public static String local_files_dir;
	public static String local_database_dir;
}
