package com.pelrara.sync.admin.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps a Server and exposes its values under the REST names, so each getter name matches one of
 * the constants below. The internal names are the ts_global columns that may be sorted on.
 */
@SuppressWarnings("nls")
public class ServerAPI {

	// REST API names
	public static final String SERVER_NAME = "server_name";
	public static final String HOSTNAME = "hostname";
	public static final String IP_ADDRESS = "ip_address";
	public static final String PORT = "port";
	public static final String HEART_BEAT = "heart_beat";
	public static final String AVAILABILITY_INDEX = "availability_index";
	public static final String NUMBER_OF_USERS = "number_of_users";
	public static final String SERVER_STATUS = "server_status";
	public static final String BUILD_LEVEL = "build_level";

	private final Server server;

	/**
	 * Public name to internal name, in the order the names are listed in error messages.
	 */
	private static Map<String, String> publicAPItoInternalKey = new LinkedHashMap<String, String>();

	static {
		// Keys must equal the REST names the getters produce. A REST name left out passes
		// findMappedKey unchanged and is then taken as a column name.
		publicAPItoInternalKey.put(SERVER_NAME, "domname");
		publicAPItoInternalKey.put(HOSTNAME, "hostname");
		publicAPItoInternalKey.put(IP_ADDRESS, "ip");
		publicAPItoInternalKey.put(PORT, "port");
		publicAPItoInternalKey.put(HEART_BEAT, "heart_beat");
		publicAPItoInternalKey.put(AVAILABILITY_INDEX, "ai");
		publicAPItoInternalKey.put(NUMBER_OF_USERS, "num_users");
		publicAPItoInternalKey.put(SERVER_STATUS, "alive");
		publicAPItoInternalKey.put(BUILD_LEVEL, "build_level");
	}

	public ServerAPI(Server _server) {
		this.server = _server;
	}

	public String getServer_name() {
		return server.getDomName();
	}

	public String getHostname() {
		return server.getHostname();
	}

	public String getIp_address() {
		return server.getIp();
	}

	/**
	 * Numbers are returned as decimal strings, as DeviceAPI does.
	 */
	public String getPort() {
		// A port never set on the Server prints as "0".
		return Integer.toString(server.getPort());
	}

	public String getHeart_beat() {
		return server.getHeart_beat();
	}

	public String getAvailability_index() {
		// A negative index keeps its minus sign, so -3 gives "-3".
		return Integer.toString(server.getAi());
	}

	public String getNumber_of_users() {
		return Long.toString(server.getNum_users());
	}

	public String getServer_status() {
		return Integer.toString(server.getAlive());
	}

	public String getBuild_level() {
		return server.getBuild_level();
	}

	/**
	 * Find the internal key based on the client provided externally-used key
	 * 
	 * @param key - the REST name (eg server_status) or any other key
	 * @return the internal column name (eg alive), or the key itself if not mapped
	 */
	public static String findMappedKey(String key) {
		// A null key is not in the map and is returned as null.
		if (publicAPItoInternalKey.containsKey(key)) {
			return publicAPItoInternalKey.get(key);
		}
		return key;
	}

	/**
	 * The REST names joined with ", ", for the messages that list the supported fields.
	 */
	public static String externalFieldnamesToString() {
		// The order follows the static block because the map is a LinkedHashMap: "server_name,
		// hostname, ip_address, port, heart_beat, availability_index, number_of_users,
		// server_status, build_level".
		StringBuilder builder = new StringBuilder();
		for (String name : publicAPItoInternalKey.keySet()) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(name);
		}
		return builder.toString();
	}
}
