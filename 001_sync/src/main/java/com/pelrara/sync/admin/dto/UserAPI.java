package com.pelrara.sync.admin.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a User and exposes its values under the REST names, so each getter name matches one of
 * the constants below. The REST names are the ones the users resource lists as search and sort
 * fields (username, mailserver, user_state and mailfile).
 */
@SuppressWarnings("nls")
public class UserAPI {

	// REST API names
	public static final String USERNAME = "username";
	public static final String MAIL_SERVER = "mailserver";
	public static final String MAIL_FILE = "mailfile";
	public static final String USER_STATE = "user_state";

	private final User user;

	// public name to internal name map
	private static Map<String, String> publicAPItoInternalKey = new HashMap<String, String>();

	static {
		publicAPItoInternalKey.put(USERNAME, "username");
		publicAPItoInternalKey.put(MAIL_SERVER, "fmailserver");
		publicAPItoInternalKey.put(MAIL_FILE, "fmailfile");
		publicAPItoInternalKey.put(USER_STATE, "ustate");
	}

	/**
	 * accountid and fullname of the User have no getter here, so they are not exposed under a REST
	 * name.
	 */
	public UserAPI(User _user) {
		this.user = _user;
	}

	public String getUsername() {
		return user.getUsername();
	}

	public String getMailserver() {
		return user.getFmailserver();
	}

	public String getMailfile() {
		return user.getFmailfile();
	}

	/**
	 * The state is numeric in User and is returned as a decimal string here, as DeviceAPI does
	 * for its numbers.
	 */
	public String getUser_state() {
		// ustate 0 gives "0", and a negative state keeps its minus sign.
		return Integer.toString(user.getUstate());
	}

	/**
	 * Find the internal key based on the client provided externally-used key
	 * 
	 * @param key - The input is used back end and the method will perform a
	 *            match to find if any exact match in the map
	 * @return the associated map value or the originally provided key if no
	 *         match is available
	 */
	public static String findMappedKey(String key) {
		// Unknown keys, internal names included, pass through unchanged.
		if (publicAPItoInternalKey.containsKey(key)) {
			return publicAPItoInternalKey.get(key);
		}
		// A null key is not in the map and comes back as null.
		return key;
	}
}
