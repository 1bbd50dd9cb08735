package com.pelrara.sync.admin;

import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.install.ValidateDominoUP1;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.servlet.WorkManager_WebPages;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationUtilDomino;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.PropertyFileUtility;
import com.pelrara.sync.util.SaaSTravelerServersMap;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.Version;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;
import lotus.notes.addins.DominoServer;

/**
 * Contains the current Domino configuration values which are either used by the
 * Traveler server or could be useful for support.
 */
public final class DominoConfig {
	private static final String INTERNET_SITE_TITLE = "Auto Generated Internet Site Document for Web Protocol"; //$NON-NLS-1$
	private static final char[] XSS_CHARS = {'"', '&', '\'', '<', '>'};

	/**
	 * URL mapping for ActiveSync.
	 */
	private static final String AS_MAPPING_URL_FROM = "/Microsoft-Server-ActiveSync*"; //$NON-NLS-1$
	/**
	 * URL mapping for ActiveSync - redirect to servlet at the following URL.
	 */
	private static final String AS_MAPPING_URL_TO = "/traveler" + AS_MAPPING_URL_FROM; //$NON-NLS-1$
	/**
	 * URL mapping for servlet.
	 */
	private static final String SERVLET_MAPPING_URL_FROM = "/servlet/traveler*"; //$NON-NLS-1$
	/**
	 * URL mapping for servlet - redirect to servlet at the following URL.
	 */
	private static final String SERVLET_MAPPING_URL_TO	= "/traveler*"; //$NON-NLS-1$
	/**
	 * URL location of the Traveler admin API.
	 */
	private static final String ADMIN_API_PATH = "/api/traveler"; //$NON-NLS-1$
	/**
	 * Service name used for protecting resources with DAS (Domino Access Services).
	 */
	private static final String DAS_SERVICE_NAME = "TravelerAdmin"; //$NON-NLS-1$
	/**
	 * Comment used for the Traveler substitution web rules.
	 */
	private static final String INTERNET_RULE_TITLE = "Traveler Web Rule"; //$NON-NLS-1$
	/**
	 * Comment used by the Traveler session authentication override web rule.
	 */
	private static final String OVERRIDE_TITLE = "Traveler Session Override"; //$NON-NLS-1$
	/**
	 * List of valid administrators for this NTS server.
	 */
	private static Vector<String> administrators = null;

	/* ********** FIELDS BEGIN ********** */

	private static String fullHostname		= "localhost"; //$NON-NLS-1$
	private static String fullServerUserName	= ""; //$NON-NLS-1$
	private static boolean isiteDocsEnabled		= false;
	private static Integer maxHTTPThreads		= 100;
	private static Integer maxJavaMem			= 512;
	/**
	 * <code>true</code> if a new install <code>false</code> otherwise.
	 */
	private static boolean newInstall			= false;
	private static String organization			= ""; //$NON-NLS-1$
	public  static String serverDomain			= ""; //$NON-NLS-1$
	/**
	 * The language of this server, English unless configured otherwise.
	 */
	private static Locale serverLanguage		= Locale.ENGLISH;
	/**
	 * Server name as read from the <code>ServerName</code> environment variable.
	 */
	private static String serverName			= ""; //$NON-NLS-1$
	/**
	 * Server's canonical name as returned by <code>Session.getServerName()</code>.
	 */
	private static String serverNameCN			= ""; //$NON-NLS-1$
	/**
	 * Server user name from <code>Session.getUserName()</code> with the organization part removed.
	 */
	private static String serverUserName		= ""; //$NON-NLS-1$
	/**
	 * External URL to be saved to the server document or the environment, if requested.
	 */
	private static String setExternalURL		= null;
	private static String sslAnonymous			= "1"; //$NON-NLS-1$
	private static String sslCert				= "1"; //$NON-NLS-1$
	private static boolean sslEnabled			= false;
	private static String sslKeyfile			= "keyfile.kyr"; //$NON-NLS-1$
	private static String sslNamePassword		= "1"; //$NON-NLS-1$
	private static int sslPort					= 443;
	private static int httpPort					= 80;
	/**
	 * Value of HTTP_NormalMode from the server document; 2 means redirect all HTTP traffic to HTTPS.
	 */
	private static String httpNormalMode		= ""; //$NON-NLS-1$
	private static boolean trustedServer		= true;
	/**
	 * If this is set it will configure the home URL in the server document or the Internet Site document.
	 */
	private static String websiteHome			= "";
	/**
	 * When <code>true</code> disables servlet support in the HTTP server.
	 */
	private static boolean disableServletManager = false;
	/**
	 * When <code>true</code> the <code>/servlet/</code> part is removed from the external URL in the server document.
	 */
	private static boolean migrateExternalURL = false;
	/**
	 * Holds the SaaS site location ID or 0 if it is unknown.
	 */
	private static int saasSiteLocationId = 0;
	/**
	 * Human readable SaaS site location names, indexed by the site location ID.
	 */
	private static List<String> saasSiteLocationNames = new ArrayList<String>();
	static {
		saasSiteLocationNames.add("Unknown");
		saasSiteLocationNames.add("Ashburn");
		saasSiteLocationNames.add("San Jose");
	}
	/**
	 * Does the server document say this is an Outlook server?
	 */
	private static boolean serverDocSaysOutlookServer = false;

	private static String enforceAccess = "";
	/**
	 * Value of HTTP_TCP_Redirect from the Internet Site document.
	 */
	private static String websiteRedirect ="";

	private static boolean isSaasServerMapDebug = false;
	private static boolean isInvalidVersion = false;

	private static lotus.domino.Session notesInitSession = null;

	/* ********** FIELDS END ********** */

	/**
	 * This class cannot be instantiated.
	 */
	private DominoConfig() { /*Do Nothing*/ }

	/**
	 * Initializes Domino data that will be used by this NTS server and prints information to the log and console.
	 * @param isServer If <code>true</code> this configuration invocation is being performed for a server, not a client application.
	 * @throws ComponentNotStartedException if the configuration cannot be initialized
	 */
	@SuppressWarnings("boxing")
	public static void initialize(boolean isServer) throws Exception {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "DominoConfig", "initialize", 165, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		long timeStart = System.currentTimeMillis();
		lotus.domino.Session notesSession = null;
		int retryCount = 0;
		DispatchThreadData dtData = Dispatch.getDispatchThreadData();
		StringBuilder databaseNames = new StringBuilder();
		boolean bFoundNamesNsf = false;

		try {
			Exception initSessionException = null;
			final int RETRYMAX_SESSION = 2;
			// At most two attempts are made to get a server session, with a 5 second pause before
			// the second one. A null session counts as a failed attempt just like an exception
			// does.
			while (retryCount < RETRYMAX_SESSION) {
				try {
					if (retryCount > 0) {Thread.sleep(5000L);}
					// notesInitSession is kept only for the duration of initialize so that
					// setEnvironmentVariable can write notes.ini values. It is cleared in the
					// finally block.
					notesInitSession = notesSession = dtData.getNotesSessionServer();
					if (null == notesSession) {
						++retryCount;
						continue;
					}
					// got a session
					break;
				} catch (Exception ex) {
					++retryCount;
					initSessionException = ex;
					continue;
				}
			}
			if (notesSession == null) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 211, 0, "NTS_ADMN_526", initSessionException); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				// This early return still runs the finally block. Because no server document has
				// been found at this point, it ends in the NTS_ADMN_534 exception thrown there.
				return;
			}

			Version.initialize(notesSession, null);
			String dominoVersionString = Version.getParsedDominoVersion(false);

			// Check to see if a logs need to be collected on startup.
			try {
				String temp = notesSession.getEnvironmentString(Configuration.NTS_LOG_COLLECT_ON_STARTUP.name(), true);
				// Accepts "true" in any case or "1", ignoring surrounding spaces. Any other value,
				// or an unset variable, turns collection off.
				Configuration.NTS_LOG_COLLECT_ON_STARTUP.setValue((null!=temp) && (("true".equalsIgnoreCase(temp.trim())) || ("1".equals(temp.trim())))); //$NON-NLS-1$ //$NON-NLS-2$
				if (Configuration.NTS_LOG_COLLECT_ON_STARTUP.getBoolean()) {
					if (!XLog.isInitialized()) {
						XLog.initialize();
					}
					MainTask.getInstance().consoleMessage(MsgResource.getMessage("NTS_ADMN_532")); //$NON-NLS-1$
					XLogManager.getInstance().collectLogs(XLogManager.getInstance().generateLogCollectDirName(), null, true, false, false, false);
				}
			} catch (Exception ex) {
				// Log collection is best effort and must not stop initialization.
				ex.printStackTrace();
			}

			// Check the installation type
			String installType = notesSession.getEnvironmentString(Configuration.NTS_INSTALLATION_TYPE.name(), true);
			// Only an exact match of the LotusLive name (case ignored) changes the type; any other
			// value keeps the default type.
			if ((null != installType) &&
				(Configuration.InstallationType.LOTUS_LIVE_NOTES.toString().equalsIgnoreCase(installType.trim()))) {
					Configuration.NTS_INSTALLATION_TYPE.setValue(Configuration.InstallationType.LOTUS_LIVE_NOTES);
			}

			// Check to see if the installation type should be forced for debugging
			String installTypeDebug = notesSession.getEnvironmentString(Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.name(), true);
			// The debug flag forces the LotusLive installation type regardless of
			// NTS_INSTALLATION_TYPE.
			if ((null != installTypeDebug) &&
				(true == Boolean.valueOf(installTypeDebug.trim()))) {
					Configuration.NTS_INSTALLATION_TYPE.setValue(Configuration.InstallationType.LOTUS_LIVE_NOTES);
					Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.setValue(true);
			}

			// See if we are running as part of a BVT
			String temp = notesSession.getEnvironmentString(Configuration.NTS_BVT.name(), true);
			Configuration.NTS_BVT.setValue((temp != null) && ("true".equalsIgnoreCase(temp.trim()))); //$NON-NLS-1$


			if (isServer) {
				try {
					// Version problems are logged and recorded in isInvalidVersion, but startup
					// continues.
					if (!Version.isValidDominoRelease(dominoVersionString)) {
						isInvalidVersion = true;
						final Object[] msgArgs = {dominoVersionString, Version.getSupportedDominoVersions()};
						String message = MsgResource.getStatusMessage("NTS_STATUS_DOMINO_VERSION_UNSUPPORTED", Locale.ENGLISH, msgArgs); //$NON-NLS-1$
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 283, 0, message); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}

					if (!Version.isExpectedDominoVersion(dominoVersionString)) {
						isInvalidVersion = true;
						final Object[] msgArgs = {Version.getExpectedDominoVersion(), dominoVersionString};
						String message = MsgResource.getStatusMessage("NTS_STATUS_DOMINO_VERSION_UNEXPECTED", Locale.ENGLISH, msgArgs); //$NON-NLS-1$
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 293, 0, message); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}

				} catch (Exception ex) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 299, 0, "NTS_ADMN_531", ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				}


				// If this is an ibmi platform then make sure the Traveler binary
				// version matches the Traveler instance version
				String os = System.getProperty("os.name", "Win"); //$NON-NLS-1$ //$NON-NLS-2$
				// The default "Win" keeps this check off when os.name is not set.
				if (os.contains("OS/400") && !Version.isDetectedTravelerInstanceVersionMatched()) { //$NON-NLS-1$
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 307, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								"This Traveler instance version " + Version.getDetectedTravelerInstanceVersion() + //$NON-NLS-1$
								" does not match Domino server version " + Version.getExpectedDominoVersion()); //$NON-NLS-1$
					}

					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "initialize", 310, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"End this Traveler server, then run 'UPDNTSDOM (serverName)' to upgrade the Traveler instance."); //$NON-NLS-1$
					}
				}

				// If this is Domino 8.5.3 then make sure the required feature is installed
				if (dominoVersionString.startsWith("8.5.3")) { //$NON-NLS-1$
					if (!ValidateDominoUP1.featureLocated(Configuration.NTS_DIR_TRAVELER_BINARY.getString())) {
						if (Configuration.NTS_BVT.getBoolean()) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 320, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										"NTS_ADMN_543"); //$NON-NLS-1$
							}
						} else {
							if (XLog.isLoggable(XLog.WARNING)) {
								XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "initialize", 324, 0, "NTS_ADMN_543"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						}
					}
				}
			}


			// Log an error if the HTTP JVM is disabled
			temp = notesSession.getEnvironmentString("HTTPDisableJVM", true); //$NON-NLS-1$
			// Only the exact value "1" triggers the message.
			if ("1".equals(temp)) { //$NON-NLS-1$
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 333, 0, "NTS_ADMN_528"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}

			// Log an error if INOTESDISABLEXPAGECMD is set
			temp = notesSession.getEnvironmentString("INOTESDISABLEXPAGECMD", true); //$NON-NLS-1$
			if ("1".equals(temp)) { //$NON-NLS-1$
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 340, 0, "NTS_ADMN_552"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}

			// Check to see if the server is running in 64 bit mode and adjust the number of threads accordingly
			temp = notesSession.getEnvironmentString(Configuration.NTS_64_BIT.name(), true);
			Configuration.NTS_64_BIT.setValue((temp != null) && "true".equalsIgnoreCase(temp.trim())); //$NON-NLS-1$
			// On 64-bit servers the minimums later enforced on new installs are raised to 1024 for
			// memory and 400 for threads. BVT runs keep the smaller defaults.
			if (Configuration.NTS_64_BIT.getBoolean()) {
				if (!Configuration.NTS_BVT.getBoolean()) {
					maxJavaMem = 1024;
					maxHTTPThreads = 400;
				}
			}

			// Check to see if we have a new install so we can reset some initial values
			temp = notesSession.getEnvironmentString(Configuration.NTS_NEW_INSTALL.name(), true);
			// This is a one-shot flag. It is reset to "false" right after being read, so the
			// new-install minimums are applied only on the first start.
			if ((temp != null) && "true".equalsIgnoreCase(temp.trim())) {
				newInstall = true;
				notesSession.setEnvironmentVar(Configuration.NTS_NEW_INSTALL.name(), "false", true); //$NON-NLS-1$
			}

			// Check to see if this is a instance where we don't want to
			// make any updates automatically to the configuration
			temp = notesSession.getEnvironmentString(Configuration.NTS_AUTO_CONFIG.name(), true);
			// Auto-configuration is on unless the value is exactly "false" (any case). Unset means
			// on.
			Configuration.NTS_AUTO_CONFIG.setValue((temp == null) || (!"false".equalsIgnoreCase(temp.trim())));

			// check to see if we should not automatically stop and start HTTP
			temp = notesSession.getEnvironmentString(Configuration.NTS_AUTOSTART_HTTP.name(), true);
			// Automatic HTTP start and stop is likewise on unless the value is explicitly "false".
			Configuration.NTS_AUTOSTART_HTTP.setValue((temp == null) || (!"false".equalsIgnoreCase(temp.trim())));

			// check to see if we should disable servlet support
			temp = notesSession.getEnvironmentString(Configuration.NTS_DISABLE_SERVLET_MANAGER.name(), true);
			// This is one-shot: the flag is reset after being read, so servlet support is disabled
			// at most once per request.
			if ((temp != null) && "true".equalsIgnoreCase(temp.trim())) {
				disableServletManager = true;
				notesSession.setEnvironmentVar(Configuration.NTS_DISABLE_SERVLET_MANAGER.name(), "false", true); //$NON-NLS-1$
			}

			// check to see if only Microsoft Outlook clients are supported
			temp = notesSession.getEnvironmentString(Configuration.NTS_OUTLOOK_ONLY.name(), true);
			Configuration.NTS_OUTLOOK_ONLY.setValue((temp != null) && "true".equalsIgnoreCase(temp.trim())); //$NON-NLS-1$

			// check to see if /servlet should be removed from the external URL
			temp = notesSession.getEnvironmentString(Configuration.NTS_MIGRATE_EXTERNAL_URL.name(), true);
			// This is one-shot: the "/servlet/" migration of the external URL is requested once
			// and the flag is reset.
			if ((temp != null) && "true".equalsIgnoreCase(temp.trim())) {
				migrateExternalURL = true;
				notesSession.setEnvironmentVar(Configuration.NTS_MIGRATE_EXTERNAL_URL.name(), "false", true); //$NON-NLS-1$
			}

			// server language
			temp = notesSession.getEnvironmentString(Configuration.NTS_SERVER_LANG.name(), true);
			if ((temp != null) && !StringUtil.isBasicallyEmpty(temp)) {
				serverLanguage = SyncLocale.getLocaleFromString(temp.trim());
			}

			// SaaS site override
			temp = notesSession.getEnvironmentString(Configuration.NTS_SITE_OVERRIDE.name(), true);
			if ((temp != null) && !StringUtil.isBasicallyEmpty(temp)) {
				Configuration.NTS_SITE_OVERRIDE.setValue(temp.trim());
			}

			// May be null when unset. Later checks only compare it against "".
			websiteHome = notesSession.getEnvironmentString(Configuration.NTS_WEBSITE_HOME.name(), true);

			// external URL to be saved to the server document; cleared once read
			temp = notesSession.getEnvironmentString(Configuration.NTS_SET_EXTERNAL_URL.name(), true);
			// The value is copied and the variable blanked, so the external URL is saved at most
			// once per setting.
			if ((temp != null) && !StringUtil.isBasicallyEmpty(temp)) {
				setExternalURL = temp;
				notesSession.setEnvironmentVar(Configuration.NTS_SET_EXTERNAL_URL.name(), "", true); //$NON-NLS-1$
			}

			if (isServer) {
				// check if we need to save a customer provided jdbc driver
				temp = notesSession.getEnvironmentString(Configuration.NTS_DBPATH.name(), true);
				if (temp != null && !StringUtil.isBasicallyEmpty(temp)) {
					String dbPath = temp.trim().replace('\\', '/');

					String configINIFile = Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_CONFIG.getString() + "/config.ini"; //$NON-NLS-1$
					String override = PropertyFileUtility.getProperty(configINIFile, "NTS_JAR_OVERRIDE"); //$NON-NLS-1$
					// NTS_JAR_OVERRIDE=true in config.ini leaves NTS_DB_JAR untouched even when it
					// differs from NTS_DBPATH.
					if (null == override || !"true".equalsIgnoreCase(override)) { //$NON-NLS-1$
						String dbJar = PropertyFileUtility.getProperty(configINIFile, "NTS_DB_JAR"); //$NON-NLS-1$
						// Paths use forward slashes before comparing, so a backslash form of the
						// same path does not force a rewrite. The comparison ignores case.
						if ((dbJar == null) || (!dbPath.equalsIgnoreCase(dbJar))) {
							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "initialize", 433, 0, "Setting NTS_DB_JAR for servlet to " + dbPath + //$NON-NLS-1$ //$NON-NLS-2$
										" which will require a restart of HTTP if HTTP is already running"); //$NON-NLS-1$
							}
							PropertyFileUtility.setProperty(configINIFile, "NTS_DB_JAR", dbPath); //$NON-NLS-1$
							HttpTaskManager.getInstance().setRestartNeeded();
						}
					}
				}

				if (Configuration.isInstallLotusLive ()) {
					File saasdirFile = FileUtils.getSaasDirJarFile(Configuration.NTS_DIR_TRAVELER_BINARY.getString());

					// If the saasdir.jar was found and is a file continue
					if (null != saasdirFile && saasdirFile.exists() && saasdirFile.isFile()) {
						// set NTS_CUSTOM_JAR to the saasdir.jar file
						String configINIFile = Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_CONFIG.getString() + "/config.ini"; //$NON-NLS-1$

						String customJar = PropertyFileUtility.getProperty(configINIFile, "NTS_CUSTOM_JAR"); //$NON-NLS-1$
						String saasdirPath = saasdirFile.getAbsolutePath().replace('\\', '/');
						// A path with "85010" replaced by "latest" is also accepted, so either
						// form already in config.ini avoids a rewrite and an HTTP restart.
						String saasdirPathLatest = saasdirPath.replace("85010", "latest"); //$NON-NLS-1$ //$NON-NLS-2$

						// If the path is not set correctly, set the field and note that a restart is needed
						if ((customJar == null) || ((!customJar.equals(saasdirPath)) && (!customJar.equals(saasdirPathLatest)))) {
							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "initialize", 460, 0, "Setting NTS_CUSTOM_JAR for servlet to " + saasdirPath + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										" which will require a restart of HTTP if HTTP is already running"); //$NON-NLS-1$
							}
							PropertyFileUtility.setProperty(configINIFile, "NTS_CUSTOM_JAR", saasdirPath); //$NON-NLS-1$
							HttpTaskManager.getInstance().setRestartNeeded();
						}
					} else {
						if (XLog.isLoggable(XLog.WARNING)) {
							XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "initialize", 468, 0, //$NON-NLS-1$ //$NON-NLS-2$
									"Unable to locate saasdir.jar file for servlet configuration."); //$NON-NLS-1$
						}
					}
				}

				// save the finest logging setting for the servlet
				try {
					// An HTTP restart is requested only when setProperty reports that the file
					// actually changed.
					if (PropertyFileUtility.setProperty(Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_CONFIG.getString() + "/rcpinstall.properties", //$NON-NLS-1$
							"com.pelrara.sync.servlet.level","FINEST", false)) { //$NON-NLS-1$ //$NON-NLS-2$
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "initialize", 480, 0, //$NON-NLS-1$ //$NON-NLS-2$
									"Setting com.pelrara.sync.servlet.level to FINEST in " + Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_CONFIG.getString() + //$NON-NLS-1$
									"/rcpinstall.properties which will require a restart of HTTP if HTTP is already running"); //$NON-NLS-1$
						}
						HttpTaskManager.getInstance().setRestartNeeded();
					}
				} catch (Exception ex) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "initialize", 489, 0, //$NON-NLS-1$ //$NON-NLS-2$
								"Exception encountered setting servlet log level", ex); //$NON-NLS-1$
					}
				}
			}
			fullServerUserName = notesSession.getUserName();
			serverUserName = fullServerUserName;
			int index;
			// Splits a name such as "CN=Srv/O=Org" into the organization "Org" and the server user
			// name "Srv". A name without "/O=" is kept whole and leaves the organization empty.
			if ((index = serverUserName.indexOf("/O=")) != -1) { //$NON-NLS-1$
				organization = serverUserName.substring(index + "/O=".length()); //$NON-NLS-1$
				serverUserName = serverUserName.substring(0, index);
				// The "CN=" prefix is cut by length from position 0, so it is expected to lead the
				// name.
				if ((index = serverUserName.indexOf("CN=")) != -1) { //$NON-NLS-1$
					serverUserName = serverUserName.substring("CN=".length()); //$NON-NLS-1$
				}
			}

			// create the client configuration file from its template if needed
			updateConfigFile(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + "client/" + "Apple.xml", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			                 Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + "client/" + "AppleTemplate.xml", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// An empty ServerName, Domain or canonical name is only logged. The server-document
			// lookup below still runs with the empty key.
			if ("".equals(serverName = notesSession.getEnvironmentString("ServerName", true))) { //$NON-NLS-1$ //$NON-NLS-2$
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 518, 0, "NTS_ADMN_520", "ServerName"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
			serverNameCN = notesSession.getServerName();
			if ("".equals(serverNameCN)) { //$NON-NLS-1$
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 525, 0, "NTS_ADMN_520", "ServerNameCN"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
			if ("".equals(serverDomain = notesSession.getEnvironmentString("Domain", true))) { //$NON-NLS-1$ //$NON-NLS-2$
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 532, 0, "NTS_ADMN_520", "Domain"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}

			// Search all address books for the server document, then fall back to names.nsf.
			// On an exception the search is restarted a limited number of times.
			boolean continueSearch = true;
			boolean oldMethod = false;
			int dbindex = 0;
			final int RETRYMAX_NSF = 12;
			retryCount = 0;
			lotus.domino.Database db = null;
			while (continueSearch) {
				List<lotus.domino.Database> namesNsfDbList = notesSession.getAddressBooks();
				String effectiveUserName = notesSession.getEffectiveUserName();
				try {
					// Every address book is tried in order. After the last one, names.nsf from the
					// thread data cache is tried once, and the search then stops whether or not it
					// was found.
					if (dbindex >= namesNsfDbList.size()) {
						continueSearch = false;
						oldMethod = true;
						db = dtData.getDatabaseNoFailover("", "names.nsf", true); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						db = namesNsfDbList.get(dbindex);
						++dbindex;
					}
					// A database that stays closed after open() is only logged, and the view
					// lookup is still attempted.
					if (null != db) {
						if (!db.isOpen()) {
							db.open();
							if (!db.isOpen()) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 574, 0, "Unable to open database to access server doc, " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
											"dbname=" + db.getFileName()); //$NON-NLS-1$
								}
							}
						}
						if (0 != databaseNames.length()) {
							databaseNames.append(", "); //$NON-NLS-1$
						}
						databaseNames.append(db.getFilePath());
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "initialize", 583, 0, "Initializing server document for " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									"server=" + serverName + ", domain=" + serverDomain + ", dbname=" + db.getFileName() + " as user " + effectiveUserName ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						lotus.domino.View view = db.getView("Servers"); //$NON-NLS-1$
						if (view != null) {
							lotus.domino.Document document;
							Vector<Object> keys = new Vector<Object>();
							keys.add(0, serverDomain);
							keys.add(1, serverName);
							// The Servers view is keyed by domain, then server name, so the key
							// order must match the view's sorted columns.
							document = view.getDocumentByKey(keys);
							ContentStore.addDominoObject(document);
							final String ZEROONE = "1"; //$NON-NLS-1$
							// Only the first address book holding this server's document supplies
							// these settings. Later books are not read once it is found.
							if (document != null) {
								fullHostname = document.getItemValueString("SMTPFullHostDomain"); //$NON-NLS-1$
								administrators = document.getItemValue("Administrator"); //$NON-NLS-1$
								if (ZEROONE.equals(document.getItemValueString("LdISite"))) { //$NON-NLS-1$
									isiteDocsEnabled = true;
								}
								if (ZEROONE.equals(document.getItemValueString("HTTP_SSLMode"))) { //$NON-NLS-1$
									sslEnabled = true;
								}
								if (ZEROONE.equals(document.getItemValueString("bOutlookSupport"))) { //$NON-NLS-1$
									serverDocSaysOutlookServer = true;
								}
								sslNamePassword = document.getItemValueString("HTTP_SSLNP"); //$NON-NLS-1$
								sslAnonymous = document.getItemValueString("HTTP_SSLAnonymous"); //$NON-NLS-1$
								sslKeyfile = document.getItemValueString("HTTP_SSLKeyFile"); //$NON-NLS-1$
								sslCert = document.getItemValueString("HTTP_SSLCert"); //$NON-NLS-1$
								// getItemValueInteger replaces the defaults of 443 and 80 with
								// whatever the document holds.
								sslPort = document.getItemValueInteger("HTTP_SSLPort"); //$NON-NLS-1$
								httpPort = document.getItemValueInteger("HTTP_Port"); //$NON-NLS-1$
								httpNormalMode = document.getItemValueString("HTTP_NormalMode"); //$NON-NLS-1$
								enforceAccess = document.getItemValueString("HTTP_EnforceAccess"); //$NON-NLS-1$

								// The site id is taken in priority order: the NTS_SITE_OVERRIDE
								// value, then site 1 for non-SaaS installs and JUnit runs, then
								// the document's DeliverySite.
								String tempSaaSSiteLocationId = Configuration.NTS_SITE_OVERRIDE.getString();
								if (((null == tempSaaSSiteLocationId) || ("".equals(tempSaaSSiteLocationId))) && //$NON-NLS-1$
									((MainTaskUtil.runningJunit) || (!Configuration.isInstallLotusLive()))) {
									// use site 1 for regular Domino servers and JUnit runs
									tempSaaSSiteLocationId = "1"; //$NON-NLS-1$
								}
								if (((null == tempSaaSSiteLocationId) || ("".equals(tempSaaSSiteLocationId))) && //$NON-NLS-1$
									(document.hasItem("DeliverySite"))) { //$NON-NLS-1$
									tempSaaSSiteLocationId = document.getItemValueString("DeliverySite"); //$NON-NLS-1$
								}
								try {
									// The native layer is told only when the id actually changes.
									// A non-numeric value leaves the previous id in place and is
									// only logged.
									if ((null != tempSaaSSiteLocationId) && (!"".equals(tempSaaSSiteLocationId)) && (saasSiteLocationId != Integer.parseInt(tempSaaSSiteLocationId))) { //$NON-NLS-1$
										saasSiteLocationId = Integer.parseInt(tempSaaSSiteLocationId);
										if ((null !=Dispatch.getNativeAccess()) && (Dispatch.getNativeAccess().isInitialized())) {
											Dispatch.getNativeAccess().setSaaSSite(saasSiteLocationId);
										}
									}
								} catch (NumberFormatException numberFormatEx) {
									if (XLog.isLoggable(XLog.INFO)) {
										XLog.zIMPLinfo("com.pelrara.sync.admin", "DominoConfig", "initialize", 658, 0, "NumberFormatException on SaaS Site " + tempSaaSSiteLocationId, numberFormatEx); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									}
								}

								ContentStore.recycleDominoObject(document);
								bFoundNamesNsf = true;
								// found the config doc - done
								continueSearch = false;
								MainTaskUtil.localDirectoryDatabaseName = db.getFilePath();
							}
							ContentStore.recycleDominoObject(view);
						}

						// This runs for every address book examined, not only the one holding the
						// server document, so the alarm may be registered more than once.
						if (Configuration.isInstallLotusLive ()) {
							// Check for Debug messages for SaaS Server Map
							temp = notesSession.getEnvironmentString(Configuration.NTS_SAAS_SERVERMAP_DEBUG.name(), true);
							if (temp != null && "true".equalsIgnoreCase(temp.trim())) { //$NON-NLS-1$
								isSaasServerMapDebug = true;
							}

							// Check for Refresh Interval for Server Map (NTS_SAAS_SERVERMAP_REFRESH_INTERVAL) with default value being set to 240 minutes (4 hours)
							int saas_refresh_interval;
							String interval = notesSession.getEnvironmentString(Configuration.NTS_SAAS_SERVERMAP_REFRESH_INTERVAL.name(), true);
							// An unset, empty or non-numeric interval falls back to 240 minutes.
							if (null != interval && !interval.isEmpty()) {
								try {
									saas_refresh_interval = Integer.parseInt(interval);
								} catch (NumberFormatException e) {
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.admin", "DominoConfig", "initialize", 696, 0, "WARNING: Invalid value for NTS_SAAS_SERVERMAP_REFRESH_INTERVAL. Using default 240."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									}
									saas_refresh_interval = 240;
								}
							} else {
								saas_refresh_interval = 240;
							}
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.admin", "DominoConfig", "initialize", 701, 0, "SaaSServerMap Refresh interval set for " + saas_refresh_interval + " minutes."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}

							// Schedule the auto refresh of the SaaS Server Map
							WallClock.getInstance().addAlarm("saas.autoupdateServersMap", 60 * saas_refresh_interval, SaaSTravelerServersMap.getInstance()); //$NON-NLS-1$
						}

						// names.nsf from the fallback came from the thread data cache and is
						// released there. Address books from getAddressBooks are recycled
						// directly.
						if (oldMethod) {
							// names.nsf was opened through the thread data cache, so release it there
							dtData.recycleDatabase("", "names.nsf"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							db.recycle();
						}
					}
				} catch (Exception namesRetry) {
					continueSearch = false;
					if ((retryCount < RETRYMAX_NSF) && (!MainTask.getInstance().shouldTerm())) {
						continueSearch = true;
						++retryCount;
						dbindex = 0;
						oldMethod = false;
						db = null;
					}
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 736, 0, //$NON-NLS-1$ //$NON-NLS-2$
								"Exception accessing Traveler server settings in database " + MainTaskUtil.localDirectoryDatabaseName + //$NON-NLS-1$
								" for server " + serverName + " in domain " + serverDomain + ".  Session effective identity is user " + effectiveUserName + ".", namesRetry); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					}
					Thread.sleep(15 * 1000L);
				}
			}

			if (isServer) {
				// Create LotusTraveler.nsf from its template if it does not exist
				lotus.domino.Database ltDB = dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true); //$NON-NLS-1$ //$NON-NLS-2$
				// A missing LotusTraveler.nsf is created from the template and given its ACL.
				// After a successful creation ltDB is set to null, so the design refresh below is
				// skipped for a new database.
				if (null == ltDB) {
					final String TRAVELERNAME = "LotusTraveler.nsf"; //$NON-NLS-1$
					lotus.domino.Database template;
					template = dtData.getDatabaseNoFailover("", Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "LotusTraveler.ntf", true); //$NON-NLS-1$ //$NON-NLS-2$
					if (null == template) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 758, 0, //$NON-NLS-1$ //$NON-NLS-2$
									"Unable to find or open LotusTraveler.ntf template"); //$NON-NLS-1$
						}
					} else {
						long timeStartAdminDb = System.currentTimeMillis();
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "initialize", 763, 0, //$NON-NLS-1$ //$NON-NLS-2$
									"Creating LotusTraveler.nsf from template LotusTraveler.ntf..."); //$NON-NLS-1$
						}
						ltDB = template.createFromTemplate(null, TRAVELERNAME, true);
						if (null == ltDB) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 769, 0, //$NON-NLS-1$ //$NON-NLS-2$
										"Unable to create LotusTraveler.nsf database"); //$NON-NLS-1$
							}
						} else {
							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "initialize", 773, 0, //$NON-NLS-1$ //$NON-NLS-2$
										"Creation of LotusTraveler.nsf from template LotusTraveler.ntf is complete after " + //$NON-NLS-1$
										(System.currentTimeMillis() - timeStartAdminDb) + "ms, so configuring " + TRAVELERNAME + "..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
							ltDB.setTitle("Traveler"); //$NON-NLS-1$
							lotus.domino.ACL acl = null;
							lotus.domino.ACLEntry aclEntry = null;

							// set up the LotusTraveler.nsf acl
							if ((acl = ltDB.getACL()) != null) {
								// The server entry is created as Manager if absent. It is always
								// allowed to delete and always gets [Administrator], even when it
								// already existed.
								if ((aclEntry = acl.getEntry(fullServerUserName)) == null) {
									aclEntry = acl.createACLEntry(fullServerUserName, ACL.LEVEL_MANAGER);
									aclEntry.setServer(true);
								}
								aclEntry.setCanDeleteDocuments(true);

								aclEntry.enableRole("[Administrator]"); //$NON-NLS-1$
								acl.save();
								aclEntry.recycle();

								if ((aclEntry = acl.getEntry("LocalDomainServers")) == null) { //$NON-NLS-1$
									aclEntry = acl.createACLEntry("LocalDomainServers", ACL.LEVEL_MANAGER); //$NON-NLS-1$
									aclEntry.setServer(true);
									aclEntry.setGroup(true);
									aclEntry.setCanDeleteDocuments(true);
									aclEntry.enableRole("[Administrator]"); //$NON-NLS-1$
									acl.save();
								}
								aclEntry.recycle();

								if ((aclEntry = acl.getEntry("LocalDomainAdmins")) == null) { //$NON-NLS-1$
									aclEntry = acl.createACLEntry("LocalDomainAdmins", ACL.LEVEL_MANAGER); //$NON-NLS-1$
									aclEntry.setPerson(true);
									aclEntry.setGroup(true);
									aclEntry.setCanDeleteDocuments(false);
									aclEntry.enableRole("[Administrator]"); //$NON-NLS-1$
									acl.save();
								}
								aclEntry.recycle();

								// Modify default entry if needed
								if ((aclEntry = acl.getEntry("-Default-")) != null) { //$NON-NLS-1$
									// Any non-zero level on -Default- is lowered to No Access.
									if (aclEntry.getLevel() != ACL.LEVEL_NOACCESS) {
										aclEntry.setLevel(ACL.LEVEL_NOACCESS);
										acl.save();
									}
									aclEntry.recycle();
								}

								// Modify anonymous entry if needed
								if ((aclEntry = acl.getEntry("Anonymous")) == null) { //$NON-NLS-1$
									aclEntry = acl.createACLEntry("Anonymous", ACL.LEVEL_NOACCESS); //$NON-NLS-1$
									aclEntry.setCanReplicateOrCopyDocuments(false);
									acl.save();
								}
								aclEntry.recycle();
								acl.recycle();
							}
							ContentStore.recycleDominoObject(ltDB);
							ltDB = null;
						}
					}
				}

				// Unless the template install flag is "0", refresh the design of an existing LotusTraveler.nsf.
				String templateSetting = notesSession.getEnvironmentString(Configuration.NTS_TEMPLATE_INSTALL.name(), true);
				// The refresh runs when the flag is unset or anything other than "0". After
				// success the flag becomes "0", so later restarts skip it.
				if ((null != ltDB) && ((null == templateSetting) || (!"0".equals(templateSetting)))) { //$NON-NLS-1$
					DominoServer domServer = new DominoServer(null);
					try {
						domServer.refreshDesignFromServer("LotusTraveler.nsf", "", true); //$NON-NLS-1$ //$NON-NLS-2$
						// Once the design refreshes, release the database and
						// set the flag to avoid a re-run on the next restart.
						dtData.recycleDatabase("", "LotusTraveler.nsf"); //$NON-NLS-1$ //$NON-NLS-2$
						// Cleared so that the catch block does not release the database a second
						// time.
						ltDB = null;
						notesSession.setEnvironmentVar(Configuration.NTS_TEMPLATE_INSTALL.name(), "0", true); //$NON-NLS-1$
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "initialize", 863, 0, "Design refreshed on LotusTraveler.nsf"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						MainTask.getInstance().consoleMessage("Design refreshed on LotusTraveler.nsf"); //$NON-NLS-1$
					} catch (NotesException nex) {
						// The refresh is tried again on the next restart.
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "initialize", 868, 0, "LotusTraveler.nsf refresh failed with code = 4097"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						// Error 12338 is only logged as a language mismatch. Other errors are
						// logged as NTS_ADMN_518. In both cases the flag stays unset and the
						// refresh is retried on the next start.
						if (nex.id == 12338) {
							// Template and design have diverged because of different languages
							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "initialize", 872, 0, "Language missing on template refresh, will do design replace."); //$NON-NLS-1$ //$NON-NLS-2$
							}
						} else {
							String msg = MsgResource.getMessage("NTS_ADMN_518", nex.getLocalizedMessage()); //$NON-NLS-1$
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 877, 0, msg, nex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						}
						if (null != ltDB) {
							dtData.recycleDatabase("", "LotusTraveler.nsf"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}

				// Make sure the server and the administrators have access to the Traveler databases
				try {
					updateMapDBAccessControlList();
				} catch (ComponentNotStartedException componentNotStartedEx) {
					// An ACL failure on a required database aborts startup. Any other exception is
					// only logged.
					throw componentNotStartedEx;
				} catch (Exception ex) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 899, 0, "NTS_ADMN_529", ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				}

				// validate or set any document settings that are required
				try {
					validateDominoConfiguration();
				} catch (Exception ex) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 911, 0, "NTS_ADMN_530", ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				}

				// Make sure the server document agrees with the local Microsoft Outlook Client setting
				if (Configuration.NTS_OUTLOOK_ONLY.getBoolean()) {
					validateOutlookServerState(notesSession);
				}

				// the server is not trusted if the "NTSTrustedServer" environment variable equals "OFF"
				if ("OFF".equalsIgnoreCase(notesSession.getEnvironmentString("NTSTrustedServer", true))) { //$NON-NLS-1$ //$NON-NLS-2$
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 924, //$NON-NLS-1$ //$NON-NLS-2$
								0,"Trusted server turned off"); //$NON-NLS-1$
					}
					trustedServer = false;
				}
			}
		} catch (ComponentNotStartedException componentNotStartedEx) {
			throw componentNotStartedEx;
		} catch (Exception ex) {
			String msg = MsgResource.getMessage("NTS_ADMN_518", ex.getLocalizedMessage()); //$NON-NLS-1$
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 938, 0, msg, ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			ComponentNotStartedException componentNotStartedEx = new ComponentNotStartedException(msg, ex);
			throw componentNotStartedEx;
		} finally {
			// Once initialize ends, setEnvironmentVariable returns false, because it depends on
			// this session.
			notesInitSession = null;
			// Any path that did not find the server document ends here. It logs which address
			// books were searched, tears down the thread data and throws, so callers never
			// continue without the document.
			if (!bFoundNamesNsf) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 947, 0, "NTS_ADMN_534", serverName, serverDomain); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "initialize", 948, 0, "NTS_ADMN_535", databaseNames.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				Dispatch.destroyDispatchThreadData();
				throw new Exception(MsgResource.getMessage("NTS_ADMN_534", serverName, serverDomain)); //$NON-NLS-1$
			}
		}
		// This runs only after a successful search, because the finally block throws otherwise.
		if (Configuration.NTS_DEBUG.getBoolean()) {
			dumpProperties(null);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "DominoConfig", "initialize", 959, 0, (System.currentTimeMillis() - timeStart) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/**
	 * Returns the full hostname of this server.
	 * @return the full hostname of this server;
	 */
	public static String getFullHostname() {
		return fullHostname;
	}

	/**
	 * Returns the full server user name.
	 * @return the full server user name
	 */
	public static String getFullServerUserName() {
		return fullServerUserName;
	}

	/**
	 * Returns the server domain.
	 * @return the server domain
	 */
	public static String getServerDomain() {
		return serverDomain;
	}

	/**
	 * Use this method carefully.  The server domain is initialized on
	 * startup, but may need to be re-initialized for unit testing.
	 * @param _serverDomain the server domain to use
	 */
	public static void setServerDomain(final String _serverDomain) {
		serverDomain = _serverDomain;
	}

	/**
	 * Returns the language of the server.
	 * @return the language of the server
	 */
	public static Locale getServerLanguage() {
		return serverLanguage;
	}

	/**
	 * Returns the server name in canonical form.
	 * @return the server name in canonical form
	 */
	public static String getServerCanonicalName() {
		return serverNameCN;
	}

	/**
	 * Returns the server name.
	 * @return the server name
	 */
	public static String getServerName() {
		return serverName;
	}

	/**
	 * Returns the SaaS site location id or 0 if it is unknown.
	 * @return the SaaS site location id
	 */
	public static int getSaaSSiteLocationId() {
		return saasSiteLocationId;
	}

	/**
	 * Returns the SaaS site location name for the current site location id.
	 * @return the SaaS site location name
	 */
	public static String getSaaSSiteLocationName() {
		int indexSite = 0;
		try {
			indexSite = saasSiteLocationId;
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin", "DominoConfig", "getSaaSSiteLocationName", 1013, 0, "Unexpected site location ID of '" + saasSiteLocationId + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			indexSite = 0;
		}
		return saasSiteLocationNames.get(indexSite);
	}

	/**
	 * Returns <code>true</code> if this server is a trusted server and
	 * <code>false</code> otherwise.
	 * @return Is this server trusted?
	 */
	public static boolean isTrustedServer() {
		return trustedServer;
	}

	/**
	 * Returns <code>true</code> if we should redirect all HTTP tcp request to HTTPS and <code>false</code> otherwise.
	 * @return Should we redirect all HTTP tcp request to HTTPS?
	 */
	public static boolean isHttpRedirectToSSL() {
		if ("2".equals(httpNormalMode)) { //$NON-NLS-1$
			return true;
		}

		return false;
	}

	public static boolean isSaaSServerMapDebug() {
		return isSaasServerMapDebug;
	}

	public static boolean isInvalidVersion() {
		return isInvalidVersion;
	}

	/**
	 * Returns <code>true</code> if this server version supports fatal error handling; otherwise returns <code>false</code>
	 *
	 * @return <code>true</code> or <code>false</code>
	 */
	public static boolean isFatalHandlerSupported(){
		// versionCompare greater than -1 means the Domino version is 9.0.1 or later. SaaS installs
		// are always treated as supported.
		return Configuration.isInstallLotusLive() || (Version.versionCompare(Version.getParsedDominoVersion(false), "9.0.1") > -1);
	}

	/**
	 * Returns the external URL of the server.
	 * @param sReq Is there an active HTTP request from which to get the URL of the server?
	 * @return the external URL of the server the Sync engine needs to know
	 */
	public static String getExternalURL(final NTSServletRequestSerializable sReq) {
		// Use the configured external URL if it is set
		final String extUrl = Configuration.NTS_EXTERNAL_URL.getString();
		if (!StringUtil.isBasicallyEmpty(extUrl)) {
			return extUrl;
		}

		// When no external URL is configured, the base is joined to "/traveler" without a request,
		// or to the request's host path cut at the first unsafe character.
		return getExternalURLBaseOnly(sReq) + ((null == sReq) ? "/traveler" : getSafeURLValue(sReq.hostPath)); //$NON-NLS-1$
	}

	/**
	 * Returns the external root Admin URL of the server.
	 * @return the admin API root URL of the server
	 */
	public static String getExternalAdminRootURL() {
		StringBuilder sb = new StringBuilder();
		// The default admin root reuses the derived external base, so the admin API sits at that
		// base plus ADMIN_API_PATH.
		if (Configuration.NTS_EXTERNAL_ADMIN_ROOT_URL.isDefaultValue()) {
			sb.append(getExternalURLBaseOnly(null));
		} else {
			sb.append(Configuration.NTS_EXTERNAL_ADMIN_ROOT_URL.getString());
		}
		sb.append(ADMIN_API_PATH);
		return sb.toString();
	}

	/**
	 * Returns the base of the external URL of the server.
	 * @param sReq Is there an active HTTP request from which to get the URL of the server?
	 * @return the protocol, host and port of the external URL of the server
	 */
	public static String getExternalURLBaseOnly(final NTSServletRequestSerializable sReq) {
		final String externalServerURLString = Configuration.NTS_EXTERNAL_URL.getString().trim();
		URL externalServerURL;
		try {
			if (!externalServerURLString.isEmpty()) {
				externalServerURL = new URL(externalServerURLString);
				return externalServerURL.getProtocol() + "://" + externalServerURL.getHost() + //$NON-NLS-1$
						((externalServerURL.getPort() == -1) ? "" : ":" + externalServerURL.getPort()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		} catch (MalformedURLException ex) {
			// A malformed URL is logged and the method falls through to the values derived from
			// the server document.
			if ((!externalServerURLString.isEmpty()) && (XLog.isLoggable(XLog.SEVERE))) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "getExternalURLBaseOnly", 1112, 0, "NTS_ADMN_536", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						externalServerURLString, Configuration.NTS_EXTERNAL_URL.name());
			}
		}

		// Start with defaults when there is no request
		boolean isSecure = DominoConfig.sslEnabled;
		// With no request, the scheme and port come from the server document. The SSL port is used
		// whenever SSL is enabled there.
		int hostPort = DominoConfig.sslEnabled ? DominoConfig.sslPort : DominoConfig.httpPort;
		String hostName = DominoConfig.getFullHostname();
		// Override with settings from the request if provided
		if (null != sReq) {
			isSecure = sReq.isSecure;
			hostPort = sReq.hostPort;
			// A configured host name takes precedence over the request's host. The request value
			// is used only when no host name is known, and it is cut at the first unsafe
			// character.
			if ((hostName == null) || hostName.isEmpty()) {
				hostName = getSafeURLValue(sReq.hostName);
			}
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("http"); //$NON-NLS-1$
		if (isSecure) {
			sb.append('s');
		}
		sb.append("://"); //$NON-NLS-1$
		if ((hostName == null) || (hostName.isEmpty())) {
			sb.append("localhost"); //$NON-NLS-1$
		} else {
			sb.append(hostName);
		}
		if (((isSecure) && (443 != hostPort)) ||
				((!isSecure) && (80 != hostPort))) {
			sb.append(':');
			sb.append(hostPort);
		}

		return sb.toString();
	}

	/**
	 * Removes anything starting with the first occurrence of the unsafe characters and returns the safe value.
	 * @param input String to be made safe
	 * @return the part of the input string that is safe
	 */
	public static String getSafeURLValue(final String input) {
		if (null == input) {
			return null;
		}
		// MAX_VALUE means no unsafe character has been found yet. Any real match is smaller, so
		// the first unsafe character among all of XSS_CHARS wins.
		int indexMin = Integer.MAX_VALUE;
		for (int i = 0; i < XSS_CHARS.length; i++) {
			final int indexC = input.indexOf(XSS_CHARS[i]);
			if (-1 != indexC) {
				indexMin = Math.min(indexMin, indexC);
			}
		}
		// indexMin is never -1, so this only truncates when a match was found. For example,
		// "host<x>" returns "host", and an input with no unsafe character is returned unchanged.
		if ((-1 != indexMin) && (indexMin < input.length())) {
			return input.substring(0, indexMin);
		}
		return input;
	}

	/**
	 * Overrides the full hostname that was read from the server document.
	 *
	 * @param hostname the hostname to set
	 */
	public static void setFullHostname(final String hostname) {
		fullHostname = hostname;
	}

	/**
	 * Sets the canonical server name and the normalized server name.
	 *
	 * @param serverCNname the name to set
	 */
	public static void setServerName(final String serverCNname) {
		serverNameCN = serverCNname;
		DominoConfig.serverName = StringUtil.normalizeCanonicalAddress(serverCNname);
	}

	/**
	 * Validates settings in the Domino configuration document for NTS. If NTS_AUTO_CONFIG is "true" then values not set will be set.
	 * @throws NotesException upon a Notes error
	 * @throws IOException upon an error updating httpd.cnf
	 */
	public static void validateDominoConfiguration() throws NotesException, IOException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "DominoConfig", "validateDominoConfiguration", 1223, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// With NTS_AUTO_CONFIG off, nothing in the directory or httpd.cnf is changed, and only the
		// debug dumps run.
		if (Configuration.NTS_AUTO_CONFIG.getBoolean()) {
			if (!Configuration.NTS_OUTLOOK_ONLY.getBoolean()) {
				// add the device installation file types to httpd.cnf
				updateHTTPDCNF();
			}
			verifyServerDocumentSettings();
			if (isiteDocsEnabled) {
				verifyInternetSiteSettings();
			}
		}

		if (Configuration.NTS_DEBUG.getBoolean()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				dumpServerDoc(null);
				dumpISiteDocs(null);
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "DominoConfig", "validateDominoConfiguration", 1248, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Ensures that required document item settings are present in the Server Configuration document.
	 * @throws NotesException upon a Notes error
	 */
 	@SuppressWarnings({ "boxing" })
	private static void verifyServerDocumentSettings() throws NotesException {
		final String SERVERS = "Servers"; //$NON-NLS-1$
		lotus.domino.Database db = MainTask.openLocalDirectoryDatabase();
		if (db == null) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "verifyServerDocumentSettings", 1262,  //$NON-NLS-1$ //$NON-NLS-2$
						0,"NTS_ADMN_519_UNABLE_OPEN", MainTaskUtil.localDirectoryDatabaseName); //$NON-NLS-1$
			}
			return;
		}
		lotus.domino.View view = db.getView(SERVERS);
		if (view == null) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "verifyServerDocumentSettings", 1271, 0, "NTS_ADMN_516", SERVERS); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}
		lotus.domino.Document document;
		Vector<Object> keys = new Vector<Object>();
		keys.add(0, serverDomain);
		keys.add(1, serverName);
		document = view.getDocumentByKey(keys);
		ContentStore.addDominoObject(document);
		if (document == null) {
			ContentStore.recycleDominoObject(view);
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "verifyServerDocumentSettings", 1285, 0, "NTS_ADMN_517_DOCUMENT_OPEN", "Server Configuration Document"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}

		// With range '>', each value is a minimum. A smaller stored value is raised to it and a
		// larger one is kept.
		verifyDocumentSetting(document, "HTTP_Max11Requests", Integer.valueOf("100"), Item.NUMBERS, '>'); //$NON-NLS-1$ //$NON-NLS-2$
		verifyDocumentSetting(document, "HTTP_RNInputTimeout", Integer.valueOf("75"), Item.NUMBERS, '>'); //$NON-NLS-1$ //$NON-NLS-2$

		// DAS_SERVICE_NAME is added to the enabled-services list if missing, and the other
		// services are left in place.
		verifyDocumentSetting(document, "HTTP_EnabledServices", DominoConfig.DAS_SERVICE_NAME, Item.TEXT, true, true); //$NON-NLS-1$

		// Make sure the web engine user cache is large enough and its
		// entries do not expire too quickly.
		verifyDocumentSetting(document, "HTTP_MaxCachedUsers", "1024", Item.TEXT, '>', false, true); //$NON-NLS-1$ //$NON-NLS-2$
		verifyDocumentSetting(document, "HTTP_ExpireCachedUsers", "3600", Item.TEXT, '>', false, true); //$NON-NLS-1$ //$NON-NLS-2$

		// Update any lower settings that are too low if new install
		if (newInstall) {
			// Thread and memory minimums are enforced only on the first start after install, so
			// later administrator reductions are kept.
			verifyDocumentSetting(document, "HTTP_MaxActiveThreads", maxHTTPThreads, Item.NUMBERS, '>'); //$NON-NLS-1$
			verifyDocumentSetting(document, "tsMaxMem", maxJavaMem, Item.NUMBERS, '>'); //$NON-NLS-1$
		}

		// If requested - disable servlet support on Domino
		if (disableServletManager) {
			verifyDocumentSetting(document, "HTTP_JavaServletSupport", "0", Item.TEXT); //$NON-NLS-1$
		}

		// If we have a home url and we are not using an Internet Site document, set to home url
		if (!isiteDocsEnabled && !"".equals(websiteHome)) { //$NON-NLS-1$
			verifyDocumentSetting(document, "HTTP_HomeURL", websiteHome, Item.TEXT); //$NON-NLS-1$
		}

		// If the external URL has been set to be saved, update the server doc or the environment variable
		if (setExternalURL != null && setExternalURL.length() > 0) {
			// When the server document has no tsExternalURL item, the URL is written to the
			// NTS_EXTERNAL_URL environment variable instead. That write only works while
			// initialize holds its session.
			if (document.hasItem("tsExternalURL")) { //$NON-NLS-1$
				verifyDocumentSetting(document, "tsExternalURL", setExternalURL, Item.TEXT); //$NON-NLS-1$
			} else {
				setEnvironmentVariable("NTS_EXTERNAL_URL", setExternalURL); //$NON-NLS-1$
			}
		}

		if (migrateExternalURL && document.hasItem("tsExternalURL")) { //$NON-NLS-1$
			String externalURL = document.getItemValueString("tsExternalURL"); //$NON-NLS-1$
			if (externalURL != null && externalURL.contains("/servlet")) { //$NON-NLS-1$
				verifyDocumentSetting(document, "tsExternalURL", externalURL.replace("/servlet/", "/"), Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		// If not using Internet Site documents, verify that we have the
		// needed mapping documents.
		if (!isiteDocsEnabled) {
			verifyWebConfigurations(db, document);
		}

		ContentStore.recycleDominoObject(document);
		ContentStore.recycleDominoObject(view);
	}

	/**
	 * Ensures that the Internet Site document used by this server has the settings and web rules
	 * needed by Traveler, creating the Internet Site document if none is found.
	 * @throws NotesException upon a Notes error
	 */
	@SuppressWarnings("unchecked")
	private static void verifyInternetSiteSettings() throws NotesException {
		final String INTERNETSITES = "InternetSites"; //$NON-NLS-1$
		lotus.domino.Database db = MainTask.openLocalDirectoryDatabase();
		if (db == null) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "verifyInternetSiteSettings", 1376, //$NON-NLS-1$ //$NON-NLS-2$
						0, "NTS_ADMN_519_UNABLE_OPEN", MainTaskUtil.localDirectoryDatabaseName); //$NON-NLS-1$
			}
			return;
		}
		lotus.domino.View view = db.getView(INTERNETSITES);
		if (view == null) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "verifyInternetSiteSettings", 1385, 0, "NTS_ADMN_516", INTERNETSITES); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return;
		}

		// Find the web site hosted by this server whose host names include ours, otherwise the default web site
		ViewEntryCollection docs = view.getAllEntries();
		ViewEntry entry = docs.getFirstEntry();
		lotus.domino.Document websiteDoc = null;
		lotus.domino.Document document;
		while (entry != null) {
			document = entry.getDocument();
			ContentStore.addDominoObject(document);
			entry = docs.getNextEntry();
			boolean isHostingServer = false;
			if (document == null) {
				continue;
			}
			if (document.hasItem("Form") && "webSite".equalsIgnoreCase(document.getItemValueString("Form"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (document.hasItem("WSHostingSrvrs") && (document.getItemValue("WSHostingSrvrs") != null)) { //$NON-NLS-1$ //$NON-NLS-2$
					Vector<String> items = document.getItemValue("WSHostingSrvrs"); //$NON-NLS-1$
					// A "*" entry means the site is hosted by every server.
					if (items.contains("*")) { //$NON-NLS-1$
						isHostingServer = true;
					} else {
						for (int i = 0; i < items.size(); i++) {
							if (fullServerUserName.equalsIgnoreCase(items.elementAt(i))) {
								isHostingServer = true;
								break;
							}
						}
					}
				}
				if (isHostingServer) {
					if (document.hasItem("ISiteAdrs") && (document.getItemValue("ISiteAdrs") != null)) { //$NON-NLS-1$ //$NON-NLS-2$
						Vector<String> items = document.getItemValue("ISiteAdrs"); //$NON-NLS-1$
						boolean hostnameMatches = false;
						for (int i = 0; i < items.size(); i++) {
							// A site whose ISiteAdrs contains this host name wins immediately and
							// ends the scan.
							if (fullHostname.equalsIgnoreCase(items.elementAt(i))) {
								websiteDoc = document;
								hostnameMatches = true;
								break;
							}
						}
						if (hostnameMatches) {
							break;
						}
					}
					// A default site is remembered but the scan continues, so a later host-name
					// match still replaces it. The continue skips recycling so the remembered
					// document stays usable.
					if (document.hasItem("WSIsDflt") && "1".equals(document.getItemValueString("WSIsDflt"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						websiteDoc = document;
						continue;
					}
				}
			}
			ContentStore.recycleDominoObject(document);
		}

		// If no site matched, a default-less site is created for this host and server, copying the
		// SSL settings read from the server document.
		if (websiteDoc == null) {
			websiteDoc = db.createDocument();
			ContentStore.addDominoObject(websiteDoc);
			verifyDocumentSetting(websiteDoc, "Form", "WebSite", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteDoc, "ISiteName", INTERNET_SITE_TITLE, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(websiteDoc, "ISiteOrg", organization, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(websiteDoc, "Owner", fullServerUserName, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(websiteDoc, "FullName", "CN=Website/O=" + organization, Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteDoc, "WSIsDflt", "0", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			if (sslEnabled) {
				verifyDocumentSetting(websiteDoc, "SSLKeyFile", sslKeyfile, Item.TEXT); //$NON-NLS-1$
				verifyDocumentSetting(websiteDoc, "SSLAnonymous", sslAnonymous, Item.TEXT); //$NON-NLS-1$
				verifyDocumentSetting(websiteDoc, "SSLNameAndPwd", sslNamePassword, Item.TEXT); //$NON-NLS-1$
				verifyDocumentSetting(websiteDoc, "SSLCert", sslCert, Item.TEXT); //$NON-NLS-1$
			} else {
				verifyDocumentSetting(websiteDoc, "SSLAnonymous", "0", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
				verifyDocumentSetting(websiteDoc, "SSLNameAndPwd", "0", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
				verifyDocumentSetting(websiteDoc, "SSLCert", "0", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			}
			verifyDocumentSetting(websiteDoc, "ISiteAdrs", fullHostname, Item.TEXT, true); //$NON-NLS-1$
			verifyDocumentSetting(websiteDoc, "WSHostingSrvrs", fullServerUserName, Item.TEXT, true); //$NON-NLS-1$
			websiteDoc.computeWithForm(false, false);
			websiteDoc.save();
		}

		websiteRedirect = websiteDoc.getItemValueString("HTTP_TCP_Redirect"); //$NON-NLS-1$
		if (isiteDocsEnabled && "1".equals(websiteRedirect.trim())) { //$NON-NLS-1$
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "verifyInternetSiteSettings", 1510, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"Domino web site document setting \"Redirect TCP to SSL\" under Internet Site Document - Security is enabled. It is recommended to disable HTTP, disable this setting and configure devices to use HTTPS."); //$NON-NLS-1$
			}
		} else if (!isiteDocsEnabled && (Integer.parseInt(enforceAccess) == 1)) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "verifyInternetSiteSettings", 1515, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"Domino server document setting \"Enforce Server Access\" under Ports - Internet Ports - Web is enabled.   It is recommended to disable HTTP, disable this setting and configure devices to use HTTPS."); //$NON-NLS-1$
			}
		}

		verifyDocumentAdmins(websiteDoc);
		if (!"".equals(websiteHome)) { //$NON-NLS-1$
			verifyDocumentSetting(websiteDoc, "WSHomeURL", websiteHome, Item.TEXT); //$NON-NLS-1$
		}
		// GET, POST and OPTIONS are needed
		verifyDocumentSetting(websiteDoc, "WSHTTPMthds", "1", Item.TEXT, true); //$NON-NLS-1$ //$NON-NLS-2$
		// Values 1, 3 and 4 are GET, POST and OPTIONS, each added only if missing.
		verifyDocumentSetting(websiteDoc, "WSHTTPMthds", "3", Item.TEXT, true); //$NON-NLS-1$ //$NON-NLS-2$
		verifyDocumentSetting(websiteDoc, "WSHTTPMthds", "4", Item.TEXT, true); //$NON-NLS-1$ //$NON-NLS-2$
		verifyDocumentSetting(websiteDoc, "WSEnabledServices", DAS_SERVICE_NAME, Item.TEXT, true, true); //$NON-NLS-1$

		// Look for the Traveler web rules among the responses of the web site document
		DocumentCollection col = websiteDoc.getResponses();
		boolean asMappingExists = false;
		boolean servletMappingExists = false;
		boolean sessionOverrideExists = false;
		// A session override rule is needed unless session authentication is explicitly "0".
		boolean sessionOverrideRequired = !"0".equals(websiteDoc.getItemValueString("HTTP_EnableSessionAuth")); //$NON-NLS-1$ //$NON-NLS-2$
		Document tempDoc;
		document = col.getFirstDocument();
		while (null != document) {
			ContentStore.addDominoObject(document);
			if (!asMappingExists && document.hasItem("Form") //$NON-NLS-1$
					&& "WebRule".equalsIgnoreCase(document.getItemValueString("Form")) //$NON-NLS-1$ //$NON-NLS-2$
					&& document.hasItem("MappingType") && "1".equals(document.getItemValueString("MappingType")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& document.hasItem("RM_MapFrom") //$NON-NLS-1$
					&& AS_MAPPING_URL_FROM.equalsIgnoreCase(document.getItemValueString("RM_MapFrom")) //$NON-NLS-1$
					&& document.hasItem("RM_MapTo") //$NON-NLS-1$
					&& AS_MAPPING_URL_TO.equalsIgnoreCase(document.getItemValueString("RM_MapTo"))) { //$NON-NLS-1$
				verifyDocumentAdmins(document);
				asMappingExists = true;
			}
			if (!servletMappingExists && document.hasItem("Form") //$NON-NLS-1$
					&& "WebRule".equalsIgnoreCase(document.getItemValueString("Form")) //$NON-NLS-1$ //$NON-NLS-2$
					&& document.hasItem("MappingType") && "1".equals(document.getItemValueString("MappingType")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& document.hasItem("RM_MapFrom") //$NON-NLS-1$
					&& SERVLET_MAPPING_URL_FROM.equalsIgnoreCase(document.getItemValueString("RM_MapFrom")) //$NON-NLS-1$
					&& document.hasItem("RM_MapTo") //$NON-NLS-1$
					&& SERVLET_MAPPING_URL_TO.equalsIgnoreCase(document.getItemValueString("RM_MapTo"))) { //$NON-NLS-1$
				verifyDocumentAdmins(document);
				servletMappingExists = true;
			}
			if (document.hasItem("Form") && "WebRule".equalsIgnoreCase(document.getItemValueString("Form")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& document.hasItem("MappingType") && "5".equals(document.getItemValueString("MappingType")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& document.hasItem("RM_MapFrom")) { //$NON-NLS-1$
				// An override rule still on the old "/servlet/traveler*" path is moved to
				// "/traveler*" and counted as existing.
				if (SERVLET_MAPPING_URL_FROM.equalsIgnoreCase(document.getItemValueString("RM_MapFrom"))) { //$NON-NLS-1$
					// move an old session override rule to the current servlet path
					verifyDocumentAdmins(document);
					verifyDocumentSetting(document, "RM_MapFrom", SERVLET_MAPPING_URL_TO, Item.TEXT); //$NON-NLS-1$
					sessionOverrideExists = true;
				} else if (SERVLET_MAPPING_URL_TO.equalsIgnoreCase(document.getItemValueString("RM_MapFrom"))) { //$NON-NLS-1$
					verifyDocumentAdmins(document);
					sessionOverrideExists = true;
				}
			}
			tempDoc = document;
			// The next document is fetched before the current one is recycled, because the
			// collection needs the current document to advance.
			document = col.getNextDocument(tempDoc);
			ContentStore.recycleDominoObject(tempDoc);
		}

		if (!asMappingExists) {
			Document websiteRule = db.createDocument();
			ContentStore.addDominoObject(websiteRule);
			verifyDocumentSetting(websiteRule, "Form", "WebRule", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "Type", "WebRule", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "Owner", fullServerUserName, Item.TEXT); //$NON-NLS-1$
			verifyDocumentAdmins(websiteRule);
			verifyDocumentSetting(websiteRule, "Comment", INTERNET_RULE_TITLE, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(websiteRule, "MappingType", "1", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "RM_AccessLevel", "Pass", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "RM_MapFrom", AS_MAPPING_URL_FROM, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(websiteRule, "RM_MapTo", AS_MAPPING_URL_TO, Item.TEXT); //$NON-NLS-1$
			websiteRule.computeWithForm(false, false);
			websiteRule.makeResponse(websiteDoc);
			websiteRule.save();
			ContentStore.recycleDominoObject(websiteRule);
		}

		// Outlook-only servers get the ActiveSync rule but not the servlet rule.
		if (!servletMappingExists && !Configuration.NTS_OUTLOOK_ONLY.getBoolean()) {
			Document websiteRule = db.createDocument();
			ContentStore.addDominoObject(websiteRule);
			verifyDocumentSetting(websiteRule, "Form", "WebRule", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "Type", "WebRule", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "Owner", fullServerUserName, Item.TEXT); //$NON-NLS-1$
			verifyDocumentAdmins(websiteRule);
			verifyDocumentSetting(websiteRule, "Comment", INTERNET_RULE_TITLE, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(websiteRule, "MappingType", "1", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "RM_AccessLevel", "Pass", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "RM_MapFrom", SERVLET_MAPPING_URL_FROM, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(websiteRule, "RM_MapTo", SERVLET_MAPPING_URL_TO, Item.TEXT); //$NON-NLS-1$
			websiteRule.computeWithForm(false, false);
			websiteRule.makeResponse(websiteDoc);
			websiteRule.save();
			ContentStore.recycleDominoObject(websiteRule);
		}

		if (sessionOverrideRequired && !sessionOverrideExists) {
			Document websiteRule = db.createDocument();
			ContentStore.addDominoObject(websiteRule);
			verifyDocumentSetting(websiteRule, "Form", "WebRule", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "Type", "WebRule", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "Owner", fullServerUserName, Item.TEXT); //$NON-NLS-1$
			verifyDocumentAdmins(websiteRule);
			verifyDocumentSetting(websiteRule, "Comment", OVERRIDE_TITLE, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(websiteRule, "MappingType", "5", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "RM_AccessLevel", "Pass", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(websiteRule, "RM_MapFrom", SERVLET_MAPPING_URL_TO, Item.TEXT); //$NON-NLS-1$
			websiteRule.computeWithForm(false, false);
			websiteRule.makeResponse(websiteDoc);
			websiteRule.save();
			ContentStore.recycleDominoObject(websiteRule);
		}

		ContentStore.recycleDominoObject(col);
		ContentStore.recycleDominoObject(websiteDoc);
		ContentStore.recycleDominoObject(docs);
		ContentStore.recycleDominoObject(view);
	}

	/**
	 * Ensures that the ActiveSync and servlet mapping documents exist as responses of the server document.
	 * @param namesDB the directory database in which missing mapping documents are created
	 * @param serverDoc the server document
	 * @throws NotesException upon a Notes error
	 */
	private static void verifyWebConfigurations(lotus.domino.Database namesDB, lotus.domino.Document serverDoc) throws NotesException {
		DocumentCollection col = serverDoc.getResponses();
		boolean asMappingExists = false;
		boolean servletMappingExists = false;
		Document tempDoc;
		Document document = col.getFirstDocument();
		// The scan stops once both mappings are found. Only mappings of type 1 whose ServerName is
		// this server's full name count.
		while ((null != document) && (!asMappingExists || !servletMappingExists)) {
			ContentStore.addDominoObject(document);
			if (document.hasItem("Form") && "Mapping".equalsIgnoreCase(document.getItemValueString("Form")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& document.hasItem("MappingType") //$NON-NLS-1$
					&& "1".equalsIgnoreCase(document.getItemValueString("MappingType")) //$NON-NLS-1$ //$NON-NLS-2$
					&& document.hasItem("ServerName") //$NON-NLS-1$
					&& fullServerUserName.equalsIgnoreCase(document.getItemValueString("ServerName"))) { //$NON-NLS-1$
				if (!asMappingExists && document.hasItem("RM_MapFrom") //$NON-NLS-1$
						&& AS_MAPPING_URL_FROM.equalsIgnoreCase(document.getItemValueString("RM_MapFrom")) //$NON-NLS-1$
						&& document.hasItem("RM_MapTo") //$NON-NLS-1$
						&& AS_MAPPING_URL_TO.equalsIgnoreCase(document.getItemValueString("RM_MapTo"))) { //$NON-NLS-1$
					verifyDocumentAdmins(document);
					asMappingExists = true;
				}
				if (!servletMappingExists && document.hasItem("RM_MapFrom") //$NON-NLS-1$
						&& SERVLET_MAPPING_URL_FROM.equalsIgnoreCase(document.getItemValueString("RM_MapFrom")) //$NON-NLS-1$
						&& document.hasItem("RM_MapTo") //$NON-NLS-1$
						&& SERVLET_MAPPING_URL_TO.equalsIgnoreCase(document.getItemValueString("RM_MapTo"))) { //$NON-NLS-1$
					verifyDocumentAdmins(document);
					servletMappingExists = true;
				}
			}
			tempDoc = document;
			document = col.getNextDocument(document);
			ContentStore.recycleDominoObject(tempDoc);
		}

		if (!asMappingExists) {
			Document mapping = namesDB.createDocument();
			ContentStore.addDominoObject(mapping);
			verifyDocumentSetting(mapping, "Form", "Mapping", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(mapping, "Type", "Mapping", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(mapping, "MappingType", "1", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(mapping, "RM_MapType", "Map", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(mapping, "ServerName", fullServerUserName, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(mapping, "Owner", fullServerUserName, Item.TEXT); //$NON-NLS-1$
			verifyDocumentAdmins(mapping);
			verifyDocumentSetting(mapping, "ServerNameDisplay", serverName, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(mapping, "RM_MapFrom", AS_MAPPING_URL_FROM, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(mapping, "RM_MapTo", AS_MAPPING_URL_TO, Item.TEXT); //$NON-NLS-1$
			mapping.computeWithForm(false, false);
			mapping.makeResponse(serverDoc);
			mapping.save();
			ContentStore.recycleDominoObject(mapping);
		}

		if (!servletMappingExists && !Configuration.NTS_OUTLOOK_ONLY.getBoolean()) {
			Document mapping = namesDB.createDocument();
			ContentStore.addDominoObject(mapping);
			verifyDocumentSetting(mapping, "Form", "Mapping", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(mapping, "Type", "Mapping", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(mapping, "MappingType", "1", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(mapping, "RM_MapType", "Map", Item.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
			verifyDocumentSetting(mapping, "ServerName", fullServerUserName, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(mapping, "Owner", fullServerUserName, Item.TEXT); //$NON-NLS-1$
			verifyDocumentAdmins(mapping);
			verifyDocumentSetting(mapping, "ServerNameDisplay", serverName, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(mapping, "RM_MapFrom", SERVLET_MAPPING_URL_FROM, Item.TEXT); //$NON-NLS-1$
			verifyDocumentSetting(mapping, "RM_MapTo", SERVLET_MAPPING_URL_TO, Item.TEXT); //$NON-NLS-1$
			mapping.computeWithForm(false, false);
			mapping.makeResponse(serverDoc);
			mapping.save();
			ContentStore.recycleDominoObject(mapping);
		}
	}

	/**
	 * Adds this server and the server document administrators to the LocalAdmin item of a document.
	 * @param doc the document to update; nothing is done if it is null
	 * @throws NotesException upon a Notes error
	 */
	private static void verifyDocumentAdmins(lotus.domino.Document doc) throws NotesException {
		if (doc == null) {
			return;
		}
		// LocalAdmin is a list; the server and each administrator are added only when absent.
		// These additions do not request an HTTP restart.
		verifyDocumentSetting(doc, "LocalAdmin", fullServerUserName, Item.TEXT, true, false); //$NON-NLS-1$
		if (administrators == null) {
			return;
		}
		for (int i = 0; i < administrators.size(); i++) {
			verifyDocumentSetting(doc, "LocalAdmin", administrators.elementAt(i), Item.TEXT, true, false); //$NON-NLS-1$
		}
	}

	/**
	 * Check the document to be sure that a particular item and setting exists, comparing a single value
	 * with the given range.
	 * @param doc document which is to be verified
	 * @param name name of the document field
	 * @param value value we want the document field to be, in the case of a range this is the limit
	 * @param type type of field (number, etc.)
	 * @param range '=' means must be exact, '>' means the value is a minimum, '<' means the value is a maximum
	 */
	private static void verifyDocumentSetting(lotus.domino.Document doc, String name, Object value, int type, char range) throws NotesException {
		verifyDocumentSetting(doc, name, value, type, range, false, true);
	}

	/**
	 * Check the document to be sure that a particular item and setting exists with exactly the given value.
	 * If the item is not present, it is added.
	 * @param doc document which is to be verified
	 * @param name name of the document field
	 * @param value value we want the document field to be
	 * @param type type of field (number, etc.)
	 */
	private static void verifyDocumentSetting(lotus.domino.Document doc, String name, Object value, int type) throws NotesException {
		verifyDocumentSetting(doc, name, value, type, '=', false, true);
	}

	/**
	 * Check the document to be sure that a particular item and setting exists. The parameter textList
	 * controls how multi-value settings are handled.
	 * @param doc document which is to be verified
	 * @param name name of the document field
	 * @param value value we want the document field to be
	 * @param type type of field (number, etc.)
	 * @param textList set to true if the value must be one of the values of a multi-value text field
	 */
	private static void verifyDocumentSetting(lotus.domino.Document doc, String name, Object value, int type, boolean textList) throws NotesException {
		verifyDocumentSetting(doc, name, value, type, '=', textList, true);
	}

	/**
	 * Check the document to be sure that a particular item and setting exists. The parameter textList
	 * controls how multi-value settings are handled.
	 * @param doc document which is to be verified
	 * @param name name of the document field
	 * @param value value we want the document field to be
	 * @param type type of field (number, etc.)
	 * @param textList set to true if the value must be one of the values of a multi-value text field
	 * @param restartRequired <code>true</code> if a change requires a restart of HTTP <code>false</code> otherwise
	 */
	private static void verifyDocumentSetting(lotus.domino.Document doc, String name, Object value, int type, boolean textList, boolean restartRequired) throws NotesException {
		verifyDocumentSetting(doc, name, value, type, '=', textList, restartRequired);
	}

	/**
	 * Check the document to be sure that a particular item and setting exists. If the item is not present,
	 * it is added. For a multi-value text list the value is added if missing; otherwise the first value is
	 * compared with the required value according to the range and replaced if needed.
	 * @param doc document which is to be verified
	 * @param name name of the document field
	 * @param value value we want the document field to be, in the case of a range this is the limit
	 * @param type type of field (number, etc.)
	 * @param range '=' means must be exact, '>' means the value is a minimum, '<' means the value is a maximum
	 * @param textList set to true if the value must be one of the values of a multi-value text field
	 * @param restartNeeded <code>true</code> if a change requires a restart of HTTP <code>false</code> otherwise
	 */
	@SuppressWarnings({ "unchecked", "boxing"})
	private static void verifyDocumentSetting(lotus.domino.Document doc, String name, Object value, int type, char range, boolean textList, boolean restartNeeded) throws NotesException {
		boolean docUpdated = false;
		// A missing item is added with the wanted value, regardless of range, and saved at once.
		if (!doc.hasItem(name)) {
			doc.appendItemValue(name, value);
			doc.save();
			if (restartNeeded) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "verifyDocumentSetting", 1938, 0, //$NON-NLS-1$ //$NON-NLS-2$
							name + " with " + value + " of type " + type + " was added to the document " + //$NON-NLS-1$ //$NON-NLS-2$
							"which will require a restart of HTTP if HTTP is already running"); //$NON-NLS-1$
				}
				HttpTaskManager.getInstance().setRestartNeeded();
			}
			return;
		}
		try {
			if (type == Item.TEXT) {
				Vector<String> v = doc.getItemValue(name);
				if (null != v) {
					int size = v.size();
					// In list mode, an exact match anywhere in the list leaves the item alone;
					// otherwise the value is appended to the existing values.
					if (textList) {
						// loop through all the text values and if we cannot find what we want, add it
						for (int i = 0; i < size; i++) {
							if (((String) value).equals(v.elementAt(i))) {
								return;
							}
						}
						v.add((String) value);
						doc.replaceItemValue(name, v);
						docUpdated = true;
					} else {
						// An item with no values gets the wanted value without any comparison.
						if (size == 0) {
							doc.replaceItemValue(name, value);
							docUpdated = true;
						} else if (range == '=') {
							if (!((String) value).equals(v.elementAt(0))) {
								doc.replaceItemValue(name, value);
								docUpdated = true;
							}
						} else {
							// for text we will assume we have a number in a string
							Object currentValue = v.elementAt(0);
							// A text item holding a number is rewritten as whole-number text
							// first, so the comparison below can parse it. For example, 512.0
							// becomes "512". Other types take the wanted value.
							if (!(currentValue instanceof String)) {
								// The item might hold a number instead of text, so repair it to text.
								Object currentValueNew;
								if ((currentValue instanceof Integer) || (currentValue instanceof Long)) {
									currentValueNew = String.valueOf(currentValue);
								} else if (currentValue instanceof Float) {
									currentValueNew = String.valueOf(((Float) currentValue).intValue());
								} else if (currentValue instanceof Double) {
									currentValueNew = String.valueOf(((Double) currentValue).intValue());
								} else {
									currentValueNew = value;
								}
								if (XLog.isLoggable(XLog.WARNING)) {
									XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "verifyDocumentSetting", 2017, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
											"The value of " + name + " should be a text/text list representing a whole number, but the value is " + currentValue + //$NON-NLS-1$
											" of type " + currentValue.getClass() + " and will be repaired to text/text list value " + currentValueNew); //$NON-NLS-1$
								}
								doc.replaceItemValue(name, currentValueNew);
								docUpdated = true;
								currentValue = currentValueNew;
							}
							try {
								// Both sides must parse as integers. For example, wanted "1024"
								// against current "512" gives a positive result, so '>' replaces
								// it. A parse failure is only logged and leaves the item as it is.
								int compValue = Integer.valueOf((String) value).compareTo(Integer.valueOf((String) currentValue));
								if (((range == '<') && (compValue < 0)) ||
									((range == '>') && (compValue > 0))) {
									doc.replaceItemValue(name, value);
									docUpdated = true;
								}
							} catch (Exception e) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "verifyDocumentSetting", 2042, 0, //$NON-NLS-1$ //$NON-NLS-2$
											"Error trying to compare or replace " + name + " with " + value + //$NON-NLS-1$ //$NON-NLS-2$
											" from current value " + currentValue, e); //$NON-NLS-1$
								}
							}
						}
					}
				}
			} else if (type == Item.NUMBERS) {
				Integer currentVal = doc.getItemValueInteger(name);
				if (range == '>') {
					// For numbers, '>' raises values below the wanted minimum, '<' lowers values
					// above the wanted maximum, and '=' replaces any different value.
					if (((Integer) value).compareTo(currentVal) > 0) {
						doc.replaceItemValue(name, value);
						docUpdated = true;
					}
				} else if (range == '<') {
					if (((Integer) value).compareTo(currentVal) < 0) {
						doc.replaceItemValue(name, value);
						docUpdated = true;
					}
				} else if (!((Integer) value).equals(currentVal)) {
					doc.replaceItemValue(name, value);
					docUpdated = true;
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "verifyDocumentSetting", 2082, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"Error trying to verify " + name + " with value " + value, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		// Changes are saved once at the end. A restart is requested only for settings flagged as
		// needing it.
		if (docUpdated) {
			if (restartNeeded) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "verifyDocumentSetting", 2089, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"Something was updated in the document which will require a " + //$NON-NLS-1$
							"restart of HTTP if HTTP is already running"); //$NON-NLS-1$
				}
				HttpTaskManager.getInstance().setRestartNeeded();
			}
			doc.save();
		}
	}

	/**
	 * Updates the httpd.cnf file to include supported device types if they do not already exist.
	 */
	private static void updateHTTPDCNF() throws IOException {
		// if these values do not exist in the httpd.cnf file, then they are added to the file
		final String sisxDef = "AddType  .sisx     x-epoc/x-sisx-app"; //$NON-NLS-1$
		final String sisxComment = "                    # Nokia Series 60 installation file"; //$NON-NLS-1$
		final String cabDef = "AddType  .cab      application/vnd.ms-cab-compressed"; //$NON-NLS-1$
		final String cabComment = "    # Windows Mobile installation file"; //$NON-NLS-1$
		final String otherAppFormats = "#   Other application formats"; //$NON-NLS-1$
		final String apkDef = "AddType  .apk application/vnd.android.package-archive"; //$NON-NLS-1$
		final String apkComment = "   # Android installation file"; //$NON-NLS-1$

		boolean fileUpdated = false;
		boolean sisxDefAlreadyExists = false;
		boolean cabDefAlreadyExists = false;
		boolean apkDefAlreadyExists = false;
		boolean otherAppFormatsSectionHeader = false;
		boolean otherAppFormatsSectionData = false;
		String line = null;
		String tempLine = null;

		File httpdFile = new File(Configuration.NTS_DIR_DOMINO_DATA.getString(), "httpd.cnf"); //$NON-NLS-1$
		File tmpFile = new File(httpdFile.getAbsolutePath() + "tmp"); //$NON-NLS-1$

		BufferedReader bfin = new BufferedReader(new FileReader(httpdFile));
		BufferedWriter bfout = new BufferedWriter(new FileWriter(tmpFile));

		for (line = bfin.readLine(); line != null; line = bfin.readLine()) {
			tempLine = line.trim();
			if (tempLine.startsWith(sisxDef)) {
				sisxDefAlreadyExists = true;
			} else if (tempLine.startsWith(cabDef)) {
				cabDefAlreadyExists = true;
			} else if (tempLine.startsWith(apkDef)) {
				apkDefAlreadyExists = true;
			} else if (tempLine.startsWith(otherAppFormats)) {
				otherAppFormatsSectionHeader = true;
			} else if (otherAppFormatsSectionHeader) {
				// The section counts as having data once a non-blank, non-comment line follows its
				// header. The next comment line after that marks its end, where the missing types
				// are inserted.
				if ((0 < tempLine.length()) && ('#' != tempLine.charAt(0))) {
					otherAppFormatsSectionData = true;
				}
			}

			if (!fileUpdated) {
				if ((otherAppFormatsSectionHeader && otherAppFormatsSectionData) &&
						(0 < tempLine.length()) && ('#' == tempLine.charAt(0))) {
					// add the missing definitions at the end of the "Other application formats" section

					if (!sisxDefAlreadyExists) {
						bfout.write(sisxDef);
						bfout.write(sisxComment);
						bfout.newLine();
					}
					if (!cabDefAlreadyExists) {
						bfout.write(cabDef);
						bfout.write(cabComment);
						bfout.newLine();
					}
					if (!apkDefAlreadyExists) {
						bfout.write(apkDef);
						bfout.write(apkComment);
						bfout.newLine();
					}

					// When all three types already exist, copying stops early. Since fileUpdated
					// is still false, the partial temp file is deleted and httpd.cnf is left
					// unchanged.
					if (sisxDefAlreadyExists && cabDefAlreadyExists && apkDefAlreadyExists) {
						break;
					}

					// Marking all types as present stops the end-of-file append below from adding
					// them a second time.
					fileUpdated = true;
					sisxDefAlreadyExists = true;
					cabDefAlreadyExists = true;
					apkDefAlreadyExists = true;

					bfout.newLine();
				}
			}
			bfout.write(line);
			bfout.newLine();
		}

		// Without a usable "Other application formats" section, the missing types go at the end of
		// the file.
		if (!fileUpdated && !(sisxDefAlreadyExists && cabDefAlreadyExists && apkDefAlreadyExists)) {
			// add the missing definitions at the end of the file

			bfout.newLine();
			if (!sisxDefAlreadyExists) {
				bfout.write(sisxDef);
				bfout.write(sisxComment);
				bfout.newLine();
			}
			if (!cabDefAlreadyExists) {
				bfout.write(cabDef);
				bfout.write(cabComment);
				bfout.newLine();
			}
			if (!apkDefAlreadyExists) {
				bfout.write(apkDef);
				bfout.write(apkComment);
				bfout.newLine();
			}
			fileUpdated = true;
		}

		bfin.close();
		bfout.close();

		if (fileUpdated) {
			// The original is replaced only when something was added. The temp file is always
			// removed afterward.
			httpdFile.delete();
			FileUtils.copyFile(tmpFile, httpdFile, false);
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "updateHTTPDCNF", 2227, 0, "Updating " + httpdFile + " which will require a restart of HTTP if HTTP is already running"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			HttpTaskManager.getInstance().setRestartNeeded();
		}
		tmpFile.delete();
	}

	/**
	 * Sets an environment variable in Domino.
	 * @param key the name of the environment variable
	 * @param value the value of the environment variable
	 * @return <code>true</code> if the variable was set
	 */
	private static boolean setEnvironmentVariable(String key, String value) throws NotesException {
		if (notesInitSession == null) {
			return false;
		}
		notesInitSession.setEnvironmentVar(key, value, true);
		return true;
	}

	/**
	 * Creates a configuration file from its template if it cannot be read, then substitutes the path placeholders.
	 * @param configFile name of the config file to create or repair
	 * @param templateFile name of the config file template that will be used as the starting point
	 * @param bPropertiesFile true if this is a properties file or false if xml file
	 */
	public static void updateConfigFile(String configFile, String templateFile, boolean bPropertiesFile) throws IOException {
		File cfgFile = new File(configFile);
		File templFile = new File(templateFile);

		if (!templFile.exists()) {
			return;
		}
		// The template is copied only when the config file cannot be read, so an existing file
		// keeps its edits and only has its placeholders substituted.
		if (!cfgFile.canRead() && templFile.canRead()) {
			FileUtils.copyFile(templFile, cfgFile, false);
		}

		if (bPropertiesFile) {
			// Properties files get forward-slash paths. The XML file gets the paths exactly as
			// configured.
			performStringSubstitution(cfgFile, "$SERVER_DATA_HOME$", Configuration.NTS_DIR_DOMINO_DATA.getString().replace('\\', '/')); //$NON-NLS-1$
			performStringSubstitution(cfgFile, "$SERVER_DIAGNOSTIC_HOME$", Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString().replace('\\', '/')); //$NON-NLS-1$
			performStringSubstitution(cfgFile, "$SERVER_DATA_TRAVELER_HOME$", Configuration.NTS_DIR_TRAVELER_DATA.getString().replace('\\', '/')); //$NON-NLS-1$
		} else {
			performStringSubstitution(cfgFile, "$SERVER_DATA_HOME$", Configuration.NTS_DIR_DOMINO_DATA.getString()); //$NON-NLS-1$
			performStringSubstitution(cfgFile, "$SERVER_DIAGNOSTIC_HOME$", Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString()); //$NON-NLS-1$
			performStringSubstitution(cfgFile, "$SERVER_DATA_TRAVELER_HOME$", Configuration.NTS_DIR_TRAVELER_DATA.getString()); //$NON-NLS-1$
		}
	}

	/**
	 * Performs string substitution on a particular file.
	 * @param cfgFile configuration file name
	 * @param substitutionString string to be replaced
	 * @param substitutionValue value to replace the substitutionString
	 */
	private static void performStringSubstitution(File cfgFile, String substitutionString, String substitutionValue) throws IOException {
		boolean fileUpdated = false;

		File tmpFile = new File(cfgFile.getAbsolutePath() + "tmp"); //$NON-NLS-1$
		BufferedReader bfin = new BufferedReader(new FileReader(cfgFile));
		BufferedWriter bfout = new BufferedWriter(new FileWriter(tmpFile));
		int index;
		for (String line = bfin.readLine(); line != null; line = bfin.readLine()) {
			// Only the first occurrence of the placeholder on each line is replaced.
			if ((index = line.indexOf(substitutionString)) != -1) {
				// Build the new line with the replacement data...
				bfout.write(line.substring(0, index));// ... write the line starting from the beginning...
				bfout.write(substitutionValue);// ... write the new value...
				bfout.write(line.substring(index + substitutionString.length())); // Write this to the end of the string...
				// ...and then end the line
				bfout.newLine();
				fileUpdated = true;
			} else {
				bfout.write(line);
				bfout.newLine();
			}
		}
		bfin.close();
		bfout.close();

		if (fileUpdated) {
			cfgFile.delete();
			FileUtils.copyFile(tmpFile, cfgFile, false);
		}
		tmpFile.delete();
	}

	/**
	 * Ensures that the Traveler map databases, templates and Traveler databases have the correct ACLs.
	 * @throws ComponentNotStartedException if a required database cannot be opened or the ACL cannot be updated
	 */
	@SuppressWarnings("boxing")
	private static void updateMapDBAccessControlList() throws ComponentNotStartedException {
		lotus.domino.Database db = null;
		String[] mapDataBases = {
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "CalMap.nsf", //$NON-NLS-1$ //$NON-NLS-2$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "iNotesPMap.nsf", //$NON-NLS-1$ //$NON-NLS-2$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "JournalEntryMap.nsf", //$NON-NLS-1$ //$NON-NLS-2$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "MapDir.nsf", //$NON-NLS-1$ //$NON-NLS-2$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "MemoMap.nsf", //$NON-NLS-1$ //$NON-NLS-2$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "PersonMap.nsf", //$NON-NLS-1$ //$NON-NLS-2$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "R6JournalEntryMap.nsf", //$NON-NLS-1$ //$NON-NLS-2$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "R6MemoMap.nsf", //$NON-NLS-1$ //$NON-NLS-2$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "R6PersonMap.nsf", //$NON-NLS-1$ //$NON-NLS-2$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "EsmMapDirTemplate.ntf", //$NON-NLS-1$ //$NON-NLS-2$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "EsmMapTemplate.ntf", //$NON-NLS-1$ //$NON-NLS-2$

				/*
				 *  Custom copy of MapDir.nsf
				 */
				Configuration.NTS_DIR_TRAVELER_DATA_MAP_CUSTOM.getString() + "/" + "MapDir.nsf", //$NON-NLS-1$ //$NON-NLS-2$

				/*
				 *	Traveler templates and databases
				 */
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "LotusTraveler.ntf", //$NON-NLS-1$ //$NON-NLS-2$
				"LotusTraveler.nsf", /*	Opened with handle to instance's data directory */ //$NON-NLS-1$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "TravelerUsage.ntf", //$NON-NLS-1$ //$NON-NLS-2$
				"TravelerUsage.nsf", /*	Opened with handle to instance's data directory */ //$NON-NLS-1$
				Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "TravelerAudit.ntf", //$NON-NLS-1$ //$NON-NLS-2$
				"TravelerAudit.nsf" /*	Opened with handle to instance's data directory */ //$NON-NLS-1$
		};
		final int numDBs = mapDataBases.length;
		DispatchThreadData dtData = Dispatch.getDispatchThreadData();
		// The warning threshold is raised by the number of databases opened here, so this pass
		// alone does not trigger the open-database warning.
		dtData.setDatabaseWarningLevel(numDBs + Configuration.NTS_THREAD_OPEN_NSF_THRESHOLD.getInt());
		try {
			for (int i = 0; i < numDBs; i++) {
				// Each database is tried twice. Only the usage and audit databases may be missing
				// without aborting startup.
				if (null == (db = dtData.getDatabaseNoFailover("", mapDataBases[i], true))) { //$NON-NLS-1$
					// try one more time before giving up
					if (null == (db = dtData.getDatabaseNoFailover("", mapDataBases[i], true))) { //$NON-NLS-1$
						// the usage and audit databases are optional, so no error is reported for them
						if ((!mapDataBases[i].contains("TravelerUsage")) && //$NON-NLS-1$
							(!mapDataBases[i].contains("TravelerAudit"))) { //$NON-NLS-1$
							String msg = MsgResource.getMessage("NTS_ADMN_519_UNABLE_OPEN", mapDataBases[i]); //$NON-NLS-1$
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "updateMapDBAccessControlList", 2420, 0, msg); //$NON-NLS-1$ //$NON-NLS-2$
							}
							throw new ComponentNotStartedException(msg);
						}
					}
				} else {
					// Administrators may delete documents in the custom copy of MapDir.nsf
					boolean allowDeletes = mapDataBases[i].equals(Configuration.NTS_DIR_TRAVELER_DATA_MAP_CUSTOM.getString() + "/" + "MapDir.nsf"); //$NON-NLS-1$ //$NON-NLS-2$
					if (updateACL(db, allowDeletes)) {
						if (Configuration.NTS_DEBUG.getBoolean()) {
							dumpACL(db);
						}
					}
				}
			}
		} catch (ComponentNotStartedException componentNotStartedEx) {
			throw componentNotStartedEx;
		} catch (Exception ex) {
			String msg = MsgResource.getMessage("NTS_ADMN_518", ex.toString()); //$NON-NLS-1$
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "updateMapDBAccessControlList", 2446, 0, msg, ex); //$NON-NLS-1$ //$NON-NLS-2$
			}
			ComponentNotStartedException componentNotStartedEx = new ComponentNotStartedException(msg, ex);
			throw componentNotStartedEx;
		}
	}

	/**
	 * Updates the ACL to make certain that the NTS server and local administrators have the proper access to an NSF database.
	 * @param db the database for which the ACL is to be updated
	 * @param allowDeletes whether administrators added to the ACL may delete documents
	 * @return <code>true</code> if the ACL was updated
	 */
	public static boolean updateACL(lotus.domino.Database db, boolean allowDeletes) throws Exception {
		lotus.domino.ACL acl = null;
		lotus.domino.ACLEntry aclEntry = null;
		boolean adminAllowDeletes = allowDeletes;
		if ((acl = db.getACL()) == null) {
			return false;
		}

		// Make it possible for server to delete documents in this database
		if ((aclEntry = acl.getEntry(fullServerUserName)) == null) {
			aclEntry = acl.createACLEntry(fullServerUserName, ACL.LEVEL_MANAGER);
			aclEntry.setServer(true);
		}
		aclEntry.setCanDeleteDocuments(true);

		// Add role of "Administrator" if database is LotusTraveler.nsf
		if (db.getFileName().equals("LotusTraveler.nsf")) { //$NON-NLS-1$
			aclEntry.enableRole("[Administrator]"); //$NON-NLS-1$
		}
		acl.save();
		ContentStore.recycleDominoObject(aclEntry);
		if (administrators != null) {
			// Used to tell groups from persons
			lotus.domino.Database dbNames = MainTask.openLocalDirectoryDatabase();
			lotus.domino.View view = null;
			if (null != dbNames) {
				view = dbNames.getView("$VIMGroups"); //$NON-NLS-1$
			}

			int size = administrators.size();
			for (int k = 0; k < size; ++k) {
				adminAllowDeletes = allowDeletes;
				// Existing administrator entries are left untouched. Only new entries get a type,
				// the role and delete rights.
				if ((aclEntry = acl.getEntry(administrators.elementAt(k))) == null) {
					aclEntry = acl.createACLEntry(administrators.elementAt(k), ACL.LEVEL_MANAGER);

					// Add role of "Administrator" if database is LotusTraveler.nsf
					if (db.getFileName().equals("LotusTraveler.nsf")) { //$NON-NLS-1$
						aclEntry.enableRole("[Administrator]"); //$NON-NLS-1$
					}

					// These server and SaaS groups are marked as server groups and may always
					// delete documents.
					if (("LocalDomainServers".equalsIgnoreCase(administrators.elementAt(k)))  //$NON-NLS-1$
						|| ("OtherDomainServers".equalsIgnoreCase(administrators.elementAt(k)))  //$NON-NLS-1$
						|| ("SaaSRoleServiceManagers".equalsIgnoreCase(administrators.elementAt(k)))  //$NON-NLS-1$
						|| ("SaaSLocalDomainServers".equalsIgnoreCase(administrators.elementAt(k)))) { //$NON-NLS-1$
						// must be a group and should be able to delete
						aclEntry.setUserType(ACLEntry.TYPE_SERVER_GROUP);
						adminAllowDeletes = true;
					} else if ((administrators.elementAt(k).equalsIgnoreCase("LocalDomainAdmins")) || (administrators.elementAt(k).equalsIgnoreCase("SaaSLocalDomainAdmins"))) { //$NON-NLS-1$ //$NON-NLS-2$
						// must be a group (but additional administrators should not be able to delete)
						aclEntry.setUserType(ACLEntry.TYPE_PERSON_GROUP);
					} else if (view != null) {
						// A name found in $VIMGroups is treated as a person group; otherwise it is
						// treated as a person. Without the view, no type is set.
						lotus.domino.Document document = view.getDocumentByKey(aclEntry.getNameObject().getAbbreviated(), true);
						ContentStore.addDominoObject(document);

						if (null == document) {
							aclEntry.setUserType(ACLEntry.TYPE_PERSON);
						} else {
							aclEntry.setUserType(ACLEntry.TYPE_PERSON_GROUP);
							ContentStore.recycleDominoObject(document);
						}
					}

					// set who can and cannot delete the documents
					aclEntry.setCanDeleteDocuments(adminAllowDeletes);
					acl.save();
				}
				ContentStore.recycleDominoObject(aclEntry);
			}
			if (null != view) {
				ContentStore.recycleDominoObject(view);
			}
		}

		// Make Default no access
		if (((aclEntry = acl.getEntry("-Default-")) != null) && (aclEntry.getLevel() == ACL.LEVEL_MANAGER)) { //$NON-NLS-1$
			aclEntry.setLevel(ACL.LEVEL_NOACCESS);
			acl.save();
			ContentStore.recycleDominoObject(aclEntry);
		}

		// Make sure Anonymous has no access
		if ((aclEntry = acl.getEntry("Anonymous")) == null) { //$NON-NLS-1$
			aclEntry = acl.createACLEntry("Anonymous", ACL.LEVEL_NOACCESS); //$NON-NLS-1$
			aclEntry.setCanReplicateOrCopyDocuments(false);
			acl.save();
		}
		ContentStore.recycleDominoObject(aclEntry);
		ContentStore.recycleDominoObject(acl);
		return true;
	}

	/**
	 * Dumps the list of known properties to a <code>PrintStream</code>, or to the log at <code>FINEST</code> level
	 * if the stream is null.
	 * @param out dump the properties to this stream if it is not null.
	 */
	private static void dumpProperties(PrintStream out) {
		if (null != out) {
			out.println(dumpPropertiesToString());
		} else if (XLog.isLoggable(XLog.FINEST)) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "DominoConfig", "dumpProperties", 2607, 0, dumpPropertiesToString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * Dumps the list of known properties to a formatted string.
	 * @return formatted properties
	 */
	@SuppressWarnings("unchecked")
	private static String dumpPropertiesToString() {
		StringBuilder sb = new StringBuilder(1024);
		// Dump DominoConfig fields
		sb.append(ISyncConstants.CRLF);
		sb.append("--- Configuration Properties (").append(new java.util.Date()).append(") ---").append(ISyncConstants.CRLF); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append("OS_STRING=").append(ISyncConstants.OS_STRING).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("administrators="); //$NON-NLS-1$
		if (null == administrators) {
			sb.append("null"); //$NON-NLS-1$
		} else {
			for (String admin : administrators) {
				sb.append(admin);
				sb.append(',');
			}
		}
		sb.append(ISyncConstants.CRLF);
		sb.append("disableServletManager=").append(disableServletManager).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("fullServerUserName=").append(fullServerUserName).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("getExternalURL()=").append(getExternalURL(null)).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("getExternalAdminRootURL()=").append(getExternalAdminRootURL()).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("getExternalURLBaseOnly()=").append(getExternalURLBaseOnly(null)).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("httpNormalMode=").append(httpNormalMode).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("httpPort=").append(httpPort).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("isiteDocsEnabled=").append(isiteDocsEnabled).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("maxHTTPThreads=").append(maxHTTPThreads).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("maxJavaMem=").append(maxJavaMem).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("migrateExternalURL=").append(migrateExternalURL).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("newInstall=").append(newInstall).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("notesINIPath=").append(ConfigurationUtilDomino.getNotesINIPath(Configuration.NTS_DIR_TRAVELER_BINARY.getString(), true)).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("organization=").append(organization).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("saasSiteLocationId=").append(saasSiteLocationId).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("saasSiteLocationNames=").append(saasSiteLocationNames).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("serverDocSaysOutlookServer=").append(serverDocSaysOutlookServer).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("serverDomain=").append(serverDomain).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("serverLanguage=").append(serverLanguage).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("serverName=").append(serverName).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("serverNameCN=").append(serverNameCN).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("serverUserName=").append(serverUserName).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("setExternalURL=").append(setExternalURL).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("sslAnonymous=").append(sslAnonymous).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("sslCert=").append(sslCert).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("sslEnabled=").append(sslEnabled).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("sslKeyfile=").append(sslKeyfile).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("sslNamePassword=").append(sslNamePassword).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("sslPort=").append(sslPort).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("trustedServer=").append(trustedServer).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append("websiteHome=").append(websiteHome).append(ISyncConstants.CRLF); //$NON-NLS-1$
		sb.append(ISyncConstants.CRLF);
		sb.append("--- Java System Properties (").append(new java.util.Date()).append(") ---").append(ISyncConstants.CRLF); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Dump system properties
		Properties sysProps = System.getProperties();
		Enumeration<Object> keys = sysProps.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			sb.append(key).append('=').append(sysProps.getProperty(key)).append(ISyncConstants.CRLF);
		}
		sb.append(ISyncConstants.CRLF);
		sb.append("--- Java Environment Variables (").append(new java.util.Date()).append(") ---").append(ISyncConstants.CRLF); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Map<String, String> javaEnv = new TreeMap<String, String>();
		javaEnv.putAll(System.getenv());
		for (Iterator<String> iter = javaEnv.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			sb.append(key).append('=').append(javaEnv.get(key)).append(ISyncConstants.CRLF);
		}
		sb.append(ISyncConstants.CRLF);
		sb.append("--- Java Time Zone IDs (").append(new java.util.Date()).append(") ---").append(ISyncConstants.CRLF); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String[] strs = TimeZone.getAvailableIDs();
		Arrays.sort(strs);
		for (String str: strs) {
			sb.append(str).append(ISyncConstants.CRLF);
		}
		sb.append(ISyncConstants.CRLF);

		// Dump InetAddress caches (domain name caching).
		// Older JVMs keep addressCache and negativeCache fields, newer ones a cache field.
		boolean isInetAddressOld = false;
		Class<InetAddress> iaClass = InetAddress.class;
		try {
			iaClass.getDeclaredField("addressCache"); //$NON-NLS-1$
			isInetAddressOld = true;
		} catch (Exception e) {
			isInetAddressOld = false;
		}

		List<String> cacheNames = new ArrayList<String>();
		if (isInetAddressOld) {
			cacheNames.add("addressCache"); //$NON-NLS-1$
			cacheNames.add("negativeCache"); //$NON-NLS-1$
		} else {
			cacheNames.add("cache"); //$NON-NLS-1$
		}
		for (String cacheName : cacheNames) {
			sb.append("--- Java Address Cache: " + cacheName + " (").append(new java.util.Date()).append(") ---").append(ISyncConstants.CRLF); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			sb.append("Key   Expiration   Address(es)").append(ISyncConstants.CRLF); //$NON-NLS-1$
			try {
				Field acf = iaClass.getDeclaredField(cacheName);
				acf.setAccessible(true);
				Object addressCache = acf.get(null);
				Map<String, Object> cache;
				if (isInetAddressOld) {
					Class<?> cacheClass = addressCache.getClass();
					Field cf = cacheClass.getDeclaredField("cache");//$NON-NLS-1$
					cf.setAccessible(true);
					cache = (Map<String, Object>) cf.get(addressCache);
				} else {
					cache = (Map<String, Object>) acf.get(addressCache);
				}
				List<String> keyList = new ArrayList<String>();
				keyList.addAll(cache.keySet());
				try {
					// best effort sort of the keys
					Collections.sort(keyList);
				} catch (Exception e) {
					sb.append("Exception sorting the keys, so the output will be unsorted: ").append(e); //$NON-NLS-1$
				}
				for (String key : keyList) {
					// Old cache entries hold expiration in ms, new ones expiryTime in ns
					Object cacheEntry = cache.get(key);
					Class<?> cacheEntryClass = cacheEntry.getClass();
					Field expf = cacheEntryClass.getDeclaredField(isInetAddressOld ? "expiration" : "expiryTime"); //$NON-NLS-1$ //$NON-NLS-2$
					expf.setAccessible(true);
					long expires = (Long) expf.get(cacheEntry);
					Field af = cacheEntryClass.getDeclaredField(isInetAddressOld ? "addresses" : "inetAddresses"); //$NON-NLS-1$ //$NON-NLS-2$
					af.setAccessible(true);
					InetAddress[] addresses = (InetAddress[]) af.get(cacheEntry);
					List<String> ads = new ArrayList<String>();
					if (null != addresses) {
						for (InetAddress address : addresses) {
							ads.add(address.getHostAddress());
						}
					}
					sb.append(key);
					sb.append("   ");//$NON-NLS-1$
					if (isInetAddressOld) {
						sb.append(new java.util.Date(expires));
					} else {
						// expiration value is in nanoseconds from a base value
						sb.append(new java.util.Date(System.currentTimeMillis() + ((expires - System.nanoTime()) / 1000000L)));
					}
					sb.append("   ");//$NON-NLS-1$
					sb.append(ads);
					sb.append(ISyncConstants.CRLF);
				}
			} catch (Exception e) {
				sb.append("Exception encountered trying to dump the cache: ").append(e); //$NON-NLS-1$
			}
			sb.append(ISyncConstants.CRLF);
		}

		return sb.toString();
	}

	/**
	 * Prints configuration files and values to a stream.
	 * @param out collect the status to this stream
	 */
	public static void printStatus(java.io.PrintStream out) {
		out.println("########## Domino Configuration (" + new java.util.Date() + ") ##########"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("Description: List of the current Domino configuration values used by the Traveler server based on the server document (not just the Notes Traveler tab)."); //$NON-NLS-1$
		out.println("             The complete client configuration files (Apple.xml) are also included."); //$NON-NLS-1$
		out.println("             The complete listing of the Domino server document and any Internet Site Documents are also included."); //$NON-NLS-1$
		out.println(""); //$NON-NLS-1$
		out.println("             Domino server document values of particular interest and values that might be interesting but are not applicable:"); //$NON-NLS-1$
		out.println("                Server Document - Basics"); //$NON-NLS-1$
		out.println("                   Load Internet configurations from Server\\Internet Sites documents      LdISite                 0 Disabled, 1 Enabled"); //$NON-NLS-1$
		out.println("                Server Document - Internet Protocols - HTTP - Basics"); //$NON-NLS-1$
		out.println("                   Host name(s)                                                           HTTP_HostName           Host Name"); //$NON-NLS-1$
		out.println("                   Number active threads                                                  HTTP_MaxActiveThreads   Number of HTTP threads to process HTTP requests thereby limiting how many devices can be connected simultaneously"); //$NON-NLS-1$
		out.println("                Server Document - Internet Protocols - HTTP - Timeouts"); //$NON-NLS-1$
		out.println("                   HTTP persistent connections                                            HTTP_11Connections      0 Disabled, 1 Enabled"); //$NON-NLS-1$
		out.println("                   Maximum requests per persistent connection                             HTTP_Max11Requests      Maximum requests per persistent connection"); //$NON-NLS-1$
		out.println("                   Persistent connection timeout                                          HTTP_PersistentTimeout  Persistent connection timeout (seconds)"); //$NON-NLS-1$
		out.println("                   Request timeout                                                        HTTP_RequestTimeout     Request timeout (seconds)"); //$NON-NLS-1$
		out.println("                   Input timeout                                                          HTTP_RNInputTimeout     Input timeout (seconds)"); //$NON-NLS-1$
		out.println("                   Output timeout                                                         HTTP_RNOutputTimeout    Output timeout (seconds)"); //$NON-NLS-1$
		out.println("                   CGI timeout                                                            HTTP_RNCGITimeout       CGI timeout (seconds) - not applicable"); //$NON-NLS-1$
		out.println("                Server Document - Internet Protocols - HTTP - R5 Timeouts"); //$NON-NLS-1$
		out.println("                   Input timeout                                                          HTTP_InputTimeout       Input timeout (minutes) - not applicable"); //$NON-NLS-1$
		out.println("                   Output timeout                                                         HTTP_OutputTimeout      Output timeout (minutes) - not applicable"); //$NON-NLS-1$
		out.println("                   CGI timeout                                                            HTTP_ScriptTimeout      CGI timeout (minutes) - not applicable"); //$NON-NLS-1$
		out.println("                   Idle timeout                                                           HTTP_IdleThreadTimeout  Idle thread timeout (minutes) - not applicable"); //$NON-NLS-1$
		out.println("                Server Document - Internet Protocols - HTTP - Protocol Limits"); //$NON-NLS-1$
		out.println("                   Maximum URL length                                                     HTTP_MaxURLBytes        Kilobytes"); //$NON-NLS-1$
		out.println("                   Maximum number of URL path segments                                    HTTP_MaxURLPathSegments Number"); //$NON-NLS-1$
		out.println("                   Maximum number of request headers                                      HTTP_MaxHeaderLines     Number"); //$NON-NLS-1$
		out.println("                   Maximum size of request headers                                        HTTP_MaxHeaderBytes     Kilobytes"); //$NON-NLS-1$
		out.println("                   Maximum size of request content                                        HTTP_MaxContentLength   Kilobytes.  This limit is normally only reached when trying to send mail from the device with large attachments which might put the request over this limit.  See also \"Maximum POST data (in kilobytes)\"."); //$NON-NLS-1$
		out.println("                Server Document - Internet Protocols - Domino Web Engine - HTTP Sessions"); //$NON-NLS-1$
		out.println("                   Session authentication                                                 HTTP_EnableSessionAuth  0 Disabled, 1 Single, 2 Multiple"); //$NON-NLS-1$
		out.println("                   Maximum active sessions                                                HTTP_MaxActiveSessions  Number"); //$NON-NLS-1$
		out.println("                Server Document - Internet Protocols - Domino Web Engine - Memory Caches"); //$NON-NLS-1$
		out.println("                   Maximum cached users                                                   HTTP_MaxCachedUsers     Number.  Generally, this should be over 1024 to handle the Traveler load."); //$NON-NLS-1$
		out.println("                   Cached user expiration interval                                        HTTP_ExpireCachedUsers  Seconds.  Generally, this should be above 3600 to avoid expiring entries too quickly."); //$NON-NLS-1$
		out.println("                Server Document - Internet Protocols - Domino Web Engine - Java Servlets"); //$NON-NLS-1$
		out.println("                   Maximum active sessions                                                HTTP_MaxActiveJSessions Number"); //$NON-NLS-1$
		out.println("                Server Document - Internet Protocols - Domino Web Engine - POST Data"); //$NON-NLS-1$
		out.println("                   Maximum POST data (in kilobytes)                                       HTTP_maxPostDataLength  Kilobytes.  This limit is normally only reached when trying to send mail from the device with large attachments which might put the request over this limit.  See also \"Maximum size of request content\"."); //$NON-NLS-1$
		out.println("                Server Document - Internet Protocols - Domino Web Engine - Domino Access Services"); //$NON-NLS-1$
		out.println("                   Enabled Services                                                       HTTP_EnabledServices    Needs to include TravelerAdmin for the web admin to work properly.  Needs to include Mail and Freebusy for HTMO to work properly."); //$NON-NLS-1$
		out.println(""); //$NON-NLS-1$
		out.println("             Web site document values of particular interest (in addition to the corresponding server document values listed above):"); //$NON-NLS-1$
		out.println("                Web Site - Basics - Site Information"); //$NON-NLS-1$
		out.println("                   Descriptive name for this site                                                         ISiteName"); //$NON-NLS-1$
		out.println("                   Use this web site to handle requests which cannot be mapped to any other web sites     WSIsDflt             0 No, 1 Yes"); //$NON-NLS-1$
		out.println("                   Host names or addresses mapped to this site                                            ISiteAdrs"); //$NON-NLS-1$
		out.println("                   Domino servers that host this site                                                     WSHostingSrvrs"); //$NON-NLS-1$
		out.println("                Web Site - Configuration - Allowed Methods"); //$NON-NLS-1$
		out.println("                   Methods                                                                                WSHTTPMthds          1 GET, 2 HEAD, 3 POST, 4 OPTIONS, 5 TRACE, 6 PUT, 7 DELETE, 8 PATCH.  GET and POST are always required.  If Exchange ActiveSync is needed, then OPTIONS is also required.  If the web admin is needed, PUT and DELETE are also required."); //$NON-NLS-1$
		out.println("                Web Site - Configuration - Domino Access Services"); //$NON-NLS-1$
		out.println("                   Enabled Services                                                                       WSEnabledServices    Needs to include TravelerAdmin for the web admin to work properly.  Needs to include Mail and Freebusy for HTMO to work properly."); //$NON-NLS-1$
		out.println("                Web Site - Security - TCP Authentication"); //$NON-NLS-1$
		out.println("                   Allow anonymous access?                                                                TCPAnonymous         0 No, 1 Yes"); //$NON-NLS-1$
		out.println("                   Name & password to log into this site                                                  TCPNameAndPwd        0 No, 1 Yes, 2 Yes with TOTP"); //$NON-NLS-1$
		out.println("                   Redirect TCP to TLS                                                                    HTTP_TCP_Redirect    0 No, 1 Yes"); //$NON-NLS-1$
		out.println("                Web Site - Security - TLS Authentication"); //$NON-NLS-1$
		out.println("                   Allow anonymous access?                                                                SSLAnonymous         0 No, 1 Yes"); //$NON-NLS-1$
		out.println("                   Name & password to log into this site                                                  SSLNameAndPwd        0 No, 1 Yes, 2 Yes with TOTP"); //$NON-NLS-1$
		out.println(""); //$NON-NLS-1$
		out.println("             Web site rule document values of particular interest:"); //$NON-NLS-1$
		out.println("                Web Site Rule - Basics"); //$NON-NLS-1$
		out.println("                   Type of rule                                                                           MappingType          1 Substitution, 2 Directory, 3 Redirection, 4 HTTP Response Headers, 5 Override Session Authentication.  Substitution and Override Session Authentication rules are often used with Traveler."); //$NON-NLS-1$
		out.println(""); //$NON-NLS-1$
		out.println("             The time zones in Domino and Java need to match or you may get odd sync results such as calendar events being shifted on devices synchronizing with this server."); //$NON-NLS-1$
		out.println("                   The user.timezone in the Java System Properties section shows the Java time zone in use and the Java Time Zone IDs section shows the list of choices if the Java time zone needs to be changed."); //$NON-NLS-1$
		out.println("                   The user.timezone can be changed to a different time zone via NTS_Java_Parms=-Duser.timezone=DifferentTZID in notes.ini."); //$NON-NLS-1$
		out.println(""); //$NON-NLS-1$
		out.flush();
		dumpProperties(out);

		out.println("--- " + Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + "client/Apple.xml" + " (" + new java.util.Date() + ") ---"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		out.flush();
		dumpFile(out, Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + "client/Apple.xml"); //$NON-NLS-1$ //$NON-NLS-2$

		out.println(""); //$NON-NLS-1$
		out.println("--- config.ini (" + new java.util.Date() + ") ---"); //$NON-NLS-1$ //$NON-NLS-2$
		out.flush();
		dumpFile(out, Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_CONFIG.getString() + "/config.ini"); //$NON-NLS-1$

		out.println(""); //$NON-NLS-1$
		out.println("--- rcpinstall.properties (" + new java.util.Date() + ") ---"); //$NON-NLS-1$ //$NON-NLS-2$
		out.flush();
		dumpFile(out, Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_CONFIG.getString() + "/rcpinstall.properties"); //$NON-NLS-1$

		out.println(""); //$NON-NLS-1$
		out.println("--- Server Documents (" + new java.util.Date() + ") ---"); //$NON-NLS-1$ //$NON-NLS-2$
		out.flush();
		dumpServerDoc(out);

		out.println("--- Internet Site Documents (" + new java.util.Date() + ") ---"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("Description: All of the Internet Site Documents defined in " + MainTaskUtil.localDirectoryDatabaseName + "."); //$NON-NLS-1$ //$NON-NLS-2$
		out.println(""); //$NON-NLS-1$
		out.println("             HTTP(S) requests are mapped to a particular Internet Site Document based on the following first match wins logic:"); //$NON-NLS-1$
		out.println("                If HTTP or HTTPS with SNI enabled, match the Host header value (found in HTTP thread logs) to any value in ISiteAdrs."); //$NON-NLS-1$
		out.println("                   Note: SNI (Server Name Indication) must be enabled via notes.ini ENABLE_SNI=1 and is only available on Domino 11.0.1 and later; DEBUG_SSL_CIPHERS=2 for SNI debug."); //$NON-NLS-1$
		out.println("                Match the IP address of the connection (found in HTTP thread logs) to any value in ISiteAdrs."); //$NON-NLS-1$
		out.println("                Default site (WSIsDflt=1).  Default means for the hosting Domino server(s) (not all Domino HTTP servers in the Domino domain)."); //$NON-NLS-1$
		out.println("                Reject the request."); //$NON-NLS-1$
		out.flush();
		dumpISiteDocs(out);
	}

	/**
	 * Appends the contents of a particular file to a PrintStream.
	 *
	 * @param out The PrintStream
	 * @param fileName name of the file which is to be dumped to the PrintStream
	 */
	private static void dumpFile(PrintStream out, String fileName) {
		try {
			File fileConfigFile = new File(fileName);
			if (fileConfigFile.exists()) {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileConfigFile)));
				try {
					String str1;
					while ((str1 = br.readLine()) != null) {
						out.println(str1);
					}
				} finally {
					br.close();
				}
			} else {
				out.println("Configuration file " + fileConfigFile + " was not found."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			out.println("Error trying to dump configuration file " + fileName + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "dumpFile", 3018, 0, "Error trying to dump configuration file " + fileName, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * Dumps the server document of this server and its response documents.
	 * @param out a print stream that the method can print to, or null to
	 * 			  log at FINEST level instead.
	 */
	private static void dumpServerDoc(PrintStream out) {
		try {
			final String SERVERS = "Servers"; //$NON-NLS-1$
			lotus.domino.Database db = MainTask.openLocalDirectoryDatabase();
			if (db == null) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "dumpServerDoc",  //$NON-NLS-1$ //$NON-NLS-2$
							3038, 0,"NTS_ADMN_519_UNABLE_OPEN", MainTaskUtil.localDirectoryDatabaseName); //$NON-NLS-1$
				}
				return;
			}
			lotus.domino.View view = db.getView(SERVERS);
			if (view == null) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "dumpServerDoc", 3047, 0, "NTS_ADMN_516", SERVERS); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				return;
			}
			lotus.domino.Document document;
			Vector<Object> keys = new Vector<Object>();
			keys.add(0, serverDomain);
			keys.add(1, serverName);
			document = view.getDocumentByKey(keys);
			ContentStore.addDominoObject(document);
			if (document == null) {
				ContentStore.recycleDominoObject(view);
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "dumpServerDoc", 3061, 0, "NTS_ADMN_517_DOCUMENT_OPEN", "Server Configuration Document"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				return;
			}
			dumpDocument(out, document);
			// Also dump any mapping documents
			DocumentCollection col = document.getResponses();
			Document  responseDoc = col.getFirstDocument();
			Document  tempDoc;
			while (null != responseDoc) {
				ContentStore.addDominoObject(responseDoc);
				dumpDocument(out, responseDoc);
				tempDoc = responseDoc;
				responseDoc	= col.getNextDocument(tempDoc);
				ContentStore.recycleDominoObject(tempDoc);
			}
			ContentStore.recycleDominoObject(document);
			ContentStore.recycleDominoObject(view);
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "dumpServerDoc", 3085, 0, ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * Dumps all Internet Site documents of the local directory.
	 * @param out a print stream that the method can print to, or null to
	 * 			  log at FINEST level instead.
	 */
	private static void dumpISiteDocs(PrintStream out) {
		try {
			final String INTERNETSITES = "InternetSites"; //$NON-NLS-1$
			lotus.domino.Database db = MainTask.openLocalDirectoryDatabase();
			if (db == null) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "dumpISiteDocs",  //$NON-NLS-1$ //$NON-NLS-2$
							3104, 0, "NTS_ADMN_519_UNABLE_OPEN", MainTaskUtil.localDirectoryDatabaseName); //$NON-NLS-1$
				}
				return;
			}
			lotus.domino.View view = db.getView(INTERNETSITES);
			if (view == null) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "dumpISiteDocs", 3113, 0, "NTS_ADMN_516", INTERNETSITES); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				return;
			}

			ViewEntryCollection docs = view.getAllEntries();
			ViewEntry entry = docs.getFirstEntry();
			lotus.domino.Document document;
			while (entry != null) {
				document = entry.getDocument();
				ContentStore.addDominoObject(document);
				entry = docs.getNextEntry();
				if (document == null) {
					continue;
				}
				dumpDocument(out, document);
				ContentStore.recycleDominoObject(document);
			}
			ContentStore.recycleDominoObject(docs);
			ContentStore.recycleDominoObject(view);
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "dumpISiteDocs", 3143, 0, ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * This method will run through an entire access control list and dump
	 * the ACL entries to the logs.
	 * @throws NotesException If we receive an internal notes exception
	 * @param db the database for which the ACL is to be dumped to the logs
	 */
	public static void dumpACL(lotus.domino.Database db) throws NotesException {
		// Ensure that logging is on otherwise skip this effort
		if (!XLog.isLoggable(XLog.FINEST)) {
			return;
		}

		XLog.zIMPLfinest("com.pelrara.sync.admin","DominoConfig","dumpACL",3163,0,""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		XLog.zIMPLfinest("com.pelrara.sync.admin","DominoConfig","dumpACL",3164,0,"ACL Entries for database: " + db.getFileName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		StringBuilder buf = new StringBuilder(256);
		lotus.domino.ACL acl = db.getACL();
		lotus.domino.ACLEntry aclEntry = acl.getFirstEntry();
		lotus.domino.ACLEntry temp;
		while (aclEntry != null) {
			buf.setLength(0);
			buf.append("ACL-->Entry-->Type: "); //$NON-NLS-1$
			switch (aclEntry.getUserType()) {
				case lotus.domino.ACLEntry.TYPE_UNSPECIFIED:
					buf.append("Unspecified   "); //$NON-NLS-1$
					break;
				case lotus.domino.ACLEntry.TYPE_PERSON:
					buf.append("Person        "); //$NON-NLS-1$
					break;
				case lotus.domino.ACLEntry.TYPE_SERVER:
					buf.append("Server        "); //$NON-NLS-1$
					break;
				case lotus.domino.ACLEntry.TYPE_MIXED_GROUP:
					buf.append("Mixed Group   "); //$NON-NLS-1$
					break;
				case lotus.domino.ACLEntry.TYPE_PERSON_GROUP:
					buf.append("Person Group  "); //$NON-NLS-1$
					break;
				case lotus.domino.ACLEntry.TYPE_SERVER_GROUP:
					buf.append("Server Group  "); //$NON-NLS-1$
					break;
				default:
					buf.append("Unknown        "); //$NON-NLS-1$
			}
			buf.append("Level: "); //$NON-NLS-1$
			switch (aclEntry.getLevel()) {
				case lotus.domino.ACL.LEVEL_NOACCESS:
					buf.append("No Access   "); //$NON-NLS-1$
					break;
				case lotus.domino.ACL.LEVEL_DEPOSITOR:
					buf.append("Depositor   "); //$NON-NLS-1$
					break;
				case lotus.domino.ACL.LEVEL_READER:
					buf.append("Reader      "); //$NON-NLS-1$
					break;
				case lotus.domino.ACL.LEVEL_AUTHOR:
					buf.append("Author      "); //$NON-NLS-1$
					break;
				case lotus.domino.ACL.LEVEL_EDITOR:
					buf.append("Editor      "); //$NON-NLS-1$
					break;
				case lotus.domino.ACL.LEVEL_DESIGNER:
					buf.append("Designer    "); //$NON-NLS-1$
					break;
				case lotus.domino.ACL.LEVEL_MANAGER:
					buf.append("Manager     "); //$NON-NLS-1$
					break;
				default:
					buf.append("Unknown      "); //$NON-NLS-1$
			}
			buf.append("Name: ").append(aclEntry.getName()); //$NON-NLS-1$
			XLog.zIMPLfinest("com.pelrara.sync.admin","DominoConfig","dumpACL",3231,0,buf.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			temp = aclEntry;
			aclEntry = acl.getNextEntry();
			ContentStore.recycleDominoObject(temp);
		}
	}

	/**
	 * This method will run through an entire NotesItem collection and dump
	 * the NotesItems to a stream or the logs.
	 * @param out a print stream that the method can print to, or null to
	 * 			  log at FINEST level instead.
	 * @throws NotesException If we receive an internal notes exception
	 * @param doc the document for which the list is to be dumped
	 */
	public static void dumpDocument(PrintStream out, lotus.domino.Document doc)
			throws NotesException {
		if (null != out) {
			out.println(dumpDocumentToString(doc));
			out.flush();
		} else if (XLog.isLoggable(XLog.FINEST)) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "DominoConfig", "dumpDocument", 3259, 0, dumpDocumentToString(doc)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * This method will run through an entire document and convert the document Items into
	 * a printable format
	 * @throws NotesException If we receive an internal notes exception
	 * @param doc the document for which the list is to be dumped
	 * @return the printable form of the document
	 */
	public static String dumpDocumentToString(lotus.domino.Document doc)
			throws NotesException {
		StringBuilder sb = new StringBuilder(500);
		sb.append("\n"); //$NON-NLS-1$
		sb.append("*********************************************************************************\n"); //$NON-NLS-1$
		sb.append("******************** BEGIN DUMP OF DOCUMENT *************************************\n"); //$NON-NLS-1$
		sb.append("*********************************************************************************\n"); //$NON-NLS-1$

		if (doc == null) {
			sb.append("NULL Document\n"); //$NON-NLS-1$
			return sb.toString();
		}

		Vector<Item> itemsV = doc.getItems();
		if (itemsV == null) {
			sb.append("No items found in document\n"); //$NON-NLS-1$
			return sb.toString();
		}
		lotus.domino.Item item;
		try {
			ContentStore cs = new ContentStore();

			sb.append("UNID: ").append(doc.getUniversalID()); //$NON-NLS-1$
			sb.append("\nNoteId: ").append(doc.getNoteID()); //$NON-NLS-1$
			try {
				sb.append("\nLast Modifed:   ").append(cs.getLastModified(doc)); //$NON-NLS-1$
				sb.append("\nCreate Date:    ").append(cs.getCreated(doc)); //$NON-NLS-1$
				sb.append("\nUpdated By:     ").append(cs.getFieldAsString(doc,"$UpdatedBy")).append("\n\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} catch (CAException caEx) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "dumpDocumentToString", 3311, 0, caEx.toString(), caEx); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}

			Enumeration<Item> items = itemsV.elements();
			StringBuilder buf = new StringBuilder(256);
			while (items.hasMoreElements()) {
				item = items.nextElement();
				if ((null == item) || (null == item.toString())) {
					sb.append("  Error invalid item exist item=").append(item).append('\n'); //$NON-NLS-1$
					continue;
				}
				buf.setLength(0);
				buf.append("Name: ").append(item.getName()); //$NON-NLS-1$
				// Pads the name part to 40 characters so the Type column lines up.
				while (buf.length() < 40) {
					buf.append(" "); //$NON-NLS-1$
				}
				buf.append("Type: "); //$NON-NLS-1$
				switch (item.getType()) {
					case lotus.domino.Item.ACTIONCD:
						buf.append("Action CD           "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.ASSISTANTINFO:
						buf.append("Assistant info      "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.ATTACHMENT:
						buf.append("File attachment     "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.AUTHORS:
						buf.append("Authors             "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.COLLATION:
						buf.append("Collation           "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.DATETIMES:
						buf.append("Date-time/range     "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.EMBEDDEDOBJECT:
						buf.append("Embedded object     "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.ERRORITEM:
						buf.append("Error               "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.FORMULA:
						buf.append("Formula             "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.HTML:
						buf.append("HTML source text    "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.ICON:
						buf.append("Icon                "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.LOTUSSCRIPT:
						buf.append("LotusScript object  "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.MIMEPART:
						buf.append("Mime Part           "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.NAMES:
						buf.append("Names               "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.NOTELINKS:
						buf.append("Link                "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.NOTEREFS:
						buf.append("Reference to parent "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.NUMBERS:
						buf.append("Number/number list  "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.OTHEROBJECT:
						buf.append("Other object        "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.QUERYCD:
						buf.append("Query CD            "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.READERS:
						buf.append("Readers             "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.RFC822TEXT:
						buf.append("RFC 822 Text        "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.RICHTEXT:
						buf.append("Rich text           "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.SIGNATURE:
						buf.append("Signature           "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.TEXT:
						buf.append("Text/text list      "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.UNAVAILABLE:
						buf.append("Unavailable         "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.UNKNOWN:
						buf.append("Unknown             "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.USERDATA:
						buf.append("User data           "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.USERID:
						buf.append("User ID             "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.VIEWMAPDATA:
						buf.append("View map data       "); //$NON-NLS-1$
						break;
					case lotus.domino.Item.VIEWMAPLAYOUT:
						buf.append("View map layout     "); //$NON-NLS-1$
						break;
					default:
						buf.append("Other(").append(Integer.toHexString(item.getType())).append(") "); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Pads the size with spaces and cuts it to 10 characters for a fixed-width column.
				buf.append("Size: ").append((item.getValueLength() + "           ").substring(0,10)); //$NON-NLS-1$ //$NON-NLS-2$
				buf.append("  Value: "); //$NON-NLS-1$
				if ((null == item.getText()) || (0 == item.getText().length())) {
					buf.append("[no text]"); //$NON-NLS-1$
				} else {
					// Values longer than the maximum trace record size are cut to that size.
					buf.append(item.getText().substring(0,Math.min(item.getText().length(),XLogManager.getInstance().getMaxTraceRecordSize())));
				}
				sb.append(buf.toString()).append('\n');
				ContentStore.recycleDominoObject(item);
			}
		} catch (NotesException notesEx) {
			sb.append(notesEx.id).append(")=").append(notesEx.text).append(' '); //$NON-NLS-1$
			sb.append(notesEx.getLocalizedMessage());
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "dumpDocumentToString", 3459, 0, sb.toString(), notesEx); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		sb.append("\n"); //$NON-NLS-1$
		sb.append("******************** END DUMP OF DOCUMENT *************************************\n"); //$NON-NLS-1$
		sb.append("\n"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Verifies if folder place is in safe list before redirecting
	 * @param redirectURL place to redirect if url is safe
	 * @return true if redirectURL is safe folder
	 */
	public static boolean isSafeRedirectURL(String redirectURL) {
		boolean isSafe = false;
		// The trailing "/" stops a sibling folder that merely starts with the same name from
		// passing as inside the safe root. The comparison ignores case.
		String saferoot = (WorkManager_WebPages.getInstance().getSafeHTMLRoot()+"/").toLowerCase(Locale.ENGLISH);
		String lowerURL = redirectURL.toLowerCase(Locale.ENGLISH);
		// A parent-directory segment could lead out of the safe root, so it is not accepted.
		if(lowerURL.startsWith(saferoot) && !Arrays.asList(lowerURL.split("[/\\\\]")).contains("..")) { //$NON-NLS-1$ //$NON-NLS-2$
			isSafe = true;
		}
		return isSafe;
	}

	/**
	 * This method should <i>only</i> be called by JUnit test classes as needed.
	 * @param name the name to set
	 */
	public static void junitSetServerNameCN(String name) {
		serverNameCN = name;
	}

	/**
	 * This method should <i>only</i> be called by JUnit test classes as needed.
	 * @param name the name to set
	 */
	public static void junitSetServerName(String name) {
		serverName = name;
	}

	/**
	 * Validates the Microsoft Outlook Client state is consistent between local mode
	 * (determined by {@link Configuration#NTS_OUTLOOK_ONLY}) and the server document.
	 * If they differ and no admin request is pending, an admin request is created to
	 * update the server document.
	 */
	private static void validateOutlookServerState(Session notesSession) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "DominoConfig", "validateOutlookServerState", 3529, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		String 	ENABLE_OUTLOOK_SERVER_PROXY_ACTION 	= "187"; //$NON-NLS-1$
		boolean isOutlookOnly = Configuration.NTS_OUTLOOK_ONLY.getBoolean();

		try {
			// Nothing is requested when the server document already matches the local Outlook-only
			// setting.
			if (serverDocSaysOutlookServer == isOutlookOnly) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.admin", "DominoConfig", "validateOutlookServerState", 3539, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"Server doc state matches local state (Microsoft Outlook Support=" + isOutlookOnly + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return;
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "DominoConfig", "validateOutlookServerState", 3546, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Configuration says Microsoft Outlook Client support=" + serverDocSaysOutlookServer + //$NON-NLS-1$
						", but local Microsoft Outlook Client support state is " + isOutlookOnly + ".  Now " + //$NON-NLS-1$ //$NON-NLS-2$
						"checking to see if there are any pending admin requests to update Microsoft Outlook Client support."); //$NON-NLS-1$
			}

			// A new AdminP request is created only when none is pending, so repeated restarts do
			// not queue duplicates.
			if (!hasPendingAdminRequest(notesSession, ENABLE_OUTLOOK_SERVER_PROXY_ACTION)) {
				AdministrationProcess adminP = notesSession.createAdministrationProcess("");  //$NON-NLS-1$
				String requestDocId = adminP.setEnableOutlookSupport(getServerCanonicalName(), isOutlookOnly);
				if (!requestDocId.isEmpty()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "DominoConfig", "validateOutlookServerState", 3559, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"Microsoft Outlook Client support adminP request created for server " + //$NON-NLS-1$
							getServerCanonicalName() + " with document noteid " + requestDocId); //$NON-NLS-1$
					}
				} else {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "validateOutlookServerState", 3564, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"AdminP request to enable Microsoft Outlook Client support on server " + //$NON-NLS-1$
								getServerCanonicalName() + " failed."); //$NON-NLS-1$
					}
				}
			} else {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "DominoConfig", "validateOutlookServerState", 3570, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Admin request was pending, so no need to add another request to change Microsoft Outlook Client support=" + isOutlookOnly); //$NON-NLS-1$
				}
			}

		// AdministrationProcess.setEnableOutlookSupport is missing on older Domino servers
		} catch (NoSuchMethodError methodError) {
			if (isOutlookOnly) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "validateOutlookServerState", 3583, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Microsoft Outlook Client support detected but the Domino server version is not recent " + //$NON-NLS-1$
						"enough to support it.  Upgrade Domino to version 9.0.1 build 08112013 or later.", methodError); //$NON-NLS-1$
				}
			} else {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "validateOutlookServerState", 3589, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Microsoft Outlook Client support could not be updated.", methodError); //$NON-NLS-1$
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "validateOutlookServerState", 3594, 0, ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "DominoConfig", "validateOutlookServerState", 3597, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Scans admin4.nsf for an outstanding admin request matching a proxy action and server name.
	 *
	 * @param notesSession The Notes session for which to scan
	 * @param expectedProxyAction The proxy action that is expected
	 *
	 * @return true if an outstanding document exists, false otherwise.
	 */
	private static boolean hasPendingAdminRequest(Session notesSession, String expectedProxyAction) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "DominoConfig", "hasPendingAdminRequest", 3613, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		boolean hasPendingAdminRequest = false;
		try {
			Database adminDb = notesSession.getDatabase(null, "admin4.nsf"); //$NON-NLS-1$
			if (adminDb != null && (!adminDb.isOpen())) {
				if (!adminDb.open()) {
					adminDb = null;
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "hasPendingAdminRequest", 3623, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								"Administration database admin4.nsf could not be opened."); //$NON-NLS-1$
					}
				}
			}

			if (adminDb != null) {
				Stats.inc("DCA.DB_OPEN.By.Java"); //$NON-NLS-1$
				Document tmp_doc = null;
				View rqsts = adminDb.getView("($Requests)"); //$NON-NLS-1$
				for (Document rqst_doc = rqsts.getFirstDocument(); rqst_doc != null; rqst_doc = rqsts.getNextDocument(rqst_doc)) {
					if (tmp_doc != null) {
						tmp_doc.recycle();
					}
					String proxyAction = rqst_doc.getItemValueString("ProxyAction"); //$NON-NLS-1$
					String proxyAuthor = rqst_doc.getItemValueString("ProxyAuthor"); //$NON-NLS-1$
					// A request counts as pending when it matches the action and was authored by
					// this server, and no response documents exist for it yet.
					if (proxyAction.equals(expectedProxyAction) && proxyAuthor.equalsIgnoreCase(getServerCanonicalName())) {
						DocumentCollection  responses = rqst_doc.getResponses();
						if (responses.getCount() == 0) {
							hasPendingAdminRequest = true;
						}
					}
					tmp_doc = rqst_doc;
				}

				if (tmp_doc != null) {
					tmp_doc.recycle();
				}
				adminDb.recycle();
			}
		} catch (NotesException notesEx) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", "DominoConfig", "hasPendingAdminRequest", 3662, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Error opening admin4.nsf when checking for Outlook server administration requests.  " + //$NON-NLS-1$
						"Ignore this if not configured as an Outlook server.", notesEx); //$NON-NLS-1$
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "DominoConfig", "hasPendingAdminRequest", 3667, 0, hasPendingAdminRequest); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		return hasPendingAdminRequest;
	}

	/**
	 * Retrieves the customer specific Traveler configuration document from the $SaaSCustomerIDType view in names.nsf.
	 * @param customerId the customer id
	 * @return the traveler configuration document or null if it is not found
	 */
	public static Document getCustomerConfigDoc(String customerId) {
		Document doc = null;
		View view = null;
		DocumentCollection docs = null;
		// reverse key values based on column sorting to get the right doc
		String key = customerId + "\t" + "TravelerGlobalSettings"; //$NON-NLS-1$ //$NON-NLS-2$
		key = key.toLowerCase(Locale.ENGLISH);
		Session session = null;
		try {
			session = Dispatch.getDispatchThreadData().getNotesSessionServer();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "DominoConfig", "getCustomerConfigDoc", 3686, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"username=" + session.getUserName() + ", effective username=" + session.getEffectiveUserName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Database namesDb = session.getDatabase(null, "names.nsf"); //$NON-NLS-1$
			if ((null != namesDb) && (namesDb.isOpen())) {

				view = namesDb.getView("$SaaSCustomerIDType"); //$NON-NLS-1$

				if (null != view) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.admin", "DominoConfig", "getCustomerConfigDoc", 3695, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								"Searching documents by key " + key); //$NON-NLS-1$
					}
					// Only the first matching document is returned. The caller owns it, since only
					// the view and the collection are recycled here.
					docs = view.getAllDocumentsByKey(key, true);
					if ((null != docs) && (docs.getCount() > 0)) {
						doc = docs.getFirstDocument();
					}
				} else {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "getCustomerConfigDoc", 3705, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								"Could not open view $SaaSCustomerIDType"); //$NON-NLS-1$
					}
				}
			} else {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "getCustomerConfigDoc", 3710, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"Could not open names.nsf to read traveler config doc"); //$NON-NLS-1$
				}
			}
		} catch (NotesException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "getCustomerConfigDoc", 3715, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Cannot retrieve config doc for traveler customer " + customerId + "." + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} finally {
			// only recycle those we asked for here
			if (docs != null) {
				ContentStore.recycleDominoObject(docs);
			}
			if (view != null) {
				ContentStore.recycleDominoObject(view);
			}
		}
		boolean docFound = (null != doc);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "DominoConfig", "getCustomerConfigDoc", 3730, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"customerId=" + customerId, ", docFound=" + docFound); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return doc;
	}

	public static DocumentCollection getAllCustomerConfigDoc() {
		View view = null;
		DocumentCollection docs = null;
		// The type is quoted to match the view's key form. The returned collection is owned by the
		// caller and may be null.
		String key = "\"TravelerGlobalSettings\""; //$NON-NLS-1$
		Session session = Dispatch.getDispatchThreadData().getNotesSessionEither();
		try {
			Database namesDb = session.getDatabase(null, "names.nsf"); //$NON-NLS-1$
			if ((null != namesDb) && (namesDb.isOpen())) {

				view = namesDb.getView("$SaaSCustomerIDType"); //$NON-NLS-1$

				if (null != view) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.admin", "DominoConfig", "getAllCustomerConfigDoc", 3750, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								"Searching documents by key " + key); //$NON-NLS-1$
					}
					docs = view.getAllDocumentsByKey(key, true);
				} else {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "getAllCustomerConfigDoc", 3755, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								"Could not open view $SaaSCustomerIDType"); //$NON-NLS-1$
					}
				}
			} else {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.admin", "DominoConfig", "getAllCustomerConfigDoc", 3760, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"Could not open names.nsf to read traveler config doc"); //$NON-NLS-1$
				}
			}
		} catch (NotesException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "DominoConfig", "getAllCustomerConfigDoc", 3765, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Failed to get config doc for traveler customers ", e); //$NON-NLS-1$
			}
		} finally {
			if (view != null) {
				ContentStore.recycleDominoObject(view);
			}
		}
		return docs;
	}
}
