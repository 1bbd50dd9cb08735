package com.pelrara.sync.logging;

import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.addin.Log;
import com.pelrara.sync.admin.status.provider.LogStatus;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.LogSettingsDeleteProperty;
import com.pelrara.sync.db.queries.LogSettingsInsertProperty;
import com.pelrara.sync.db.queries.LogSettingsSelectAll;
import com.pelrara.sync.db.queries.LogSettingsSelectMultiRowProperty;
import com.pelrara.sync.db.queries.LogSettingsSelectProperty;
import com.pelrara.sync.db.queries.LogSettingsUpdateProperty;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.db.schemamake.DBSchemaMigrator;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.servlet.NTSServerLogSettingsUpdated;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.ConfigurationUtilDomino;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.ThreadPool;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * XLogs management class.
 */
@SuppressWarnings("nls")
public class XLogManager {

	// Logger & debugging system
	private final Set<String> packages =
		Collections.synchronizedSet(new HashSet<String>());

	private final Map<String, XLogUserContext> users =
		new Hashtable<String, XLogUserContext>();

	public final static String SYSTEM_USER_ID = "*system";
	private static final long MS_IN_DAY = 86400000;
	public static final String APP_NAME_TRAVELER = "traveler";

	// The allpackages are ones that we can set a
	// filter on, i.e. "known packages"
	private final Set<String> allpackages =
		new TreeSet<String>();

	private SessionPrivacyInfo privacyInfo = null;

	// Internal Properties object that is used to store the property settings
	// for the loggers
	final Properties config;

	static final String SERVLET_ACTIVITY_LOGGER_NAME =
		"com.pelrara.sync.servlet";

	private Logger activityLogger = null;

	public final static String HANDLERS_KEY =
		"NTSActivityLogger.handlers";
	public final static String USAGE_FILE_KEY =
		"com.pelrara.sync.logging.UsageFileHandler";
	public final static String ACTIVITY_FILE_KEY =
		"com.pelrara.sync.logging.ActivityFileHandler";
	public final static String ERROR_FILE_KEY =
		"com.pelrara.sync.logging.ErrorFileHandler";
	public final static String CONSOLE_HANDLER_KEY =
		"com.pelrara.sync.logging.ConsoleHandler";
	public final static String ERROR_CONSOLE_HANDLER_KEY =
		"com.pelrara.sync.logging.ErrorConsoleHandler";
	public final static String LOG_NSF_HANDLER_KEY =
		"com.pelrara.sync.logging.LogNsfHandler";
	public final static String ADDIN_CONSOLE_HANDLER_KEY =
		"com.pelrara.sync.logging.AddinConsoleHandler";
	public final static String XML_KEY =
		"com.pelrara.sync.logging.XMLLogger";
	public final static String USAGE_NSF_HANDLER_KEY =
		"com.pelrara.sync.logging.UsageNsfHandler";
	public final static String AUDIT_FILE_KEY =
		"com.pelrara.sync.logging.AuditFileHandler";
	public final static String AUDIT_NSF_HANDLER_KEY =
		"com.pelrara.sync.logging.AuditNsfHandler";
	public final static String NEW_RELIC_INSIGHTS_HANDLER_KEY =
		"com.pelrara.sync.logging.NewRelicInsightsHandler";

	// property change support
	private final PropertyChangeSupport changes
		= new PropertyChangeSupport(XLogManager.class);

	private static final String USER_AND_PACKAGE_DELIMITER = ":";
	private boolean usageLogging = false;
	private boolean auditLogging = false;

	// Default log level property name
	public static final String LOG_LEVEL_PROPERTY = "LogLevel";

	// Current logging output directory
	public static String logDirectory = null;

	// Path of the logging debug properties file
	private String debugConfigFileName = null;
	private File debugConfigFile = null;

	// Current logging output directory for Traveler Problem Report
	// (TPR) files
	public static final String LOG_DIRECTORY_TPRS = "tprs";

	// Current logging output directory for dumps
	public static final String LOG_DIRECTORY_DUMPS = "dumps";

	/**
	 * For Servlet's environment.
	 */
	private final boolean isServletEnv;

	private boolean isSyncMLLoggerIncluded = false;
	private static boolean isSettingsLoadCompleted = false;
	private static boolean isReinitializeRunning = false;
	private static boolean isReinitializeLoadingCompletedSettings = false;

	// activity level
	Level  logLevel = Level.FINE;
	Level  maxUserLevel = Level.OFF;
	private int maxTraceBufferLen = 20000;

	// flag set when we are in the process of clearing the logs
	private boolean isLogClearOngoing = false;

	// flag set when we are in the process of collecting the logs
	private boolean isLogCollectOngoing = false;

	// To identify whether the database connection established
	private boolean useDB = true;

	private static final Map<String, String> splitProperties =
		new HashMap<String, String>();

	private static final String SPLIT_PROPERTIES_MIGRATED = "Migrated";

	// Daily log cleanup alarm
	private static final XLMalarmable alarmable = new XLMalarmable();

	/**
	 * XLogManager constructor
	 */
	private XLogManager() {

		// splitProperties is static but refilled here. It maps each property that is stored as
		// several database rows to the delimiter used to join its values: a space for the handler
		// list and ":" for the user and package filters.
		splitProperties.clear();
		splitProperties.put(HANDLERS_KEY, " ");
		splitProperties.put("UserFilter", ":");
		splitProperties.put("PackageFilter", ":");

		// In the servlet environment the manager never touches the database, and the handler list
		// and usage, audit and XML logging are forced off (see updateHandlers).
		isServletEnv = "true".equalsIgnoreCase(System.getProperty(
			"com.pelrara.sync.logging.config.env.servlet", "false"));
		useDB = !isServletEnv;

		config = new Properties();
		// Defaults are loaded first, so a debug properties file read next only overrides the keys
		// it names.
		XLogManagerProperties.initializePropertiesToDefault(config, false);

		// The debug file must be read before initializeLoggerConfig, because that step builds the
		// loggers from whatever config holds at that point.
		readLoggerDebugConfigFile();

		initializeLoggerConfig();

		if (null != debugConfigFile) {
			System.out.println("Using log settings from " + debugConfigFileName
				+ " until server startup is complete.");
		}

		if (isSyncMLLoggerIncluded) {
			SyncMLLogger.startup();
		}

	}

	/**
	 * Built eagerly during static initialization. The static fields it needs (splitProperties,
	 * alarmable and the static flags) are declared above this line, so they are initialized before
	 * the constructor runs. Moving this line above them would hand the constructor null or unset
	 * values.
	 */
	static final XLogManager xlogManager = new XLogManager();

	/**
	 * Retrieve XLogManager object
	 * @return XLogManager object
	 */
	public static XLogManager getInstance() {
		return xlogManager;
	}

	/**
	 * Returns the full path to the "console.log" file, or null if there is none.
	 * @return Full path to the console.log file.
	 */
	public static String getConsoleLog() {
		if ( Configuration.DEBUG_OUTFILE.isDefaultValue() ) {
			return null;
		}
		String consoleLog = Configuration.DEBUG_OUTFILE.getString();
		// A value with no '/' or '\' is treated as a bare file name. It is placed under
		// LOGFILE_DIR, or under the Domino diagnostics directory when LOGFILE_DIR is left at its
		// default.
		if ( -1 == consoleLog.indexOf('/') && -1 == consoleLog.indexOf('\\') ) {
			// "console.log" is a filename; add the rest of the path
			StringBuilder sb = new StringBuilder(Configuration.LOGFILE_DIR.isDefaultValue() ? Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString() : Configuration.LOGFILE_DIR.getString());
			sb.append(ISyncConstants.FS).append(consoleLog);
			consoleLog = sb.toString();
		}
		return consoleLog;
	}

	/**
	 * Load new log settings from the database.
	 * @param forceLevel Level to force after reading settings from the database, or null.
	 */
	public Level reinitialize( Level forceLevel ) {
		// Returns null without touching any settings when the database is not in use, for example
		// in the servlet environment.
		if ( useDB ) {
			if ( null != debugConfigFile ) {
				if ( XLog.isLoggable(XLog.INFO) ) {
					XLog.zIMPLinfo("com.pelrara.sync.logging", "XLogManager", "reinitialize", 297, 0, "Switching log settings from "+debugConfigFileName+" to settings from database.");
				}
				// debugConfigFile is cleared so the "switching" message is logged only once, even
				// if reinitialize runs several times during startup.
				debugConfigFile = null; // so we don't see the above message multiple times during startup
			}
			// If the database read fails, readLoggingPropertiesFromDB returns null. The
			// three-argument reinitialize then rebuilds the loggers from the current config
			// without clearing it.
			return reinitialize(readLoggingPropertiesFromDB(), forceLevel);
		} else {
			return null;
		}
	}

	/**
	 * Load new log settings using new or current settings in <code>config</code>.
	 */
	public Level reinitialize( ) {
		return reinitialize(config, null);
	}

	/**
	 * Load new log settings using specified properties. If <code>dbProps</code> and <code>config</code> are the same thing, they will NOT be cleared first, so nothing will be lost.
	 * @param dbProps New settings to load.
	 * @param forceLevel Level to force after loading the settings, or null.
	 * @return Level that was replaced, so that it can be put back.
	 */
	@SuppressWarnings("boxing")
	public Level reinitialize( Properties dbProps, Level forceLevel ) {
		Level oldLevel = null;
		try {
			isReinitializeRunning = true;

			// True only during the first reinitialize after startup.
			// alertFileHandlersOfReconfigure passes the negation of this flag to each FileHandler,
			// so the first load of the completed settings is not reported to the handlers as a
			// reconfigure, while later reloads are.
			isReinitializeLoadingCompletedSettings = !isSettingsLoadCompleted; // only set this to true if we haven't done the first reinitialize yet

			// XLog is uninitialized before the handlers are closed and reset, and reinitialized
			// only after the new handlers exist. This keeps XLog from writing into handlers that
			// are being torn down.
			XLog.uninitialize();

			if (!isServletEnv) {
				// Waits up to 10000 ms for the SyncML logger to shut down. Empty files are kept.
				closeAll(10000L, false);
			}

			// Set to true so the closeAll calls that follow can shut the SyncML logger down
			// whatever the previous setting was. initializeLoggerConfig then sets the real value
			// from XMLLoggingEnabled.
			isSyncMLLoggerIncluded = true;

			packages.clear();
			users.clear();
			allpackages.clear();

			// When dbProps is config itself, clearing it first would wipe out the very values
			// about to be copied in. The same identity check guards the putAll below.
			if ( null != dbProps  &&  config != dbProps ) {
				config.clear();
			}
			if (!isServletEnv) {
				// reset() removes every handler from every JUL logger. That is why
				// initializeLoggerConfig can then add handlers only to loggers that have none,
				// without creating duplicates.
				LogManager.getLogManager().reset();
			}
			if ( null != dbProps  &&  config != dbProps ) {
				config.putAll(dbProps);
			}

			// The forced level replaces LogLevel only when it differs from the loaded value. The
			// loaded value is returned so the caller can put it back later. If the stored value
			// cannot be parsed, the exception is swallowed: the level is not forced and null is
			// returned.
			if ( null != forceLevel ) {
				String logLevelProp = getConfigProperty(LOG_LEVEL_PROPERTY);
				if ( !forceLevel.getName().equalsIgnoreCase(logLevelProp) ) {
					// This is different than the newly-loaded setting, so return it so it can be restored later.
					try {
						oldLevel = Level.parse(logLevelProp);
						config.setProperty(LOG_LEVEL_PROPERTY, forceLevel.getName());
					} catch( Exception ignored) {
					}
				}
			}
			// Set before initializeLoggerConfig, so anything checking isSettingsLoadCompleted
			// during handler construction sees the settings as loaded.
			isSettingsLoadCompleted = true;

			initializeLoggerConfig();
			alertFileHandlersOfReconfigure();

			if (isSyncMLLoggerIncluded) {
				SyncMLLogger.startup();
			}

			XLog.reinitialize();
			// start() only registers the daily cleanup alarm on its first call, so repeated
			// reinitializes do not add more alarms.
			alarmable.start();

			return oldLevel;
		} finally {
			// Both flags are cleared in finally, so an exception during reinitialize cannot leave
			// them stuck at true.
			isReinitializeLoadingCompletedSettings = false; // set to false now so it isn't true for possible later reinitializes
			isReinitializeRunning = false;
		}
	}

	/**
	 * Shutdown the logger
	 * @param msTimeToWait Milliseconds to wait for the inner SyncML logger shutdown.
	 * @param bDeleteEmptyFiles true to delete/clean up empty files.
	 */
	@SuppressWarnings("boxing")
	public void shutdown(long msTimeToWait, boolean bDeleteEmptyFiles) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.logging", "XLogManager", "shutdown", 421, 0, "Wait up to "+msTimeToWait+"ms", "bDeleteEmptyFiles="+bDeleteEmptyFiles, "isSyncMLLoggerIncluded="+isSyncMLLoggerIncluded);
		}

		closeAll(msTimeToWait, bDeleteEmptyFiles);
	}

	/**
	 * Close all log files in all FileHandler objects.
	 */
	private void closeAll(long msTimeToWait, boolean bDeleteEmptyFiles) {
		if (isSyncMLLoggerIncluded) {
			SyncMLLogger.shutdown(msTimeToWait);
		}

		if (null != activityLogger) {
			// The level is set to OFF before the handlers are removed, so no record is published
			// to a handler that is half closed.
			activityLogger.setLevel(Level.OFF);

			Handler [] handlers = null;
			try {
				handlers = activityLogger.getHandlers();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null != handlers) {
				for (int i=0; i < handlers.length ; i++) {
					try {
						// Each handler is removed, flushed and closed inside its own try block, so
						// one failing handler does not stop the others from being closed.
						activityLogger.removeHandler(handlers[i]);
						handlers[i].flush();
						// FileHandlers get closeAndCheckEmptyFiles so that empty log files can be
						// deleted at shutdown. Other handlers are just closed.
						if (handlers[i] instanceof FileHandler) {
							((FileHandler)handlers[i]).closeAndCheckEmptyFiles(bDeleteEmptyFiles);
						} else {
							handlers[i].close();
						}
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Load the NTS Logging Debug Properties file (if any) into the <code>config</code> object.
	 */
	private void readLoggerDebugConfigFile( ) {
		debugConfigFile = null;
		try {
			// Check for the NTS debugging properties file name.  If it exists, read it.
			debugConfigFileName = Configuration.NTS_DEBUG_LOG_PROPERTIES_FILE.getString();
			// A null or empty file name means there is no debug file, and config keeps the
			// defaults. If the file is unreadable, the exception is caught and only a message is
			// printed.
			if (null != debugConfigFileName && !debugConfigFileName.isEmpty()) {
				File file = new File(debugConfigFileName);
				if (file.exists() && file.canRead()) {
					debugConfigFile = file;
					InputStream configStream = new FileInputStream(debugConfigFileName);
					config.load(configStream);
					configStream.close();
				}
			}
		} catch (Exception ex) {
			System.err.println("NTS Logging Properties file ("+debugConfigFileName+") was not found or could not be read, so defaulting to internal defaults.");
		}
	}

	/**
	 * Setup the loggers from the properties file
	 * @see XLogManagerProperties
	 */
	@SuppressWarnings("boxing")
	private void initializeLoggerConfig() {
		String propertyValue = "";

		//////////////////////////////////////////////////////////////////////
		// Setup the local logging properties
		//////////////////////////////////////////////////////////////////////
		// get the log level for the activity logger
		logLevel = Level.parse(config.getProperty(LOG_LEVEL_PROPERTY, Level.FINE.toString()));

		// get the log data buffer limit
		try {
			// A non-numeric LogDataObjectLength falls back to 5000, the same value used when the
			// key is missing.
			maxTraceBufferLen = Integer.parseInt(config.getProperty("LogDataObjectLength", "5000"));
		} catch( NumberFormatException nfe ) {
			maxTraceBufferLen = 5000;
		}

		// get the list of user filters
		setUserFilter(config.getProperty("UserFilter", ""));

		// get the list of package filters (no longer nec.)
		parseFilterData(config.getProperty("PackageFilter", ""), packages);

		// get the list of all package names
		parseFilterData(config.getProperty("AllPackages", ""), allpackages);

		// get the usage/audit logging flags
		usageLogging = Boolean.parseBoolean(config.getProperty("UsageLoggingEnabled", "true"));
		auditLogging = Boolean.parseBoolean(config.getProperty("AuditLoggingEnabled", "true"));
		// XMLLoggingEnabled decides whether SyncMLLogger is started, collected and shifted.
		// updateHandlers can force it back to false in the servlet environment.
		isSyncMLLoggerIncluded = Boolean.parseBoolean(config.getProperty("XMLLoggingEnabled", "true"));

		// updateHandlers must run after the flags above are read, because in the servlet
		// environment it overrides those flags.
		updateHandlers();

		// load the list of all packages.
		loadAllPackages();

		////////////////////////////////////////////////////////////////////////////////
		// validate log directory
		validateLogDirectory(!isServletEnv);

		if (isServletEnv) {
			// Note: other systems can add things to this same Logger
			activityLogger = Logger.getLogger(SERVLET_ACTIVITY_LOGGER_NAME);
		} else {
			// now write the properties into a stream so we can pass that
			// to the log manager
			try{
				// The buffer's initial size is a guess of 60 bytes per property.
				// ByteArrayOutputStream grows as needed, so this size is not a limit.
				ByteArrayOutputStream ostream =
					new ByteArrayOutputStream(config.size() * 60);

				config.store(ostream,null);
				ByteArrayInputStream istream =
					new ByteArrayInputStream(ostream.toByteArray());

				// JUL is configured from the same key/value pairs held in config, after they are
				// serialized in properties format. This is how keys such as
				// "NTSActivityLogger.handlers" and the per-handler settings reach the LogManager.
				LogManager.getLogManager().readConfiguration(istream);
				istream.close();
				ostream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Instantiate handlers
			// Note: other systems can add things to this same Logger
			activityLogger = Logger.getLogger("NTSActivityLogger");
			// Handlers are added only when the logger has none. After LogManager.reset() this is
			// always the case; it prevents duplicate handlers if a logger already has some.
			if ( 1 > activityLogger.getHandlers().length ) {
				// HANDLERS_KEY is a space-separated list of class names. Empty tokens, which come
				// from repeated spaces, are skipped below.
				String [] classNames = getHandlers().split(" ");

				for (String className : classNames) {
					if ( !className.isEmpty() ) {
						try {
							@SuppressWarnings("rawtypes")
							Class cl = Class.forName(className);
							@SuppressWarnings("unchecked")
							Constructor<?> cons = cl.getConstructor();
							// Each handler class needs a public no-argument constructor. A class
							// that fails to load or construct is reported and skipped, and the
							// other handlers are still added.
							activityLogger.addHandler((Handler)cons.newInstance());
						} catch (Exception e) {
							System.err.println("Unable to instantiate handler with class name "+className);
							e.printStackTrace();
						}
					}
				}
			}

			// Initialize handlers for Pushy APNS loggers
			for (int i=0;i<XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES.length;i++) {
				Logger apnsImplLogger = Logger.getLogger(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[i]);
				if ( 1 > apnsImplLogger.getHandlers().length ) {
					// Each Pushy APNS logger reads its own "<logger name>.handlers" property. A
					// missing property gives "", which yields no handlers.
					String [] classNames = getConfigProperty(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[i]+".handlers").split(" ");

					for (String className : classNames) {
						if ( !className.isEmpty() ) {
							try {
								@SuppressWarnings("rawtypes")
								Class cl = Class.forName(className);
								@SuppressWarnings("unchecked")
								Constructor<?> cons = cl.getConstructor();
								apnsImplLogger.addHandler((Handler)cons.newInstance());
							} catch (Exception e) {
								// In an HADR pool, a handler class this server does not have is
								// reported as possibly coming from a newer pool member, not as a
								// configuration error.
								if ( HADRUtil.isHADR() ) {
									System.err.println("Unable to instantiate handler " + XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[i] + " with class name " + className + ".  If another Traveler server in the pool is at a higher Traveler level, that server may have added new loggers which this server doesn't have code for yet; this server will still work with the old logging in place but you will not have the new loggers until you update this server.  If this server is at the highest Traveler level of the pool members, then this is a configuration problem and needs to be addressed.");
								} else {
									System.err.println("Unable to instantiate handler " + XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[i] + " with class name " + className);
								}
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		propertyValue = config.getProperty("Privacy", "0x001e");
		try {
			// The hex value is parsed after 'x' is replaced by '0'. For example, "0x001e" becomes
			// "00001e", which is 30. The fallback of 30 matches that default.
			privacyInfo = new SessionPrivacyInfo(Integer.parseInt(propertyValue.replace('x', '0'), 16));
		} catch (NumberFormatException e) {
			privacyInfo = new SessionPrivacyInfo(30);
		}
	}

	/**
	 * Update loggers. These are really bit of hacking. We assume we know the class names
	 * of the handlers here.
	 */
	private void updateHandlers() {
		String allowLogNsfHandler = System.getProperty("traveler.allow.NsfHandlers");

		if (null != allowLogNsfHandler && "false".equalsIgnoreCase(allowLogNsfHandler)) {
			// When NSF handlers are disallowed, the NSF, addin console and New Relic handler class
			// names are removed from the list. If the error console handler is not already in the
			// list, it is appended so errors still have an output.
			String newHandlers = config.getProperty(HANDLERS_KEY, "").replace(AUDIT_NSF_HANDLER_KEY, "").replace(LOG_NSF_HANDLER_KEY, "")
			.replace(USAGE_NSF_HANDLER_KEY, "").replace(ADDIN_CONSOLE_HANDLER_KEY, "").replace(NEW_RELIC_INSIGHTS_HANDLER_KEY, "");

			if ( !newHandlers.contains(ERROR_CONSOLE_HANDLER_KEY) ) {
				newHandlers = newHandlers + " " + ERROR_CONSOLE_HANDLER_KEY;
			}
			config.put(HANDLERS_KEY, newHandlers);
		}

		// Servlet config is fixed
		if (isServletEnv) {
			// In the servlet environment the handler list is always empty and the usage, audit and
			// XML flags are off, whatever the stored settings say.
			config.put(HANDLERS_KEY, "");
			usageLogging = false;
			auditLogging = false;
			isSyncMLLoggerIncluded = false;
		}
	}

	/**
	 * Load the property file and retrieve the list of packages that could be
	 * potentially turned on
	 */
	private void loadAllPackages() {
		File travelerFile;
		// reload from the traveler.jar...
		// Look for the file in certain likely places, then check several relative paths
		travelerFile = new File(Configuration.NTS_DIR_TRAVELER_BINARY_LIB.getString() + "/traveler.jar");
		if ( !travelerFile.exists() ) {
			travelerFile = new File("./../server/dist/jar/traveler.jar");
			if ( !travelerFile.exists() ) {
				travelerFile = new File("./build/server/dist/jar/traveler.jar");
				if ( !travelerFile.exists() ) {
					travelerFile = new File("./traveler.jar");
					if ( !travelerFile.exists() ) {
						travelerFile = new File("./jar/traveler.jar");
						if ( !travelerFile.exists() ) {
							travelerFile = new File("./../../traveler.jar");
							if ( !travelerFile.exists() ) {
								travelerFile = new File("./../../../traveler.jar"); // just in case
								if ( !travelerFile.exists() ) {
									// Finally, look up the program directory in notes.ini
									File notesiniFile = new File(ConfigurationUtilDomino.getNotesINIPath(".", false));
									if (notesiniFile.exists()) {
										try {
											BufferedReader notesini = new BufferedReader(new FileReader(notesiniFile));
											String line;
											while ( null != (line=notesini.readLine()) ) {
												line = line.trim().toLowerCase(Locale.ENGLISH);
												if ( line.startsWith("notesprogram=") ) {
													// 13 is the length of "notesprogram=". The line was
													// lowercased before the test, so the directory taken
													// from it is lowercased too.
													travelerFile = new File(line.substring(13).trim() + "/traveler.jar");
													break;
												}
											}
											notesini.close();
										} catch (IOException ioe) {
										}
									}
								}
							}
						}
					}
				}
			}
		}

		try {
			// Load jar file
			JarFile travelerJar = new JarFile(travelerFile);

			// Load list of all JarEntries
			for (Enumeration<JarEntry> entries = travelerJar.entries(); entries.hasMoreElements();) {
				JarEntry jentry = entries.nextElement();

				// Only directory entries are read. Each one becomes a package name, for example
				// "com/pelrara/sync/" becomes "com.pelrara.sync".
				if (jentry.isDirectory()) {
					String entryName = jentry.getName();
					int lastCharIndex = entryName.length() - 1;

					if (entryName.charAt(lastCharIndex) == '/') {
						entryName = entryName.substring(0, lastCharIndex);
					}

					// META-INF is not a package, so it is left out of allpackages.
					if (!"META-INF".equals(entryName)) {
						allpackages.add(entryName.replace('/', '.'));
					}
				}
			}

			// Close jar file
			travelerJar.close();
		} catch (IOException e) {
		}
		// catch emptiness and let admin know
		if(allpackages.isEmpty()) {
			System.err.println("Traveler: cannot load allpackages - could not find " + travelerFile);
		}
	}


	/**
	 * Break down input data into the given filter set
	 * @param propertyName Input data to break down
	 * @param filterset Set to clear and fill with the chunks
	 * @see XLogManagerProperties
	 */
	public void parseFilterData(String propertyName, Set<String> filterset) {
		// never ever assign newly to filtersList, in case that threads are using the old one.
		// rather, be synchronized and then clear and load into the list.
		synchronized (filterset) {
			filterset.clear();
			// Tokens are split on ':' and trimmed. Empty tokens never appear, because
			// StringTokenizer skips consecutive delimiters.
			StringTokenizer st = new StringTokenizer(propertyName, ":");
			while (st.hasMoreTokens()) {
				filterset.add(st.nextToken().trim());
			}
		}
	}

	/**
	 * validate log directory.
	 */
	private void validateLogDirectory(boolean isCreateDirs) {

		logDirectory = Configuration.NTS_LOG_ROOT_DIR.getString();

		if (isCreateDirs) {
			////////////////////////////////////////////////////////////////////////////////
			// create directories in case they don't exist
			File path = new File(logDirectory);
			// mkdirs is used for its side effect only. If it fails, nothing is reported here.
			path.mkdirs();
		}
	}

	/**
	 * Update a logger setting.
	 * @param propertyName
	 * @param propertyValue
	 * @param doReinitialize
	 * @param splitProp
	 * @param isMigrated
	 */
	@SuppressWarnings("boxing")
	private void updateLoggerConfig(String propertyName, String propertyValue,
			boolean doReinitialize, boolean splitProp, boolean isMigrated) {
		String oldValue = config.getProperty(propertyName);

		// Nothing happens when the value is unchanged, including when both the old and new values
		// are null. In that case nothing is written to the database, no reinitialize runs, nothing
		// is sent to other servers and no event fires.
		if (null == oldValue) {
			if (null == propertyValue) {
				return;
			}
		} else if (oldValue.equals(propertyValue)) {
			return;
		}

		synchronized (config) {
			config.setProperty(propertyName, propertyValue);

			// A plain property is written as a single row. A split property that is not migrated
			// yet goes through saveLoggingPropertiesToDB, which may migrate it to per-entry rows.
			// For a migrated split property, the caller has already written or removed its own
			// row.
			if (!splitProp) {
				saveLoggingPropertyToDB(propertyName, propertyValue);
			} else if (!isMigrated) {
				saveLoggingPropertiesToDB(config);
			}
		}
		// Only changes that affect handler construction, such as handlers, file counts and limits,
		// request a full reinitialize. Other changes only mark the file handlers as reconfigured.
		if (doReinitialize) {
			reinitialize(null);
		} else {
			alertFileHandlersOfReconfigure();
		}

		// Other servers in the pool receive the whole config, not just the changed key.
		if ( HADRUtil.isHADR() && !isServletEnv ) {
			// Notify other servers that logging settings have changed
			NTSServerLogSettingsUpdated notification = new NTSServerLogSettingsUpdated(config);
			InterServerTransport.sendToOtherServers(notification);
		}

		changes.firePropertyChange(propertyName, oldValue, propertyValue);
	}

	/**
	 * Refreshing logger from the settings in the database, and notify
	 * the other servers of the change.
	 */
	public void refreshLogger() {
		// reinitialize(null) reloads from the database when it is in use. Other servers are then
		// sent a fresh read from the database.
		reinitialize(null);

		if (HADRUtil.isHADR() && !isServletEnv) {
			// Notify other servers that logging settings have changed
			NTSServerLogSettingsUpdated notification = new NTSServerLogSettingsUpdated(readLoggingPropertiesFromDB());
			InterServerTransport.sendToOtherServers(notification);
		}
	}

	/**
	 * Notify all FileHandler objects that a re-configure has taken place.
	 */
	private void alertFileHandlersOfReconfigure() {
		LogManager manager = LogManager.getLogManager();
		Enumeration<String> loggerNames = manager.getLoggerNames();
		while ( loggerNames.hasMoreElements() ) {
			Logger logger = manager.getLogger(loggerNames.nextElement());
			if ( null != logger ) {
				Handler [] handlers = null;
				try {
					handlers = logger.getHandlers();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				if ( null != handlers ) {
					for ( int i=0; i<handlers.length; i++ ) {
						// Only FileHandlers track the reconfigured state. Other handler types are
						// left alone.
						if ( (handlers[i] instanceof FileHandler) ) {
							((FileHandler)handlers[i]).setReconfigured(!isReinitializeLoadingCompletedSettings);
						}
					}
				}
			}
		}
	}

	/**
	 * Do daily cleanup. Prune NSF's too.
	 * Also delete old files from the diagnostics and log directories (so that they don't accumulate and fill the disk).
	 */
	@SuppressWarnings("boxing")
	void doDailyCleanup() {
		if ( !isServletEnv ) {
			{ // Prune NTS NSF database and its copies.
				LogManager lm = LogManager.getLogManager();
				// Collections.list copies the logger names before the loop, so new loggers
				// registered during the pruning do not disturb it.
				for (String loggerName : Collections.list(lm.getLoggerNames())) {
					Logger logger = lm.getLogger(loggerName);
					if (logger != null) {
						Handler [] handlers = logger.getHandlers();

						for (Handler handler : handlers) {
							if ( handler instanceof TravelerNsfHandler ) {
								((TravelerNsfHandler) handler).pruneNsf();
							}
						}
					}
				}
			}

			// cleanup date range of collected logs
			int numDays = Configuration.NTS_LOG_GLOBAL_MAXAGE.getInt();

			// A maximum age of zero or less turns off file age cleanup. The NSF pruning above
			// still runs.
			if ( 0 < numDays ) {
				// numDays is an int but MS_IN_DAY is a long, so the product is computed in long
				// and cannot overflow. For example, 7 days gives 604800000 ms.
				long olderThan = System.currentTimeMillis() - (numDays * MS_IN_DAY);

				File srcDir = new File(Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString());
				try {
					FileUtils.deleteFiles(srcDir, "(^javacore.traveler)|(^heapdump.traveler)|(^Snap.traveler)", false, olderThan);
				} catch(Exception e) {
					if ( XLog.isLoggable(XLog.SEVERE) ) {
						XLog.zIMPLerror("com.pelrara.sync.logging", "XLogManager", "doDailyCleanup", 1024, 0, "Error trying to delete files older than "+numDays+" old from "+srcDir.getPath(), e);
					}
				}

				// cleanup traveler zip files tied to collect logs
				String logRootDirPath = Configuration.NTS_LOG_ROOT_DIR.getString();

				srcDir = new File(logRootDirPath);
				try {
					// Matches zip files whose names start with "20", which is the form of the
					// names that generateLogCollectDirName produces.
					FileUtils.deleteFiles(srcDir,"20.*\\.zip",false,olderThan);
				} catch(Exception e) {
					if ( XLog.isLoggable(XLog.SEVERE) ) {
						XLog.zIMPLerror("com.pelrara.sync.logging", "XLogManager", "doDailyCleanup", 1037, 0, "Error trying to delete files older than "+numDays+" old from "+srcDir.getPath(), e);
					}
				}

				// cleanup traveler dumps
				srcDir = new File(logRootDirPath + "/" + LOG_DIRECTORY_DUMPS);

				try {
					FileUtils.deleteFiles(srcDir,".*",true,olderThan);
				} catch(Exception e) {
					if ( XLog.isLoggable(XLog.SEVERE) ) {
						XLog.zIMPLerror("com.pelrara.sync.logging", "XLogManager", "doDailyCleanup", 1051, 0, "Error trying to delete files older than "+numDays+" old from "+srcDir.getPath(), e);
					}
				}

				// cleanup traveler TPRs
				srcDir = new File(logRootDirPath + "/" + LOG_DIRECTORY_TPRS);

				try {
					FileUtils.deleteFiles(srcDir,".*",true,olderThan);
				} catch(Exception e) {
					if ( XLog.isLoggable(XLog.SEVERE) ) {
						XLog.zIMPLerror("com.pelrara.sync.logging", "XLogManager", "doDailyCleanup", 1063, 0, "Error trying to delete files older than "+numDays+" old from "+srcDir.getPath(), e);
					}
				}
			}
		}
	}

	/**
	 * Returns whether we are in the process of clearing the logs.
	 * @return Whether we are in the process of clearing the logs.
	 */
	public boolean isLogClearOngoing() {
		return isLogClearOngoing;
	}

	/**
	 * Returns whether we are in the process of collecting the logs.
	 * @return Whether we are in the process of collecting the logs.
	 */
	public boolean isLogCollectOngoing() {
		return isLogCollectOngoing;
	}

	/**
	 * Returns the name of the directory for log collect of this Traveler server.
	 * @return Directory name for log collect.
	 */
	public String generateLogCollectDirName( ) {
		return generateLogCollectDirName(APP_NAME_TRAVELER, DominoConfig.getServerName());
	}

	/**
	 * Returns the name of the directory for log collect.
	 * @param appName Application name ("traveler" for Traveler)
	 * @param serverName Current server name
	 * @return Directory name for log collect.
	 */
	public String generateLogCollectDirName(String appName, String serverName) {
		// The name is the file date, then "_" and the cleaned application name when one is given,
		// then "_" and the cleaned server name unless the server name is null or "localhost". For
		// example: <date>_traveler_<server>.
		return (FileHandler.getDateForFiles() //$NON-NLS-1$
				+ ((null != appName)  &&  !(appName.isEmpty()) ? "_"+FileUtils.removeIllegalChars(appName) : "") //$NON-NLS-1$ //$NON-NLS-2$
				+ ((null != serverName)  &&  !("localhost".equalsIgnoreCase(serverName))  ? "_"+FileUtils.removeIllegalChars(serverName) : "") //$NON-NLS-1$ //$NON-NLS-2$
				);
	}

	/**
	 * Move the logs to a new location, or delete them if dirName is null.
	 * @param dirName Directory name (or null to purge the logs).
	 * @param fNotesIni NotesINIs file
	 * @param bIncludeNonLogConfigFiles True to add the non-log and non-config files (Dump files, etc).
	 * @param bZipResults true to zip the log collect directory on success
	 * @param bOnline Designates whether the server is currently running (meaning that status messages can be updated while it runs) or the server is currently offline (meaning that status messages can be sent out via System.err and MainTask.consolePrintLine can't be done).
	 * @param bCanUseMainTask True to allow this thread to use the main task thread to print messages to the status area (which isn't always the case, e.g. from the terminal command that's run offline as opposed to via the Traveler Console command line).  The main task is used to update the status in the status area whenever possible, even while running offline.
	 * @return File describing the log directory containing the collected logs.  If dirName was null, returns null.
	 */
	public File collectLogs(String dirName, File fNotesIni, boolean bIncludeNonLogConfigFiles, boolean bZipResults, boolean bOnline, boolean bCanUseMainTask ) {
		return collectLogs(
				logDirectory,
				dirName,
				fNotesIni,
				bIncludeNonLogConfigFiles,
				bZipResults,
				bOnline,
				bCanUseMainTask
				);
	}

	/**
	 * Move the logs to a new location, or delete them if dirName is null.
	 * @param logDir Log directory.
	 * @param dirName Directory name (or null to purge the logs).
	 * @param fNotesIni NotesINIs file
	 * @param bIncludeNonLogConfigFiles True to add the non-log and non-config files (Dump files, etc).
	 * @param bZipResults true to zip the log collect directory on success
	 * @param bOnline Designates whether the server is currently running (meaning that status messages can be updated while it runs) or the server is currently offline (meaning that status messages can be sent out via System.err and MainTask.consolePrintLine can't be done).
	 * @param bCanUseMainTask True to allow this thread to use the main task thread to print messages to the status area (which isn't always the case, e.g. from the terminal command that's run offline as opposed to via the Traveler Console command line).  The main task is used to update the status in the status area whenever possible, even while running offline.
	 * @return File describing the log directory containing the collected logs.  If dirName was null, returns null.
	 */
	public File collectLogs(String logDir, String dirName, File fNotesIni, boolean bIncludeNonLogConfigFiles, boolean bZipResults, boolean bOnline, boolean bCanUseMainTask ) {

		// The existence check comes before the null check on logDir. A null logDir would already
		// fail in new File.
		File fLogDir = new File(logDir);

		if ( !fLogDir.exists() ) {
			if ( !bOnline ) {
				System.err.println("Log directory " + fLogDir + " does not exist, so there are no logs to collect or clear.");
			} else if ( XLog.isLoggable(XLog.WARNING) ) {
				XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1157, 0, "Log directory " + fLogDir + " does not exist, so there are no logs to collect or clear.");
			}
			return null;
		}

		File fDirName;
		String fDirNameAbsolutePath;
		// A null dirName means clearing: files are deleted instead of copied, and null is
		// returned.
		if ( null == logDir || null == dirName ) {
			// Clearing logs
			fDirName = null;
			fDirNameAbsolutePath = null;
		} else {
			// create the directory if its not there
			fDirName = new File(logDir, dirName);
			fDirNameAbsolutePath = fDirName.getAbsolutePath();
			// A directory that mkdirs could not create makes the collect stop early. In that case
			// the ongoing flags are never set.
			if ( !fDirName.exists() ) {
				fDirName.mkdirs();
				if ( !fDirName.exists() ) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1180, 0, "Directory " + fDirName + " could not be created, so the logs cannot be collected.");
					}
					return null;
				}
			}
		}

		// The collect window in milliseconds. For example, a range of 3 days gives now minus
		// 259200000. A range of 0 gives the current time.
		long oldestFileTimestamp = System.currentTimeMillis() - (Configuration.NTS_LOG_COLLECT_DATE_RANGE.getInt() * MS_IN_DAY);

		try {
			// get the appropriate file method to call back
			if ( null == dirName ) {
				isLogClearOngoing = true;
			} else {
				isLogCollectOngoing = true;
			}

			if ( bOnline  &&  bCanUseMainTask  &&  null != dirName) {
				MainTask.getInstance().consolePrintLine("Log Collect - collecting primary Traveler files...", true, true);
			}

			LogManager manager = LogManager.getLogManager();
			Enumeration<String> loggerNames = manager.getLoggerNames();
			// Each step checks Dispatch.isQuitRequested, so a shutdown can interrupt a long
			// collect between steps.
			while ( loggerNames.hasMoreElements() && !Dispatch.isQuitRequested() ) {
				Logger logger = manager.getLogger(loggerNames.nextElement());
				if ( null != logger ) {
					Handler [] handlers = null;
					try {
						handlers = logger.getHandlers();
					} catch ( Exception e ) {
						e.printStackTrace();
					}
					if ( null != handlers ) {
						for ( int i=0; i<handlers.length; i++ ) {
							if ( (handlers[i] instanceof FileHandler) ) {
								// When the server is offline, progress goes to System.out. When it
								// is online, progress goes to the main task console, and only if
								// the caller allows that.
								if ( !bOnline  &&  null != dirName) {
									// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
									System.out.println("Collecting files from file handler " + handlers[i] + " to directory " + fDirNameAbsolutePath);
								}
								((FileHandler)handlers[i]).collect(dirName, bOnline, (null != dirName ? oldestFileTimestamp : 0L));
							}
						}
					}
				}
			}

			if ( bIncludeNonLogConfigFiles && !Dispatch.isQuitRequested() ) {
				// copy Traveler Problem Report (TPR) files
				File f = new File(logDir, LOG_DIRECTORY_TPRS);
				if ( f.exists() ) {
					if ( null == dirName ) {
						// In clear mode only the TPR zip files are deleted. The dumps and the
						// Domino database logs below are deleted as well.
						FileUtils.deleteFiles(f, ".zip$", true, 0L);
					} else {
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("Collecting Traveler Problem Report (TPR) files to directory " + fDirNameAbsolutePath);
						} else if ( bCanUseMainTask ) {
							MainTask.getInstance().consolePrintLine("Log Collect - collecting Traveler Problem Report (TPR) files...", true, true);
						}
						// The destination is <logDir>/<dirName>/tprs. The delete call that follows
						// removes it only when it is empty.
						File f2 = new File(f.getParent() + File.separator + dirName + File.separator + f.getName());
						FileUtils.copyFiles(f, f2, ".zip$", true, oldestFileTimestamp, true);
						f2.delete();
					}
				}

				// copy dump files, if any
				f = new File(logDir, LOG_DIRECTORY_DUMPS);
				if ( f.exists() && !Dispatch.isQuitRequested() ) {
					if ( null == dirName ) {
						FileUtils.deleteFiles(f, null, true, 0L);
					} else {
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("Collecting Dump files to directory " + fDirNameAbsolutePath);
						} else if ( bCanUseMainTask ) {
							MainTask.getInstance().consolePrintLine("Log Collect - collecting Dump files...", true, true);
						}
						File f2 = new File(f.getParent() + File.separator + dirName + File.separator + f.getName());
						FileUtils.copyFiles(f, f2, null, true, oldestFileTimestamp, true);
						f2.delete();
					}
				}

				// copy Domino database files
				if ( !Dispatch.isQuitRequested() ) {
					// In clear mode, files matching this pattern are deleted directly from the log
					// directory.
					final String regexPatternStr = "database.*log";
					if ( null == dirName ) {
						FileUtils.deleteFiles(fLogDir, regexPatternStr, true, 0L);
					} else {
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("Collecting Database files to directory " + fDirNameAbsolutePath);
						} else if ( bCanUseMainTask ) {
							MainTask.getInstance().consolePrintLine("Log Collect - collecting Database files...", true, true);
						}
						FileUtils.copyFiles(fLogDir, fDirName, regexPatternStr, false, oldestFileTimestamp, true);
					}
				}

				// copy Install files
				if ( null != dirName && !Dispatch.isQuitRequested() ) {
					if ( !bOnline ) {
						// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
						System.out.println("Collecting Install files to directory " + fDirNameAbsolutePath);
					} else if ( bCanUseMainTask ) {
						MainTask.getInstance().consolePrintLine("Log Collect - collecting Install files...", true, true);
					}
					// Install and travelerUtil logs are copied whatever their age (cutoff 0). They
					// are never deleted in clear mode.
					FileUtils.copyFiles(fLogDir, fDirName, "install.*log", false, 0L, true);
				}

				// copy travelerUtil files
				if ( null != dirName && !Dispatch.isQuitRequested() ) {
					if ( !bOnline ) {
						// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
						System.out.println("Collecting travelerUtil files to directory " + fDirNameAbsolutePath);
					} else if ( bCanUseMainTask ) {
						MainTask.getInstance().consolePrintLine("Log Collect - collecting travelerUtil files...", true, true);
					}
					FileUtils.copyFiles(fLogDir, fDirName, "travelerUtil.*log", false, 0L, true);
				}

				// NSD files/directories
				f = new File(Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString());
				if ( f.exists() && !Dispatch.isQuitRequested() ) {
					// This pattern is broader than the one used by the daily cleanup. It also
					// matches memory dumps, memcheck dumps and httpcfg files.
					final String regexPatternStr = "(^javacore.traveler)|(^heapdump.traveler)|(^Snap.traveler)|(^memory.*.dmp$)|(^memcheck.*.dump$)|(^httpcfg)";

					if ( null == dirName ) {
						FileUtils.deleteFiles(f, regexPatternStr, true, 0L);
					} else {
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("Collecting " + Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString() + " files to directory " + fDirNameAbsolutePath);
						} else if ( bCanUseMainTask ) {
							MainTask.getInstance().consolePrintLine("Log Collect - collecting " + Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString() + " files...", true, true);
						}
						File f2 = new File(fDirNameAbsolutePath + File.separator + f.getName());

						// Copy pid.nbf
						File fSrcPidNbf = new File(Configuration.NTS_DIR_DOMINO_DATA.getString(), "pid.nbf");
						// Empty or missing pid files are skipped. A copy failure is reported but
						// does not stop the collect.
						if ( fSrcPidNbf.exists() && 0L < fSrcPidNbf.length() && !Dispatch.isQuitRequested() ) {
							File fDest = new File(f2.getAbsolutePath(), fSrcPidNbf.getName());
							try {
								FileUtils.copyFile(fSrcPidNbf, fDest, true);
							} catch (IOException ioEx) {
								if ( !bOnline ) {
									System.err.println("Unable to copy "+fSrcPidNbf.getName()+'.');
									ioEx.printStackTrace();
								} else if (XLog.isLoggable(XLog.WARNING)) {
									XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1425, 0, "Unable to copy "+fSrcPidNbf.getName()+'.', ioEx);
								}
							}
						}

						// Copy notes_child_pid
						File fSrcNotesChildPid = new File(Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString(), "notes_child_pid");
						if ( fSrcNotesChildPid.exists() && 0L < fSrcNotesChildPid.length() && !Dispatch.isQuitRequested() ) {
							File fDest = new File(f2.getAbsolutePath(), fSrcNotesChildPid.getName());
							try {
								FileUtils.copyFile(fSrcNotesChildPid, fDest, true);
							} catch (IOException ioEx) {
								if ( !bOnline ) {
									System.err.println("Unable to copy "+fSrcNotesChildPid.getName()+'.');
									ioEx.printStackTrace();
								} else if (XLog.isLoggable(XLog.WARNING)) {
									XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1450, 0, "Unable to copy "+fSrcNotesChildPid.getName()+'.', ioEx);
								}
							}
						}

						// Java dumps
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("   Collecting Domino Diagnostic (Java Dump) files to directory " + fDirNameAbsolutePath);
						}

						if ( !Dispatch.isQuitRequested() ) {
							FileUtils.copyFiles(f, f2, regexPatternStr, false, oldestFileTimestamp, true);
						}

						// NSD files
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("   Collecting Domino Diagnostic (NSD) files to directory " + fDirNameAbsolutePath);
						}

						if ( !Dispatch.isQuitRequested() ) {
							FileUtils.copyFiles(f, f2, "^nsd_.*.log$", false, oldestFileTimestamp, true);
						}

						// console.log files
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("   Collecting Domino Diagnostic (console) files to directory " + fDirNameAbsolutePath);
						}

						if ( !Dispatch.isQuitRequested() ) {
							// Console logs go into their own subdirectory, which is zipped. The
							// configured console.log is added only when a file of the same name
							// was not already copied.
							File fConsoles = new File(fDirNameAbsolutePath + File.separator + f.getName() + File.separator + "consoles");
							FileUtils.copyFiles(f, fConsoles, "^console.*.log$", false, oldestFileTimestamp, true);
							String consoleLogFile = getConsoleLog();
							if ( null != consoleLogFile && !consoleLogFile.isEmpty() ) {
								File fSrc = new File(consoleLogFile);
								File fDest = new File(fConsoles.getAbsolutePath(), fSrc.getName());
								try {
									if ( !fDest.exists() ) {
										// Don't overwrite a file already collected above
										FileUtils.copyFile(fSrc, fDest, true);
									}
								} catch (IOException ioEx) {
									if ( !bOnline ) {
										System.err.println("Unable to copy "+consoleLogFile+'.');
										ioEx.printStackTrace();
									} else if (XLog.isLoggable(XLog.WARNING)) {
										XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1519, 0, "Unable to copy "+consoleLogFile+'.', ioEx);
									}
								}
							}
							// Delete the directory (if it *can* be deleted) in case there's nothing in it
							fConsoles.delete();
							if ( fConsoles.exists() && !Dispatch.isQuitRequested() ) {
								FileUtils.zipDir(fConsoles, fConsoles); // will delete the directory but not the zipfile
							}
						}

						// XPages log files
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("   Collecting Domino Diagnostic (XPages) files to directory " + fDirNameAbsolutePath);
						}

						if ( !Dispatch.isQuitRequested() ) {
							File fXPages = new File(fDirNameAbsolutePath + File.separator + f.getName()  + File.separator + "xpages");
							FileUtils.copyFiles(f, fXPages, "^xpages.*.log$", false, oldestFileTimestamp, true);
							// Delete the directory (if it *can* be deleted) in case there's nothing in it
							fXPages.delete();
							if ( fXPages.exists() && !Dispatch.isQuitRequested() ) {
								FileUtils.zipDir(fXPages, fXPages); // will delete the directory but not the zipfile
							}
						}

						// Domino Debug files
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("   Collecting Domino Diagnostic (Debug) files to directory " + fDirNameAbsolutePath);
						}

						if ( !Dispatch.isQuitRequested() ) {
							File fDominoDebug = new File(fDirNameAbsolutePath + File.separator + f.getName()  + File.separator + "debug");
							FileUtils.copyFiles(f, fDominoDebug, "^(SEMDEBUG|ENVDEBUG).*.txt$", false, oldestFileTimestamp, true);
							// Delete the directory (if it *can* be deleted) in case there's nothing in it
							fDominoDebug.delete();
							if ( fDominoDebug.exists() && !Dispatch.isQuitRequested() ) {
								FileUtils.zipDir(fDominoDebug, fDominoDebug); // will delete the directory but not the zipfile
							}
						}

						// Domino HTTP files
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("   Collecting Domino Diagnostic (HTTP thread) files to directory " + fDirNameAbsolutePath);
						}

						if ( !Dispatch.isQuitRequested() ) {
							File fHTTP = new File(fDirNameAbsolutePath + File.separator + f.getName()  + File.separator + "http");
							FileUtils.copyFiles(f, fHTTP, "^htthr.*.log$", false, oldestFileTimestamp, true);
							// Delete the directory (if it *can* be deleted) in case there's nothing in it
							fHTTP.delete();
							if ( fHTTP.exists() && !Dispatch.isQuitRequested() ) {
								FileUtils.zipDir(fHTTP, fHTTP); // will delete the directory but not the zipfile
							}
						}

						// QoS & Domino Controller Files
						File fDataDir = new File(Configuration.NTS_DIR_DOMINO_DATA.getString());
						if ( fDataDir.exists() && !Dispatch.isQuitRequested() ) {
							File fQoSController = new File(fDirNameAbsolutePath + File.separator + f.getName()  + File.separator + "QoSController");
							FileUtils.copyFiles(fDataDir, fQoSController, "^qoscntrlr.*", false, oldestFileTimestamp, true);
							// Delete the directory (if it *can* be deleted) in case there's nothing in it
							fQoSController.delete();
							if ( fQoSController.exists() && !Dispatch.isQuitRequested() ) {
								FileUtils.zipDir(fQoSController, fQoSController); // will delete the directory but not the zipfile
							}

							File fDominoController = new File(fDirNameAbsolutePath + File.separator + f.getName()  + File.separator + "DominoController");
							FileUtils.copyFiles(fDataDir, fDominoController, "(^dcntrlr.*)|(^dcontroller.*ini)", false, oldestFileTimestamp, true);
							// Delete the directory (if it *can* be deleted) in case there's nothing in it
							fDominoController.delete();
							if ( fDominoController.exists() && !Dispatch.isQuitRequested() ) {
								FileUtils.zipDir(fDominoController, fDominoController); // will delete the directory but not the zipfile
							}
						}

						// Delete the directory (if it *can* be deleted) in case there's nothing in it
						f2.delete();
					}
				}

				// config.ini, rcpinstall.properties and log files from OSGI, if any
				f = new File(Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE.getString());
				// Nothing from the OSGi workspace is deleted in clear mode. It is collected only.
				if ( f.exists()  &&  null != dirName  &&  !Dispatch.isQuitRequested() ) {
					File fOSGIConfig = new File(Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_CONFIG.getString());
					File fOSGILogs = new File(Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_LOGS.getString());

					if ( fOSGIConfig.exists() || fOSGILogs.exists() ) {
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("Collecting " + Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE.getString() + " files to directory " + fDirNameAbsolutePath);
						} else if ( bCanUseMainTask ) {
							MainTask.getInstance().consolePrintLine("Log Collect - collecting " + Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE.getString() + " files...", true, true);
						}
						File fOSGIDest = new File(fDirNameAbsolutePath + File.separator + f.getName()  + File.separator + ".config");

						if ( fOSGIConfig.exists() ) {
							File fSrcConfig = new File(fOSGIConfig.getAbsolutePath(), "config.ini");
							if ( fSrcConfig.exists()  &&  (0L < fSrcConfig.length()) ) {
								File fDest = new File(fOSGIDest.getAbsolutePath(), fSrcConfig.getName());
								try {
									FileUtils.copyFile(fSrcConfig, fDest, true);
								} catch (IOException ioEx) {
									if ( !bOnline ) {
										System.err.println("Unable to copy "+fSrcConfig.getName()+'.');
										ioEx.printStackTrace();
									} else if (XLog.isLoggable(XLog.WARNING)) {
										XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1694, 0, "Unable to copy "+fSrcConfig.getName()+'.', ioEx);
									}
								}
							}
							File fSrcRcpInstall = new File(fOSGIConfig.getAbsolutePath(), "rcpinstall.properties");
							if ( fSrcRcpInstall.exists()  &&  (0L < fSrcRcpInstall.length()) ) {
								File fDest = new File(fOSGIDest.getAbsolutePath(), fSrcRcpInstall.getName());
								try {
									FileUtils.copyFile(fSrcRcpInstall, fDest, true);
								} catch (IOException ioEx) {
									if ( !bOnline ) {
										System.err.println("Unable to copy "+fSrcRcpInstall.getName()+'.');
										ioEx.printStackTrace();
									} else if (XLog.isLoggable(XLog.WARNING)) {
										XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1717, 0, "Unable to copy "+fSrcRcpInstall.getName()+'.', ioEx);
									}
								}
							}
						}

						// error/trace log & _Viewer.xml files
						if ( fOSGILogs.exists() ) {
							fOSGIDest = new File(fDirNameAbsolutePath + File.separator + f.getName()  + File.separator + "logs");
							// OSGI error/trace log files
							FileUtils.copyFiles(fOSGILogs, fOSGIDest, "(^error-log.*.xml$)|(^trace-log.*.xml$)", false, oldestFileTimestamp, true);

							// OSGI _Viewer.xml & Viewer_Translations.js files, ignoring the file age
							FileUtils.copyFiles(fOSGILogs, fOSGIDest, "(.*_Viewer.xml$)|(Viewer_Translations.js)", false, 0L, true);
						}

						// Delete the directory (if it *can* be deleted) in case there's nothing in it
						fOSGIDest = new File(fDirNameAbsolutePath + File.separator + f.getName());
						fOSGIDest.delete();
						if ( fOSGIDest.exists() && !Dispatch.isQuitRequested()) {
							FileUtils.zipDir(fOSGIDest, fOSGIDest); // will delete the directory but not the zipfile
						}
					}
				}

				if ( null != dirName  &&  !Dispatch.isQuitRequested() ) {
					// Copy NSFs from Domino data directory
					f = new File(Configuration.NTS_DIR_DOMINO_DATA.getString());
					if ( f.exists() ) {
						File fSrc = new File(f.getAbsolutePath(), "LotusTraveler.nsf");
						if ( fSrc.exists()  &&  (0L < fSrc.length()) && !Dispatch.isQuitRequested() ) {
							if ( !bOnline ) {
								// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
								System.out.println("Collecting LotusTraveler.nsf file to directory " + fDirNameAbsolutePath);
							} else if ( bCanUseMainTask ) {
								MainTask.getInstance().consolePrintLine("Log Collect - collecting LotusTraveler.nsf file...", true, true);
							}
							// The databases are copied with the extension ".nsfcopy", so the
							// copies in the collect directory do not keep the .nsf extension.
							File fDest = new File(fDirNameAbsolutePath, "LotusTraveler.nsfcopy");
							try {
								FileUtils.copyFile(fSrc, fDest, true);
							} catch (IOException ioEx) {
								if ( !bOnline ) {
									System.err.println("Unable to copy LotusTraveler.nsf database.");
									ioEx.printStackTrace();
								} else if (XLog.isLoggable(XLog.WARNING)) {
									XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1787, 0, "Unable to copy LotusTraveler.nsf database.", ioEx);
								}
							}
						}
						fSrc = new File(f.getAbsolutePath(), "TravelerUsage.nsf");
						if ( fSrc.exists()  &&  (0L < fSrc.length()) && !Dispatch.isQuitRequested() ) {
							if ( !bOnline ) {
								// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
								System.out.println("Collecting TravelerUsage.nsf file to directory " + fDirNameAbsolutePath);
							} else if ( bCanUseMainTask ) {
								MainTask.getInstance().consolePrintLine("Log Collect - collecting TravelerUsage.nsf file...", true, true);
							}
							File fDest = new File(fDirNameAbsolutePath, "TravelerUsage.nsfcopy");
							try {
								FileUtils.copyFile(fSrc, fDest, true);
							} catch (IOException ioEx) {
								if ( !bOnline ) {
									System.err.println("Unable to copy TravelerUsage.nsf database.");
									ioEx.printStackTrace();
								} else if (XLog.isLoggable(XLog.WARNING)) {
									XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1825, 0, "Unable to copy TravelerUsage.nsf database.", ioEx);
								}
							}
						}
						fSrc = new File(f.getAbsolutePath(), "TravelerAudit.nsf");
						if ( fSrc.exists()  &&  (0L < fSrc.length()) && !Dispatch.isQuitRequested() ) {
							if ( !bOnline ) {
								// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
								System.out.println("Collecting TravelerAudit.nsf file to directory " + fDirNameAbsolutePath);
							} else if ( bCanUseMainTask ) {
								MainTask.getInstance().consolePrintLine("Log Collect - collecting TravelerAudit.nsf file...", true, true);
							}
							File fDest = new File(fDirNameAbsolutePath, "TravelerAudit.nsfcopy");
							try {
								FileUtils.copyFile(fSrc, fDest, true);
							} catch (IOException ioEx) {
								if ( !bOnline ) {
									System.err.println("Unable to copy TravelerAudit.nsf database.");
									ioEx.printStackTrace();
								} else if (XLog.isLoggable(XLog.WARNING)) {
									XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1863, 0, "Unable to copy TravelerAudit.nsf database.", ioEx);
								}
							}
						}
					}
				}
				if ( null != dirName  &&  !Dispatch.isQuitRequested() ) {
					f = new File(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString());
					if ( f.exists() ) {
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("Collecting " + Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + " directory to directory " + fDirNameAbsolutePath);
						} else if ( bCanUseMainTask ) {
							MainTask.getInstance().consolePrintLine("Log Collect - collecting " + Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + " files...", true, true);
						}
						File f2 = new File(fDirNameAbsolutePath, f.getName());
						FileUtils.copyFiles(f, f2, null, true, 0L, true);

						// Fall back to the default notes.ini if none was given
						final File _fNotesIni;
						// An omitted notes.ini, or one that does not exist, is replaced by the
						// path found from the Traveler binary directory.
						if ( null == fNotesIni  ||  !fNotesIni.exists() ) {
							_fNotesIni = new File(ConfigurationUtilDomino.getNotesINIPath(Configuration.NTS_DIR_TRAVELER_BINARY.getString(), true));
						} else {
							_fNotesIni = fNotesIni;
						}
						if ( _fNotesIni.exists() ) {
							File fDest = new File(f2.getAbsolutePath(), _fNotesIni.getName());
							try {
								FileUtils.copyFile(_fNotesIni, fDest, true);
							} catch (IOException ioEx) {
								if ( !bOnline ) {
									System.err.println("Unable to copy notes.ini file.");
									ioEx.printStackTrace();
								} else if (XLog.isLoggable(XLog.WARNING)) {
									XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1918, 0, "Unable to copy notes.ini file.", ioEx);
								}
							}
						}
						if ( !Dispatch.isQuitRequested() ) {
							// This zip is skipped on quit. The util directory below is zipped
							// without that check.
							FileUtils.zipDir(f2, f2);
						}
					}
				}
				if ( null != dirName  &&  !Dispatch.isQuitRequested() ) {
					f = new File(Configuration.NTS_DIR_TRAVELER_DATA_UTIL.getString());
					if ( f.exists() ) {
						if ( !bOnline ) {
							// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
							System.out.println("Collecting " + Configuration.NTS_DIR_TRAVELER_DATA_UTIL.getString() + " directory to directory " + fDirNameAbsolutePath);
						} else if ( bCanUseMainTask ) {
							MainTask.getInstance().consolePrintLine("Log Collect - collecting " + Configuration.NTS_DIR_TRAVELER_DATA_UTIL.getString() + " files...", true, true);
						}
						File f2 = new File(fDirNameAbsolutePath, f.getName());
						FileUtils.copyFiles(f, f2, null, true, 0L, true);
						FileUtils.zipDir(f2, f2);
					}
				}

				f = new File(logDirectory + "ToBeBanned.txt"); //$NON-NLS-1$
				if ( f.exists()  &&  null != dirName  &&  !Dispatch.isQuitRequested() ) {
					if ( !bOnline ) {
						// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
						System.out.println("Collecting ToBeBanned.txt file to directory " + fDirNameAbsolutePath);
					} else if ( bCanUseMainTask ) {
						MainTask.getInstance().consolePrintLine("Log Collect - collecting ToBeBanned.txt file...", true, true);
					}
					File fDest = new File(fDirNameAbsolutePath, "ToBeBanned.txt"); //$NON-NLS-1$ //$NON-NLS-2$
					try {
						FileUtils.copyFile(f, fDest, true);
					} catch (IOException ioEx) {
						if ( !bOnline ) {
							System.err.println("Unable to copy ToBeBanned.txt database.");
							ioEx.printStackTrace();
						} else if (XLog.isLoggable(XLog.WARNING)) {
							XLog.zIMPLwarning("com.pelrara.sync.logging", "XLogManager", "collectLogs", 1989, 0, "Unable to copy ToBeBanned.txt database.", ioEx);
						}
					}
				}
			}

			// collect the XML logs
			if (isSyncMLLoggerIncluded && !Dispatch.isQuitRequested()) {
				if (null != fDirName) {
					if ( !bOnline ) {
						// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
						System.out.println("Collecting XML files to directory " + fDirNameAbsolutePath);
					} else if ( bCanUseMainTask ) {
						MainTask.getInstance().consolePrintLine("Log Collect - collecting XML files...", true, true);
					}
				}
				// The XML logs are collected or cleared through SyncMLLogger. The cutoff is passed
				// even in clear mode.
				SyncMLLogger.collect(dirName, bOnline, oldestFileTimestamp);
			}

			if (null == fDirName) {
				return fDirName;
			}

			// Delete the directory so that it gets removed from the filesystem (in case it shouldn't be a directory)
			fDirName.delete();

			if ( bZipResults && fDirName.exists()  &&  !Dispatch.isQuitRequested() ) {
				if ( !bOnline ) {
					// This is a change to console-only messages, so we don't need these messages if it's silent or it's just moving the logs offline.
					System.out.println("Zipping contents of directory " + fDirNameAbsolutePath);
				} else if ( bCanUseMainTask  &&  null != dirName ) {
					MainTask.getInstance().consolePrintLine("Log Collect - zipping directory " + fDirNameAbsolutePath + "...", true, true);
				}
				final File fDirNameZipped = new File(fDirNameAbsolutePath + ".zip"); //$NON-NLS-1$
				// The zip file takes the directory's place as the return value only when zipDir
				// reports success. Otherwise the directory is returned.
				if ( !Dispatch.isQuitRequested() && FileUtils.zipDir(fDirName, fDirNameZipped) ) {
					// Compressed the log directory and deleted the original, so indicate that compressed directory is the output
					fDirName = fDirNameZipped;
				}
			}

			return fDirName;
		} finally {
			isLogClearOngoing = false;
			isLogCollectOngoing = false;
		}
	}

	/**
	 * shift log files for the specific class, get to next generation
	 * but w/o clearing the logs. Multiplexed loggers can use '*' for shifting.
	 * @param className "com.pelrara.sync.logging.ActivityFileHandler"
	 * 		"com.pelrara.sync.logging.ErrorFileHandler" etc
	 */
	@SuppressWarnings("boxing")
	public boolean shiftLogs(String className) throws
	IllegalArgumentException {
		boolean rc = false;
		if (className != null) {
			// "*" shifts the XML logger and every FileHandler. A specific name stops at the first
			// handler that matches.
			boolean isAll = "*".equals(className);
			if ( isSyncMLLoggerIncluded
				&& ( (isAll || Log.LoggingHandler.xml.className.equalsIgnoreCase(
							className) )) ) {
				// SyncMLLogger is xml logger
				SyncMLLogger.shiftFiles(true);
				rc = true;
				if (!isAll)
				{
					return rc;
				}
			}

			LogManager manager = LogManager.getLogManager();
			Enumeration<String> loggerNames = manager.getLoggerNames();

			while ( loggerNames.hasMoreElements() ) {
				Logger logger = manager.getLogger(loggerNames.nextElement());
				if ( null != logger ) {
					Handler [] handlers = null;
					try {
						handlers = logger.getHandlers();
					} catch ( Exception e ) {
						e.printStackTrace();
					}
					if ( null != handlers ) {
						for ( int i=0; i<handlers.length; i++ ) {
							if ( (handlers[i] instanceof FileHandler) ) {
								// The match is a substring test on the handler's full class name,
								// so a short name can match several classes. Only the first match
								// is shifted.
								if ( isAll || -1 != handlers[i].getClass().getName().indexOf(className) ) {
									((FileHandler)handlers[i]).findNextGeneration();
									rc = true;
									if (!isAll) {
										return rc;
									}
								}
							}
						}
					}
				}
			}
		}

		return rc;
	}

	/*
	 * Log level methods
	 * XLog levels should all be kept the exact same values as java.util.logging.Level (that's why our values are all the same as the Java ones)
	 */

	/**
	 * Set the logging activity level
	 * @param newLevel The new level to use for the activity logger.
	 * @see XLogManagerProperties
	 * @see java.util.logging.Logger#setLevel(java.util.logging.Level)
	 */
	public void setActivityLevel(Level newLevel) {
		// The value is saved before logLevel changes, so the database and the property listeners
		// see the new level before the native side is told.
		updateLoggerConfig(LOG_LEVEL_PROPERTY, newLevel.getName(), false, false, false);
		logLevel = newLevel;
		notifyActivityLevelChange(null);
		if (useDB) {
			LogStatus.updateStatus();
		}
	}

	/**
	 * Call the native function NativeAccess.refreshTraceLevel(), from another thread if this thread is not allowed to.
	 * @param user Optional username in the request so it can be included in the wrapper thread name.
	 */
	private void notifyActivityLevelChange(final String user) {
		NativeAccess na = Dispatch.getNativeAccess();
		if ( null == na ) {
			return;
		}

		// An empty pattern means no thread is prohibited, and the native call is made directly on
		// the calling thread.
		if ( !"".equals(Configuration.NTS_DISPATCH_THREADS_PROHIBITED_REGEX.getString()) ) {
			Pattern threadsProhibitedPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DISPATCH_THREADS_PROHIBITED_REGEX, true);
			if ( null != threadsProhibitedPattern ) {
				String threadName = Thread.currentThread().getName();
				// A thread whose name matches the prohibited pattern must not call into native
				// access. The call is handed to a pool thread, and this method returns without
				// waiting for it.
				if ( null != threadName && !threadName.isEmpty() && threadsProhibitedPattern.matcher(threadName).find() ) {
					// This thread is not allowed to call into the native access thread!
					Runnable runnable = new Runnable(){
						@Override
						public void run() {
							try {
								na.refreshTraceLevel();
							} catch(Exception e) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.logging", "XLogManager", "run", 2196, 0, "Failed to call NativeAccess.refreshTraceLevel()", e);
								}
							}
						}
					};

					String threadNameMisc = ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, user, null, "Call NativeAccess.refreshTraceLevel()", null, false, runnable, null, null);

					if ( XLog.isLoggable(XLog.FINER) ) {
						XLog.zIMPLfiner("com.pelrara.sync.logging", "XLogManager", "notifyActivityLevelChange", 2203, 0, "This thread is not allowed to call NativeAccess.refreshTraceLevel(), so thread " + threadNameMisc + " has been created to make the call instead.");
					}
				} else {
					na.refreshTraceLevel();
				}
			} else {
				na.refreshTraceLevel();
			}
		} else {
			na.refreshTraceLevel();
		}
	}

	/**
	 * Add a user filter
	 * @param user User this log level should be for
	 * @param level Log level for this user
	 * @param expirationStartTime - ms since 1970 when this user filter should expire,
	 * or Long.MAX_VALUE if this user filter should not ever expire.
	 * @return true if the user filter was added.
	 */
	@SuppressWarnings("boxing")
	public boolean addUser(String user, Level level, long expirationStartTime) {
		if (user == null || level == null) {
			return false;
		}

		boolean isMigrated = isLogSettingMigrated("UserFilter");
		synchronized (users) {
			users.put(user,new XLogUserContext(expirationStartTime,level));
			// Lower Level values mean more output. maxUserLevel therefore keeps the lowest level
			// over all user filters, and OFF when there are none.
			if (level.intValue() < maxUserLevel.intValue()) {
				// note that since lower values indicate MORE logging, we need to pick the min value
				maxUserLevel = level;
			}
			if (isMigrated) {
				// In the per-row form each user gets a row "UserFilter.<user>" whose value is
				// "<user>;<LEVEL>;<time>".
				saveLoggingPropertyToDB("UserFilter." + user, user + ';' + level + ";" + expirationStartTime);
			}
		}

		notifyActivityLevelChange(user);
		// After the per-user row is written, updateLoggerConfig only refreshes config and the
		// other servers. Unmigrated databases are written as a whole list.
		updateLoggerConfig("UserFilter", getUserFilterPropertyString(), false, true, isMigrated);

		return true;
	}

	/**
	 * Remove a user filter
	 * @param user User to remove, or "*" to remove all
	 * @return true if user was removed
	 */
	public boolean removeUser(String user) {
		boolean success = false;

		if (user == null) {
			return success;
		}

		boolean isMigrated = isLogSettingMigrated("UserFilter");
		synchronized (users) {
			if ("*".equals(user)) {
				users.clear();
				maxUserLevel = Level.OFF;
				success = true;
				if (isMigrated) {
					removeSplitPropertiesFromDB("UserFilter");
				}
			} else {
				XLogUserContext xluc = users.remove(user);
				if (isMigrated) {
					removeLoggingPropertyFromDB("UserFilter." + user);
				}
				if (xluc != null) {
					success = true;

					// When the removed user held the lowest level, the lowest level is recomputed
					// from the users that remain.
					if(xluc.level.intValue() == maxUserLevel.intValue()){
						maxUserLevel = Level.OFF;

						for(XLogUserContext uc : users.values())
						{
							Level lvl = uc.level;
							if(lvl.intValue() < maxUserLevel.intValue()){
								maxUserLevel = lvl;
							}
						}
					}

				}
			}
		}

		if (success) {
			notifyActivityLevelChange(user);
			updateLoggerConfig("UserFilter", getUserFilterPropertyString(), false, true, isMigrated);
		}

		return success;
	}

	@SuppressWarnings("boxing")
	public boolean setUserFilter(String input ) {
		boolean isChanged = false;
		boolean isMigrated = isLogSettingMigrated("UserFilter");
		synchronized (users) {
			users.clear();
			maxUserLevel = Level.OFF;

			// Each ':' token is "user;level;time". The level and time may be omitted.
			StringTokenizer st = new StringTokenizer(input,":");

			while(st.hasMoreTokens()) {
				String[] sa = st.nextToken().trim().split(";");
				isChanged = addUserToMap(sa, isMigrated);
			}
		}

		if (isChanged) {
			String names = getUserFilterPropertyString();
			synchronized (config) {
				config.setProperty("UserFilter", names);
				if (!isMigrated) {
					saveLoggingPropertiesToDB(config);
				}
			}
		}

		return true;
	}

	/**
	 * Load user log level setting from database.  Add to the users map.
	 * @param user Traveler user ID
	 */
	@SuppressWarnings("boxing")
	public void loadUserFromDB(String user) {
		if ( users.containsKey(user) ) {
			// already loaded
			return;
		}

		final String propertyName = "UserFilter." + user;

		try {
			LogSettingsSelectProperty.ResultRow rr = LogSettingsSelectProperty.getOneRow(propertyName);
			if ( null == rr ) {
				return;
			}
			String[] pValueParts = rr.pvalue.split(";");
			addUserToMap(pValueParts, true);
			notifyActivityLevelChange(user);
			updateLoggerConfig("UserFilter", getUserFilterPropertyString(), false, true, true);
		} catch( PersistenceException e ) {
			if ( XLog.isLoggable(XLog.SEVERE) ) {
				XLog.zIMPLerror("com.pelrara.sync.logging", "XLogManager", "loadUserFromDB", 2427, 0, e );
			}
		}

	}

	/**
	 * Adds a user setting to the XLogManager's internal cache of users.
	 * @param pValueParts Broken-out string pieces of the log level setting from the database.
	 * @param isMigrated True if the property in the database is migrated, false otherwise.
	 * @return True if the value has been deleted from the database because it had expired, false otherwise.
	 */
	@SuppressWarnings({ "boxing" })
	public boolean addUserToMap(String[] pValueParts, boolean isMigrated) {
		boolean isChanged = false;
		// int times long gives long. For example, an expiration of 3 days gives 259200000 ms. A
		// value of 0 turns expiration off.
		long logUserExpirationMillis = (Configuration.NTS_LOG_USER_EXPIRATION.getInt() * MS_IN_DAY);

		// if no log level is given, use INFO.
		Level userLevel = (pValueParts.length > 1) ? Level.parse(pValueParts[1]) : Level.INFO;
		// The level counts toward maxUserLevel even when the entry below turns out to be expired
		// and is not added.
		if (userLevel.intValue() < maxUserLevel.intValue()) {
			// note that since lower values indicate MORE logging, we need to pick the min value
			maxUserLevel = userLevel;
		}

		// With no time given, the entry starts now, so it expires after the configured number of
		// days. Long.MAX_VALUE marks an entry that never expires.
		long userTime = (pValueParts.length > 2) ? Long.parseLong(pValueParts[2]) : System.currentTimeMillis();

		// Add information one by one
		if ((Long.MAX_VALUE != userTime) && (0 != logUserExpirationMillis)
			&& (userTime + logUserExpirationMillis < System.currentTimeMillis())) {
			// the user information was expired.
			isChanged = true;
			if (isMigrated) {
				removeLoggingPropertyFromDB("UserFilter." + pValueParts[0]);
			}
		} else {
			users.put(pValueParts[0],new XLogUserContext(userTime,userLevel));
		}

		return isChanged;
	}

	/**
	 * @todo Replace this method with either Arrays.toString(users.toArray(), ":") or Arrays.asList(users.toArray()).toString().replaceAll("\\s", "") (i.e. replace comma-with-spaces with just colon [just removing the comma first, then removing the spaces]).
	 */
	@SuppressWarnings("boxing")
	protected String getUserFilterPropertyString( ) {
		StringBuilder names = new StringBuilder(512);
		synchronized(users) {
			List<String> listSortedKeys = new ArrayList<String>();
			listSortedKeys.addAll(users.keySet());
			try {
				// keep the user list in sorted order
				Collections.sort(listSortedKeys);
			} catch( Exception ignored ) {
			}
			for(String key : listSortedKeys) {
				if (names.length() > 0) {
					names.append(":");
				}
				XLogUserContext xluc = users.get(key);
				// Written as "user;LEVEL;time" joined by ':'. This is the same format that
				// setUserFilter and addUserToMap parse.
				names.append(key).append(';').append(xluc.level).append(';').append(xluc.time);
			}
		}
		return names.toString();
	}


	/**
	 * helper
	 * @todo Replace this method with either Arrays.toString(packages.toArray(), ":") or Arrays.asList(packages.toArray()).toString().replaceAll("\\s", "") (i.e. replace comma-with-spaces with just colon [just removing the comma first, then removing the spaces]).
	 */
	private void updateFilterConfig(String propertyName,
			Set<String> filterset, boolean isMigrated) {
		StringBuilder names = new StringBuilder();
		synchronized (filterset) {
			Iterator<String> iter=filterset.iterator();
			while(iter.hasNext()) {
				if (names.length() > 0) {
					names.append(":");
				}
				names.append(iter.next());
			}
		}

		updateLoggerConfig(propertyName, names.toString(), false, true, isMigrated);
	}

	/**
	 *  Returns the XLogUserContext object for the passed in user name, but only
	 *  does so if the user name has not expired. If the user name has expired,
	 *  it will remove the user from the log filter list.
	 *
	 *  If the user does not have an associated XLogUserContext object,
	 *  a null value will be returned.
	 *
	 * @param user The name of the user
	 * @return the corresponding XLogUserContext object
	 */
	@SuppressWarnings("boxing")
	public XLogUserContext getUserContext(String user) {
		if (users.isEmpty()) {
			return null;
		}

		String _user = user;
		// A null or empty user is looked up as the system user "*system".
		if(null == _user || _user.isEmpty()) {
			_user =  XLogManager.SYSTEM_USER_ID;
		}
		XLogUserContext xluc = users.get(_user);

		if (null == xluc) {
			return null;
		}

		// Expiry is checked lazily, on lookup. An expired entry is removed and persisted here, and
		// null is returned.
		if( 0 != Configuration.NTS_LOG_USER_EXPIRATION.getInt())
		{
			if
			(
				(Long.MAX_VALUE != xluc.time)
				&& (xluc.time + (Configuration.NTS_LOG_USER_EXPIRATION.getInt()
						* MS_IN_DAY) < System.currentTimeMillis())
			)
			{
				users.remove(_user);
				boolean isMigrated = isLogSettingMigrated("UserFilter");
				if (isMigrated) {
					removeLoggingPropertyFromDB("UserFilter." + _user);
				}
				notifyActivityLevelChange(user);
				updateLoggerConfig("UserFilter", getUserFilterPropertyString(), false, true, isMigrated);
				// entry expired
				return null;
			}
		}
		return xluc;
	}

	public boolean isUserOverrideLogLevelPerm(String user) {

		if (users.isEmpty()) {
			return false;
		}
		String _user = user;
		if (null == _user || _user.isEmpty()) {
			_user =  XLogManager.SYSTEM_USER_ID;
		}
		XLogUserContext xluc = users.get(_user);

		if(null == xluc) {
			return false;
		}

		// Only entries created with Long.MAX_VALUE as their time are permanent.
		return (Long.MAX_VALUE == xluc.time);
	}

	/**
	 * Add a package filter
	 * @param packageName Fully qualified package name. The package name can be
	 * an exact match to one of the names from the allpackages list, or a
	 * package root with a '*'; for example, "usr.bin.*" would add all packages
	 * in a list of available packages where the package name started with
	 * "usr.bin".
	 *
	 * @return true if a filter was added
	 */
	public boolean addPackage(String packageName) {
		boolean success = false;

		if (packageName == null) {
			return success;
		}
		boolean isMigrated = isLogSettingMigrated("PackageFilter");
		String searchPackage = packageName.trim();

		synchronized (packages) {
			if ("*".equals(searchPackage)) {
				// this means, add all packages on the filter, delete
				// the old ones first
				packages.clear();
				success = true;
				if (isMigrated) {
					removeSplitPropertiesFromDB("PackageFilter");
				}
			} else if (searchPackage.charAt(searchPackage.length() - 1) == '*') {
				// this means search for and add all the packages beginning
				// with search package to the filter
				searchPackage = searchPackage.substring(0, searchPackage
						.length() - 1);
				Iterator<String> iter = allpackages.iterator();
				while (iter.hasNext()) {
					String pkgName = iter.next();
					if (pkgName.startsWith(searchPackage)) {
						if (isMigrated) {
							saveLoggingPropertyToDB("PackageFilter." + pkgName, pkgName);
						}
						packages.add(pkgName);
						success = true;
					}
				}
			} else {
				// A name that is not in allpackages is ignored, and false is returned.
				if (allpackages.contains(searchPackage)) {
					if (isMigrated) {
						saveLoggingPropertyToDB("PackageFilter." + searchPackage, searchPackage);
					}
					packages.add(searchPackage);
					success = true;
				}
			}
		}

		// if a filter was added, set the output
		if (success) {
			updateFilterConfig("PackageFilter", packages, isMigrated);
		}

		return success;
	}

	/**
	 * Remove a package filter
	 * @param packageName Fully qualified package name. The package name can be
	 * an exact match to one of the names from the set of package names which
	 * are currently on the filter list, or a package root with a '*'; for
	 * example, "usr.bin.*" would remove all packages in the filter list
	 * where the package name started with "usr.bin".
	 *
	 * @return true if a filter was removed
	 */
	public boolean removePackage(String packageName) {
		boolean success = false;

		if (packageName == null) {
			return success;
		}
		boolean isMigrated = isLogSettingMigrated("PackageFilter");
		String searchPackage = packageName.trim();

		synchronized (packages) {
			if ("*".equals(searchPackage)) {
				// this means, remove all packages from the filter
				packages.clear();
				success = true;
				if (isMigrated) {
					removeSplitPropertiesFromDB("PackageFilter");
				}
			} else if (searchPackage.charAt(searchPackage.length() - 1) == '*') {
				// this means search for and remove all the packages beginning
				// with search package from the filter
				HashSet<String> packagesCopy = new HashSet<String>();
				// The loop goes over a copy, because packages is modified while it is walked.
				packagesCopy.addAll(packages);
				searchPackage = searchPackage.substring(0, searchPackage
						.length() - 1);
				Iterator<String> iter = packagesCopy.iterator();
				while (iter.hasNext()) {
					String pkgName = iter.next();
					if (pkgName.startsWith(searchPackage)) {
						if (isMigrated) {
							removeLoggingPropertyFromDB("PackageFilter." + pkgName);
						}
						packages.remove(pkgName);
						success = true;
					}
				}
			} else {
				if (allpackages.contains(searchPackage)) {
					if (isMigrated) {
						removeLoggingPropertyFromDB("PackageFilter." + searchPackage);
					}
					packages.remove(searchPackage);
					success = true;
				}
			}
		}

		// if a filter was removed, set the output
		if (success) {
			updateFilterConfig("PackageFilter", packages, isMigrated);
		}

		return success;
	}

	/**
	 * Add a handler to the activity logger.
	 * @param className "com.pelrara.sync.logging.ActivityFileHandler"
	 * 		"com.pelrara.sync.logging.ErrorFileHandler" etc
	 * @return true if handler was added
	 */
	@SuppressWarnings("boxing")
	public boolean addHandler( String className ) throws IllegalArgumentException {

		boolean success = false;

		if (className != null) {
			String handlers = getConfigProperty(HANDLERS_KEY);
			// This is a substring test. A class name contained in a longer configured name counts
			// as already present, and nothing is added.
			if (handlers.indexOf(className) == -1) {
				boolean isMigrated = isLogSettingMigrated(HANDLERS_KEY);
				if (isMigrated) {
					saveLoggingPropertyToDB(HANDLERS_KEY + "."
						+ className,
						className);
				}
				StringBuilder sb = new StringBuilder(handlers);
				sb.append(' ').append(className);
				// A handler change needs a full reinitialize, so the new handler is actually
				// created.
				updateLoggerConfig(HANDLERS_KEY, sb.toString(), true, true, isMigrated);
				success = true;
			}
		}

		return success;
	}

	/**
	 * remove a handler from the activity logger.
	 * @param className "com.pelrara.sync.logging.ActivityFileHandler"
	 * 		"com.pelrara.sync.logging.ErrorFileHandler" etc
	 * @return true if handler was removed
	 */
	public boolean removeHandler(String className) {
		boolean success = false;

		if (className != null) {
			String handlers = getConfigProperty(HANDLERS_KEY);
			if (handlers.indexOf(className) != -1) {
				boolean isMigrated = isLogSettingMigrated(HANDLERS_KEY);
				StringBuilder sb = new StringBuilder();
				String[] hdlrs = handlers.split(" ");
				for (String hdlr : hdlrs) {
					// An exact token match is required here, unlike the substring test above. If
					// the test above matched only part of a longer name, the list is rewritten
					// unchanged, and true is still returned.
					if(!hdlr.equals(className)) {
						sb.append(hdlr).append(' ');
					} else if (isMigrated) {
						removeLoggingPropertyFromDB(HANDLERS_KEY + "."
							+ hdlr);
					}
				}
				updateLoggerConfig(HANDLERS_KEY, sb.toString().trim(), true, true, isMigrated);
				success = true;
			}
		}

		return success;
	}

	/**
	 * Add or modify a logger property (using <code>config</code>).
	 * @param propertyKey Property to add or modify
	 * @param propertyValue Value for the new or modified property
	 */
	public void setLoggingProperty(String propertyKey, String propertyValue) {

		updateLoggerConfig(propertyKey, propertyValue, true, false, false);
	}

	/**
	 * Add or modify a logger property (using <code>config</code>).
	 * @param propertyKeyRegEx Regular expression for a set of properties to add or modify.
	 * @param propertyValue Value for the new or modified property
	 */
	public void setLoggingProperties(String propertyKeyRegEx, String propertyValue) {
		if ( null == propertyKeyRegEx  ||  propertyKeyRegEx.isEmpty() ) {
			return;
		}
		try {
			// The match is case-insensitive and partial (find), so "limit" matches any key
			// containing it.
			Pattern propertyKeyRegExPattern = Pattern.compile(propertyKeyRegEx,Pattern.CANON_EQ | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
			Set<Object> keys = new HashSet<Object>();
			synchronized( config ) {
				// The keys are copied under the lock because updateLoggerConfig writes to config
				// inside the loop.
				keys.addAll(config.keySet());
			}
			for (Object key : keys) {
				String keyStr = (String) key;
				if ( propertyKeyRegExPattern.matcher(keyStr).find() ) {
					updateLoggerConfig(keyStr, propertyValue, true, false, false);
				}
			}
		} catch( Exception e ) {
			if ( XLog.isLoggable(XLog.SEVERE) ) {
				XLog.zIMPLerror("com.pelrara.sync.logging", "XLogManager", "setLoggingProperties", 2914, 0, "Error trying to set properities matching regular expression "+propertyKeyRegEx+" to value "+propertyValue, e);
			}
		}

	}

	/**
	 * Is this a package we log?
	 * @param packageName Qualified name to check
	 * @return true if package is logabble
	 */
	public boolean isLoggablePackage(String packageName) {
		// An empty package filter means every package is logged.
		return (packages.isEmpty() || packages.contains(packageName));
	}

	/**
	 * Get the activity logger
	 * @return Logging object
	 * @see java.util.logging.Logger
	 */
	public Logger getActivityLogger() {
		return activityLogger;
	}

	/**
	 * Get the filename of the current activity file, if there is one
	 * @param key The key to match agianst the name
	 * @return the full path of the current activity file
	 */
	public String getCurrentFilename(String key) {
		Handler [] handlers = null;
		try {
			handlers = activityLogger.getHandlers();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		if ( null != handlers ) {
			for ( int i=0; i<handlers.length; i++ ) {
				if ( handlers[i] instanceof FileHandler ) {
					String name = ((FileHandler)handlers[i]).getName();
					if ( null != name  &&  name.startsWith(key) ) {
						return ((FileHandler)handlers[i]).getCurrentFileName();
					}
				}
			}
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	// Setters
	///////////////////////////////////////////////////////////////////////////

	public void setActivityFileCount(String configProperty, int count) {
		// Counts of zero or less are ignored silently.
		if (count > 0) {
			// Try and set this on the fly
			updateLoggerConfig(configProperty, Integer.toString(count), true, false, false);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Properties
	///////////////////////////////////////////////////////////////////////////

	public void setActivityFileLimit(String configProperty, int size) {
		// Sizes under 1,000,000 are ignored silently.
		if (size >= 1000000) {
			// Try and set this on the fly
			updateLoggerConfig(configProperty, Integer.toString(size), true, false, false);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Event notification
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Add property change listener
	 * @param listener The new listener to add
	 * @see java.beans.PropertyChangeSupport#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener( PropertyChangeListener listener ) {
		// Removing the listener first means adding the same one twice leaves a single
		// registration.
		changes.removePropertyChangeListener(listener);
		changes.addPropertyChangeListener(listener);
	}

	/**
	 * Remove property change listener
	 * @param listener The listener to remove
	 * @see java.beans.PropertyChangeSupport#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener( PropertyChangeListener listener ) {
		changes.removePropertyChangeListener(listener);
	}

	/**
	 * Get the privacy level
	 * @return privacy level
	 */
	public SessionPrivacyInfo getPrivacyInfo() {
		return privacyInfo;
	}

	/**
	 * Set the Privacy Level
	 * @param privacyMask Privacy mask
	 */
	public void setPrivacyInfo(int privacyMask) {
		privacyInfo = new SessionPrivacyInfo(privacyMask);
		// Stored in the same hex form that initializeLoggerConfig parses. For example, 30 becomes
		// "0x001E".
		updateLoggerConfig("Privacy", String.format("0x%04X", privacyMask),
			false, false, false);
	}

	/**
	 * Get the value of a property
	 * @param propertyName Name of property we want
	 * @return Value of property
	 */
	public String getConfigProperty(String propertyName) {
		String prop = config.getProperty(propertyName);
		if (null == prop) {
			return "";
		}
		// A missing property comes back as "", never null, and values are trimmed.
		return prop.trim();
	}
	/**
	 * Get current list of packages
	 * @return List of the current packages in the list of packages for which
	 * logging will occur.
	 */
	public Set<String> getPackageList() {
		return packages;
	}

	/**
	 * Get Users list
	 * @return map of current user filters
	 */
	public Map<String, XLogUserContext> getUserList() {
		return users;
	}

	/**
	 * Get all packages list
	 * @return List of all potential packages for which logging is posible.
	 * @see XLogManagerProperties
	 */
	public Set<String> getAllPackageList() {
		return allpackages;
	}

	/*
	 * Activity logger
	 */

	/**
	 * Get current activity level
	 * @return The log level for the activity logger
	 */
	public Level getActivityLevel() {
		return logLevel;
	}

	/**
	 * Get current list of configured handlers
	 * @return Space-separated class names of the configured activity logger handlers.
	 */
	public String getHandlers() {
		return getConfigProperty(HANDLERS_KEY);
	}

	/**
	 * Get the Properties from the logging settings for a specified handler.
	 * @param className Class name of the Handler for which the properties should be pulled, e.g. XLogManager.ACTIVITY_FILE_KEY
	 * @return Properties for this Handler
	 */
	public Properties getPropertiesForHandler(String className) {
		Properties handlerProps = new Properties();
		synchronized( config ) {
			for (String propertyName : config.stringPropertyNames()) {
				if ( propertyName.startsWith(className) ) {
					handlerProps.put(propertyName, getConfigProperty(propertyName));
				}
			}
		}
		return handlerProps;
	}

	/**
	 * Get the record size of a trace entry.
	 * @return maxTraceBufferLen  current max trace buffer length.
	 */
	public int getMaxTraceRecordSize() {
		return maxTraceBufferLen;
	}

	/**
	 * Set the maximum size of a single trace record
	 * @param recordSize The maximum trace record length.
	 */
	public void setMaxTraceRecordSize(int recordSize) {
		maxTraceBufferLen = recordSize;
		updateLoggerConfig("LogDataObjectLength",
				Integer.toString(recordSize), false, false, false);
	}

	/**
	 * Return the level which was set on the native side, which should be compared to external traces to quickly eliminate fully-filtered traces.
	 * @return max(the global activity log level, maxUserLevel)
	 */
	public Level getNativeActivityLevel() {
		// Returns whichever of the global level and the lowest user level has the lower value,
		// meaning the more verbose one.
		return ((logLevel.intValue() < maxUserLevel.intValue()) ? logLevel : maxUserLevel);
	}

	/*
	 * Usage and Audit loggers
	 */

	/**
	 * Is the usage logger logging?
	 * @return true if usage logging
	 */
	public boolean isLoggingUsage() {
		return usageLogging;
	}

	/**
	 * Is the audit logger logging?
	 * @return true if audit logging
	 */
	public boolean isLoggingAudit() {
		return auditLogging;
	}

	/**
	 * Turn on/off Usage Logging.
	 * @param isLogging true to enable usage logging.
	 */
	public void setUsageLogging( boolean isLogging ) {
		usageLogging = isLogging;
		if (isServletEnv) {
			usageLogging = false; // always off in servlet environment
		}
		updateLoggerConfig("UsageLoggingEnabled", Boolean.toString(usageLogging), false, false, false);
	}

	/**
	 * Turn on/off Audit Logging.
	 * @param isLogging true to enable audit logging.
	 */
	public void setAuditLogging( boolean isLogging ) {
		auditLogging = isLogging;
		if (isServletEnv) {
			auditLogging = false; // always off in servlet environment
		}
		updateLoggerConfig("AuditLoggingEnabled", Boolean.toString(auditLogging), false, false, false);
	}

	/**
	 * Set XML Logging.
	 * @param isLogging true to enable XML logging, false to disable.
	 */
	public void setXMLLogging(boolean isLogging) {
		isSyncMLLoggerIncluded = isLogging;
		if (isServletEnv) {
			isSyncMLLoggerIncluded = false;
		}
		updateLoggerConfig("XMLLoggingEnabled", Boolean.toString(isSyncMLLoggerIncluded), false, false, false);
	}

	public boolean isServletEnv() {
		return isServletEnv;
	}

	public static boolean isSettingsLoadCompleted() {
		return isSettingsLoadCompleted;
	}

	public void setSettingsLoadCompleted( boolean _isSettingsLoadCompleted ) {
		// Only a change from false to true triggers a reload from config.
		if ( isSettingsLoadCompleted != _isSettingsLoadCompleted ) {
			isSettingsLoadCompleted = _isSettingsLoadCompleted;
			if ( isSettingsLoadCompleted ) {
				reinitialize();
			}
		}
	}

	public static boolean isReinitializeRunning() {
		return isReinitializeRunning;
	}

	public static boolean isReinitializeLoadingCompletedSettings() {
		return isReinitializeLoadingCompletedSettings;
	}

	/**
	 * Print status info to a print stream
	 *
	 * @param out Stream to which status info to be written
	 */
	@SuppressWarnings("boxing")
	public void printStatus(PrintStream out)
	{
		out.println("########## XLogManager (" + new Date() + ") ##########");
		out.println("Description: List of the current logging settings the Traveler process as well as the Traveler servlet running in the HTTP process.");
		out.println("             Privacy values (OR bitmask): 0x8000 (All except attachments), 0x4000 (None - if All is also set, All wins),");
		out.println("                                          0x0001 (Body/Description/Text), 0x0002 (Subject), 0x0004 (Location), 0x0008 (Addresses in Contacts), 0x0010 (Phones in Contacts),");
		out.println("                                          0x0020 (unused; reserved for later use), 0x0040 (Custom User Extended), 0x0080 (Attachments), 0x0100 (Other).");
		out.println("Logging Home Directory = "+logDirectory);
		out.println("");
		out.println("--- settings stored in database ---");
		out.flush();
		XLogManagerProperties.printProperties(this.config, out);
		out.println("");
	} // printStatus()

	public void disableConsoleHandlers(boolean isLogNsfHandler,
		boolean isAddinConsoleHandler) {
		if (null != activityLogger) {
			Handler[] handlers = null;
			try {
				handlers = activityLogger.getHandlers();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null != handlers) {
				for (int i = 0; i < handlers.length; i++) {
					// Turn off AddinConsole, LogNsf handler
					try {
						if (isLogNsfHandler && handlers[i] instanceof LogNsfHandler) {
							handlers[i].flush();
							((LogNsfHandler) handlers[i]).setSilentMode(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (isAddinConsoleHandler && handlers[i] instanceof AddinConsoleHandler) {
							handlers[i].flush();
							((AddinConsoleHandler) handlers[i]).setSilentMode(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public boolean validateAndSaveLoggingProperties(String propFileName) {
		FileInputStream fis = null;

		Properties props = new Properties();
		boolean isValid = false;
		try {

			fis = new FileInputStream(propFileName);
			// A read failure is swallowed, and false is returned.
			props.load(fis);
			fis.close();

			isValid = validateAndSaveLoggingProperties(props);

		} catch (IOException ioe) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}

		return isValid;
	}

	public boolean validateAndSaveLoggingProperties(Properties props) {
		if ( XLogManagerProperties.validateProperties(props) ) {
			// Only properties that pass validation are written to the database. This does not
			// reload the loggers.
			saveLoggingPropertiesToDB(props);
			return true;
		}
		return false;
	}

	/**
	 * Print the logger's properties to a print stream.
	 *
	 * @param out Stream to which properties to be written
	 */
	public void writeProperties(PrintStream out) {
		XLogManagerProperties.printProperties(this.config,out);
	}

	/**
	 * Save a property to the database, inserting it if it isn't there yet or updating it if its value changed.
	 * @param propertyName Property to add or modify
	 * @param propertyValue Value for the new or modified property
	 */
	private void saveLoggingPropertyToDB(String propertyName, String propertyValue) {
		if (useDB) {
			try {
				// Save property change to the database
				TransactionManager.startTransaction();
				// An existing row is updated only when its value differs. Writing the same value
				// again touches nothing.
				LogSettingsSelectProperty.ResultRow p = LogSettingsSelectProperty.getOneRow(propertyName);
				if ( null == p ) {
					LogSettingsInsertProperty.execute(propertyName, propertyValue);
				} else if ( (null == propertyValue  &&  null != p.pvalue) || (null != propertyValue  &&  !propertyValue.equals(p.pvalue)) ) {
					LogSettingsUpdateProperty.execute(propertyValue, propertyName);
				}
				TransactionManager.commitTransaction();
			}  catch(Exception e) {
				System.out.println("Exception: "+e.getMessage());
				e.printStackTrace();
			} finally {
				// The rollback runs on every path, including after a successful commit.
				TransactionManager.rollbackTransaction();
			}
		}
	}

	/**
	 * Check if given property is migrated to multiple rows.
	 *
	 * @param propertyName - name of the property to check.
	 * @return true if single property value is migrated to array.
	 */
	private boolean isLogSettingMigrated(String propertyName) {
		boolean isMigrated = false;
		if (useDB) {
			try {
				LogSettingsSelectProperty.ResultRow p = LogSettingsSelectProperty.getOneRow(propertyName);
				// A property counts as migrated when its single row holds the value "Migrated".
				// Its entries then live in rows named "<property>.<entry>".
				if ( (null != p) && (null != p.pvalue) && (SPLIT_PROPERTIES_MIGRATED.equals(p.pvalue)) ) {
					isMigrated = true;
				}
			} catch (Exception e) {
				if (!e.getMessage().startsWith("No IConnectionFactory")) {
					System.out.println("Exception: "+e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return isMigrated;
	}

	/**
	 * Remove a property from the database.
	 * @param propertyName Property to remove
	 */
	private void removeLoggingPropertyFromDB(String propertyName) {
		if (useDB) {
			try {
				TransactionManager.startTransaction();
				LogSettingsSelectProperty.ResultRow p = LogSettingsSelectProperty.getOneRow(propertyName);
				if ( null != p ) {
					LogSettingsDeleteProperty.execute(propertyName);
				}
				TransactionManager.commitTransaction();
			}  catch(Exception e) {
				System.out.println("Exception: "+e.getMessage());
				e.printStackTrace();
			} finally {
				TransactionManager.rollbackTransaction();
			}
		}
	}

	/**
	 * Remove all migrated entries for the property matching the property Name
	 * from the database.
	 *
	 * @param propertyName - name of the property to remove.
	 */
	private void removeSplitPropertiesFromDB(String propertyName) {
		if (useDB) {
			try {
				TransactionManager.startTransaction();

				boolean isMigrated = isLogSettingMigrated(propertyName);

				// ".%" selects the per-entry rows "<property>.<anything>".
				List<LogSettingsSelectMultiRowProperty.ResultRow> splitRows = LogSettingsSelectMultiRowProperty.getArrayList(propertyName + ".%");
				for (LogSettingsSelectMultiRowProperty.ResultRow splitRow : splitRows) {
					if (null != splitRow && null != splitRow.pname && !splitRow.pname.isEmpty()) {
						LogSettingsDeleteProperty.execute(splitRow.pname);
					}
				}

				// Update if single row is already migrated or else migrate.
				if (!isMigrated) {
					// When the property is not migrated, its single row is written as empty, so
					// later reads see an empty list.
					saveLoggingPropertyToDB(propertyName, "");
				}

				TransactionManager.commitTransaction();
			} catch (Exception e) {
				System.out.println("Exception: "+e.getMessage());
				e.printStackTrace();
			} finally {
				TransactionManager.rollbackTransaction();
			}
		}
	}

	/**
	 * Save a set of properties to the database.
	 * @param props Properties to save to the database
	 */
	@SuppressWarnings({ "boxing" })
	private void saveLoggingPropertiesToDB(Properties props) {
		if (useDB) {
			try {
				Properties oldProps = new Properties();
				Properties updateProps = new Properties();
				Properties insertProps = new Properties();
				Properties deleteProps = new Properties();

				// Load all properties from the database
				List<LogSettingsSelectAll.ResultRow> rows = LogSettingsSelectAll.getArrayList();
				// The database rows are read before the transaction starts. They are used to sort
				// the incoming values into inserts and updates.
				for (LogSettingsSelectAll.ResultRow row : rows) {
					oldProps.put(row.pname,row.pvalue);
				}

				// Sift through passed in properties and sort them into Insert
				// and Update buckets
				for(Map.Entry<Object, Object> e : props.entrySet()) {
					String key = (String)e.getKey();
					String value = (String)e.getValue();

					// Check if the key is to be migrated to multiple rows
					if (splitProperties.containsKey(key)) {
						// Check if migrated
						LogSettingsSelectProperty.ResultRow row = LogSettingsSelectProperty.getOneRow(key);
						if ((null != row) && (SPLIT_PROPERTIES_MIGRATED.equals(row.pvalue)) ) {
							// The delimiter is used as a regular expression by String.split. Both
							// ":" and " " are literal characters in a regex.
							String splitValues[] = value.split(splitProperties.get(key));
							for (int i = 0; i < splitValues.length; i++) {
								if (null != splitValues[i] && !(splitValues[i].isEmpty())) {
									String splitValueKey;
									// The row key is the part before the first ';'. For example,
									// "bob;FINE;123" goes to "UserFilter.bob", and a package "a.b"
									// goes to "PackageFilter.a.b".
									int index = splitValues[i].indexOf(';');
									if (index != -1) {
										splitValueKey = key + "." + splitValues[i].substring(0, index);
									} else {
										splitValueKey = key + "." + splitValues[i];
									}

									// Update if it already exists, Insert otherwise.
									if(!(oldProps.containsKey(splitValueKey)) ) {
										insertProps.put(splitValueKey, splitValues[i]);
									} else if(!(splitValues[i].equals(oldProps.get(splitValueKey))) ) {
										updateProps.put(splitValueKey, splitValues[i]);
									}
								}
							}
						} else { // Not migrated.
							// Single row key, has to be migrated. Delete the single entry
							// and update the new entries to be added.
							if (row != null) {
								deleteProps.put(key,"");
								// In the unmigrated form the single row holds the count of indexed
								// rows. For example, "3" means rows "<key>.0" to "<key>.2", and
								// all of them are deleted.
								int num = (null != row.pvalue && !(row.pvalue.isEmpty())) ? Integer.parseInt(row.pvalue) : 0;
								for(int i=0; i<num; i++) {
									deleteProps.put(key + "." + i,"");
								}
							}

							// Set single-row property to "Migrated" if all servers are upgraded
							boolean canMigrate = DBSchemaMigrator.areAllServersUpgraded(DBSchemaConstants.MINIMUMVERSION.toString(), DBSchemaConstants.CURRENTVERSION.toString());
							String splitValues[] = value.split(splitProperties.get(key));
							if ( canMigrate ) {
								insertProps.put(key,SPLIT_PROPERTIES_MIGRATED);
							} else {
								insertProps.put(key,Integer.toString(splitValues.length));
							}
							for (int i = 0; i < splitValues.length; i++) {
								if (null != splitValues[i] && !(splitValues[i].isEmpty())) {
									String splitValueKey;
									// Set migration properties name based on level
									if ( canMigrate ) {
										int index = splitValues[i].indexOf(';');
										if (index != -1) {
											splitValueKey = key + "." + splitValues[i].substring(0, index);
										} else {
											splitValueKey = key + "." + splitValues[i];
										}
									} else {
										splitValueKey = key + "." + Integer.toString(i);
									}
									insertProps.put(splitValueKey,splitValues[i]);
								}
							}
						}

					} else { // Not a split property
						if(!(oldProps.containsKey(key)) ) {
							insertProps.put(key, value);
						} else if( (value == null && oldProps.get(key) != null) || ((null != value) && !(value.equals(oldProps.get(key)))) ) {
							updateProps.put(key,value);
						}
					}
				}

				TransactionManager.startTransaction();

				// Delete Single-row entries that had been migrated to multiple rows.
				for(Map.Entry<Object, Object> e : deleteProps.entrySet()) {
					String key = (String)e.getKey();
					LogSettingsDeleteProperty.execute(key);
				}

				// Process our insert requests and then update requests
				for(Map.Entry<Object, Object> e : insertProps.entrySet()) {
					String key = (String)e.getKey();
					String value = (String)e.getValue();
					LogSettingsInsertProperty.execute(key, value);
				}
				for(Map.Entry<Object, Object> e : updateProps.entrySet()) {
					String key = (String)e.getKey();
					String value = (String)e.getValue();
					LogSettingsUpdateProperty.execute(value, key);
				}

				// All done, now commit those lovely changes to the database.
				TransactionManager.commitTransaction();
			} catch(Exception e) {
				System.out.println("Exception: "+e.getMessage());
				e.printStackTrace();
			} finally {
				TransactionManager.rollbackTransaction();
			}
		}
	}

	/**
	 * Reset all logging properties to the default, and save them to the database.
	 */
	public void resetAll() {
		Properties logProps = new Properties();
		XLogManagerProperties.initializePropertiesToDefault(logProps, true);
		saveLoggingPropertiesToDB(logProps);
		reinitialize(Configuration.NTS_DEBUG.getBoolean() ? Level.FINEST : null);

		if ( HADRUtil.isHADR() && !isServletEnv ) {
			// Notify other servers that logging settings have changed
			NTSServerLogSettingsUpdated notification = new NTSServerLogSettingsUpdated(logProps);
			InterServerTransport.sendToOtherServers(notification);
		}
	}

	/**
	 * Read logging properies from database.
	 * Split properties are combined from their split rows into a single
	 * value, joined with the delimiter of that property.
	 * @return Properties object containing all values from the database, or null on error.
	 */
	@SuppressWarnings({ "boxing" })
	private Properties readLoggingPropertiesFromDB() {
		Properties dbProps = new Properties();

		try {
			List<LogSettingsSelectAll.ResultRow> rows = LogSettingsSelectAll.getArrayList();

			boolean migrateSplitProps = false;
			boolean canMigrate = false;

			// An empty table is filled with the defaults and saved.
			if(!rows.isEmpty()) {
				// First pass - populate properties object from database.
				for(LogSettingsSelectAll.ResultRow row :rows) {
					dbProps.put(row.pname,row.pvalue);
				}

				// remove the split key entries
				for (String key : splitProperties.keySet()) {
					if ( dbProps.containsKey(key) ) {
						// A split key whose single row is not "Migrated" still uses the old
						// layout, and the data is re-saved below when allowed.
						if ( !(SPLIT_PROPERTIES_MIGRATED.equals(dbProps.get(key))) ) {
							migrateSplitProps = true;
						}
					}
					dbProps.remove(key);

					// read split values from database and merge it
					// with dbProps.
					StringBuilder sb = new StringBuilder();
					List<LogSettingsSelectMultiRowProperty.ResultRow> splitRows = LogSettingsSelectMultiRowProperty.getArrayList(key + ".%");
					for(LogSettingsSelectMultiRowProperty.ResultRow splitRow : splitRows) {
						if (null != splitRow.pvalue && !(splitRow.pvalue.isEmpty())) {
							if(sb.length() > 0) {
								sb.append(splitProperties.get(key));
							}
							sb.append(splitRow.pvalue);
						}
						// The per-entry rows are dropped from the result, so only the joined value
						// remains under the key.
						dbProps.remove(splitRow.pname);
					}
					// Every split key is always present in the result, as "" when it has no rows.
					dbProps.setProperty(key,sb.toString());
				}

				if(migrateSplitProps){
					// if schema is correct then update db, otherwise backwards
					// compatibility settings will be saved at logging update
					// initiated by the user or admin utility
					canMigrate = DBSchemaMigrator.areAllServersUpgraded(DBSchemaConstants.MINIMUMVERSION.toString(), DBSchemaConstants.CURRENTVERSION.toString());
				}

				// Optionally force some settings back to their defaults
				boolean isHandlersChanged = false;
				if ( Configuration.NTS_LOG_FORCE_DEFAULTS_HANDLERS.getBoolean() ) {
					isHandlersChanged = !XLogManagerProperties.resetPropertyToDefault(dbProps, HANDLERS_KEY, " ");
					updateHandlers();
				}
				boolean isShiftDateDigitsChanged = false;
				if ( Configuration.NTS_LOG_FORCE_DEFAULTS_SHIFTDATEDIGITS.getBoolean() ) {
					isShiftDateDigitsChanged |= !XLogManagerProperties.resetPropertyToDefault(dbProps, ACTIVITY_FILE_KEY+".shiftdatedigits", " ");
					isShiftDateDigitsChanged |= !XLogManagerProperties.resetPropertyToDefault(dbProps, ERROR_FILE_KEY+".shiftdatedigits", " ");
					isShiftDateDigitsChanged |= !XLogManagerProperties.resetPropertyToDefault(dbProps, USAGE_FILE_KEY+".shiftdatedigits", " ");
					isShiftDateDigitsChanged |= !XLogManagerProperties.resetPropertyToDefault(dbProps, AUDIT_FILE_KEY+".shiftdatedigits", " ");
					isShiftDateDigitsChanged |= !XLogManagerProperties.resetPropertyToDefault(dbProps, XML_KEY+".shiftdatedigits", " ");
				}
				// save only if something is out of date or changed
				if (!XLogManagerProperties.arePropertiesUpToDate(dbProps) ||
					(migrateSplitProps && canMigrate) || isHandlersChanged || isShiftDateDigitsChanged) {
					saveLoggingPropertiesToDB(dbProps);
				}
			} else {
				// db is empty, so insert default values
				XLogManagerProperties.initializePropertiesToDefault(dbProps, true);
				saveLoggingPropertiesToDB(dbProps);
			}
		} catch (Exception e) {
			System.err.println("Exception trying to read log settings from the database: " + e.getMessage());
			e.printStackTrace();
			// Null tells reinitialize to keep the current config.
			return null;
		}
		return dbProps;
	}

	public void setUseDB(boolean _useDB) {
		this.useDB = _useDB;
	}

	/**
	 * Daily alarm that calls {@link XLogManager#doDailyCleanup()}.
	 */
	static final class XLMalarmable implements WallClock.Alarmable {

		private boolean repeat = true;
		private boolean started = false;
		private static final String ALARM_NAME = "xlm.doDailyCleanup";

		public void start( ) {
			if ( !started ) {
				started = true;
				// The first cleanup is scheduled 10 units after the first start. It is then
				// rescheduled every 86400 units, the number of seconds in a day.
				WallClock.getInstance().addAlarm(ALARM_NAME, 10, this);
			}
		}

		@SuppressWarnings("boxing")
		@Override
		public void alarmCallback() {
			if ( Dispatch.isQuitRequested() ) {
				if ( XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.logging", "XLogManager$XLMalarmable", "alarmCallback", 3887, 0, "Quit has been requested, so this alarm is being aborted");
				}
				return;
			}

			try {
				// Rescheduling is in finally, so a cleanup that throws still runs the next day,
				// unless alarmShutdown has been called or quit has been requested.
				xlogManager.doDailyCleanup();
			} finally {
				if ( repeat ) {
					WallClock.getInstance().addAlarm(ALARM_NAME, 86400, this);
				}
			}
		}

		@Override
		public void alarmShutdown() {
			// This will prevent any new alarms from being recorded
			repeat = false;
		}
	}

}
