package com.pelrara.sync.admin.dto;

/**
 * An approved application of an organization, as stored (ApprovedApps documents or table).
 * ApplicationAPI exposes the same values under the REST names. All values are strings, as read
 * from the store.
 */
public class Application {

	/**
	 * Every field starts null, and the setters accept null, so a value missing from the store
	 * stays null here.
	 */
	private String appId;
	/**
	 * "0" Android, "1" Apple (AdminConstants.APP_DBTYPE_*).
	 */
	private String osType;
	private String name;
	private String signature;
	private String appState;
	private String version;
	/**
	 * Whether the version is checked (REST name required_version_checking).
	 */
	private String versionState;

	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getOsType() {
		return osType;
	}
	/**
	 * The value is not checked against "0" or "1". Readers must handle any other string and null.
	 */
	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getAppState() {
		return appState;
	}
	public void setAppState(String appState) {
		this.appState = appState;
	}

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersionState() {
		return versionState;
	}
	public void setVersionState(String versionState) {
		this.versionState = versionState;
	}
}
