package com.pelrara.sync.util;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;

import java.util.EnumSet;
import java.util.List;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;

/**
 * A configuration backend for Domino.
 */
public class ConfigurationBackendDomino implements ConfigurationBackend {

	/** User name to use when password field is the only one being used/set */
	public static final String USER_NAME_UNUSED = "Unused_User_Name";

	private static final int Default_Encrypt_Password_SaaS = 0;
	private static final int Default_Encrypt_Password_NonSaaS = 1;

	/**
	 * Result of initializeValue: NOT_HANDLED sends the parameter through updateValue, CHANGED adds
	 * it to the change set, UNCHANGED does neither.
	 */
	private enum InitializeRC {
		NOT_HANDLED,
		CHANGED,
		UNCHANGED
	}

	/** password view credentials type */
	public enum PasswordType {
		/**
		 * Each entry holds the form name, two item names, two labels and two defaults; a null
		 * label marks the item as encrypted when saved, a labelled item is stored in plain text
		 * and shown in the view.
		 */
		DB("TravelerDB", new String[] { "Username", "Password" }, new String[] { "DB Username", null }, new String[] { (String)Configuration.NTS_DBUSER.getDefaultValue(), (String)Configuration.NTS_DBPASSWORD.getDefaultValue() }),
		SSL("TravelerSSL", new String[] { "Storepass", "Trustpass" }, new String[] { null, null }, new String[] { (String)Configuration.NTS_SSL_KEYSTORE_PASSWORD.getDefaultValue(), (String)Configuration.NTS_SSL_TRUSTSTORE_PASSWORD.getDefaultValue() }),
		PMR("TravelerPMR", new String[] { "Username", "Password" }, new String[] { "PMR Username", null }, new String[] { (String)Configuration.NTS_PMRUPLOAD_USER.getDefaultValue(), (String)Configuration.NTS_PMRUPLOAD_PASSWORD.getDefaultValue() }),
		APNS_APPLE_TODO_PRODUCTION_PROXY("TravelerAPNSAppleToDoProductionProxy", new String[] { "Username", "Password" }, new String[] { "APNS Apple To Do Production Proxy Username", null }, new String[] { (String)Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_USER.getDefaultValue(), (String)Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PASSWORD.getDefaultValue() }),
		APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY("TravelerAPNSAppleToDoProductionSandboxProxy", new String[] { "Username", "Password" }, new String[] { "APNS Apple To Do Production Sandbox Proxy Username", null }, new String[] { (String)Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_USER.getDefaultValue(), (String)Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_PASSWORD.getDefaultValue() }),
		APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY("TravelerAPNSAppleVerseCitrixProductionProxy", new String[] { "Username", "Password" }, new String[] { "APNS Apple To Do Production Proxy Username", null }, new String[] { (String)Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_USER.getDefaultValue(), (String)Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_PASSWORD.getDefaultValue() }),
		APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY("TravelerAPNSAppleVerseCitrixProductionSandboxProxy", new String[] { "Username", "Password" }, new String[] { "APNS Apple To Do Production Sandbox Proxy Username", null }, new String[] { (String)Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_USER.getDefaultValue(), (String)Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_PASSWORD.getDefaultValue() }),
		APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY("TravelerAPNSAppleVerseIBMProductionProxy", new String[] { "Username", "Password" }, new String[] { "APNS Apple To Do Production Proxy Username", null }, new String[] { (String)Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_USER.getDefaultValue(), (String)Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_PASSWORD.getDefaultValue() }),
		APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY("TravelerAPNSAppleVerseIBMProductionSandboxProxy", new String[] { "Username", "Password" }, new String[] { "APNS Apple To Do Production Sandbox Proxy Username", null }, new String[] { (String)Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_USER.getDefaultValue(), (String)Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_PASSWORD.getDefaultValue() }),
		APNS_MAAS360_DEVELOPMENT_PROXY("TravelerAPNSMaaS360DevelopmentProxy", new String[] { "Username", "Password" }, new String[] { "APNS MaaS360 Development Proxy Username", null }, new String[] { (String)Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_USER.getDefaultValue(), (String)Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_PASSWORD.getDefaultValue() }),
		/**
		 * This type has an empty user item name, so only its password is stored even though a user
		 * default is given.
		 */
		APNS_MAAS360_PRODUCTION_PROXY("TravelerAPNSMaaS360ProductionProxy", new String[] { "", "Password" }, new String[] { "APNS MaaS360 Production Proxy Username", null }, new String[] { (String)Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_USER.getDefaultValue(), (String)Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_PASSWORD.getDefaultValue() }),
		/**
		 * The P12 types store only a password: the user item name, label and default are all
		 * empty.
		 */
		APNS_THIRD_PARTY_DEVELOPMENT_P12("TravelerAPNSThirdPartyDevelopmentP12", new String[] { "", "Password" }, new String[] { "", null }, new String[] { "", (String)Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_KEYSTORE_PASSWORD.getDefaultValue() }),
		APNS_THIRD_PARTY_PRODUCTION_P12("TravelerAPNSThirdPartyProductionP12", new String[] { "", "Password" }, new String[] { "", null }, new String[] { "", (String)Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_KEYSTORE_PASSWORD.getDefaultValue() }),
		APNS_THIRD_PARTY_DEVELOPMENT_PROXY("TravelerAPNSThirdPartyDevelopmentProxy", new String[] { "Username", "Password" }, new String[] { "APNS Third Party Development Proxy Username", null }, new String[] { (String)Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_USER.getDefaultValue(), (String)Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_PASSWORD.getDefaultValue() }),
		APNS_THIRD_PARTY_PRODUCTION_PROXY("TravelerAPNSThirdPartyProductionProxy", new String[] { "Username", "Password" }, new String[] { "APNS Third Party Production Proxy Username", null }, new String[] { (String)Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_USER.getDefaultValue(), (String)Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_PASSWORD.getDefaultValue() }),
		FCM_PROXY("TravelerFCMProxy", new String[] { "Username", "Password" }, new String[] { "FCM Proxy Username", null }, new String[] { (String)Configuration.NTS_PUSH_FCM_PROXY_USER.getDefaultValue(), (String)Configuration.NTS_PUSH_FCM_PROXY_PASSWORD.getDefaultValue() });

		public static final String FieldServer = "Server";
		/**
		 * Index arguments to getField, getLabel and getValue must be 0 or 1.
		 */
		public static final int ColumnCount = 2; /* two credential columns per type */

		public final String viewName;
		public final String formName;

		private final String[] fields;
		private final String[] labels;
		private final String[] defaultValues;

		private PasswordType(String formName, String[] fields, String[] labels, String[] defaultValues) {
			// Every type carries exactly two entries in each array: index 0 is the user slot and
			// index 1 the password slot.
			assert fields.length == ColumnCount : "fields.length != 2";
			assert labels.length == ColumnCount : "labels.length != 2";
			assert defaultValues.length == ColumnCount : "defaultValues.length != 2";

			this.formName = formName;
			// The view name is the form name in parentheses, for example "(TravelerDB)".
			this.viewName = "(" + formName + ")";
			this.fields = fields;
			this.labels = labels;
			this.defaultValues = defaultValues;
        }

        public String getField(int i) {
        	// Only the upper bound is asserted; a negative index fails on the array access
        	// instead.
        	assert i < ColumnCount : "Field index out of range.";
            return fields[i];
        }

        public String getLabel(int i) {
        	assert i < ColumnCount : "Label index out of range.";
            return labels[i];
        }

        /**
         * Read the (n)th value field from the document, returning the corresponding default from PasswordType if the document
         * value is null, empty or if the document is not specified (i.e. not found).
         * The Document is not recycled by this method.
         * @param doc Document to read from.
         * @param i Value index (0 == first value, 1 == second value).
         * @return Value.
         * @throws NotesException If a method call fails */
        public String getValue(Document doc, int i) throws NotesException {
        	assert i < ColumnCount : "Index must be less than " + Integer.toString(ColumnCount);
        	// A missing document gives the default for that column; for example, getValue(null, 1)
        	// for DB returns the NTS_DBPASSWORD default.
        	if (null == doc) {
        		return defaultValues[i];
        	}
        	String value = doc.getItemValueString(getField(i));
        	// An item that is missing or empty also falls back to the default, so callers never
        	// see an empty stored value unless the default itself is empty.
        	if (null == value || value.isEmpty()) {
        		return defaultValues[i];
        	}
        	return value;
        }
	}

	private int notesIniSequenceNumber = -1;

	private static final Configuration NTS_ENCRYPTION_PASSWORD_REQUIRED = null;

	/**
	 * Shared by all instances and threads; zero means the missing-items message has not yet been
	 * logged.
	 */
	private static long lastLogTime = 0;

	private final String serverDocNoteID;

	/** Construct the instance */
	public ConfigurationBackendDomino() {
		boolean isLotusLiveMailServer = false;

		/* Migrate notes.ini properties to their current names. */
		ConfigurationUtilDomino.migrateNotesIniProperties();

		// The mail server role is checked only when the SaaS installation type is read from
		// notes.ini; otherwise the cluster setup below is skipped.
		if (isSaasEnvironmentUseNotesINI()) {
			isLotusLiveMailServer = ConfigurationBackendDomino.isSaasServerRoleMailServer();
		}

		// look up the server document note ID once
        this.serverDocNoteID = lookupServerDocumentNoteID(getNotesIniValue("ServerName"), getNotesIniValue("Domain"));

		if (isLotusLiveMailServer) {
			/* Initialize the DB credentials and connection configuration data from the cluster configuration doc. */
			String clusterName = getServerDocumentField("ClusterName");
			// Without a cluster name no database settings can be read, so only an error is logged
			// and construction continues.
			if ((clusterName == null) || clusterName.isEmpty()) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "<init>", 218, 0,
							"clusterName not defined, unable to read settings.");
				}
			} else {
				/* get our DB connection information from the cluster configuration doc */
				DBConnectionInfo dbConnectionInfo = getDBInfoFromClusterDoc(clusterName, false);
				// An invalid connection result is logged and nothing is written.
				if (!dbConnectionInfo.isValid()) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "<init>", 226, 0,
								"Unable to read enterprise DB Connection information for cluster " + clusterName);
					}
				} else {
					try {
						Session notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();
						/* store the Traveler DB connection URLs in notes.ini */
						notesSession.setEnvironmentVar(Configuration.NTS_DBCONNECTIONURL.getNotesIniName(), dbConnectionInfo.getPrimaryDBConnectionURL(), true);
						// The secondary URL is written only when present and non-empty; an older
						// secondary entry in notes.ini is left unchanged otherwise.
						if ((dbConnectionInfo.getSecondaryDBConnectionURL() != null) && !dbConnectionInfo.getSecondaryDBConnectionURL().isEmpty()) {
							notesSession.setEnvironmentVar(Configuration.NTS_DBCONNECTIONURL_SECONDARY.getNotesIniName(), dbConnectionInfo.getSecondaryDBConnectionURL(), true);
						}
						Database database = Dispatch.getDispatchThreadData().getDatabaseNoFailover("", "LotusTraveler.nsf", true);
						// The database user and password go to the encrypted DB password document
						// rather than into notes.ini.
						ConfigurationBackendDomino.setPW(notesSession, database, dbConnectionInfo.getDBUser(), dbConnectionInfo.getDBPassword(), ConfigurationBackendDomino.PasswordType.DB);
					} catch (NotesException ne) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "<init>", 249, 0, ne);
						}
					}
				}
			}
		}
	}


	private boolean hasNotesIniChanged() {
		boolean hasChanged = false;
		long timeStart = System.currentTimeMillis();

		int currentSequenceNumber = MainTask.getInstance().getNotesIniSequenceNumber();
		// The stored number starts at -1, so the first call always reports a change.
		if (this.notesIniSequenceNumber != currentSequenceNumber) {
			hasChanged = true;
			this.notesIniSequenceNumber = currentSequenceNumber;
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "ConfigurationBackendDomino", "hasNotesIniChanged", 266, 0,
					"hasChanged=" + hasChanged, "notesIniSequenceNumber=" + this.notesIniSequenceNumber, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
		}
		return hasChanged;
	}


	/**
	 * Refresh values from NTS server document.
	 * @param changeSet Set of configuration parameters that either changed or were determined to need changing during refresh processing.
	 * @param force If true, refresh even if the server document and/or notes.ini hasn't changed.
	 */
	@Override
	public boolean refresh(EnumSet<Configuration> changeSet, boolean force) {
		long timeStart = System.currentTimeMillis();
		Database db = null;
		Document document = null;

		// Work is skipped unless forced or the notes.ini sequence number moved since the last
		// check; that check also records the new number, so it must run only once per refresh.
		if (force || hasNotesIniChanged()) {
			// The native layer keeps its own copy of notes.ini settings, so it is reloaded before
			// any parameter is read.
			if (null != Dispatch.getNativeAccess()) {
				/* Reload the notes.ini settings held by the native layer. */
				Dispatch.getNativeAccess().refreshNotesIniSettings();
			}

			DispatchThreadData dtData = Dispatch.getDispatchThreadData();
			try {
				// load the server document from the local directory database
				db = dtData.getDatabaseNoFailover("", MainTaskUtil.localDirectoryDatabaseName, true);

				if (null != db) {
					// A null note ID from the constructor lookup leaves document null, and the
					// parameter loop is skipped while password handling still runs.
					document = db.getDocumentByID(this.serverDocNoteID);
					ContentStore.addDominoObject(document);
				}
				if (null != document) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "ConfigurationBackendDomino", "refresh", 311, 0, "Changes detected in server doc and/or notes.ini, so refreshing configuration parameters...");
					}
					/* Loop through configuration parms refreshing all of them, regardless of whether they changed or not. */
					for (Configuration parameter : Configuration.values()) {
						// initializeValue runs first; only parameters it reports as NOT_HANDLED
						// are read from the server document and notes.ini.
						switch (initializeValue(parameter)) {
							case NOT_HANDLED:
								if (updateValue(parameter, document)) {
									changeSet.add(parameter);
								}
								break;
							case CHANGED:
								changeSet.add(parameter);
								break;
							default:
								/* intentionally empty */
								break;
						}
					}
				}

				// Password parameters are synchronized even when the server document could not be
				// loaded.
				handlePasswordParms(changeSet);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "refresh", 339, 0,
							"Exception caught while trying to access NTS server settings during refresh.  Server data was not refreshed.", e);
				}
			} finally {
				// Document and database are released here whether or not the loop completed.
				if (null != document) {
					ContentStore.recycleDominoObject(document);
				}
				if (null != db) {
					dtData.recycleDatabase("", MainTaskUtil.localDirectoryDatabaseName);
    			}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "ConfigurationBackendDomino", "refresh", 357, 0,
					"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
		}
		// The result is always true, whatever happened above.
		return true;
	}

	/** Synchronize the password parameters between notes.ini and the password documents in the Traveler database.
	 * @param changeSet changeSet Set of configuration parameters that either changed or were determined to need changing
	 * during refresh processing.
	 */
	private void handlePasswordParms(EnumSet<Configuration> changeSet) {
		handlePasswordParmsImpl(changeSet, Configuration.NTS_DBUSER, Configuration.NTS_DBPASSWORD, ConfigurationBackendDomino.PasswordType.DB);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_SSL_KEYSTORE_PASSWORD, Configuration.NTS_SSL_TRUSTSTORE_PASSWORD, ConfigurationBackendDomino.PasswordType.SSL);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PMRUPLOAD_USER, Configuration.NTS_PMRUPLOAD_PASSWORD, ConfigurationBackendDomino.PasswordType.PMR);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_USER, Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_APPLE_TODO_PRODUCTION_PROXY);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_USER, Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_USER, Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_MAAS360_DEVELOPMENT_PROXY);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_USER, Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_MAAS360_PRODUCTION_PROXY);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_KEYSTORE_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_THIRD_PARTY_DEVELOPMENT_P12);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_KEYSTORE_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_THIRD_PARTY_PRODUCTION_P12);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_USER, Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_THIRD_PARTY_DEVELOPMENT_PROXY);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_USER, Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_THIRD_PARTY_PRODUCTION_PROXY);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_FCM_PROXY_USER, Configuration.NTS_PUSH_FCM_PROXY_PASSWORD, ConfigurationBackendDomino.PasswordType.FCM_PROXY);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_USER, Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_USER, Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_USER, Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY);
		handlePasswordParmsImpl(changeSet, Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_USER, Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_PASSWORD, ConfigurationBackendDomino.PasswordType.APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY);
	}

	/** Handle single password saved from notes.ini so that Domino can store an encrypted version in a document within
	 * TravelerDB.
	 * @param changeSet Set updated with any parameter.
	 * @param configPassword Password configuration parameter.
	 * @param passwordType PasswordType for password.
	 */
	private void handlePasswordParmsImpl(EnumSet<Configuration> changeSet, Configuration configPassword, PasswordType passwordType) {
		// The notes.ini value takes priority: when the password came from notes.ini it is moved
		// into the encrypted document, and the notes.ini entry is cleared unless
		// NTS_PRESERVE_PROPS is set.
		if (configPassword.getCurrentSource() == Configuration.Source.NOTES_INI) {
			/* Password obtained from notes.ini; encrypt and store in document. */
			String password = configPassword.getString();
			// USER_NAME_UNUSED makes setPasswordFields leave the user item alone, and a null
			// configUser means only the password parameter is updated.
			ConfigurationBackendDomino.setPW(USER_NAME_UNUSED, password, null, configPassword, passwordType);
			if (!Configuration.NTS_PRESERVE_PROPS.getBoolean()) {
				setNotesIniValue(configPassword.getNotesIniName(), "");
			}
		} else {
			// Otherwise the stored document is the source; a null result means no document was
			// found and nothing changes.
			String usernamePassword[] = getPasswordCredentials(passwordType);
			if (null != usernamePassword) {
				// Only the password is used for this type.
				String password = usernamePassword[1];
				// An empty stored password is ignored so it cannot replace the current value; only
				// a real difference is recorded in changeSet.
				if (!password.isEmpty() && !password.equals(configPassword.getString())) {
					// The value is set with the TRAVELER_DB source and false as the last argument,
					// so it is not written back to notes.ini by setValue.
					configPassword.setValue(Configuration.Source.TRAVELER_DB, password, false);
					changeSet.add(configPassword);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "ConfigurationBackendDomino", "handlePasswordParmsImpl", 429, 0, configPassword.getNotesIniName() + " changed");
					}
				}
			}
		}
	}

	/** Handle user/password pair saved from notes.ini so that Domino can store an encrypted version in a document within
	 * TravelerDB.
	 * @param changeSet Set updated with any parameter.
	 * @param configUser User configuration parameter.
	 * @param configPassword Password configuration parameter.
	 * @param passwordType PasswordType for user/password pair.
	 */
	private void handlePasswordParmsImpl(EnumSet<Configuration> changeSet, Configuration configUser, Configuration configPassword, ConfigurationBackendDomino.PasswordType passwordType) {

		// If either half of the pair came from notes.ini, both halves are rewritten together so
		// the document never holds a mixed pair.
		if ((configUser.getCurrentSource() == Configuration.Source.NOTES_INI) || (configPassword.getCurrentSource() == Configuration.Source.NOTES_INI)) {
			/* User or password obtained from notes.ini; encrypt and store in document. */
			String username = configUser.getString();
			String password = configPassword.getString();
			ConfigurationBackendDomino.setPW(username, password, configUser, configPassword, passwordType);
			// Both notes.ini entries are blanked after the save, so the next refresh takes the
			// other branch and reads from the document.
			if (!Configuration.NTS_PRESERVE_PROPS.getBoolean()) {
				setNotesIniValue(configUser.getNotesIniName(), "");
				setNotesIniValue(configPassword.getNotesIniName(), "");
			}
		} else {
			String usernamePassword[] = getPasswordCredentials(passwordType);
			if (null != usernamePassword) {
				String username = usernamePassword[0];
				// User and password are compared and updated separately; either can change without
				// the other.
				if (!username.isEmpty() && !username.equals(configUser.getString())) {
					configUser.setValue(Configuration.Source.TRAVELER_DB, username, false);
					changeSet.add(configUser);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "ConfigurationBackendDomino", "handlePasswordParmsImpl", 463, 0, configUser.getNotesIniName() + " changed");
					}
				}
				String password = usernamePassword[1];
				if (!password.isEmpty() && !password.equals(configPassword.getString())) {
					configPassword.setValue(Configuration.Source.TRAVELER_DB, password, false);
					changeSet.add(configPassword);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "ConfigurationBackendDomino", "handlePasswordParmsImpl", 470, 0, configPassword.getNotesIniName() + " changed");
					}
				}
			}
		}
	}

	/**
	 * Initialize parameters that need special handling; all others are reported as NOT_HANDLED.
	 */
	@SuppressWarnings("unused")
	private InitializeRC initializeValue(Configuration configParm) {
		InitializeRC rc = InitializeRC.NOT_HANDLED;

		// Only the parameter equal to NTS_ENCRYPTION_PASSWORD_REQUIRED gets special handling;
		// every other parameter returns NOT_HANDLED.
		if (configParm.equals(NTS_ENCRYPTION_PASSWORD_REQUIRED)) {
			int encryption = Configuration.isInstallLotusLive() ? Default_Encrypt_Password_SaaS : Default_Encrypt_Password_NonSaaS;

			String iniValue = getNotesIniValue(configParm.name());
			// An unset or empty notes.ini value keeps the install-type default; a non-numeric one
			// is logged and the default is used as well.
			if (null != iniValue && iniValue.length() > 0) {
				try {
					encryption = Integer.parseInt(iniValue);
				} catch (NumberFormatException numberEx) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", "ConfigurationBackendDomino", "initializeValue", 502, 0, "Exception on processing notes.ini parameter " + configParm.getNotesIniName() +
								" with value of '" + iniValue + " using default value of " + configParm.getInt());
					}
				}
			}

			// The value is set with the parameter's default source and not committed; the return
			// value tells refresh whether it changed.
			boolean changed = configParm.setValue(configParm.getDefaultSource(), encryption, false);
			rc = changed ? InitializeRC.CHANGED : InitializeRC.UNCHANGED;
		}

		return rc;
	}

    /**
     * Flatten a list of strings into a single string, separating each string entry by the supplied delimiter.
     * @param itemValues List of strings. May be null in which case an empty string will be returned.
     * @param delimiter Delimiter to separate list entries with.
     * @return String containing flattened list.
     */
    private String flattenStringList(List<String> itemValues, char delimiter) {
    	StringBuilder sb = new StringBuilder();
    	// A null list gives an empty string; no delimiter is written before the first entry or
    	// after the last.
    	if (itemValues != null) {
    		boolean first = true;
    		for (String string: itemValues) {
    			if (first) {
    				first = false;
    			} else {
    				sb.append(delimiter);
    			}
    			sb.append(string);
    		}
    	}
    	return sb.toString();
    }

	/** For a configuration parameter, get value from either NTS server doc or notes.ini. If found, set it in configuration infrastructure.
	 * @param configParm Configuration parameter to get current value for.
	 * @param document ServerDoc to read from.
	 * @return true if value changed or was changed when set in config infrastructure, false otherwise.
	 */
	@SuppressWarnings("unchecked")
	private boolean updateValue(Configuration configParm, Document document) {
		boolean rc = false;
		String docName;
		Object newDocValue = null;
		String newIniValue;

		docName = configParm.getServerDocName();

		try {
			if ((null != docName) && (docName.length() > 0)) {
				// An item missing from the document leaves newDocValue null, which lets notes.ini
				// or the default decide.
				if (document.hasItem(docName)) {
					switch (configParm.getDefaultSource()) {
					case SERVER_DOC_INT:
						newDocValue = document.getItemValueInteger(docName);
						break;
					case SERVER_DOC_STRING:
						newDocValue = document.getItemValueString(docName);
						break;
					case SERVER_DOC_STRING_VECTOR_AS_ARRAY:
						Vector newDocVector = document.getItemValue(docName);
						// The item's Vector is copied into a String array, the type this source
						// expects.
						newDocValue = (java.lang.String[])newDocVector.toArray(new java.lang.String[newDocVector.size()]);
						break;
					case SERVER_DOC_INT_AS_BOOLEAN:
						String docValueString = document.getItemValueString(docName);
						// Only "1" or "true" in any case count as true; any other text, including
						// empty, gives false.
						newDocValue = "1".equals(docValueString) || "true".equalsIgnoreCase(docValueString);
						break;
					case SERVER_DOC_STRING_AS_INT:
						docValueString = document.getItemValueString(docName);
						try {
							// A non-numeric value is logged and leaves newDocValue null, so the
							// parameter falls through to the no-value branch.
							newDocValue = Integer.parseInt(docValueString);
						} catch (NumberFormatException nfe) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "updateValue", 587, 0, "Unable to handle server document value " + docName + "=" + docValueString + " as an integer.");
							}
						}
						break;
					case SERVER_DOC_LIST_AS_DELIMITED_STRING:
						// NTS_LOG_PRIVACY lists are joined with ';' and every other list with ':';
						// for example ["a","b"] becomes "a:b".
						char delim = configParm.equals(Configuration.NTS_LOG_PRIVACY) ? ';' : ':';
						List<String> itemValues = (List<String>)document.getItemValue(docName);
						newDocValue = flattenStringList(itemValues, delim);
						break;
					default:
						break;
					}
				}
			}
		} catch (NotesException ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "updateValue", 603, 0, "Exception caught while trying to retrieve " + docName + " from server document.");
			}
		}

		/* read the notes.ini value by the parameter name first */
		newIniValue = getNotesIniValue(configParm.name());
		// if nothing was found under the parameter name, try the notes.ini alias (if present)
		if ((null == newIniValue || newIniValue.length() == 0) && (null != configParm.getNotesIniName())) {
			newIniValue = getNotesIniValue(configParm.getNotesIniName());
		}

		if ((null != newIniValue) && (newIniValue.length() > 0)) {
			rc = configParm.setValueFromString(Configuration.Source.NOTES_INI, newIniValue, false);
			// Parameters whose default source is CONFIG_ACTION trigger their action as soon as a
			// notes.ini value is applied.
			if (configParm.getDefaultSource() == Configuration.Source.CONFIG_ACTION) {
				handleAction(configParm);
			}
		} else if (null != newDocValue){
			rc = configParm.setValue(configParm.getDefaultSource(), newDocValue, false);
		} else {
			// With neither source supplying a value, the backend is told only when the parameter
			// is not already at its default.
			if (!configParm.isDefaultValue()) {
				configParm.backendHasNoValue();
			}
		}

		return rc;
	}

	/** Store configParm value in the server document or notes.ini, depending on its source.
	 * @param configParm Configuration parameter to store.
	 */
	@Override
	public void setValue(Configuration configParm) {
		// A server document value clears the notes.ini entry first so notes.ini cannot override it
		// on the next refresh.
		if (configParm.isServerDocValue()) {
			setNotesIniValue(configParm.getNotesIniName(), "");
			setServerDocValue(configParm);
		} else if (configParm.isDefaultValue()) {
			setNotesIniValue(configParm.getNotesIniName(), "");
		} else {
			// Values taken from the Traveler database are not copied into notes.ini, keeping
			// stored credentials out of it.
			if (configParm.getCurrentSource() != Configuration.Source.TRAVELER_DB) {
				setNotesIniValue(configParm.getNotesIniName(), configParm.getValueAsString());
			}
		}
	}

	/** Handle Configuration Actions */
	public void handleAction(Configuration configParm) {
		// Each reset case removes the stored document for its type and returns the parameter to
		// default; a parameter already at default has nothing stored to remove, so nothing
		// happens.
		switch (configParm) {
		case NTS_DBPASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				ConfigurationBackendDomino.removeDocument(ConfigurationBackendDomino.PasswordType.DB);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_SSL_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				ConfigurationBackendDomino.removeDocument(ConfigurationBackendDomino.PasswordType.SSL);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PMRUPLOAD_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				ConfigurationBackendDomino.removeDocument(ConfigurationBackendDomino.PasswordType.PMR);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				ConfigurationBackendDomino.removeDocument(ConfigurationBackendDomino.PasswordType.APNS_APPLE_TODO_PRODUCTION_PROXY);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				ConfigurationBackendDomino.removeDocument(ConfigurationBackendDomino.PasswordType.APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				ConfigurationBackendDomino.removeDocument(ConfigurationBackendDomino.PasswordType.APNS_MAAS360_DEVELOPMENT_PROXY);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				ConfigurationBackendDomino.removeDocument(ConfigurationBackendDomino.PasswordType.APNS_MAAS360_PRODUCTION_PROXY);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_P12_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				removeDocument(PasswordType.APNS_THIRD_PARTY_DEVELOPMENT_P12);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_P12_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				removeDocument(PasswordType.APNS_THIRD_PARTY_PRODUCTION_P12);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				removeDocument(PasswordType.APNS_THIRD_PARTY_DEVELOPMENT_PROXY);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				removeDocument(PasswordType.APNS_THIRD_PARTY_PRODUCTION_PROXY);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_FCM_PROXY_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				removeDocument(PasswordType.FCM_PROXY);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				ConfigurationBackendDomino.removeDocument(ConfigurationBackendDomino.PasswordType.APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				ConfigurationBackendDomino.removeDocument(ConfigurationBackendDomino.PasswordType.APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				ConfigurationBackendDomino.removeDocument(ConfigurationBackendDomino.PasswordType.APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY);
				configParm.setToDefaultValue();
			}
			break;
		case NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_PASSWORD_RESET:
			/* if the parameter has a default value then there is no custom password */
			if (!configParm.isDefaultValue()) {
				ConfigurationBackendDomino.removeDocument(ConfigurationBackendDomino.PasswordType.APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY);
				configParm.setToDefaultValue();
			}
			break;
		// Only the reset parameters listed above are expected here; any other reaching this point
		// trips the assertion when assertions are enabled and is otherwise ignored.
		default:
			/* Should never get here. */
			assert false : configParm.getNotesIniName() + " is not a configuration action parameter.";
			break;
		}
	}

	/** Get value of a configuration parameter that "interpolates" its value based on the content of other parameter(s). */
	@Override
	public String[] getExtendedValue(Configuration configParm) {
		Object configParmValue = configParm.getValue();
		String[] parmNames;

		/* Values are stored as an array of strings or a comma delimited list of notes.ini parameter names. */
		if (configParmValue instanceof String[]) {
			parmNames = (String[])configParmValue;
		} else {
			String parmNamesStr = (String)configParmValue;
			parmNames = parmNamesStr.split(",");
		}

		String[] parmValues = new String[parmNames.length];

		int i = 0;
		for (String parmName : parmNames) {
			String value = getNotesIniValue(parmName.trim());
			// Empty or missing entries are logged but still stored as returned, so the result
			// keeps one slot per name, in order, and a slot may be null or empty.
			if ((null == value) || value.isEmpty()) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationBackendDomino", "getExtendedValue", 828, 0, configParm.getNotesIniName() + " specifies an extended value that is empty or null: " + parmName);
				}
			}
			parmValues[i++] = value;
		}

		return parmValues;
	}


	/** Get notes.ini parameter value.
	 * @param key Parameter name.
	 * @return Value.
	 */
	private static String getNotesIniValue(String key) {
		String value = null;

		Session notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();
		try {
			// A read failure is logged and null is returned, which callers treat the same as an
			// unset entry.
			value = notesSession.getEnvironmentString(key, true);
		} catch (NotesException ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getNotesIniValue", 848, 0, "Failed reading notes.ini value for " + key, ex);
			}
		}

		return value;
	}

	/** Set notes.ini parameter value.
	 * @param key Parameter name.
	 * @param value Parameter value.
	 */
	private void setNotesIniValue(String key, String value) {
		Session notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();

		try {
			// Writing an empty string is how callers clear an entry; failures are logged and not
			// rethrown.
			notesSession.setEnvironmentVar(key, value, true);
		} catch (NotesException ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "setNotesIniValue", 863, 0, "Failed setting notes.ini key " + key + " to value " + value, ex);
			}
		}
	}


	/** Set value for a server document field. This should only ever be the case for Configuration parameters whose "source"
	 * is a server document field.
	 * @param configParm Configuration parameter.
	 */
	@SuppressWarnings("unchecked")
	private void setServerDocValue(Configuration configParm) {
		Database db = null;
		Document document = null;

		try {
			// getDatabase is called with null server and the local directory file name, and the
			// result is opened if needed before use.
			db = Dispatch.getDispatchThreadData().getNotesSessionServer().getDatabase(null, MainTaskUtil.localDirectoryDatabaseName);
			if (!db.isOpen())
				db.open();

			Object value = configParm.getValue();
			// replaceItemValue() is given a Vector instead of a String[]
			if (value instanceof String[]) {
				String[] a = (String[])value;
				Vector<String> v = new Vector<String>(a.length);
				value = v;
				for (String s : a) {
					v.add(s);
				}
			}

			document = db.getDocumentByID(this.serverDocNoteID);
			ContentStore.addDominoObject(document);
			// replaceItemValue sets the item on the fetched document, which is then saved.
			document.replaceItemValue(configParm.getServerDocName(), value);
			document.save();
		} catch (NotesException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "setServerDocValue", 896, 0, "Error while trying to access server document to update " + configParm.getServerDocName() + " (" + configParm.getNotesIniName() + ")");
			}
		} finally {
			if (null != document) {
				ContentStore.recycleDominoObject(document);
			}
			if (null != db) {
				try {
					db.recycle();
				} catch (Exception ignored) {
					// Shouldn't throw exceptions on recycle.
				}
			}
		}
	}

    /** Save to a Password document in the database, removing items whose values are empty.
     * @param notesSession Notes session.
     * @param database Database containing view to put password in.
     * @param passwordType PasswordType identifying password to write.
     * @param values String array containing username (first), password (second)
     * @return True if the document was saved, false if database is null.
     * @throws NotesException If a Domino API function fails.
     */
	private static boolean setPasswordFields(Session notesSession, Database database, ConfigurationBackendDomino.PasswordType passwordType, String[] values) throws NotesException {
		// Exactly two values are expected: user first, password second.
		assert values.length == ConfigurationBackendDomino.PasswordType.ColumnCount : "values.length does not equal column count";

		// A null database is not an error; the caller gets false and nothing is written.
		if (null == database) {
			return false;
		}

		boolean rc = false;
		View view = null;
		Document doc = null;
		Item item = null;

		try {
			// The view is named "(" + formName + ")"; it is created on first save, so a missing
			// view only means no credentials of this type were stored yet.
			view = database.getView(passwordType.viewName);
			if (null == view) {
				view = database.createView();
				view.setSelectionFormula("FORM=\"" + passwordType.formName + "\"");
				// Column order is UNID, Server, then one column per labelled field, each appended
				// after the current last column.
				view.createColumn(view.getColumnCount() + 1, "UNID", "@Text(@DocumentUniqueID)");
				view.createColumn(view.getColumnCount() + 1, ConfigurationBackendDomino.PasswordType.FieldServer, ConfigurationBackendDomino.PasswordType.FieldServer);
				for (int i = 0; i < ConfigurationBackendDomino.PasswordType.ColumnCount; ++i) {
					String label = passwordType.getLabel(i);
					/* Add a column for each labelled, non-empty field. */
					if ((null != label) && (null != passwordType.getField(i)) && !passwordType.getField(i).isEmpty()) {
						view.createColumn(view.getColumnCount() + 1, label, passwordType.getField(i));
					}
				}
				view.setName(passwordType.viewName);
			}

			doc = view.getFirstDocument();
			// Walk the view until a document has both the expected form and a Server item; each
			// rejected document is recycled before moving on so handles are not leaked.
			while (doc != null){
				String form = doc.getItemValueString("Form");
				// We have found the doc and it has a Server item.
				if (passwordType.formName.equalsIgnoreCase(form) && doc.hasItem(ConfigurationBackendDomino.PasswordType.FieldServer)) {
					break;
				}
				Document oldDoc = doc;
				doc = view.getNextDocument(doc);
				oldDoc.recycle();
			}
			// No matching document exists yet, so create one with Form and Server set; Server is
			// what later lookups require.
			if (doc == null) {
				doc = database.createDocument();
				doc.appendItemValue("Form", passwordType.formName);
				doc.appendItemValue(ConfigurationBackendDomino.PasswordType.FieldServer, notesSession.getCommonUserName());
			}

			boolean doEncryption = false;

			for (int i = 0; i < ConfigurationBackendDomino.PasswordType.ColumnCount; ++i) {
				// The first value is skipped when it equals USER_NAME_UNUSED, so a password-only
				// save leaves any stored user item untouched; the second value is never skipped.
				if ((0 != i) || (null == values[i]) || !ConfigurationBackendDomino.USER_NAME_UNUSED.equals(values[i])) {
				// A null or empty value removes the item instead of writing an empty string, so
				// getValue later falls back to the type's default for that column.
				if ((values[i] == null) || values[i].isEmpty()) {
					doc.removeItem(passwordType.getField(i));
				} else {
					item = doc.replaceItemValue(passwordType.getField(i), values[i]);
					/* Encrypt the item if there is no label; labelled items are stored as plaintext. */
					if (null == passwordType.getLabel(i)) {
						item.setEncrypted(true);
						doEncryption = true;
					}
				}
			}
				}

			// Encryption is applied once to the whole document, after every item is set, and only
			// when at least one item was marked.
			if (doEncryption) {
				doc.encrypt();
			}
			// The document is saved even when nothing changed, so the return value means "saved",
			// not "modified".
			doc.save();
			rc = true;
		} finally {
			// Recycle in reverse order of acquisition; the item belongs to the document, which
			// belongs to the view.
			if (null != item) {
				item.recycle();
			}
			if (null != doc) {
				doc.recycle();
			}
			if (null != view) {
				view.recycle();
			}
		}

		return rc;
	}

	/** Save an encrypted version of the password to a Password document in the database.
	 * @param notesSession Notes session.
	 * @param database Database containing view to put password in.
	 * @param user user name/ID.
	 * @param password password for this user ID.
	 * @param passwordType PasswordType identifying password to write.
	 * @return True if the document was saved.
	 * @throws NotesException If a Domino API function fails.
	 */
	public static boolean setPW(Session notesSession, Database database, String user, String password, ConfigurationBackendDomino.PasswordType passwordType) throws NotesException {
		long timeStart = System.currentTimeMillis();
		boolean rc;

		// The user and password are packed as {user, password}, the order setPasswordFields
		// expects.
		rc = setPasswordFields(notesSession, database, passwordType, new String[] {user, password});

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "ConfigurationBackendDomino", "setPW", 1031, 0, "rc=" + rc, "Elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
		}

		return rc;
	}

	/** Save an encrypted version of the password to a Password document in the Traveler database.
	 * @param user User name/ID.
	 * @param password Password to save.
	 * @param configUser Configuration object for user parameter (may be null).
	 * @param configPassword Configuration object for password parameter.
	 * @param passwordType PasswordType identifying password to write.
	 * @return True if the document was saved.
	 */
	public static boolean setPW(String user, String password, Configuration configUser, Configuration configPassword, ConfigurationBackendDomino.PasswordType passwordType) {
		long timeStart = System.currentTimeMillis();
		boolean rc = false;

		@SuppressWarnings("unused")
		Session notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();
		// The Traveler database is opened with the same call the constructor and
		// findPasswordDocument use.
		Database database = Dispatch.getDispatchThreadData().getDatabaseNoFailover("", "LotusTraveler.nsf", true);
		try {
			rc = ConfigurationBackendDomino.setPW(Dispatch.getDispatchThreadData().getNotesSessionServer(), database, user, password, passwordType);
			// Parameters are updated only after a successful save, so a failed save leaves the
			// in-memory values untouched.
			if (rc) {
				if (null != configUser) {
					/* Set parameter without committing to storage. */
					configUser.setValue(Configuration.Source.TRAVELER_DB, user, false);
				}
				/* Set parameter without committing to storage. */
				configPassword.setValue(Configuration.Source.TRAVELER_DB, password, false);
			}
		} catch (NotesException ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "setPW", 1058, 0, "Error trying to save values for " + (null == configUser ? "" : configUser.getNotesIniName() + " and ") + configPassword.getNotesIniName(), ex);
			}
		}

		// Password parameters are masked as "***" in the trace; a user value is shown unless it is
		// itself marked as a password parameter.
		if (null == configUser) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.util", "ConfigurationBackendDomino", "setPW", 1064, 0,
					"password(for " + configPassword.getNotesIniName() + ")=" + (configPassword.isPasswordParm() ? "***" : password),
					"rc=" + rc, "Elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
			}
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.util", "ConfigurationBackendDomino", "setPW", 1071, 0,
					"user(for " + configUser.getNotesIniName() + ")=" + (configUser.isPasswordParm() ? "***" : user),
					"password(for " + configPassword.getNotesIniName() + ")=" + (configPassword.isPasswordParm() ? "***" : password),
					"rc=" + rc, "Elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
			}
		}
		return rc;
	}


    /** Find the Password document for the passwordType in the Traveler database.
     * @return Matching document, or null if none is found or an error occurs. The caller must recycle the document.
     */
	private static Document findPasswordDocument(ConfigurationBackendDomino.PasswordType passwordType) {
	    DispatchThreadData dtData = Dispatch.getDispatchThreadData();
		Database database = dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true);

		try {
            // Domino failures are logged and reported as null, the same as having no document; the
            // caller must recycle any document returned.
            return findPasswordDocument(database, passwordType);
        } catch (NotesException ne) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "findPasswordDocument", 1090, 0, ne);
            }
            return null;
        }
	}


    /** Find the Password document for the passwordType within the view in the supplied database.
     * If the view is not found, null is returned; setPW creates the view.
     * If the view is found and there is no matching document behind it, null is returned.
     * @param database Database.
     * @param passwordType PasswordType.
     * @return Document matching the view, or null if there isn't a match for that view in the database. The document must be
     * recycled when finished.
     * @throws NotesException If a Domino API call fails.
     */
    public static Document findPasswordDocument(Database database, ConfigurationBackendDomino.PasswordType passwordType) throws NotesException {
        long timeStart = System.currentTimeMillis();
        View view = null;
        Document doc = null;

        try {
	        /* if database is null, the return document will be null */
	        if (null != database) {
	            view = database.getView(passwordType.viewName);

				if (null != view) {
		            doc = view.getFirstDocument();

		            while (doc != null) {
		                String form = doc.getItemValueString("Form");
		                // A document counts as a match only if its form matches, ignoring case,
		                // and it has a Server item, the same rule setPasswordFields uses.
		                if (passwordType.formName.equalsIgnoreCase(form) && doc.hasItem("Server")) {
		                	break;
						}
		                Document oldDoc = doc;
		                doc = view.getNextDocument(doc);
		                oldDoc.recycle();
		            }
	            }
	        }
        } finally {
			// Only the view is recycled here; the matching document stays alive for the caller.
			if (null != view) {
				view.recycle();
			}
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "ConfigurationBackendDomino", "findPasswordDocument", 1133, 0, passwordType, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }

        return doc;
    }

   /** Retrieve saved Password document values from supplied Document.
    * @param passwordType PasswordType identifying credentials to return.
    * @param doc Document containing credentials to return.
    * @return String array containing user, password fields (in that order).
    * @throws NotesException If a Domino method call fails.
    */
   public static String[] getPasswordCredentials(ConfigurationBackendDomino.PasswordType passwordType, Document doc) throws NotesException {
   	// Both slots are always filled, from the document or from the type defaults, so neither is
   	// null unless a default is null.
   	String[] credentials = new String[2]; // user, password;

   	for (int i = 0; i < 2; ++i) {
   		credentials[i] = passwordType.getValue(doc, i);
   	}

   	return credentials;
   }

   /** Retrieve saved Password document values into a String array.
    * @param passwordType PasswordType identifying credentials to return.
    * @return String array containing user, password fields (in that order) or null if no matching document is found.
    */
	public static String[] getPasswordCredentials(ConfigurationBackendDomino.PasswordType passwordType) {
       Document doc = null;
       String[] credentials = null;

		try {
			// Null is returned when no document exists, which callers use to tell "nothing stored"
			// apart from stored values.
			doc = findPasswordDocument(passwordType);

			if (null != doc) {
				try {
					credentials = getPasswordCredentials(passwordType, doc);
				} catch (NotesException ne) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getPasswordCredentials", 1180, 0, ne);
					}
				}
            }
		} finally {
			// The document is recycled whether or not reading it succeeded.
			try {
				if (null != doc) {
					doc.recycle();
				}
			} catch (NotesException ne) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getPasswordCredentials", 1195, 0, ne);
				}
            }
		}

      return credentials;
    }


    /** Remove the Password document for the passwordType from the Traveler database, if present.
     */
	public static void removeDocument(ConfigurationBackendDomino.PasswordType passwordType) {
        Document doc = findPasswordDocument(passwordType);
        if (null != doc) {
            try {
                // The true argument to remove forces the removal; a failure is logged and, since
                // recycle follows remove, the document is then left unrecycled.
                doc.remove(true);
                doc.recycle();
            } catch (NotesException ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "removeDocument", 1213, 0, ne);
                }
            }
        }
    }


    /**
     * Returns true if the server's role is specified and is a mail server, returns false otherwise (incl. if the role is not specified)
     */
    public static boolean isSaasServerRoleMailServer() {
    	try {
    		Session notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();
    		String serverRole = notesSession.getEnvironmentString(Configuration.SAAS_SERVER_ROLE.getNotesIniName(), true);
    		if (null == serverRole) {
    			if (XLog.isLoggable(XLog.SEVERE)) {
    				XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "isSaasServerRoleMailServer", 1232, 0,
    						"Unable to determine server role, missing notes.ini parameter " +	Configuration.SAAS_SERVER_ROLE.getNotesIniName());
    			}
    			return false;
    		} else {
    			/* Unless the role is explicitly set to mail server, don't treat the NTS server as mail server. */
    			if (!"2".equals(serverRole)) {
    				return false;
    			}
    			return true;
    		}
    	} catch (Exception e) {
    		if (XLog.isLoggable(XLog.SEVERE)) {
    			XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "isSaasServerRoleMailServer", 1244, 0, e);
    		}
    	}
		return false;
    }


    /**
     * Returns whether the SaaS environment's configuration is read from notes.ini (true) or from the server configuration db/doc tuple (false)
     */
    public static boolean isSaasEnvironmentUseNotesINI() {
    	try {
    		Session notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();
    		String installationType = notesSession.getEnvironmentString(Configuration.NTS_INSTALLATION_TYPE.getNotesIniName(), true);
    		// The installation type is compared case-insensitively after trimming; failing that,
    		// the debug parameter set to "true" also enables the notes.ini path.
    		if ((null != installationType) && (Configuration.InstallationType.LOTUS_LIVE_NOTES.toString().equalsIgnoreCase(installationType.trim()) )) {
    			return true;
    		} else {
    			/* maybe we've explicitly set the debug LotusLive Notes parameter */
    			String installTypeDebug = notesSession.getEnvironmentString(Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.name(), true);
    			if ((null != installTypeDebug) && ("true".equalsIgnoreCase(installTypeDebug.trim()) )) {
    				return true;
    			} else {return false;}
    		}
    	} catch (Exception e) {
    		if (XLog.isLoggable(XLog.SEVERE)) {
    			XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "isSaasEnvironmentUseNotesINI", 1279, 0, e);
    		}
    	}
		// Any exception while reading notes.ini is logged and treated as false.
		return false;
    }


    /**
     * Read the debug DB server selection from the notes.ini file, defaulting to 1.
     */
    public static short getDebugDBUseServer() {
    	// Defaults to 1 when the property is missing or empty; a non-numeric value is logged and
    	// also leaves 1.
    	short value = 1;

    	try {
    		String notesIniFilePath = ConfigurationUtilDomino.getNotesINIPath(Configuration.NTS_DIR_TRAVELER_BINARY.getString(), true);
    		String valueString = PropertyFileUtility.getNotesINIProperty(notesIniFilePath, Configuration.NTS_DEBUG_DB2_USE_SERVER.getNotesIniName());
    		if (null != valueString && !valueString.isEmpty()) {
    			// The parsed int is narrowed to short, so values outside the short range wrap.
    			value = (short) Integer.parseInt(valueString);
    		}
    	} catch (Exception e) {
    		if (XLog.isLoggable(XLog.SEVERE)) {
    			XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDebugDBUseServer", 1310, 0, e);
    		}
    	}
		return value;
    }


    /** Look up the note ID of the server document for the given server and domain.
     * @return Note ID, or null if it could not be found.
     */
    private static String lookupServerDocumentNoteID(String serverName, String serverDomain) {
		Database db = null;
		Document document = null;
		Session notesSession;
		String effectiveUserName = "";
		String documentNoteID = null;

		try {
			// Server name and domain must both be present and the name non-empty; the domain may
			// be an empty string.
			if ((null != serverName) && (null != serverDomain) && (serverName.length() > 0)) {
				notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();
				effectiveUserName = notesSession.getEffectiveUserName();
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.util", "ConfigurationBackendDomino", "lookupServerDocumentNoteID", 1337, 0, "Initializing server document for server=" +
							serverName + ", domain=" + serverDomain + ", dbname=" + MainTaskUtil.localDirectoryDatabaseName + " as user " + effectiveUserName);
				}

				db = MainTask.openLocalDirectoryDatabase();
				if (null != db) {
					if (!db.isOpen()) {
						db.open();
					}

					View view = db.getView("Servers");
					if (null != view) {
						// The Servers view is searched by a two-part key, domain first and then
						// server name, matching that view's sorted columns.
						Vector<Object> keys = new Vector<Object>();
						keys.add(0, serverDomain);
						keys.add(1, serverName);
						document = view.getDocumentByKey(keys);
						ContentStore.addDominoObject(document);
						if (null != document) {
							// Only the note ID is kept; the document is released here and fetched
							// again by ID when needed.
							documentNoteID = document.getNoteID();
							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.util", "ConfigurationBackendDomino", "lookupServerDocumentNoteID", 1359, 0, "documentNoteID=" + documentNoteID);
							}
							ContentStore.recycleDominoObject(document);
						} else {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "lookupServerDocumentNoteID", 1365, 0, "Server document for server " +
										serverName + " in domain " + serverDomain + " not found");
							}
						}
						ContentStore.recycleDominoObject(view);
					} else {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "lookupServerDocumentNoteID", 1372, 0, "Server view for server " +
									serverName + " in domain " + serverDomain + " not found");
						}
					}
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "lookupServerDocumentNoteID", 1378, 0, MainTaskUtil.localDirectoryDatabaseName + " for server " +
								serverName + " in domain " + serverDomain + " not found");
					}
				}
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "lookupServerDocumentNoteID", 1384, 0, "Server name or domain name not found in notes.ini. Server name=" + serverName + ", domain=" + serverDomain);
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "lookupServerDocumentNoteID", 1390, 0,
						"Exception accessing server document in database " + MainTaskUtil.localDirectoryDatabaseName + " for server " + serverName + " in domain " + serverDomain
						+ ".  Session effective identity is user " + effectiveUserName + ".", ex);
			}
		}

		// Null is returned on every failure path; each one is logged at severe level.
		return documentNoteID;
	}

    /** Get the named field from this NTS server's document.
     * @param fieldName Name of field to retrieve.
     * @return Contents of the field, or null if the field could not be retrieved for any reason.
     */
    public static String getServerDocumentField(String fieldName) {
    	// Server name and domain both come from notes.ini on each call; nothing is cached.
    	return getServerDocumentField(getNotesIniValue("ServerName"), getNotesIniValue("Domain"), fieldName);
    }

    /** Get the named field from the specified server's document, using the NTS local domain.
    * @param fieldName Name of field to retrieve.
    * @return Contents of the field, or null if the field could not be retrieved for any reason.
    */
   public static String getServerDocumentField(String serverName, String fieldName) {
   	return getServerDocumentField(serverName, getNotesIniValue("Domain"), fieldName);
   }

    /** Get the named field from the supplied Server doc.
     * @param fieldName Name of field to retrieve.
     * @return Contents of the field, or null if the field could not be retrieved for any reason.
     */
    public static String getServerDocumentField(String serverName, String serverDomain, String fieldName) {
		Database db = null;
		Document document = null;
		Session notesSession;
		String effectiveUserName = "";
		String fieldValue = null;

		try {
			notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();
			effectiveUserName = notesSession.getEffectiveUserName();
			if ((null != serverName) && (null != serverDomain) && (serverName.length() > 0)) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.util", "ConfigurationBackendDomino", "getServerDocumentField", 1454, 0, "Initializing server document for server=" +
							serverName + ", domain=" + serverDomain + ", dbname=" + MainTaskUtil.localDirectoryDatabaseName + " as user " + effectiveUserName);
				}

				db = MainTask.openLocalDirectoryDatabase();
				if (null != db) {
					if (!db.isOpen()) {
						db.open();
					}

					View view = db.getView("Servers");
					if (null != view) {
						Vector<Object> keys = new Vector<Object>();
						keys.add(0, serverDomain);
						keys.add(1, serverName);
						document = view.getDocumentByKey(keys);
						ContentStore.addDominoObject(document);
						if (null != document) {
							if (document.hasItem(fieldName)) {
								// The field value is trimmed before it is returned; a missing
								// field yields null and is logged only at fine level.
								fieldValue = document.getItemValueString(fieldName).trim();
							} else {
								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.util", "ConfigurationBackendDomino", "getServerDocumentField", 1480, 0, "Field " +
											fieldName + " not found in server document");
								}
							}
							ContentStore.recycleDominoObject(document);
						} else {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getServerDocumentField", 1487, 0, "Server document for server " +
										serverName + " in domain " + serverDomain + " not found");
							}
						}
						ContentStore.recycleDominoObject(view);
					} else {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getServerDocumentField", 1494, 0, "Server view for server " +
									serverName + " in domain " + serverDomain + " not found");
						}
					}
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getServerDocumentField", 1500, 0, MainTaskUtil.localDirectoryDatabaseName + " for server " +
								serverName + " in domain " + serverDomain + " not found");
					}
				}
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getServerDocumentField", 1506, 0, "Server name or domain name not found in notes.ini. Server name=" + serverName + ", domain=" + serverDomain);
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getServerDocumentField", 1512, 0,
						"Exception accessing server document in database " + MainTaskUtil.localDirectoryDatabaseName + " for server " + serverName + " in domain " + serverDomain
						+ ".  Session effective identity is user " + effectiveUserName + ".", ex);
			}
		}

		return fieldValue;
	}

    /** Retrieve our DB Info information out of the Cluster configuration database for our given site
     * @param clusterName The cluster name
     * @param useParameterOnly If true and manual failover is enabled, only the server selection is read.
     * @return Values from cluster document for database info or invalid object if failed
     */
	public static DBConnectionInfo getDBInfoFromClusterDoc(String clusterName, boolean useParameterOnly) {
		DBConnectionInfo dbConInfo = new DBConnectionInfo();
		String DB_QUORUM;
		String dbConnQuorum;

		if (XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1535, 0, "Retrieving DB Info for Mail Cluster " + clusterName);
		}

		try {
			Database db = MainTask.openLocalDirectoryDatabase();
			if (null != db) {
				if (!db.isOpen()) {
					db.open();
				}

				View view = db.getView("($MailClusterConfigs)");
				if (null != view) {
					Document document = view.getDocumentByKey(clusterName, true);
					ContentStore.addDominoObject(document);
					if (null != document) {
						dbConInfo.setSite(DominoConfig.getSaaSSiteLocationId());
						// With manual failover enabled, read which DB server this site should use
						if (Gatekeeper.DB2_USE_MANUAL_FAILOVER.isFeatureEnabledPreInit(true)) {
							if (document.hasItem("UseDBServerSite1Traveler") && document.hasItem("UseDBServerSite2Traveler")) {
								// Integer.parseInt throws on a non-numeric item, which is caught
								// by the outer handler and leaves the result to checkValidity.
								dbConInfo.setUsePrimaryConnection((dbConInfo.getSite() == 1) ?
									(short)Integer.parseInt(document.getItemValueString("UseDBServerSite1Traveler")) :
									(short)Integer.parseInt(document.getItemValueString("UseDBServerSite2Traveler")));

								// The shared cache is used only after native access and server
								// initialization are done and the feature is enabled; before that
								// the document value stands.
								if (NativeAccess.getInstance().isInitialized() && ((0L) != Stats.getStat("Initialized.State").getLongValue()) && Gatekeeper.USE_MEMCACHE_DBURL_INDEX.isFeatureEnabled()) {
									// The key combines cluster name and site, for example cluster
									// "C1" at site 2 gives "dbQuorumC1Site2", so every server in
									// that cluster and site shares one entry.
									DB_QUORUM = "dbQuorum" + clusterName + "Site" + dbConInfo.getSite();
									try {
										//Get the value from the memcache
										dbConnQuorum = NativeAccess.getInstance().checkMemcache(DB_QUORUM);
										if (null == dbConnQuorum) {
											if (XLog.isLoggable(XLog.INFO)) {
												XLog.zIMPLinfo("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1584, 0, "No value found for " + DB_QUORUM + " in memcache");
											}

											//Write the value to the memcache
											if (1 == NativeAccess.getInstance().addMemcachedValue(DB_QUORUM, String.valueOf(dbConInfo.getUsePrimaryServer()))) {
												if (XLog.isLoggable(XLog.INFO)) {
													XLog.zIMPLinfo("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1590, 0,
														"Failed to add " + DB_QUORUM + " to memchache with value " + dbConInfo.getUsePrimaryServer() + ". It is likely that the setting was already set by another server");
												}
											} else {
												if (XLog.isLoggable(XLog.INFO)) {
													XLog.zIMPLinfo("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1596, 0, "Added " + DB_QUORUM + " to memchache with value " + dbConInfo.getUsePrimaryServer());
												}
											}
										} else {
											if (XLog.isLoggable(XLog.FINE)) {
												XLog.zIMPLfine("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1602, 0, "Value " + dbConnQuorum + " found for " + DB_QUORUM + " in memcache");
											}
											//Attempt to set the dbConInfo usePrimaryServer to be that which is found in memcached
											try {
												// A cached value that differs from the document
												// replaces it, so servers in the site agree on one
												// choice; the persistent store is told the cached
												// value was applied.
												if (Short.valueOf(dbConnQuorum).shortValue() != dbConInfo.getUsePrimaryServer()) {
													if (XLog.isLoggable(XLog.WARNING)) {
														XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1609, 0, "Memcached usePrimaryConnection value is "
															+ dbConnQuorum + " while the configuration document has " + dbConInfo.getUsePrimaryServer()
															+ ". Setting usePrimaryConnection to the memcached value of " + dbConnQuorum);
													}
													dbConInfo.setUsePrimaryConnection(Short.valueOf(dbConnQuorum));
													PersistentStore.setMemcachedPrimary(true);
												}
											} catch (Exception e) {
												if (XLog.isLoggable(XLog.SEVERE)) {
													XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1622, 0, "Memcache value " + dbConnQuorum + " is unable to be used", e);
												}
											}
										}
									} catch (Exception e) {
										if (XLog.isLoggable(XLog.SEVERE)) {
											XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1628, 0, "Error accessing the memcache.", e);
										}
									}
								}
								// With useParameterOnly the result is marked valid as soon as the
								// server choice is read, before URLs or credentials are read.
								if (useParameterOnly) dbConInfo.setIsValid(true);
							} else {
								// The missing-items message is logged at severe level the first
								// time, then at info level at most once every 90000 ms (90
								// seconds); lastLogTime is static, so the limit is shared across
								// callers.
								if (0 == lastLogTime) {
									lastLogTime = System.currentTimeMillis();
									if (XLog.isLoggable(XLog.SEVERE)) {
										XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1643, 0, "SAAS_FEATURE_TRAVELER_DB2_USE_MANUAL_FAILOVER is enabled but Cluster Config document is missing required parameters " +
											"UseDBServerSite1Traveler and UseDBServerSite2Traveler");
									}
								} else {
									if (System.currentTimeMillis() > lastLogTime + 90000) {
										lastLogTime = System.currentTimeMillis();
										if (XLog.isLoggable(XLog.INFO)) {
											XLog.zIMPLinfo("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1651, 0, "SAAS_FEATURE_TRAVELER_DB2_USE_MANUAL_FAILOVER is enabled but Cluster Config document is missing required parameters " +
												"UseDBServerSite1Traveler and UseDBServerSite2Traveler");
										}
									}
								}
							}
							// Callers needing only the server choice return here; the document and
							// view are released first because the rest of the method is skipped.
							if (useParameterOnly) {
								ContentStore.recycleDominoObject(document);
								ContentStore.recycleDominoObject(view);
								return dbConInfo;
							}
						}

						//Build primary DBURL
						String primaryDBURLField = (1 == dbConInfo.getSite()) ? "ClusterDB2PoolUrl_Site_1" : "ClusterDB2PoolUrl_Site_2";
						String secondaryDBURLField = "";
						// The alternate configuration reads host items instead and builds URLs
						// around them; site 1 uses servers 1 and 2, any other site uses 3 and 4.
						if (Gatekeeper.DB2_USE_ALTERNATE_CONFIGURATION.isFeatureEnabledPreInit(true)) {
							primaryDBURLField = (1 == dbConInfo.getSite()) ? "ClusterDB2Server1" : "ClusterDB2Server3";
							secondaryDBURLField = (1 == dbConInfo.getSite()) ? "ClusterDB2Server2" : "ClusterDB2Server4";
							if (document.hasItem(primaryDBURLField)) {
								dbConInfo.setPrimaryDBConnectionURL("jdbc:db2://" + document.getItemValueString(primaryDBURLField) + ":50004/traveler");
							} else {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1688, 0,
										"Failure reading field " + primaryDBURLField + " from configuration document for cluster " + clusterName);
								}
							}
							// The secondary name is never empty in this branch, so a missing item
							// is always logged.
							if (!secondaryDBURLField.isEmpty() && document.hasItem(secondaryDBURLField)) {
								dbConInfo.setSecondaryDBConnectionURL("jdbc:db2://" + document.getItemValueString(secondaryDBURLField) + ":50004/traveler");
							} else if (!secondaryDBURLField.isEmpty() && XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1700, 0,
									"Failure reading field " + secondaryDBURLField + " from configuration document for cluster " + clusterName);
							}
						} else {
							if (document.hasItem(primaryDBURLField)) {
								dbConInfo.setPrimaryDBConnectionURL(document.getItemValueString(primaryDBURLField));
							} else {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1712, 0,
										"Failure reading field " + primaryDBURLField + " from configuration document for cluster " + clusterName);
								}
							}
						}

						// User and password are read only if both items exist; otherwise neither
						// is set.
						if (document.hasItem("ClusterDB2PoolUser") && document.hasItem("ClusterDB2PoolPassword")) {
							dbConInfo.setDBUser(document.getItemValueString("ClusterDB2PoolUser"));
							dbConInfo.setDBPassword(document.getItemValueString("ClusterDB2PoolPassword"));
						} else {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1725, 0,
									"Failure reading fields from cluster config document ClusterDB2PoolUser, ClusterDB2PoolPassword");
							}
						}

						ContentStore.recycleDominoObject(document);
					} else {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1734, 0, "Failure reading cluster config document, document not found for cluster " + clusterName);
						}
					}
					ContentStore.recycleDominoObject(view);
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1740, 0, "($MailClusterConfigs) view not found, unable to read cluster configuration.");
					}
				}
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1746, 0, "Failure reading cluster config document, unable to open " + MainTaskUtil.localDirectoryDatabaseName);
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendDomino", "getDBInfoFromClusterDoc", 1752, 0, "Exception reading from Cluster Configuration Document " + clusterName, e);
			}
		}

		// Validity is decided here, and the result depends on whether manual failover is enabled;
		// callers must check isValid before using the URLs.
		dbConInfo.checkValidity(Gatekeeper.DB2_USE_MANUAL_FAILOVER.isFeatureEnabledPreInit(true));
		dbConInfo.dumpConnectionInformation();
		return dbConInfo;
	}

	/** Get the cluster name from this server's document.
	 * @return Cluster name for this server.
	 */
	public static String getClusterName() {
		return getServerDocumentField("ClusterName");
	}
}
