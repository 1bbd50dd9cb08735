package com.pelrara.sync.admin.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps an Application and exposes its values under the REST names, so each getter name matches
 * one of the constants below.
 */
public class ApplicationAPI {
	// REST API names
	public static final String APP_ID = "app_id";
	public static final String OS_TYPE = "os_type";
	public static final String NAME = "name";
	public static final String SIGNATURE = "signature";
	public static final String APPLICATION_STATE = "app_state";
	public static final String APPLICATION_VERSION = "version";
	/**
	 * Exposed publicly as "required_version_checking" but stored internally as "versionState".
	 */
	public static final String APPLICATION_REQVERSION = "required_version_checking";
	
	private final Application application;
	
	// public name to internal name map
	private static Map<String, String> publicAPItoInternalKey = new HashMap<String, String>();
	
	// internal name to public name map
	private static Map<String, String> internalKeytoFriendlyKey = new HashMap<String, String>();

	static {
		// Every entry here must be mirrored in internalKeytoFriendlyKey, or findMappedKey and
		// isInternalKey stop agreeing.
		publicAPItoInternalKey.put(APP_ID, "appId");
		publicAPItoInternalKey.put(OS_TYPE, "osType");
		publicAPItoInternalKey.put(NAME, "name");
		publicAPItoInternalKey.put(SIGNATURE, "signature");
		
		publicAPItoInternalKey.put(APPLICATION_STATE, "appState");
		publicAPItoInternalKey.put(APPLICATION_VERSION, "version");
		publicAPItoInternalKey.put(APPLICATION_REQVERSION, "versionState");
	}
	
	static {
		internalKeytoFriendlyKey.put("appId", APP_ID);
		internalKeytoFriendlyKey.put("osType", OS_TYPE);
		internalKeytoFriendlyKey.put("name", NAME);
		internalKeytoFriendlyKey.put("signature", SIGNATURE);
		internalKeytoFriendlyKey.put("appState", APPLICATION_STATE);
		internalKeytoFriendlyKey.put("version", APPLICATION_VERSION);
		internalKeytoFriendlyKey.put("versionState", APPLICATION_REQVERSION);
	}
	
	public ApplicationAPI(Application app) {
		this.application = app;
	}
	
	public String getApp_id() {
		return application.getAppId();
	}
	
	public String getOs_type() {
		return application.getOsType();
	}
	
	public String getName() {
		return application.getName();
	}
	
	public String getSignature() {
		return application.getSignature();
	}
	
	public String getApp_state() {
		return application.getAppState();
	}
	
	public String getVersion() {
		return application.getVersion();
	}
	
	/**
	 * Reads the versionState field, per the mapping of APPLICATION_REQVERSION.
	 */
	public String getRequired_version_checking() {
		return application.getVersionState();
	}
	
	/**
	 * Find the internal key based on the client provided externally-used key
	 * 
	 * @param key - The input is used back end and the method will perform a match to find if any exact match in the map
	 * @return the associated map value or the originally provided key if no match is available
	 */
	public static String findMappedKey( final String key ) {
		// An unknown key is passed through unchanged, so a caller cannot tell a miss from a key
		// that is already internal.
		if (publicAPItoInternalKey.containsKey(key))
			return publicAPItoInternalKey.get(key);
		return key;
	}
	
	/**
	 * Test if the passed key is a known internal key
	 * 
	 * @param key - the internal key name
	 * @return true if the key is valid or false if it is not valid
	 */
	public static boolean isInternalKey( final String key ) {
		// Only internal names count; a public name such as "app_id" returns false.
		return internalKeytoFriendlyKey.containsKey(key);
	}
}
