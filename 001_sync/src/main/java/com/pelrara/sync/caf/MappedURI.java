package com.pelrara.sync.caf;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.filters.AbstractFilter;
import com.pelrara.sync.caf.monitors.AbstractBackEndManager;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MappedURI
 *
 * A URI resolved through the session's configured URI mappings, carrying
 * a folder name and an information type.
 */
public class MappedURI extends URI {

	private static final long serialVersionUID = -4390171795636002061L;

	// Built-in definitions
	public static final String WILDCARD_STRING					= "*";			//$NON-NLS-1$
	public static final String CURRENT_FOLDER_STRING			= ".";			//$NON-NLS-1$
	public static final String UNFILED_FOLDER_STRING			= "@UNFILED";	//$NON-NLS-1$
	public static final String INBOX_FOLDER_STRING				= "Inbox";		//$NON-NLS-1$
	public static final String OUTBOX_FOLDER_STRING				= "Outbox";		//$NON-NLS-1$
	public static final String DRAFTS_FOLDER_STRING				= "Drafts";		//$NON-NLS-1$
	public static final String TRASH_FOLDER_STRING				= "Trash";		//$NON-NLS-1$
	public static final String SENT_FOLDER_STRING				= "Sent Items";	//$NON-NLS-1$
	public static final String JUNK_FOLDER_STRING				= "Junk";		//$NON-NLS-1$

	// Configuration mapping tables for special folder names
	private static List<String> 	mapSources		= new ArrayList<String>(1);
	private static List<String> 	mapTargets		= new ArrayList<String>(1);

	// common member variables
	private String	m_folderName	= CURRENT_FOLDER_STRING;
	private int		infoType		= 0;	// info type field id (PIM or other)

	public BackendDBInfo dbi = null;

	/**
	 * Copies the given URI; folder name, type and database info are taken
	 * over when it is a MappedURI.
	 * 
	 */
	public MappedURI(final URI uri) {
		super();
		// Folder and type are copied before initialize, and dbi is shared with the source rather
		// than rebuilt.
		if (uri instanceof MappedURI) {
			setFolderName(((MappedURI)uri).getFolderName());
			setInformationType(((MappedURI)uri).getInformationType());
			dbi = ((MappedURI)uri).dbi;
		}
		// initialize the URI
		initialize(uri);
	}

	/**
	 * Constructor - should be the one used for normal processing.
	 *
	 * @param inURIObject (String) The input URI specification (mailbox for mail, etc.)
	 * @param inFolder (String) the NOTES folder/database to use, if needed to complete mapping
	 * @param inInfoType (int) the PIM Info Type for this URI, used to find proper mapping
	 * @param inCAFToken (CAFSessionToken) token of the active session
	 * @exception SyncTypeNotSupportedException Thrown if mapping type not available or supported
	 * @exception SyncTypeNotConfiguredException Thrown if there is no session or no mapping for the URI
	 */
	public MappedURI (String inURIObject, String inFolder, int inInfoType, CAFSessionToken inCAFToken) throws SyncTypeNotSupportedException, SyncTypeNotConfiguredException {
		super();

		// Confirm supported type
		if (inInfoType != ActionConstants.FIELD_TYPE_EVENT_ID && inInfoType != ActionConstants.FIELD_TYPE_EMAIL_ID && inInfoType != ActionConstants.FIELD_TYPE_FOLDER_ID && inInfoType != ActionConstants.FIELD_TYPE_CONTACT_ID && inInfoType != ActionConstants.FIELD_TYPE_NOTE_ID && inInfoType != ActionConstants.FIELD_TYPE_TASK_ID && inInfoType != ActionConstants.FIELD_TYPE_PROFILE_ID) {
			throw new SyncTypeNotSupportedException("CAF does not support infoType " + inInfoType + " using URI " + inURIObject, inInfoType); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// before doing anything, make sure the session token is in the active list
		CAFSession session = CAFSessionManager.getInstance().getSession(inCAFToken);
		// The session must be active before any mapping is tried, because mapped URIs are resolved
		// through the session's own URI mapping table.
		if (session == null) {
			throw new SyncTypeNotConfiguredException("No Session!", inInfoType, null); //$NON-NLS-1$
		}

		try {
			// Check for configured mapping
			if (!MappedURI.isMapped(inURIObject)) {
				setFolderName(inFolder);			// set supplied type & folder
				setInformationType(inInfoType);
				initialize(null, inURIObject);		// set URI directly
			}

			// Found a mapping for the supplied URI
			else {
				// Allow '.' mappings to other mappings
				Map<String, URI> prefs = session.getURIMapping();

				// Try all levels of possible pathname, to see longest configured mapping.

				Object mappedURI = prefs.get(inURIObject);
				// The label lets the loop leave the whole lookup block at once when no slash
				// remains, without testing mappedURI again.
				l1: {
					if (mappedURI == null) {
						String s = inURIObject;
						int len = s.length();

						// get parent directory to check...
						for (int idx = s.lastIndexOf("/", len - 1); ; idx = s.lastIndexOf("/", idx - 1)) { //$NON-NLS-1$
							if (idx == -1) {
								// No ancestor path is configured, so the labeled block is left
								// with mappedURI still null; the cast below then fails and
								// surfaces as a MalformedURIException.
								break l1;
							}

							String temp = s.substring(0, idx);
							if (prefs.containsKey(temp)) {
								mappedURI = prefs.get(temp);
								break;
							}
						}
					}
				}

				try {
					// Check if mapped string was not actually a URI
					if (mappedURI instanceof String) {
						initialize(null, (String) mappedURI);
						dbi = new BackendDBInfo(this, session.getAccountID());
					}

					else {
						initialize((URI) mappedURI);
						dbi = new BackendDBInfo(this, session.getAccountID());
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.FINEST)){
						XLog.zIMPLfinest("com.pelrara.sync.caf","MappedURI","<init>",210,0,"Exception on InfoType=" + inInfoType, e); //$NON-NLS-2$
					}

					// Any failure to build the URI or its database info is rethrown as
					// MalformedURIException, so the outer handler turns it into
					// SyncTypeNotConfiguredException.
					throw new MalformedURIException(e);
				}

				// Set the final type based on the supplied type
				setInformationType(inInfoType);

				// for cases where the URI was not really supplied, map folder name if needed
				String theFolder = (inFolder == null) ? CURRENT_FOLDER_STRING : inFolder.toUpperCase(Locale.ENGLISH);
				if (mapSources.contains(theFolder)) {
					try {
						// The configured target is set first, so it stays the folder name if the
						// token lookup or the backend mapping throws or returns nothing usable.
						setFolderName(mapTargets.get(mapSources.indexOf(theFolder)));
						Credential user = new Credential();
						if (session.getToken(this, new CAFToken(), user)) {
							AbstractBackEndManager bem = BackEndRegistry.getInstance().lookupManager();

							if (bem != null) {
								// The backend's special-folder mapping, once normalized, takes
								// precedence over the configured target, but only when a token was
								// obtained and a manager is registered.
								setFolderName(AbstractFilter.getNormalizedFolderName(bem.getSpecialFolderMapping(this, session)));
							}
						}
					} catch (Exception e) {
						// ignored; the configured target folder name is kept
					}
				}
				else {
					setFolderName(inFolder);			// set supplied folder name
				}
			}
		} catch (MalformedURIException malformedURIEx) {
			// The user's cached info is refreshed only when a folder was given. In both cases the
			// constructor still fails with SyncTypeNotConfiguredException.
			if (inFolder != null && inFolder.length() > 0) {
				Credential cred = session.getBaseCredentials();
				Object[] parms = { cred.getUsername(), inURIObject };

				if (XLog.isLoggable(XLog.WARNING)){
					XLog.zIMPLwarning("com.pelrara.sync.caf","MappedURI","<init>",265,0,"ESM_COMA_016", parms); //$NON-NLS-2$
				}

				// here if could not map, try updating the user cached info
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.caf","MappedURI","<init>",270,0,"refreshing cached user info");  //$NON-NLS-2$
				}

				DominoDBInfo dbinfo = new DominoDBInfo();
				Dispatch.getNativeAccess().lookupUser(session.getUserId(), false, dbinfo, false, false, true, "NoSyncMapping"); //$NON-NLS-1$
			}

			throw new SyncTypeNotConfiguredException("No configuration mapping found for " + inURIObject, inInfoType, malformedURIEx); //$NON-NLS-1$
		}
	}

	/**
	 * (getFolderName) Returns the effective folder to use when looking
	 * for a URIspec.
	 *
	 * @return String Folder name of URIspec to use
	 */
	public final String getFolderName () {
		return m_folderName;
	}

	// ---------- Folder Operation Methods -------------------------------

	/**
	 * (translateFolderToSpecial) Maps the given folder name to a special folder
	 * name if one is configured, and sets it as this URI's folder.
	 *
	 * @return String The resulting folder name, or null if any argument is null
	 */
	public final String translateFolderToSpecial(String inFolder, CAFSession inSession, CAFSessionToken inCAFToken) {
		if (inFolder == null || inSession == null || inCAFToken == null) {
			return null;
		}

		String theFolder = inFolder.toUpperCase(Locale.ENGLISH);
		// Matches the constructor's folder mapping. Returns null when any argument is null, and
		// then leaves the folder unchanged.
		if (mapSources != null && mapSources.contains(theFolder)) {
			try {
				setFolderName(mapTargets.get(mapSources.indexOf(theFolder)));
				Credential user = new Credential();
				if (inSession.getToken(this, new CAFToken(), user)) {
					AbstractBackEndManager bem = BackEndRegistry.getInstance().lookupManager();

					if (bem != null) {
						setFolderName(AbstractFilter.getNormalizedFolderName(bem.getSpecialFolderMapping(this, inSession)));
					}
				}
			} catch (Exception e) {
				// ignored; the configured target folder name is kept
			}
		}
		else {
			setFolderName(inFolder);			// set supplied folder name
		}

		return getFolderName();
	}


	// ---------- Type Operation Methods ---------------------------------

	/**
	 * (getInformationType) Type of information 'in' this URI
	 *
	 * @return int Type of point-of-access represented by this URI
	 */
	public final int getInformationType() {
		return infoType;
	}

	// ---------- Class Operation Methods --------------------------------

	/**
	 * (isMapped) Confirm if a URIspec uses a configured mapping.
	 *
	 * @param inURISpec String URI to verify
	 * @return boolean True = this is a configured URI
	 */
	static public boolean isMapped (String inURISpec) {
		// Only the "./" and ".\" prefixes mark a configured mapping. A null spec throws
		// NullPointerException.
		return (inURISpec.startsWith("./") || inURISpec.startsWith(".\\")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ---------- Instance Operation Methods -----------------------------

	/**
	 * (setFolderName) Sets the given folder name to be used with the URI.
	 * Prefer to have only the MappedURI have this use..
	 *
	 */
	public final void setFolderName (String inFolder) {
		// update folder
		m_folderName = inFolder;
	}

	/**
	 * (setInformationType) Sets the information type to be used with the URI.
	 * Prefer to have only the MappedURI have this use...
	 *
	 */
	public final void setInformationType (int inInfoType) {
		// update information type
		infoType = inInfoType;
	}

	/**
	 * (setMappingFromConfiguration) Internal method for creating the mapping tables.
	 * Redirects the configuration parm list to the list version as follows:
	 * <ul>
	 * <li>mapSources from: NTS_CONTENTMANAGER_MAPSOURCE_xx</li>
	 * <li>mapTargets from: NTS_CONTENTMANAGER_MAPTARGET_xx</li>
	 * </ul>
	 */
	static void setMappingFromConfiguration () {
		// Build mapping list
		mapSources 		= getParameterList("NTS_CONTENTMANAGER_MAPSOURCE_"); //$NON-NLS-1$
		// The two lists are paired by position, so source n maps to target n. Fewer targets than
		// sources makes get() throw, and that is caught by the callers.
		mapTargets 		= getParameterList("NTS_CONTENTMANAGER_MAPTARGET_"); //$NON-NLS-1$
	}

	/**
	 * (getParameterList) Internal method for building mapping list.
	 * Obtains the list items from the given prefix with a running index appended to form the config parm
	 *
	 * @param inPrefix Prefix value of the config parm
	 * @return List<String> The collection of items represented by the prefix
	 */
	private static List<String> getParameterList (String inPrefix) {
		List<String> list = new ArrayList<String>();
		boolean done = false;
		int index = 1;

		// Get all mappings
		while (!done) {
			// Indexes start at 1 and must be contiguous. The first missing name ends the list, so
			// a gap hides every later entry.
			String name = inPrefix + (index++);

			try {
				Configuration parm = Configuration.valueOf(name);
				list.add(parm.getString());
			} catch (IllegalArgumentException iae) {
				// done
				done = true;
			}
		}

		// return list
		return list;
	}

	/**
	 * (toStringDebug)
	 *
	 * @return String Provides the string version of the URI with its folder and type
	 */
	@Override
	public final String toStringDebug () {
		StringBuilder buffer = new StringBuilder(64);
		buffer.append("MAPPED URI("); //$NON-NLS-1$
		buffer.append(super.toString());
		buffer.append(") Folder(" + m_folderName + ") Type("); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The -28 type is accepted by the constructor but has no case here, so it prints as
		// UNKNOWN.
		switch (infoType) {
			case ActionConstants.FIELD_TYPE_FOLDER_ID:
				buffer.append("FOLDER)"); //$NON-NLS-1$
				break;
			case ActionConstants.FIELD_TYPE_EMAIL_ID:
				buffer.append("EMAIL)"); //$NON-NLS-1$
				break;
			case ActionConstants.FIELD_TYPE_EVENT_ID:
				buffer.append("EVENT)"); //$NON-NLS-1$
				break;
			case ActionConstants.FIELD_TYPE_TASK_ID:
				buffer.append("TASK)"); //$NON-NLS-1$
				break;
			case ActionConstants.FIELD_TYPE_CONTACT_ID:
				buffer.append("CONTACT)"); //$NON-NLS-1$
				break;
			case ActionConstants.FIELD_TYPE_NOTE_ID:
				buffer.append("MEMO)"); //$NON-NLS-1$
				break;
			default:
				buffer.append("UNKNOWN-"+infoType+")"); break; //$NON-NLS-1$ //$NON-NLS-2$
		}

		return buffer.toString();
	}
}
