package com.pelrara.sync.caf;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.ExtRoutine.IBM.CAFExtraStatistics;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.Util.CompanionDevice;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.caf.devcap.DevCapCollection;
import com.pelrara.sync.caf.devcap.DeviceCapabilitiesWrapper;
import com.pelrara.sync.caf.devcap.DevicesCollection;
import com.pelrara.sync.caf.filters.ApprovedAppAttachmentFilter;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.caf.util.SyncURIMapping;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.ChangeHistoryInsert;
import com.pelrara.sync.dca.DominoChangeTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CompanionUrlBuilder;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Version;

import java.io.Serializable;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Keeps track of the information retrieved for a device and its back ends
 * in one place: back end tokens, user and device preferences and device
 * capabilities.
 */
public class CAFSession {
	protected class CafTokenBagEntry implements Serializable {
		private static final long serialVersionUID = 7493839865935772925L;
		public Credential credential;
		public CAFToken token;

		public CafTokenBagEntry(Credential cred, CAFToken tok) {
			this.credential = cred;
			this.token = tok;
		}
	}

	public CAFExtraStatistics stats = null;

	private String sessionId;

	/**
	 * Copies tokens from another session only for URIs this session does not hold yet; existing
	 * entries are never overwritten.
	 */
	public void addNewTokens(CAFSession tokenbag) {
		if (tokenbag == null)
			return;
		Iterator<URI> uris = tokenbag.getURIs();
		URI uri;
		CAFToken token;
		Credential cred;
		while (uris.hasNext()) {
			uri = uris.next();
			if (!m_tokenTable.containsKey(uri)) {
				token = new CAFToken();
				cred = new Credential();
				// getToken also matches by path, so a URI can be skipped here if the other session
				// has no usable entry.
				if (tokenbag.getToken(uri, token, cred))
					this.addToken(uri, token, cred);
			}
		}
	}// addNewTokens

	public final void addToken(URI uri, CAFToken token, Credential cred) {
		m_tokenTable.put(BackEndRegistry.getFullHostNameURI(uri), new CafTokenBagEntry(cred, token));
	}

	public CAFSession() {
		this.m_uriMap = new Hashtable<String, URI>(8);
		this.m_userPrefs = new Hashtable<String, Object>(8);
		this.m_devicePrefs = new HashMap<String, Map<String, Object>>();
		this.m_tokenTable = new Hashtable<URI, CAFSession.CafTokenBagEntry>(8);

		this.deviceId = "";
		this.m_deviceIP = "";
		this.m_userAgent = "";
		this.m_mapID = null;
		this.m_startingSyncTime = new Timestamp(0L);
		this.m_deviceType = new DeviceType(0);
		this.stats = new CAFExtraStatistics();
		this.m_syncOriginAction = "";
		// set default locale
		this.m_locale = SyncLocale.getDefault();
		this.m_externalServerURL = null;
	}

	public Credential getBaseCredentials() {
		return this.m_baseCredential;
	}

	private Credential m_baseCredential = null;// credentials used for inital
												// session

	public Timestamp getSyncTime() {
		return m_syncTime;
	}

	public void setSyncTime(Timestamp newsynctime) {
		m_syncTime = newsynctime;
	}

	public Timestamp getStartingSyncTime() {
		return m_startingSyncTime;
	}

	public void setStartingSyncTime(Timestamp newsynctime) {
		m_startingSyncTime = newsynctime;
	}

	public String getUserAgent() {
		return m_userAgent;
	}

	public void setUserAgent(String newsynctime) {
		m_userAgent = newsynctime;
	}

	public String getDeviceIP() {
		return m_deviceIP;
	}

	public void setDeviceIP(String newsynctime) {
		m_deviceIP = newsynctime;
	}

	public Credential getCredential(URI uri) {
		Credential cred;
		CAFToken token;

		token = new CAFToken();
		cred = new Credential();
		if (this.getToken(uri, token, cred))
			return cred;
		else
			return null;
	}

	public CAFToken getCAFToken(URI uri) {
		CAFToken token;
		Credential cred;

		token = new CAFToken();
		cred = new Credential();
		if (this.getToken(uri, token, cred))
			return token;
		else
			return null;
	}

	/**
	 * Fills the caller's token and credential by copy and returns whether an entry was found; the
	 * caller's objects are untouched on false.
	 */
	public boolean getToken(URI uri, CAFToken token, Credential cred) {
		URI temp;
		// Keys are stored in full host name form by addToken, so the lookup must normalise the
		// same way.
		uri = BackEndRegistry.getFullHostNameURI(uri);
		CafTokenBagEntry be = m_tokenTable.get(uri);
		if (be == null) {
			// Without an exact match, URI.findInPath searches the table for an entry along the
			// path of the requested URI.
			temp = URI.findInPath(uri, m_tokenTable);
			if (temp == null)
				return false;
			else
				be = m_tokenTable.get(temp);
		}
		if (be != null) {
			be.token.copy(token);
			be.credential.copy(cred);
			return true;
		} else
			return false;
	}// getToken

	public Map<String, URI> getURIMapping() {
		return m_uriMap;
	}

	public Iterator<URI> getURIs() {
		return m_tokenTable.keySet().iterator();
	}

	public void removeAllTokens(CAFSessionToken session) {
		if (m_cminst == null)
			m_cminst = new ContentManager();

		m_cminst.endAllSessions(session);
	}// removeAllTokens

	/**
	 * The URI is removed as given, without the host name normalisation that addToken applies, so a
	 * short host name form may not match the stored key.
	 */
	public void removeToken(URI uri) {
		m_tokenTable.remove(uri);
	}// removeToken

	/**
	 * sets the base credentials for this class
	 * 
	 * @param cred
	 *            the credentials to set
	 */
	private void setBaseCredentials(Credential cred) {
		this.m_baseCredential = cred;
	}// setBaseCredentials

	/**
	 * Appends the given preferences to the user preferences of this session.
	 * 
	 * @param userPrefs
	 *            the preferences to add
	 */

	private void appendToUserPrefs(Map<String, Object> userPrefs) {
		// If no map exists yet, the given map itself becomes the preference map; otherwise its
		// entries overwrite existing keys.
		if (this.m_userPrefs == null)
			this.m_userPrefs = userPrefs;
		else if (userPrefs != null)
			this.m_userPrefs.putAll(userPrefs);
	}

	/**
	 * gets all the user preferences for this session
	 * 
	 * @return all preferences for this session
	 */
	public Map<String, Object> getUserPrefs() {
		return m_userPrefs;
	}// getUserPrefs

	public long getAccountID() {
		// The account ID may be stored as a String or a Long; anything else yields 0. A
		// non-numeric String throws NumberFormatException.
		Object backendObj = this.m_userPrefs.get("_userAccountID");
		if (backendObj instanceof String) {
			return (Long.parseLong((String) backendObj));
		} else if (backendObj instanceof Long) {
			return (((Long) backendObj).longValue());
		} else
			return 0;
	}

	/**
	 * This is used as a convenience function for looking up preferences by key.
	 * Useful for keys that contains only character data and not for such keys
	 * as, _timeZone and other preferences that are not character data.
	 * 
	 * @param key
	 *            A preference keyword
	 * @return a preference
	 */
	public final String getUserPreference(String key) {
		if (m_userPrefs != null) {
			// Throws ClassCastException if the stored value is not a String, e.g. the TimeZone
			// under "!TimezoneID".
			return (String) this.m_userPrefs.get(key);
		} else {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.caf", "CAFSession", "getUserPreference", 640, 0, "m_Prefs == null, Trying to access key " + key); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}

	/**
	 * Convenience method for retrieving user preferences that are Timestamps
	 * 
	 * @param key
	 *            the preference key to retrieve
	 * @return the Timestamp accosiated with the key or null if an error occurs
	 */
	public Timestamp getUserPreferenceAsTimestamp(String key) {
		if (m_userPrefs != null) {
			Object tsObj = this.m_userPrefs.get(key);
			if (tsObj instanceof Timestamp) {
				return (Timestamp) tsObj;
			} else if (tsObj instanceof String) {
				String ts_str = (String) tsObj;
				// Strings of 10 characters or fewer, such as a bare date, are ignored and give
				// null; longer ones must be in Timestamp.valueOf form.
				if (ts_str.length() > 10) {
					try {
						return (Timestamp.valueOf((String) tsObj));
					} catch (IllegalArgumentException ex) {
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.caf", "CAFSession", "getUserPreferenceAsTimestamp", 674, 0, ex); //$NON-NLS-1$ //$NON-NLS-2$
						return null;
					}
				}
			}
		} else {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.caf", "CAFSession", "getUserPreferenceAsTimestamp", 682, 0, "m_prefs==null, Trying to acces key " + key); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}// getUserPreferenceAsTimestamp

	/**
	 * This is used as a convenience function for adding preferences by key.
	 * 
	 * @param key
	 *            A preference keyword
	 * @param value
	 *            the object to put in the map
	 */
	public void setUserPreference(String key, Object value) {
		m_userPrefs.put(key, value);
	}

	/**
	 * <code>createAttachmentObject</code> creates the AttachmentsFilter object
	 * for this session. Errors are logged and leave the filter null.
	 */
	private void createAttachmentObject(NTSPreferences preferences, int AdminMaxAttachmentSize) {
		Map<String, Object> userPrefs = preferences.getUserPreference();
		Map<String, Object> devicePrefs = preferences.getDevicePreference(deviceId);

		try {
			if (userPrefs != null) {
				String policyMaxAttSize = (String) userPrefs.get("_adminMaxAttSize");
				// The caller's limit applies unless the user policy has a parsable
				// "_adminMaxAttSize"; an unparsable value keeps the caller's limit.
				int adminMaxAttach = AdminMaxAttachmentSize;
				if (null != policyMaxAttSize) {
					try {
						adminMaxAttach = Integer.parseInt(policyMaxAttSize);
					} catch (NumberFormatException numEx) {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "createAttachmentObject", 733, 0, "Unable to convert policyMaxAttSize=" + policyMaxAttSize + " to an integer", numEx); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				String cafFilter = null;
				if (devicePrefs != null) {
					String disableAttachments = (String) devicePrefs.get(DevProfileConstants.NoAttachments[0]);
					String approvedAppsSupported = (String) devicePrefs.get(DevProfileConstants.DeviceSupportsApprovedApps[0]);
					// A device profile that disables attachments, or a device reporting no
					// approved-app support, forces the limit to 0; a missing value leaves the
					// limit as is.
					if ("1".equals(disableAttachments)) {
						// attachments are disabled in the device profile
						adminMaxAttach = 0;
					} else if ("0".equals(approvedAppsSupported)) {
						// approved apps are not supported on the device, so
						// attachments are disabled
						adminMaxAttach = 0;
					}

					cafFilter = (String) devicePrefs.get("!sync_SyncFilterCaf");
				}
				m_attachmentFilters = new AttachmentsFilter(cafFilter, adminMaxAttach);
			} else {
				// Without user preferences no filter exists, and getAttachmentFilterSize and
				// getAttachmentMaxSize then return 0.
				m_attachmentFilters = null;// there are still no global
											// attachment filters
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.caf", "CAFSession", "createAttachmentObject", 761, 0, e); //$NON-NLS-1$ //$NON-NLS-2$
			m_attachmentFilters = null;
		}

		// if we couldn't parse the filters, log it as an error
		if (m_attachmentFilters == null) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.caf", "CAFSession", "createAttachmentObject", 769, 0, "there was an error parsing or reading this caf filters object: " + userPrefs); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * This method retrieves the AttachmentsFilter object for this session.
	 * 
	 * @return the AttachmentsFilter associated with this session
	 * 
	 */
	public AttachmentsFilter getAttachmentsFilterObject() {
		return m_attachmentFilters;
	}// getAttachmentsFilterObject

	public long getAttachmentFilterSize() {
		long filterSize = 0;
		if (m_attachmentFilters != null && m_attachmentFilters.getAttachments()) {
			filterSize = m_attachmentFilters.getMaxSize(this.getTssDeviceType());
		}
		return filterSize;
	}

	public long getAttachmentMaxSize() {
		return (m_attachmentFilters != null) ? m_attachmentFilters.getAdminMaxSize() : 0;
	}

	public void setDeviceMaxObjectSize(long maxObj) {
		m_deviceMaxObjectSize = maxObj;
	}

	public long getDeviceMaxObjectSize() {
		return m_deviceMaxObjectSize;
	}

	/**
	 * Order matters: user preferences are appended before setUriMapping so back end properties it
	 * adds extend them, and the attachment filter is built before m_devicePrefs is set but reads
	 * device preferences straight from the preferences object.
	 */
	public CAFSession(Credential cred, CAFSessionToken session, NTSPreferences preferences, int AdminMaxAttachmentSize, String _deviceId) throws CAFBackEndsException {
		this();

		// set the sessionId for this session
		this.sessionId = session.toString();
		setDeviceId(_deviceId);

		// set the user preferences from the API call
		appendToUserPrefs(preferences.getUserPreference());

		// init the uri Map and obtain additional tokens that are required for
		// any account migrated users
		setUriMapping(preferences.getUriMapping(), cred);

		// Set base credentail
		setBaseCredentials(cred);

		// init the attachment filters object
		createAttachmentObject(preferences, AdminMaxAttachmentSize);

		// set the device preferences from the API call
		m_devicePrefs = (preferences.getDevicePreferences());
		// derive the locale from the preferred language of the device
		String language = getDevicePreference("_preferLang");
		if (language != null) {
			m_locale = SyncLocale.getLocaleFromString(language);
			if (null == m_locale)
				m_locale = SyncLocale.getDefault();
		} else {
			m_locale = SyncLocale.getDefault();
		}
		// These repeat the defaults from the no-argument constructor.
		m_externalServerURL = null;
		m_deviceIP = "";
		m_userAgent = "";
		m_startingSyncTime = new Timestamp(0L);
		m_mapID = null;
		this.stats = new CAFExtraStatistics();
		m_syncOriginAction = "";
	}// CAFSession

	private void setUriMapping(Map<String, SyncURIMapping> preferences, Credential cred) throws CAFBackEndsException {
		URI fquri = null;
		URI entryURI = null;
		ArrayList<URI> authedURIs = new ArrayList<URI>(5);
		SyncURIMapping foldermapping;
		ValidateDBInfo validateInfo;
		Map<URI, URI> lookedUpURIs = new HashMap<URI, URI>();
		CAFToken caftoken;
		Status stat;
		// Rebuilding the mapping starts from empty, so folders missing from the new preferences
		// are no longer mapped.
		m_uriMap.clear();

		// The ContentManager is static and created lazily, so it is shared by all sessions.
		if (m_cminst == null)
			m_cminst = new ContentManager();

		StringBuilder sb = null;
		if (XLog.isLoggable(XLog.FINEST))
			sb = new StringBuilder(512);

		for (Iterator<String> keys = (preferences.keySet()).iterator(); keys.hasNext();) {
			String foldername = keys.next();
			foldermapping = preferences.get(foldername);
			fquri = foldermapping.getFullyQualifiedURI();
			entryURI = fquri;
			// Each distinct fully qualified back end is authenticated only once per call, even
			// when several folders map to it.
			if (!authedURIs.contains(fquri)) {
				caftoken = new CAFToken();
				// Authenticates against the back end and fills caftoken; a null result means the
				// lookup itself failed.
				validateInfo = m_cminst.getDBInformation(fquri, cred, caftoken, this);

				if (validateInfo != null) {
					// A null status means success; any non-null status is treated as an error.
					if (validateInfo.getStatus() == null) {
						addToken(fquri, caftoken, cred);
						appendToUserPrefs(validateInfo.getProperties());

						// if looked up server returned is not null, then use
						// that else, use the given server name.
						if (validateInfo.getMailboxServer() != null) {
							// The looked-up mailbox server is remembered so later folders sharing
							// this back end can reuse it without another lookup.
							if (foldermapping.getDoLookup()) {
								lookedUpURIs.put(fquri, validateInfo.getMailboxServer());
							}

							// The mailbox server replaces the configured URI when lookup is
							// requested or when the back end says to use it, and the same token is
							// stored under it too.
							if (foldermapping.getDoLookup() || validateInfo.getUseMailboxServer()) {
								entryURI = validateInfo.getMailboxServer();
								addToken(entryURI, caftoken, cred);
							}
						} else {
							if (foldermapping.getDoLookup()) {
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "setUriMapping", 977, 0, "Look-up Server was returned as null, defaulting to user configured server" + fquri); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
					} else {
						stat = validateInfo.getStatus();
						// Only error codes 30, 31, 6, 7, 8 and 23 abort the session; any other
						// non-null status falls through and the folder is still mapped to the
						// configured URI without a stored token.
						if (stat.getErrorCode() == 30) {
							throw new CAFBackEndsException("Lookup on configured back end failed!", entryURI);//$NON-NLS-1$
						} else if ((stat.getErrorCode() == 31 || stat.getErrorCode() == 6) || stat.getErrorCode() == 8 || stat.getErrorCode() == 7) {
							throw new CAFBackEndsException("Incorrect Back End Credentials", entryURI);//$NON-NLS-1$
						} else if (stat.getErrorCode() == 23) {
							throw new CAFBackEndsException("Unable to connect to back end", entryURI);//$NON-NLS-1$
						}
					}
				} else {
					throw new CAFBackEndsException("Lookup on configured back end failed!", entryURI);//$NON-NLS-1$
				}
				authedURIs.add(fquri);
			} else {
				// For an already authenticated back end only the lookup result is reused; a
				// getUseMailboxServer redirect from the first pass is not applied here.
				// lookedUpURIs holds the lookup result per back end, so only this one's is used.
				URI lookedUpURI = lookedUpURIs.get(fquri);
				if (foldermapping.getDoLookup() && lookedUpURI != null) {
					entryURI = lookedUpURI;
				}
			}
			if (null != sb) {
				sb.append("Placing ").append(foldername).append(" with ").append(entryURI).append(' ');//$NON-NLS-1$ //$NON-NLS-2$
			}
			m_uriMap.put(foldername, entryURI);
		}

		if (null != sb && sb.length() > 0) {
			// Drops the trailing space added after the last entry.
			sb.setLength(sb.length() - 1);
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "setUriMapping", 1033, 0, sb.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}// setUriMapping

	public String getDeviceId() {
		return this.deviceId;
	}

	public DeviceID getTssDeviceId() {
		return this.tssSession.getDeviceID();
	}

	private void setDeviceId(String devId) {
		deviceId = devId;
	}

	public String getUserId() {
		if (m_baseCredential != null)
			return this.m_baseCredential.getUsername();
		else
			return null;
	}

	public String getMapID() {
		return m_mapID;
	}

	public void setMapID(String mapID) {
		m_mapID = mapID;
	}

	/**
	 * Returns a string representation of this session.
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder(128);
		buffer.append("CAFSESSION: {User: ").append(this.getUserId());//$NON-NLS-1$
		buffer.append(", Device: ").append(this.getDeviceId());//$NON-NLS-1$
		buffer.append(", SessionId: ").append(this.getSessionId());//$NON-NLS-1$
		buffer.append(", User Preferences: ").append(this.m_userPrefs);//$NON-NLS-1$

		// synchronize the device preferences cache as it could be cleared by
		// another thread
		buffer.append(", Device Preferences: ");//$NON-NLS-1$
		if (null == m_devicePrefs) {
			buffer.append("null");//$NON-NLS-1$
		} else {
			// Device preferences are locked while being rendered, matching getDevicePreferences.
			synchronized (m_devicePrefs) {
				buffer.append(m_devicePrefs);
			}
		}
		buffer.append(", Databases: ").append(this.m_uriMap);//$NON-NLS-1$
		buffer.append(", User Timezone: ").append(this.getTimeZone().getDisplayName());//$NON-NLS-1$
		buffer.append('}');
		return (buffer.toString());
	}

	/**
	 * @return the user's time zone, or the default time zone if none is set
	 */
	public TimeZone getTimeZone() {
		// The time zone preference is stored as a TimeZone object, not a string.
		TimeZone timeZone = (TimeZone) m_userPrefs.get("!TimezoneID");
		if (timeZone == null)
			timeZone = TimeZone.getDefault();
		return (timeZone);
	}

	public Map<String, Object> getDeviceInformation() {
		return deviceInformation;
	}

	public void setDeviceInformation(Map<String, Object> devInfo) {
		deviceInformation = devInfo;
	}

	public DeviceType getTssDeviceType() {
		return m_deviceType;
	}

	public void setTssDeviceType(DeviceType devType) {
		m_deviceType = devType;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Two sessions are equal only when their session IDs are equal; a session without an ID equals
	 * nothing, not even itself.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CAFSession) {
			if (((CAFSession) obj).getSessionId() == null)
				return false;
			return ((CAFSession) obj).getSessionId().equals(getSessionId());
		}
		return false;
	}// equals

	public int hashCode() {
		return getSessionId() == null ? 0 : getSessionId().hashCode();
	}// hashCode

	public Locale getLocale() {
		return m_locale;
	}

	/**
	 * @param locale
	 */
	public void setLocale(Locale locale) {
		m_locale = locale;
	}

	public String getExternalServerURL() {
		return m_externalServerURL;
	}

	/**
	 * @param externalServerURL
	 */
	public void setExternalServerURL(String externalServerURL) {
		m_externalServerURL = externalServerURL;
	}

	/**
	 * Sets the action that initiated this sync.
	 * 
	 * @param originAction
	 */
	public void setSyncOriginAction(String originAction) {
		m_syncOriginAction = originAction;
	}

	public String getSyncOriginAction() {
		return m_syncOriginAction;
	}

	/**
	 * Sets the usage params that initiated this sync.
	 * 
	 * @param syncUsageParams
	 */
	public void setSyncUsageParams(String syncUsageParams) {
		m_syncUsageParams = syncUsageParams;
	}

	public String getSyncUsageParams() {
		return m_syncUsageParams;
	}

	/**
	 * Tries to determine if the device supports HTML email using the Device
	 * Info(CTCAPS). The result is cached once device information is
	 * available; without device information it returns false.
	 * 
	 * @return true if the device should receive HTML email otherwise false
	 */
	public boolean supportsHtmlEmail() {
		// first we calculate m_supportsHtmlEmail if it is null and if we can
		if ((m_supportsHtmlEmail == null) && (deviceInformation != null)) {
			// check if HTML support is disabled for us completely and only
			// bother to do the rest of we support HTML
			if (Configuration.NTS_SUPPORT_HTML_EMAIL.getBoolean()) {
				Map ctcap = ((Map) deviceInformation.get("CTCap"));
				if (null != ctcap) {
					// we purposely do this step by step, in case any of the
					// items don't exist
					Map emailCaps = (Map) ctcap.get("message/rfc822");
					if (null != emailCaps) {
						Map contentType = (Map) emailCaps.get("Content-Type");
						if (null != contentType) {
							// text/html may appear directly as a key, as a ValEnum entry, or as a
							// ParamName key; any of them counts as support.
							if (contentType.containsKey("text/html")) {
								// some devices define val and no ValEnum
								m_supportsHtmlEmail = Boolean.valueOf(Boolean.TRUE);
							} else {
								Set valenum = (Set) contentType.get("ValEnum");
								if (null == valenum) {
									// some devices define valtenum and no val
									// params
									Map paramNames = (Map) contentType.get("ParamName");
									m_supportsHtmlEmail = Boolean.valueOf(null != paramNames && paramNames.containsKey("text/html"));
								} else {
									// A ValEnum without text/html leaves the value null here, and
									// it then becomes false below.
									if (valenum.contains("text/html")) {
										// this could be a device that supports
										// text/html or not
										// generally, in CTCaps they would call
										// this out in the valenum list
										m_supportsHtmlEmail = Boolean.valueOf(Boolean.TRUE);
									}
								}
							}
						}
					}
				}
			}

			// now that we checked and maybe set it above, we can ensure
			// m_supportHtmlEmail is never null
			if (null == m_supportsHtmlEmail) {
				m_supportsHtmlEmail = Boolean.valueOf(Boolean.FALSE);
			}
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "supportsHtmlEmail", 1363, 0, "m_supportsHtmlEmail was calculated as " + m_supportsHtmlEmail + " from device information");
		} else {
			if ((deviceInformation == null) && XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "supportsHtmlEmail", 1367, 0, "m_supportsHtmlEmail could not be calculated because there is no device information, so defaulting to false until device information is available");
			}
		}
		return (null != m_supportsHtmlEmail) ? m_supportsHtmlEmail.booleanValue() : false;
	}

	/**
	 * Looks at the device info supplied to see if the device supports receiving
	 * notices using a comment/html Content-Type.
	 * 
	 * @return true if it supports it otherwise false.
	 */
	public boolean supportsCommentHtml() {
		// Same lookup as supportsHtmlEmail, but for comment/html, and gated on the same HTML email
		// setting.
		if ((m_supportsCommentHtml == null) && (deviceInformation != null)) {
			// check if HTML support is disabled for us completely and only
			// bother to do the rest of we support HTML
			if (Configuration.NTS_SUPPORT_HTML_EMAIL.getBoolean()) {
				Map ctcap = ((Map) deviceInformation.get("CTCap"));
				if (ctcap != null) {
					// we purposely do this step by step, in case any of the
					// items don't exist
					Map emailCaps = (Map) ctcap.get("message/rfc822");
					if (emailCaps != null) {
						Map contentType = (Map) emailCaps.get("Content-Type");
						if (contentType != null) {
							if (contentType.containsKey("comment/html")) {
								// some devices define val and no ValEnum
								m_supportsCommentHtml = Boolean.valueOf(Boolean.TRUE);
							} else {
								Set valenum = (Set) contentType.get("ValEnum");
								if (valenum == null) {
									// some devices define valtenum and no val
									// params
									Map paramNames = (Map) contentType.get("ParamName");
									m_supportsCommentHtml = Boolean.valueOf(paramNames != null && paramNames.containsKey("comment/html"));
								} else {
									if (valenum.contains("comment/html")) {
										m_supportsCommentHtml = Boolean.valueOf(Boolean.TRUE);
									}
								}
							}
						}
					}
				}
			}

			// now that we checked and maybe set it above, we can ensure
			// m_supportCommentHtml is never null
			if (m_supportsCommentHtml == null) {
				m_supportsCommentHtml = Boolean.valueOf(Boolean.FALSE);
			}
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "supportsCommentHtml", 1430, 0, "m_supportsCommentHtml was calculated as " + m_supportsCommentHtml + " from device information");
		} else {
			if ((deviceInformation == null) && XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "supportsCommentHtml", 1434, 0, "m_supportsCommentHtml could not be calculated because there is no device information, so defaulting to false until device information is available");
			}
		}
		return m_supportsCommentHtml != null ? m_supportsCommentHtml.booleanValue() : false;
	}// supportsCommentHtml

	public String getHtmlBodyType() {
		return m_htmlEmailType;
	}

	public boolean supportsKeepPrivateEmail() {
		if (m_supportsKeepPrivateEmail == null) {
			// Only SyncML devices with device information are checked via CTCap; all others ask
			// CompanionDevice, which uses the user agent.
			if (m_protocolType == ActionConstants.SyncProtocol.SYNCML && deviceInformation != null) {
				Map ctcap = ((Map) deviceInformation.get("CTCap"));
				if (ctcap != null) {
					Map emailCaps = (Map) ctcap.get("message/rfc822");
					if (emailCaps != null) {
						Map keepPrivate = (Map) emailCaps.get("X-IBM-KEEPPRIVATE");
						if (keepPrivate != null) { // device support keep
													// private
							m_supportsKeepPrivateEmail = Boolean.valueOf(Boolean.TRUE);
						}
					}
				}
				if (m_supportsKeepPrivateEmail == null) {
					m_supportsKeepPrivateEmail = Boolean.valueOf(Boolean.FALSE);
				}
			} else { // otherwise ask the companion device settings
				m_supportsKeepPrivateEmail = Boolean.valueOf(CompanionDevice.supportsKeepPrivateMail(m_deviceType, m_userAgent));
			}

			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.caf", "CAFSession", "supportsKeepPrivateEmail", 1487, 0, m_supportsKeepPrivateEmail);
		}
		return m_supportsKeepPrivateEmail != null ? m_supportsKeepPrivateEmail.booleanValue() : false;
	}

	public boolean supportsEncryptedEmail() {
		// first we calculate m_supportsEncryptedEmail if it is null and if we
		// can
		if ((m_supportsEncryptedEmail == null) && (deviceInformation != null)) {
			// only check the device if encryption is enabled
			if (Configuration.NTS_ENCRYPTION_ENABLED.getBoolean()) {
				Map ctcap = ((Map) deviceInformation.get("CTCap"));
				if (ctcap != null) {
					// we purposely do this step by step, in case any of the
					// items don't exist
					Map emailCaps = (Map) ctcap.get("message/rfc822");
					if (emailCaps != null) {
						Map encrypted = (Map) emailCaps.get("X-IBM-ENCRYPTED");
						if (encrypted != null) {
							m_supportsEncryptedEmail = Boolean.valueOf(Boolean.TRUE);
						}
					}
				}
			}

			// now that we checked and maybe set it above, we can ensure
			// m_supportEncryptedEmail is never null
			if (m_supportsEncryptedEmail == null) {
				m_supportsEncryptedEmail = Boolean.valueOf(Boolean.FALSE);
			}
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "supportsEncryptedEmail", 1535, 0, "m_supportsEncryptedEmail was calculated as " + m_supportsEncryptedEmail + " from device information");
		} else {
			if (null == deviceInformation && XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "supportsEncryptedEmail", 1540, 0, "m_supportsEncryptedEmail could not be calculated because there is no device information, so defaulting to false until device information is available");
			}
		}
		return null != m_supportsEncryptedEmail ? m_supportsEncryptedEmail.booleanValue() : false;
	}

	/**
	 * Determines S/MIME support from the device type and the gatekeeper; there
	 * are no CTCAPs for it.
	 * 
	 * @return true if the device supports S/MIME
	 */
	public boolean supportsDeviceSMIME() {
		if (m_supportsDeviceSMIME == null) {
			// Computed once and cached, so a later gatekeeper change has no effect on this
			// session.
			m_supportsDeviceSMIME = Boolean.valueOf(m_deviceType.isDeviceThatSupportsSMIME() && Gatekeeper.SMIME.isFeatureEnabled(getUserId()));
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.caf", "CAFSession", "supportsDeviceSMIME", 1553, 0, m_supportsDeviceSMIME);
		}
		return m_supportsDeviceSMIME.booleanValue();
	}

	/**
	 * Allows a handler to set HTML email support for the user session thereby
	 * allowing data sync or some such to determine HTML email support for a
	 * device that doesn't provide it via other means.
	 * 
	 * @param htmlSupported
	 */
	public void setHtmlSupport(boolean htmlSupported) {
		// The configured HTML email switch overrides the handler's value.
		if (Configuration.NTS_SUPPORT_HTML_EMAIL.getBoolean()) {
			m_supportsHtmlEmail = Boolean.valueOf(htmlSupported);
		} else {
			m_supportsHtmlEmail = Boolean.valueOf(Boolean.FALSE);
		}
	}

	/**
	 * Used to set the type of body content the device wants.
	 * 
	 * @param bodyType
	 *            the body type
	 */
	public void setHtmlBodyType(String bodyType) {
		m_htmlEmailType = bodyType;
	}

	/**
	 * Allows a handler to set HTML Notice support for the user session thereby
	 * allowing data sync or some such to determine HTML Notice support for a
	 * device that doesn't provide it via other means.
	 * 
	 * @param htmlSupported
	 */
	public void setHtmlNoticeSupport(boolean htmlSupported) {
		m_supportsCommentHtml = Boolean.valueOf(htmlSupported);
	}

	/**
	 * Allows a handler to set Encrypted email support for the user session
	 * thereby allowing data sync or some such to determine Encryption support
	 * for a device that doesn't provide it via other means.
	 * 
	 * @param encryptionSupported
	 */
	public void setEncryptionSupport(boolean encryptionSupported) {
		// The encryption setting overrides the handler's value.
		if (Configuration.NTS_ENCRYPTION_ENABLED.getBoolean()) {
			m_supportsEncryptedEmail = Boolean.valueOf(encryptionSupported);
		} else {
			m_supportsEncryptedEmail = Boolean.valueOf(Boolean.FALSE);
		}
	}

	/**
	 * @return the m_protocolType
	 */
	public ActionConstants.SyncProtocol getProtocolType() {
		return m_protocolType;
	}

	/**
	 * Set the protocol type of the incoming device.
	 * 
	 * @param protocol
	 *            one of the supported protocols
	 */
	public void setProtocolType(ActionConstants.SyncProtocol protocol) {
		m_protocolType = protocol;
	}

	public String getProtocolVersion() {
		return m_protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) {
		// A null or empty version falls back to "1.2".
		if ((protocolVersion == null) || protocolVersion.isEmpty()) {
			m_protocolVersion = "1.2";//$NON-NLS-1$
		} else {
			m_protocolVersion = protocolVersion;
		}
	}

	/**
	 * Looks through the device information set on this session to see if it is
	 * a WM5 PocketPC device.
	 * 
	 * @return true if this is a WM5 phone
	 */
	public boolean isWM5Device() {
		if (deviceInformation == null) {
			// without device information, assume it is not a WM5 device
			return false;
		} else {
			String deviceType = (String) deviceInformation.get("FwV");
			// A device with information but no "FwV" entry is treated as WM5.
			return (null == deviceType) || deviceType.indexOf("PocketPC/5") >= 0;//$NON-NLS-1$
		}
	}

	public int getTruncateBodySize(int defaultValue) {
		String truncateSize = getDevicePreference("!sync_SyncTruncateEMail");
		// A missing, empty or non-integer truncation preference yields defaultValue.
		if ((truncateSize != null) && !truncateSize.isEmpty()) {
			try {
				return (Integer.parseInt(truncateSize));
			} catch (NumberFormatException e) {
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.caf", "CAFSession", "getTruncateBodySize", 1655, 0, "FIELD_DEVICE_TRUNCATE_EMAIL value must be an integer.", e); //$NON-NLS-1$ //$NON-NLS-2$
				return (defaultValue);
			}
		} else {
			return (defaultValue);
		}
	}

	/**
	 * Returns true if a EAS device supports to be informed of encryption
	 * failures due to recipient's missing keys.
	 * 
	 * @return boolean
	 */
	public boolean supportsRealtimeEncryptionResponseCode() {
		// Cached only once both device type and user agent are known; until then false is returned
		// without caching.
		if ((m_supportsRealtimeEncryptionResponseCode == null) && (m_deviceType != null) && (m_userAgent != null)) {
			m_supportsRealtimeEncryptionResponseCode = Boolean.valueOf(CompanionDevice.supportsSendMailResponseCodes(m_deviceType, m_userAgent));
		}

		return (null != m_supportsRealtimeEncryptionResponseCode) ? m_supportsRealtimeEncryptionResponseCode.booleanValue() : false;
	}// supportsRealTimeEncryptionResponseCode

	private int firstRuns;

	public void setFirstRuns(int fRuns) {
		this.firstRuns = fRuns;
	}

	public int getFirstRuns() {
		return this.firstRuns;
	}

	/**
	 * Checks if a device supports the new smart reply / forward. Currently all
	 * Windows Phone devices support it.
	 * 
	 * @return true if it supports
	 */
	public boolean supportsSmartReplyForward() {
		boolean retVal = false;
		if (m_deviceType.isWPDevice()) {
			retVal = true;
		}
		return retVal;
	}

	private boolean deviceHasEmailTrashSupport() {
		// if no device info just assume that the device supports trash
		if (deviceInformation == null) {
			return true;
		}

		// must have '"Email Trash Support"' as a property in CTCAPs email node
		if (m_supportsTrashSync == null) {
			Map ctcap = ((Map) deviceInformation.get("CTCap"));
			if (ctcap != null) {
				Map emailCaps = (Map) ctcap.get("message/rfc822");
				if (emailCaps != null) {
					Map trashSupport = (Map) emailCaps.get("Email Trash Support");
					if (trashSupport != null) {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "deviceHasEmailTrashSupport", 1737, 0, this.deviceId + " has 'Email Trash Support' property"); //$NON-NLS-1$ //$NON-NLS-2$
						m_supportsTrashSync = Boolean.valueOf(true);
					} else if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "deviceHasEmailTrashSupport", 1743, 0, this.deviceId + " does not support trash"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}// end if

		if (m_supportsTrashSync == null) {
			m_supportsTrashSync = Boolean.valueOf(false);
		}

		// The Boolean is auto-unboxed; it is never null at this point.
		return m_supportsTrashSync;
	}

	/**
	 * Returns whether the device supports sync of trashed mail. Always returns
	 * false if the feature is not enabled for the user by the gatekeeper.
	 * 
	 * @return True if the user and device support trash.
	 */
	public boolean supportsTrashSync() {
		if (!Gatekeeper.TRASH_SYNC.isFeatureEnabled(getUserId())) {
			return false;
		}

		// ActiveSync devices always support trash sync once the gatekeeper allows it; only SyncML
		// devices other than WM and Symbian are checked against CTCap.
		if (m_deviceType.isActiveSyncDevice()) {
			return true;
		} else if (m_deviceType.isSyncMLDeviceNotWMAndNotSymbian()) {
			return deviceHasEmailTrashSupport();
		} else {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "supportsTrashSync", 1781, 0, "returning false for unsupported device type: " + m_deviceType); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Default to false for unsupported DeviceTypes.
		return false;
	}

	public String getTrashUNID() {
		return m_trashUNID;
	}

	public void setTrashUNID(String unid) {
		m_trashUNID = unid;
	}

	private boolean deviceHasCalendarGhostSupport() {
		// if no device info just assume that the device supports our
		// intentional ghost header
		if (deviceInformation == null) {
			return true;
		}

		// must have '"X-IBM-GHOSTED"' as a property in CTCAPs calendar node
		if (m_supportsCalendarGhosting == null) {
			Map ctcapToUse = null;
			Map ctcap = ((Map) deviceInformation.get("CTCap"));
			if (ctcap != null) {
				// The ghosting property is looked for first under "ical/rfc2445", then under
				// "text/calendar".
				ctcapToUse = (Map) ctcap.get("ical/rfc2445");
				if (ctcapToUse != null && ctcapToUse.containsKey("X-IBM-GHOSTED")) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "deviceHasCalendarGhostSupport", 1819, 0, this.deviceId + " has 'X-IBM-GHOSTED' property in CTType " + "ical/rfc2445"); //$NON-NLS-1$ //$NON-NLS-2$
					m_supportsCalendarGhosting = Boolean.valueOf(true);
				} else {
					ctcapToUse = (Map) ctcap.get("text/calendar");
					if (ctcapToUse != null && ctcapToUse.containsKey("X-IBM-GHOSTED")) {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "deviceHasCalendarGhostSupport", 1828, 0, this.deviceId + " has 'X-IBM-GHOSTED' property in CTType " + "text/calendar"); //$NON-NLS-1$ //$NON-NLS-2$
						m_supportsCalendarGhosting = Boolean.valueOf(true);
					}
				}
			}

			if (m_supportsCalendarGhosting == null) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "deviceHasCalendarGhostSupport", 1836, 0, this.deviceId + " does not support calendar ghosting"); //$NON-NLS-1$ //$NON-NLS-2$
				m_supportsCalendarGhosting = Boolean.valueOf(false);
			}
		}// end if

		return m_supportsCalendarGhosting.booleanValue();
	}

	/**
	 * Returns whether the device supports the Intentional Ghosted header for
	 * auto accepting on behalf of the device. Always returns false if the
	 * feature is not enabled for the user by the gatekeeper.
	 * 
	 * @param checkInitialGhostSupport
	 *            set to true to check for protocol and device version support
	 *            for initial ghosting, as well
	 * @return True if the user and device support Ghost.
	 */
	public boolean supportsCalendarGhosting(boolean checkInitialGhostSupport) {
		// CTCap is consulted only for Android or Apple SyncML devices, or Outlook SyncML devices
		// with the IMSMO gate, and only when the SyncML ghosting gate is on; otherwise only Apple
		// ActiveSync devices can qualify.
		if (!(((m_deviceType.isSyncMLDeviceAndroidOrApple()) || (m_deviceType.isOutlookSyncMLDevice() && Gatekeeper.CALENDAR_IMSMO_GHOSTING.isFeatureEnabled(getUserId()))) && Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(getUserId()))) {

			if ((m_deviceType.isAppleActiveSyncDevice()) && Gatekeeper.CALENDAR_IOS_GHOSTING.isFeatureEnabled(getUserId())) {
				// Initial ghosting also needs the SyncML and iOS-initial gates and a specific
				// device type of at least 440.
				if (checkInitialGhostSupport && (!Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(getUserId()) || !Gatekeeper.CALENDAR_GHOST_IOS_INITIAL.isFeatureEnabled(getUserId()) || 440 > m_deviceType.getSpecificDeviceType())) {
					// We checked for protocol and device version support for
					// initial ghosting and it was not supported
					return false;
				} else {
					// The protocol and device version support for initial
					// ghosting was checked and is supported
					return true;
				}
			} else {
				// iOS Ghosting is not enabled or not an Apple ActiveSync device
				return false;
			}
		} else {
			return deviceHasCalendarGhostSupport();
		}
	}

	public ApprovedAppAttachmentFilter getCompanionAttachmentPolicy() {
		// A null result is not cached, so non-qualifying devices are re-evaluated on every call.
		if (m_companionAttachmentPolicy == null) {
			if (m_deviceType.isAppleActiveSyncDevice()) {
				if ("1".equals(getDevicePreference(DevProfileConstants.RequireApprovedapps[0]))) {
					if (m_userAgent.startsWith("TravelerCompanion")) {
						// A companion app that cannot stream attachments gets a filter without a
						// URL builder, which blocks attachments.
						if (!CompanionDevice.supportsAttachmentStreaming(m_deviceType, m_userAgent, m_protocolType)) {
							// Does not support stream attachments command.
							// Return a dummy filter to block the attachments
							m_companionAttachmentPolicy = new ApprovedAppAttachmentFilter(null, m_locale);
						}
					} else {
						// Requires the TSS session to be set; other apps get a filter pointing to
						// the companion URL.
						CompanionUrlBuilder urlBuilder = new CompanionUrlBuilder(tssSession.getHttpLoginName(), tssSession.getCollectionId(), deviceId, m_externalServerURL);
						m_companionAttachmentPolicy = new ApprovedAppAttachmentFilter(urlBuilder, m_locale);
					}
				}
			}
		}// end if

		return m_companionAttachmentPolicy;
	}

	/**
	 * Retrieves the named preference if it exists for this device. Gets the
	 * current device for this request
	 * 
	 * @param key
	 *            The specific name preference key.
	 * @return The single preference as a String, or null if it cannot be found
	 *         or an error occurred.
	 */
	public String getDevicePreference(String key) {
		return getDevicePreference(this.deviceId, key);
	}// getDevicePreference

	/**
	 * Retrieves the named preference if it exists for this device
	 * 
	 * @param _deviceId
	 *            The device ID
	 * @param key
	 *            The specific name preference key.
	 * @return The single preference as a String, or null if it cannot be found
	 *         or an error occurred.
	 */
	public String getDevicePreference(String _deviceId, String key) {
		// filter out null searches
		String result = null;
		if (null != _deviceId && null != key) {
			Map<String, Object> mapDevice = getDevicePreferences(_deviceId);
			if (null != mapDevice)
				result = (String) (mapDevice.get(key));
		}

		return (result);
	}// getDevicePreference

	/**
	 * Sets the named preference for this device if its preferences exist.
	 * 
	 * @param _deviceId
	 *            The device ID
	 * @param key
	 *            The specific name preference key.
	 * @param value
	 *            value to set
	 */
	public void setDevicePreference(String _deviceId, String key, Object value) {
		if (null == _deviceId || null == key)
			return;

		Map<String, Object> mapDevice = getDevicePreferences(_deviceId);
		if (null != mapDevice)
			mapDevice.put(key, value);
	}// setDevicePreference

	/**
	 * Retrieves the device preferences map. Handles primesync case, which does
	 * not pass down the actual deviceid because only one device is allowed for
	 * primesync
	 * 
	 * @param _deviceId
	 *            the device id to lookup
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getDevicePreferences(String _deviceId) {
		if ((null == m_devicePrefs) || (null == _deviceId))
			return (null);

		// synchronize access so that a consistent snapshot of the map is used
		synchronized (m_devicePrefs) {

			Map<String, Object> mapDevice;

			// "primesync" has a single device, so the first entry is returned whatever its key.
			if (("primesync".equals(_deviceId))) {
				// there should only be one device if this is PrimeSync
				if (m_devicePrefs.isEmpty())
					return (null);
				else {
					Iterator<Map<String, Object>> it = m_devicePrefs.values().iterator();
					mapDevice = it.next();
				}
			} else {
				mapDevice = m_devicePrefs.get(_deviceId);
			}

			return (mapDevice);
		}
	}// getDevicePreferences

	/**************************************************************************************
	 * private data
	 *******************************************************************************************/

	private Map<String, Object> m_userPrefs;
	// which would act as a local cache for various device preferences
	private Map<String, Map<String, Object>> m_devicePrefs;
	// hastable to keep credentials and tokens per URI
	private final Map<URI, CafTokenBagEntry> m_tokenTable;
	private Map<String, Object> deviceInformation = null;
	private Timestamp m_syncTime = null, m_startingSyncTime;
	private String m_userAgent;
	private String m_deviceIP;
	private String deviceId;
	private String m_mapID;
	private DeviceType m_deviceType;
	private AttachmentsFilter m_attachmentFilters = null;

	private static ContentManager m_cminst = null;
	private final Map<String, URI> m_uriMap;
	/**
	 * Default maximum object size is 0x0FFFFFFF, i.e. 268435455 bytes.
	 */
	private long m_deviceMaxObjectSize = 0x0FFFFFFF;
	// Locale that the end user prefers
	private Locale m_locale = null;
	// external URL of the server
	private String m_externalServerURL = null;
	private String m_syncOriginAction;
	private String m_syncUsageParams;
	private Boolean m_supportsHtmlEmail = null;
	private Boolean m_supportsCommentHtml = null;
	private Boolean m_supportsHtmlEvent = null;
	/**
	 * Default HTML body type is "4".
	 */
	private String m_htmlEmailType = "4";
	private Boolean m_supportsEncryptedEmail = null;
	private Boolean m_supportsKeepPrivateEmail = null;
	private ActionConstants.SyncProtocol m_protocolType = ActionConstants.SyncProtocol.SYNCML;
	private String m_protocolVersion = "1.2";//$NON-NLS-1$
	private Boolean m_supportsRealtimeEncryptionResponseCode = null;
	private Boolean m_supportsTrashSync = null;
	private String m_trashUNID = null;
	private Boolean m_supportsCalendarGhosting = null;
	private Boolean m_supportsCounters = null;
	private Boolean m_supportsDeviceSMIME = null;

	private SessionInfo tssSession = null;

	private ApprovedAppAttachmentFilter m_companionAttachmentPolicy = null;

	private Integer m_maxMimePartSize = null;
	private Integer m_maxBodySize = null;

	public void setTSSSession(SessionInfo session) {
		tssSession = session;
	}

	public SessionInfo getTSSSession() {
		return tssSession;
	}

	/**
	 * Only "Body" and "X-IBM-MIME-PART" (case-insensitive) are supported; others log a warning and
	 * return -1.
	 */
	public int getMaxSize(String fieldName) {
		Integer memberInteger = null;
		if ("Body".equalsIgnoreCase(fieldName)) {
			memberInteger = m_maxBodySize;
		} else if ("X-IBM-MIME-PART".equalsIgnoreCase(fieldName)) {
			memberInteger = m_maxMimePartSize;
		} else {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.caf", "CAFSession", "getMaxSize", 2032, 0, "Function called with unsupport field name: " + fieldName, new Exception("Unsupported field name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return -1;
		}

		if (memberInteger == null) {
			// the value has not been set previously, so we'll need to calculate
			// it
			if (deviceInformation != null) {
				Map ctcap = (Map) deviceInformation.get("CTCap");
				if (ctcap != null) {
					Map emailCaps = (Map) ctcap.get("message/rfc822");
					if (emailCaps != null) {
						// The CTCap entry is looked up with the name exactly as passed, so its
						// case matters there although the field check above ignores it.
						Map mimePartProps = (Map) emailCaps.get(fieldName);
						if (mimePartProps != null) {
							String maxSize = (String) mimePartProps.get("MaxSize");
							if (maxSize != null && !maxSize.isEmpty()) {
								try {
									memberInteger = Integer.valueOf(maxSize);
								} catch (NumberFormatException ex) {
									if (XLog.isLoggable(XLog.SEVERE)) {
										XLog.zIMPLerror("com.pelrara.sync.caf", "CAFSession", "getMaxSize", 2063, 0, "Invalid value for MaxSize on CTCAP property " + fieldName + ":" + maxSize, ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
									}
								}
							}
						}
					}
				}

			}

			if (memberInteger == null) {
				// we still don't have a value, meaning either, it wasn't
				// specified in CTCAPs or we didn't have any ctcaps
				// so we'll use the device capabilities
				int maxSize = 500000;
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "getMaxSize", 2076, 0, "Maximum size for " + fieldName + " was not found in CTCAPS for this device, retrieving from DeviceCapabilitiesWrapper for " + m_userAgent); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				DeviceCapabilitiesWrapper devCapsWrapper = DeviceCapabilitiesWrapper.getInstance();
				if (devCapsWrapper != null) {
					DevicesCollection dc = devCapsWrapper.getDevCollection();
					if (dc != null) {
						DevCapCollection col = dc.getDeviceCapsForUserAgent(m_userAgent);
						if (col != null) {
							maxSize = col.getDeviceMaxSize("message/rfc822", fieldName);
						}
					}
				}
				memberInteger = maxSize;
			}

			// if we reached this point, the local variable was assigned and it
			// has to be cached
			if ("Body".equalsIgnoreCase(fieldName)) {
				m_maxBodySize = memberInteger;
			} else if ("X-IBM-MIME-PART".equalsIgnoreCase(fieldName)) {
				m_maxMimePartSize = memberInteger;
			}
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.caf", "CAFSession", "getMaxSize", 2104, 0, memberInteger); //$NON-NLS-1$ //$NON-NLS-2$
		}// end if

		return memberInteger.intValue();
	}

	public void setLastAccessTime() {
		if (tssSession != null) {
			tssSession.setLastAccessTime();
		}
	}

	private final DominoChangeTracker dominoChangeTracker = new DominoChangeTracker();

	public void addChangeHistory(SyncObj syncObj, DominoChangeTracker.SyncDirection direction) {
		if (Configuration.NTS_DOMINO_CHANGE_TRACKER_SUPPORT.getBoolean()) {
			this.dominoChangeTracker.add(syncObj, direction, this.deviceId);
		}
	}

	public void storeChangeHistory() throws PersistenceException {
		if (this.dominoChangeTracker.hasData()) {

			// Up to 10 attempts; after the tenth collision the loop ends and the method returns
			// without storing, and without throwing.
			int retryCount = 10;
			while (0 < retryCount) {
				try {
					// The serialized change map is written under the account ID from the user
					// preferences; with no usable "_userAccountID" the ID is 0.
					ChangeHistoryInsert.execute(this.getAccountID(), this.deviceId, this.dominoChangeTracker.serializeMap());
					return;
				} catch (PersistenceException e) {
					// Only a unique-constraint violation from a concurrent insert for the same
					// user is retried; any other persistence failure is rethrown at once.
					if ((0 < retryCount) && (null != e.getCause()) && (e.getCause() instanceof SQLIntegrityConstraintViolationException)) {
						// this means we just raced and collided with another
						// synchronization for the same user
						// cure is a short delay and try again. This should
						// eventually succeed.
						retryCount--;
						try {
							// add a random delay between 1-10 milliseconds
							Thread.sleep((long) ((Math.random() * 9.0) + 1));
						} catch (InterruptedException ie) {
							throw e;
						}
					} else {
						throw e;
					}
				}// end try
			}// end while
		}// end if
	}// storeChangeHistory

	public boolean supportsCounters() {
		// Counters are never supported when the expected Domino version is "8.5.3", or when the
		// gatekeeper disables them.
		if ((!"8.5.3".equals(Version.getExpectedDominoVersion())) && (Gatekeeper.CALENDAR_COUNTER_SUPPORT.isFeatureEnabled(getUserId()))) {
			if (m_deviceType.isMaaS360Device() && "1".equals(getDevicePreference(DevProfileConstants.ChairCounterSupported[0]))) {
				return true;
			} else if (m_deviceType.isSyncMLDeviceAndroidOrApple()) {
				return deviceHasCounterSupport();
			} else {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "supportsCounters", 2228, 0, "Returning false for unsupported device type: " + m_deviceType); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		return false;
	}// end supportsCounters

	private boolean deviceHasCounterSupport() {
		// Unlike trash and ghosting, a missing device information means no counter support.
		if (deviceInformation == null) {
			return false;
		}

		// must have '"Counter Support"' as a property in CTCAPs email node
		if (m_supportsCounters == null) {
			Map ctcap = ((Map) deviceInformation.get("CTCap"));
			if (ctcap != null) {
				Map emailCaps = (Map) ctcap.get("message/rfc822");
				if (emailCaps != null) {
					Map counterSupport = (Map) emailCaps.get("Counter Support");
					if (counterSupport != null) {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "deviceHasCounterSupport", 2261, 0, this.deviceId + " supports counters"); //$NON-NLS-1$ //$NON-NLS-2$
						m_supportsCounters = Boolean.valueOf(true);
					}
				}
			}

			if (m_supportsCounters == null) {
				m_supportsCounters = Boolean.valueOf(false);
			}
		}// end if

		return m_supportsCounters;
	}

	public boolean supportsCalendarAttachments() {
		if (!Gatekeeper.CALENDAR_ATTACHMENTS.isFeatureEnabled(getUserId())) {
			return false;
		} else if (isAppleEAS16xDevice()) {
			return true;
		} else if (m_deviceType.isMaaS360Device()) {
			return ("1".equals(getDevicePreference(DevProfileConstants.CalendarAttachmentsSupported[0])));
		}
		// now SyncML
		else if (m_deviceType.isSyncMLDeviceAndroidOrApple()) {
			// Android or Apple SyncML devices qualify merely by listing "ical/rfc2445" in CTCap.
			if (deviceInformation != null) {
				Map ctcap = ((Map) deviceInformation.get("CTCap"));
				if (ctcap != null) {
					Map calCaps = (Map) ctcap.get("ical/rfc2445");
					if (calCaps != null) {
						return true;
					} else if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "supportsCalendarAttachments", 2310, 0, "Android or Apple SyncML device " + deviceId + " does not support " + "ical/rfc2445"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				} else if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "supportsCalendarAttachments", 2315, 0, "Could not find CTCap for Android or Apple SyncML device: " + deviceId); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return false;
	}// end supportsCalendarAttachments

	public boolean supportsVerseCalendarRichText() {

		if (!(getTssDeviceType().isSyncMLDeviceAndroidOrApple())) {
			return false;
		} else if (deviceInformation == null) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf", "CAFSession", "supportsVerseCalendarRichText", 2341, 0, "m_supportsHtmlEvent could not be calculated because there is no device information, so defaulting to false until device information is available"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}

		else if ((m_supportsHtmlEvent == null) && Configuration.NTS_CALENDAR_RICHTEXT_TO_DEVICE.getBoolean()) {
			Map ctcap = ((Map) deviceInformation.get("CTCap"));
			if (ctcap != null) {
				Map calCaps = (Map) ctcap.get("ical/rfc2445");
				if (calCaps != null && calCaps.get("X-ALT-DESC") != null) {
					m_supportsHtmlEvent = Boolean.valueOf(true);
				}
			}
			if (m_supportsHtmlEvent == null) {
				m_supportsHtmlEvent = Boolean.valueOf(false);
			}
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.caf", "CAFSession", "supportsVerseCalendarRichText", 2365, 0, "m_supportsHtmlEvent was calculated as " + m_supportsHtmlEvent + " from device information");//$NON-NLS-1$ //$NON-NLS-2$

		}

		return (m_supportsHtmlEvent != null) ? m_supportsHtmlEvent.booleanValue() : false;
	}

	public boolean isAppleEAS16xDevice() {
		return (getTssDeviceType().isAppleActiveSyncDevice() && ("16.0".equals(getProtocolVersion()) || "16.1".equals(getProtocolVersion()))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public boolean isAppleEASForceAddDevice() {
		// Protocol 16.x always qualifies; 14.x only from specific device type 465 up.
		return getTssDeviceType().isAppleActiveSyncDevice() && ("16.0".equals(getProtocolVersion()) || "16.1".equals(getProtocolVersion()) || (("14.0".equals(getProtocolVersion()) || "14.1".equals(getProtocolVersion())) && 465 <= getTssDeviceType().getSpecificDeviceType()));
	}

}// CAFSession
