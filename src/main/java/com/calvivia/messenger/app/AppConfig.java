/*
 * Holds the client's settings: server base URLs, REST endpoints built by appending paths to
 * MAIN_SERVER, SMS verification patterns and senders, and event type codes. Endpoint constants are
 * evaluated once when the interface is initialised, so changing the server property afterwards
 * does not alter them.
 */
package com.calvivia.messenger.app;

import java.util.Arrays;
import java.util.List;

public interface AppConfig {
	String PUBLIC_IP = "http://203.0.113.10:5533/";
	String TEMPORARY_SERVER = "http://203.0.113.20/";
	String LOCAL_IP = "http://10.12.12.5:5533/";
	String TEMP_LOCAL_IP = "http://10.12.12.5:5000/";
	String IMAGE_PATH = "http://asdf.com/";
	// The server to talk to: the system property "messenger.server" (e.g. a stand-in on this machine), else PUBLIC_IP.
	String MAIN_SERVER = System.getProperty("messenger.server", PUBLIC_IP);
	String MAIN_ACTIVITY_PREFIX = "chats/";
	/**
	 * SmsMessageRegex captures the first four consecutive digits, and group id 1 selects that
	 * capture. For example, "code 4821" yields 4821.
	 */
	String NumberRegex = "(\\d+)";
	String SmsMessageRegex = "(\\d{4})";
	Integer SmsMessageRegexGroupId = 1;
	/**
	 * Arrays.asList returns a fixed-size list, so adding or removing senders at run time throws
	 * UnsupportedOperationException.
	 */
	List<String> ORIGINATORS = Arrays.asList("+10000000001", "+10000000002", "+10000000003", "FITEXT");

	String GROUP_CHAT_PREFIX = "chat/group/";
	String DIRECT_CHAT_PREFIX = "chat/direct/";

	String REGISTRATION_SHORT_NUMBER = "5700";
	Integer WAITING_TIME_IN_SECOND = 60;
	/**
	 * The socket endpoint is the bare server root, with no path appended.
	 */
	String URL_SOCKET_IO = MAIN_SERVER;
	String URL_VERIFY_SMS = MAIN_SERVER + "users/smsCodeVerify";
	String URL_LOGIN = MAIN_SERVER + "users/msisdnVerify";
	String URL_CHAT_SET_FIREBASE_ID = MAIN_SERVER + "users/setFirebaseID";
	String URL_MY_DATA = MAIN_SERVER + "users/myData";
	String URL_OPPONENT_DATA = MAIN_SERVER + "users/opponentData";
	String URL_REGISTER = MAIN_SERVER + "users/register";
	String URL_LOGOUT = MAIN_SERVER + "users/logout";
	String URL_VERSION_CODE = MAIN_SERVER + "versionCode";
	String URL_TERMS_AND_CONDITION = MAIN_SERVER + "users/terms";


	String URL_ADD_GROUP_PHOTO = MAIN_SERVER + "chat/addGroupPhoto";
	String URL_ADD_USER = MAIN_SERVER + "chat/addUser";
	String URL_BLOCK_USER = MAIN_SERVER + "chat/block";
	String URL_CREATE_GROUP = MAIN_SERVER + "chat/createGroup";
	String URL_CHAT_DELETE_MESSAGE = MAIN_SERVER + "chat/deleteMessage";
	/**
	 * These bases end with "/" so a further segment can be concatenated directly. UsersAdapter
	 * builds avatar URLs from URL_PHOTO_PATH_BASE this way.
	 */
	String URL_GROUP_DETAILS = MAIN_SERVER + "chat/groupDetails/";
	String URL_CHAT_GET_NEW_MESSAGES = MAIN_SERVER + "chat/getNewMessages";
	String URL_LEAVE_GROUP = MAIN_SERVER + "chat/leaveGroup";
	String URL_MAKE_ADMIN = MAIN_SERVER + "chat/makeAdmin";
	String URL_MUTE_GROUP = MAIN_SERVER + "chat/mute";
	String URL_PAUSE_GROUP = MAIN_SERVER + "chat/pause";
	String URL_REMOVE_GROUP_PHOTO = MAIN_SERVER + "chat/removeGroupPhoto";
	String URL_REMOVE_USER = MAIN_SERVER + "chat/removeUser";
	String URL_RENAME_GROUP_NAME = MAIN_SERVER + "chat/renameGroupName";
	String URL_CHAT_SETTINGS = MAIN_SERVER + "chat/chatSettings";
	String URL_TRANSFER_OWNERSHIP = MAIN_SERVER + "chat/transferOwner";
	String URL_UPDATE_USER = MAIN_SERVER + "chat/updateProfile";


	String URL_CHAT_GROUP_PHOTO_BASE = MAIN_SERVER + "chat/getGroupPhoto/";
	String URL_CHAT_PHOTO_BASE = MAIN_SERVER + "chat/getPhoto/";
	String URL_PHOTO_PATH_BASE = MAIN_SERVER + "chat/getAvatar/";

	String URL_UPLOAD_PHOTO = MAIN_SERVER + "upload/photo";
	String URL_UPLOAD_AUDIO = MAIN_SERVER + "upload/audio";
	String URL_UPLOAD_VIDEO = MAIN_SERVER + "upload/video";
	Integer NOTIFICATION_ID = 24091994;

	// event types
	int EVENT_TYPE_RESEND_MESSAGE = 1;

	/**
	 * Event type codes must stay distinct; 1 to 4 are in use.
	 */
	int EVENT_TYPE_SEND_SEEN = 2;

	int EVENT_TYPE_DELETE_ONLY_FROM_ME = 3;

	int EVENT_TYPE_DELETE_FROM_BOTH = 4;
}
