package com.pelrara.sync.admin.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Client versions REST API
 */
@SuppressWarnings("nls")
public class ClientVersionsAPI {

	// REST API names
	public static final String ASSIGNMENT_LIST = "assignment_list";
	/**
	 * Each REST name maps to a lowercase field name in ClientVersions.
	 */
	public static final String CLIENT_TYPE = "client_type";

	private final ClientVersions clientversions;
	
	// public name to internal name map
	private static Map<String, String> publicAPItoInternalKey = new HashMap<String, String>();

	static {
		// API keyword to corresponding setting key name
		publicAPItoInternalKey.put(CLIENT_TYPE, "clienttype");
		// The public and internal names are the same here, so the entry only marks the key as
		// known.
		publicAPItoInternalKey.put("version", "version");
		publicAPItoInternalKey.put(ASSIGNMENT_LIST, "assignmentlist");
		publicAPItoInternalKey.put("default_state", "defaultstate");
	}

	public ClientVersionsAPI(ClientVersions _clientversions) {
		this.clientversions = _clientversions;
	}

	/**
	 * Numeric fields are returned as decimal strings, for example client type 3 gives "3".
	 */
	public String getClient_type() {
		return Integer.toString( clientversions.getclienttype() );
	}

	public String getVersion() {
		return clientversions.getversion();
	}
	
	public String[] getAssignment_list() {
		return clientversions.getassignmentlist();
	}
	
	public String getDefault_state() {
		return Short.toString( clientversions.getdefaultstate() );
	}

	/**
	 * Find the internal key based on the client provided externally-used key
	 * 
	 * @param key - The input is used backend and the method will perform a
	 *            match to find if any exact match in the map
	 * @return the associated map value or the originally provided key if no
	 *         match is available
	 */
	public static String findMappedKey(final String key) {
		// Unknown keys pass through unchanged.
		if (publicAPItoInternalKey.containsKey(key)) {
			return publicAPItoInternalKey.get(key);
		}
		return key;
	}
}
