/*
 * Runs one offline administration command from the command line and returns a numeric code that
 * main passes to System.exit. The first three arguments must be existing paths (program directory,
 * data directory, notes.ini), and the fourth chooses the operation, optionally preceded by debug
 * or verbose. After a Notes session is taken from the dispatch thread data, the server process is
 * confirmed not to be running and configuration and file logging are initialised; the command then
 * goes to a handler for log collection, FTP support uploads, JDBC settings and migration, SSL
 * store passwords, push proxy credentials or network addresses. Credentials are kept as password
 * documents in the .nsf database that getTravelerDB opens or creates, through
 * ConfigurationBackendDomino, while URLs and paths are written to notes.ini through
 * PropertyFileUtility. The handlers share the session, the cached database and the last fetched
 * password document, which execute's finally block recycles.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.admin.MainTaskAgent;
import com.pelrara.sync.db.MigrateEnterpriseToEnterprise;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogManagerProperties;
import com.pelrara.sync.util.Configuration.JDBCDriverInfo;
import com.pelrara.sync.util.ConfigurationBackendDomino.PasswordType;
import com.pelrara.sync.util.ConfigurationUtil.Caller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

/**
 *
 * Utility class for executing tasks in offline mode.
 *
 */
public class OfflineUtilities {
	
	//command arguments
	public static final String ARG_LOG =				"log";
	/**
	 * Operation words are compared case-insensitively with equalsIgnoreCase against the argument
	 * at the current position. The constants ending in '=' are instead prefixes matched
	 * case-sensitively with startsWith, and their value is the rest of the argument, so
	 * 'user=admin' gives 'admin' and 'USER=admin' is rejected as an unknown option.
	 */
	public static final String ARG_SUPPORT =			"support";
	/**
	 * Alias for ARG_SUPPORT; execute sends both words to handlePMR.
	 */
	public static final String ARG_PMR =				"pmr";
	public static final String ARG_PUSH =				"push";
	public static final String ARG_DB =					"db";
	public static final String ARG_DERBY =				"derby";
	public static final String ARG_SSL =				"ssl";
	public static final String ARG_NETADDR =			"netaddr";
	public static final String ARG_SHOW =				"show";
	public static final String ARG_CHECK =				"check";
	public static final String ARG_SET =				"set";
	/**
	 * Matched with equalsIgnoreCase by db set, db remove and ssl set. In db remove it skips the
	 * confirmation prompt; in the two set commands it turns a failed validation into RC_NO_ERRORS
	 * so the values are stored anyway.
	 */
	public static final String ARG_FORCE =				"-f";
	public static final String ARG_REMOVE =				"remove";
	public static final String ARG_MIGRATE =			"migrate";
	public static final String ARG_URL =				"url=";
	public static final String ARG_PATH =				"path=";
	public static final String ARG_USER =				"user=";
	public static final String ARG_IMPORTED =			"imported";
	public static final String ARG_VERIFY =				"verify";
	public static final String ARG_DROP =				"drop";
	/**
	 * The values after pw=, key= and trust= are hidden when execute logs the command line; see
	 * maskedArgs.
	 */
	public static final String ARG_PW =					"pw=";
	public static final String ARG_KEYPW =				"key=";
	public static final String ARG_TRUSTPW =			"trust=";
	/**
	 * The keystore= and truststore= prefixes do not begin with key= or trust=, so their paths are
	 * logged in full and are not masked.
	 */
	public static final String ARG_KEYSTORE =			"keystore=";
	public static final String ARG_TRUSTSTORE =			"truststore=";
	
	//push providers arguments
	public static final String ARG_APNS_APPLE_TODO_PRODUCTION =				"apnsAppleToDoProduction";
	/**
	 * Provider names compared case-insensitively by handlePush against the word after push. Each
	 * one selects a user and a password Configuration entry plus a PasswordType; the two P12 names
	 * select only a password entry, because only a password is stored for them.
	 */
	public static final String ARG_APNS_APPLE_TODO_PRODUCTION_SANDBOX =		"apnsAppleToDoProductionSandbox";
	public static final String ARG_APNS_APPLE_VERSE_CITRIX_PRODUCTION =		"apnsAppleVerseCitrixProduction";
	public static final String ARG_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX =	"apnsAppleVerseCitrixProductionSandbox";
	public static final String ARG_APNS_APPLE_VERSE_IBM_PRODUCTION =		"apnsAppleVerseIBMProduction";
	public static final String ARG_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX =	"apnsAppleVerseIBMProductionSandbox";
	public static final String ARG_APNS_MAAS360_DEVELOPMENT =				"apnsMaaS360Development";
	public static final String ARG_APNS_MAAS360_PRODUCTION =				"apnsMaaS360Production";
	public static final String ARG_APNS_THIRD_PARTY_P12_DEVELOPMENT =		"apnsThirdPartyP12Development";
	public static final String ARG_APNS_THIRD_PARTY_P12_PRODUCTION =		"apnsThirdPartyP12Production";
	public static final String ARG_APNS_THIRD_PARTY_PROXY_DEVELOPMENT =		"apnsThirdPartyProxyDevelopment";
	public static final String ARG_APNS_THIRD_PARTY_PROXY_PRODUCTION =		"apnsThirdPartyProxyProduction";
	public static final String ARG_FCM =									"fcm";
	
	/**
	 * File name that logMessage and logException append to inside logDir; nothing is written while
	 * logDir is empty.
	 */
	public static final String logFile = "travelerUtil.log";
	/**
	 * Static so that the static logMessage can reach it. It stays empty until execute reads it
	 * from notes.ini, so messages printed before that point go to the console only.
	 */
	public static String logDir = "";
	/**
	 * Filled by execute from the ServerName entry of notes.ini and passed to
	 * generateLogCollectDirName when log collect or support output is named.
	 */
	public static String serverName = "";
	
	
	//Return codes for execute()
	public static final int RC_NO_ERRORS = 0;
	/**
	 * Exit codes returned by execute and by the handlers; main hands the chosen one to
	 * System.exit, so a calling script can tell the kinds of failure apart.
	 */
	public static final int RC_CANNOT_FIND_BINARY_DIR = 1;
	public static final int RC_CANNOT_FIND_DATA_DIR = 2;
	public static final int RC_CANNOT_FIND_NOTES_INI = 3;
	public static final int RC_CANNOT_FIND_LOGGING_PROPERTIES_FILE = 4;
	public static final int RC_NOT_ENOUGH_ARGS = 5;
	public static final int RC_UNKNOWN_OPTION = 6;
	public static final int RC_EXCEPTION = 7;
	public static final int RC_MALFORMED_OPTION = 8;
	public static final int RC_FILE_DOES_NOT_EXIST = 9;
	public static final int RC_ACTION_FAILED = 10;
	public static final int RC_CANNOT_FIND_JDBC_PARAMETER = 11;
	public static final int RC_INVALID_JDBC_URL = 12;
	
	/**
	 * Server session taken from the dispatch thread data in execute or printStatusOnLineOnly;
	 * getTravelerDB and setPW calls need it set first.
	 */
	private Session notesSession = null;
	/**
	 * Opened lazily and cached by getTravelerDB. It stays null when opening and creating both
	 * fail, in which case the next getTravelerDB call tries again.
	 */
	private Database database = null;
	/**
	 * The password document last fetched by getPW; execute's finally block recycles it and resets
	 * the field once the command has finished.
	 */
	private Document document = null;
	/**
	 * Controls printDebugMessage; set by the boolean constructor or by a leading debug or verbose
	 * argument in execute.
	 */
	private boolean isDebug = false;
	/**
	 * When set, printMessage and printErrorMessage write only to this stream and logException
	 * returns at once; when null, output goes to System.out and is also appended to the log file.
	 */
	private PrintStream pout = null;
	
	/**
	 * Prefixes whose values execute hides before the command line is written to the log file.
	 */
	private final String[] maskedArgs = { ARG_PW, ARG_KEYPW, ARG_TRUSTPW };
	
	/**
	 * Default ctor
	 */
	public OfflineUtilities( ) {
	}
	
	/**
	 * Form for callers that want output captured, such as printStatusOnLineOnly, which writes its
	 * header and trailing line only when a stream was given here.
	 */
	public OfflineUtilities( PrintStream ps ) {
		pout = ps;
	}
	
	/**
	 * Lets a caller turn on debug output without passing the debug argument.
	 */
	public OfflineUtilities( boolean debug ) {
		isDebug = debug;
	}
	
	/**
	 * This function performs the actual offline task
	 * @param args
	 */
	public int execute( String[] args ) {
		// Checks the arguments, prepares the session, configuration and logging, then hands the
		// command to a single handler and returns its code. Setup failures and uncaught exceptions
		// from the handlers become RC_ constants instead of escaping to main.
		String msg = null;
		boolean isXLogInitialized = false;
		
		try {
			
			// Four arguments are the minimum: three paths and an operation. For example 'bin data
			// notes.ini help' passes here, while 'bin data notes.ini log' passes here but is then
			// rejected by handleLog, which also needs clear or collect.
			if( null == args || 4 > args.length ) {
				printErrorMessage( "" );
				msg = MsgResource.getMessage("NTS_UTIL_NOT_ENOUGH_ARGUMENTS");
				printErrorMessage( msg );
				printUsage();
				return RC_NOT_ENOUGH_ARGS;
			}
			
			// args[0]: <Domino>
			File fBinDir = new File( args[0] );
			// The paths are checked in argument order and the first missing one decides the return
			// code, so a missing data directory together with a missing notes.ini returns
			// RC_CANNOT_FIND_DATA_DIR.
			if( !fBinDir.exists() ) {
				printErrorMessage( "" );
				msg = MsgResource.getMessage("NTS_UTIL_DOMINO_ROOT_DIR_NOT_FOUND", fBinDir);
				printErrorMessage( msg );
				printUsage();
				return RC_CANNOT_FIND_BINARY_DIR;
			}
			
			// args[1]: <Domino data>
			File fDataDir = new File( args[1] );
			if( !fDataDir.exists() ) {
				printErrorMessage( "" );
				msg = MsgResource.getMessage("NTS_UTIL_DATA_DIR_NOT_FOUND", fDataDir);
				printErrorMessage( msg );
				printUsage();
				return RC_CANNOT_FIND_DATA_DIR;
			}
			
			// args[2]: <notes.ini>
			File fNotesIni = new File( args[2] );
			if( !fNotesIni.exists() ) {
				printErrorMessage( "" );
				msg = MsgResource.getMessage("NTS_UTIL_NOTES_INI_NOT_FOUND", fNotesIni);
				printErrorMessage( msg );
				printUsage();
				return RC_CANNOT_FIND_NOTES_INI;
			}
			
			//args[3]: <op>
			// log 		op="clear"|"collect"
			// support	op="<pmrNumber>" <Files> Zero or more files allowed.
			// support	op="show" 
			// support	op="set" user=<FTP user> pw=<FTP password>
			// support	op="remove" 
			// db		op="show"
			// db		op="set" [-f] [url=<URL>] [path=<JDBC jar>] [user=<username>] [pw=<password>]
			// db		op="remove" [-f]
			// db		op="migrate" [url=<destination URL>] [path=<JDBC jar>] [user=<username>] [pw=<password>] [drop] [check][imported][verify]
			// db		op="check"
			// ssl		op="show"
			// ssl		op="set" [-f] [keystore=<keystore path>] [truststore=<truststore path>] [key=<password>] [trust=<password>] 
			// ssl		op="remove"
			// ssl		op="check"
			// push		<provider> op="show"|"remove"
			// push		<provider> op="set" user=<username> pw=<password>
			// netaddr
			if( "help".equalsIgnoreCase( args[3] ) || "?".equalsIgnoreCase( args[3] ) ) {
				printUsage();
				return RC_NO_ERRORS;
			}
			
			// From here on the command uses a server Notes session; the thread data that supplies
			// it is destroyed again in the outer finally block.
			notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();
			
			// The directories are published as system properties before Version, Configuration and
			// logging are initialised below.
			System.setProperty( "server.binary.dir", fBinDir.getPath() );
			System.setProperty( "domino.data.dir", fDataDir.getPath() );
			
			// The diagnostics directory is taken from the Notes environment, and the property is
			// set only when a non-empty value comes back.
			String diagDir = notesSession.getEnvironmentString("logfile_dir", true);
			if (null != diagDir && !diagDir.isEmpty() ) {
				System.setProperty( "domino.diag.dir", diagDir);
			}
			
			// The command will not run next to a live sync server: on Linux or AIX a ps line under
			// the binary directory ending in traveler counts, and on Windows a process named
			// ntraveler counts. This check runs before file logging is set up, so the message only
			// reaches the console.
			if( checkLinuxRunningProcess("traveler") || checkWindowsRunningProcess( "ntraveler" ) ) {
				printMessage("");
				msg = MsgResource.getMessage("NTS_UTIL_TRAVELER_RUNNING", "travelerUtil");
				printMessage( msg );
				return RC_EXCEPTION;
			}
			
			Version.initialize( notesSession, null );
		
			// console log level is INFO
			XLogManagerProperties.setConsoleLevel(Level.INFO);
			System.setProperty( "traveler.allow.NsfHandlers", "false" );
			
			// Read straight from the notes.ini file. When the entry is absent or empty, the log
			// directory becomes the configured diagnostics directory plus /traveler/logs.
			logDir = getPropertyFromFile(fNotesIni, Configuration.NTS_LOG_ROOT_DIR.getNotesIniName());
			if ( null == logDir || logDir.isEmpty() ) {
				logDir = Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString() + "/traveler/logs";
			}
			serverName = getPropertyFromFile( fNotesIni, "ServerName" );
			if ( null != serverName && !serverName.isEmpty() ) {
				// Only the part before the first '/' is kept; for example 'srv1/Org' becomes
				// 'srv1', while a name without '/' is left unchanged.
				int index = serverName.indexOf('/');   // need to truncate Domain name
				if ( index != -1 ) {
					serverName = serverName.substring(0, index);
				}
			}
			
			// The NTS_DEBUG check and the directory listings further down read Configuration
			// values, so they come after initialize and refresh here.
			Configuration.setAllowedToAuditLog( true );
			Configuration.initialize();
			Configuration.refresh();
			
			 // prevent XLogManager from trying to access servlet context
			System.setProperty("com.pelrara.sync.logging.config.env.servlet", "false");
			
			// log to files only, not to the database
			XLogManager.getInstance().setUseDB( false );
			
			// Debug configuration raises the activity level to FINEST; otherwise it is FINE.
			if (Configuration.NTS_DEBUG.getBoolean()) {
				XLogManager.getInstance().setActivityLevel(XLog.FINEST);
			} else {
				XLogManager.getInstance().setActivityLevel(XLog.FINE);
			}
			
			// The logging properties selected by the patterns ending in .limit and .count are
			// given Integer.MAX_VALUE and 1000 before logging starts.
			XLogManager.getInstance().setLoggingProperties("\\.limit$", Integer.toString(Integer.MAX_VALUE));
			XLogManager.getInstance().setLoggingProperties("\\.count$", "1000");
			
			// Settings are marked as loaded only after the level and property changes above, and
			// then XLog.initialize starts logging. isXLogInitialized records this, so the finally
			// block shuts XLogManager down only when it was actually started.
			XLogManager.getInstance().setSettingsLoadCompleted( true );
			
			XLog.initialize();
			isXLogInitialized = true;
			
			logMessage("");
			logMessage("Traveler Version " + Version.getVersionWithoutBuild() + " Build " + Version.getBuildLevel());
			
			// mask certain arguments before logging
			StringBuilder buf = new StringBuilder();
			// Each argument starting with a masked prefix is logged as that prefix followed by
			// asterisks instead of its value. No two of the three prefixes can match the same
			// argument, so each argument is appended once.
			for (String arg: args) {
				boolean masked = false;
				for (String maskedArg: maskedArgs) {
					if (arg.startsWith(maskedArg)) {
						masked = true;
						buf.append(maskedArg).append("=******** ");
					}
				}
				if (!masked) {
					buf.append(arg).append(' ');
				}
			}
			logMessage("travelerUtil.bat " + buf.toString());
			
			// Every later index into args adds this offset. For 'bin data ini debug db show' the
			// offset is 1, so the operation is read from args[4] and the sub-operation from
			// args[5].
			int indexArgsOffset = 0;
			if( "debug".equalsIgnoreCase( args[3] ) || "verbose".equalsIgnoreCase( args[3] ) ) {
				++indexArgsOffset;
				isDebug = true;
				
				StringBuilder sbSysProps = new StringBuilder(256);
				sbSysProps.append( "--- Java System Properties ---" ).append( '\n' );
				// The full system property list and the directories in use are printed only in
				// debug mode; they go through printDebugMessage, so they are also appended to the
				// log file.
				Properties sysProps = System.getProperties();
				Enumeration<Object> keys = sysProps.keys(); 
				while( keys.hasMoreElements() ) {
					String key = (String)keys.nextElement();
					sbSysProps.append( key )
							.append( '=' )
							.append( sysProps.getProperty( key ) )
							.append( '\n' );
				}
				printDebugMessage( sbSysProps.toString() );
				
				//print the directory paths in use
				printDebugMessage( "" );
				printDebugMessage( "logDir is " + logDir );
				printDebugMessage( "logFile is " + logFile );
				printDebugMessage( "serverName is " + serverName );
				printDebugMessage( "" );
				printDebugMessage( Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getNotesIniName() + " is " + Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString() );
				printDebugMessage( Configuration.NTS_DIR_DOMINO_HTML.getNotesIniName() + " is " + Configuration.NTS_DIR_DOMINO_HTML.getString() );
				printDebugMessage( Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE.getNotesIniName() + " is " + Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE.getString() );
				printDebugMessage( Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_CONFIG.getNotesIniName() + " is " + Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_CONFIG.getString() );
				printDebugMessage( Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_LOGS.getNotesIniName() + " is " + Configuration.NTS_DIR_DOMINO_OSGI_WORKSPACE_LOGS.getString() );
				printDebugMessage( "" );
				printDebugMessage( Configuration.NTS_DIR_TRAVELER_BINARY.getNotesIniName() + " is " + Configuration.NTS_DIR_TRAVELER_BINARY.getString() );
				printDebugMessage( Configuration.NTS_DIR_TRAVELER_BINARY_LIB.getNotesIniName() + " is " + Configuration.NTS_DIR_TRAVELER_BINARY_LIB.getString() );
				printDebugMessage( Configuration.NTS_DIR_TRAVELER_DATA.getNotesIniName() + " is " + Configuration.NTS_DIR_TRAVELER_DATA.getString() );
				printDebugMessage( Configuration.NTS_DIR_TRAVELER_DATA_CFG.getNotesIniName() + " is " + Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() );
				printDebugMessage( Configuration.NTS_DIR_TRAVELER_DATA_MAP.getNotesIniName() + " is " + Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() );
				printDebugMessage( Configuration.NTS_DIR_TRAVELER_DATA_MAP_CUSTOM.getNotesIniName() + " is " + Configuration.NTS_DIR_TRAVELER_DATA_MAP_CUSTOM.getString() );
				printDebugMessage( Configuration.NTS_DIR_TRAVELER_DATA_UTIL.getNotesIniName() + " is " + Configuration.NTS_DIR_TRAVELER_DATA_UTIL.getString() );
				printDebugMessage( "" );
			}
			
			// Rebuilds the operation part of the command, for example 'log collect', for the
			// status thread's message and for the closing messages of handlePMR.
			StringBuilder sb = new StringBuilder( 256 );
			for( int i = 3 + indexArgsOffset; i < args.length; ++i ) {
				sb.append( args[i] );
				sb.append( ' ' );
			}
			String cmdLine = sb.toString().trim();
			// A StatusThread is created for every command but started only for log and support,
			// which can run long. The inner finally calls shutdown on it whether it was started or
			// not; shutdown only sets a flag.
			StatusThread st = new StatusThread( cmdLine + " is still in progress..." );
			try
			{
				// log
				if ( ARG_LOG.equalsIgnoreCase(args[3 + indexArgsOffset] )) {
					st.start();
					return handleLog( args, indexArgsOffset, fNotesIni );
					
				// support <pmr number> <files> or support set... or support show...
				} else if (ARG_SUPPORT.equalsIgnoreCase(args[3 + indexArgsOffset]) || ARG_PMR.equalsIgnoreCase(args[3 + indexArgsOffset]) ) {
					st.start();
					return handlePMR( cmdLine, args, indexArgsOffset, fNotesIni );
					
				// db
				} else if (ARG_DB.equalsIgnoreCase(args[3 + indexArgsOffset])) {	
					return handleDB(args, indexArgsOffset, fNotesIni);
					
				// ssl
				} else if (ARG_SSL.equalsIgnoreCase(args[3 + indexArgsOffset])) {
					return handleSSL(args, indexArgsOffset, fNotesIni);
					
				// push
				} else if (ARG_PUSH.equalsIgnoreCase(args[3 + indexArgsOffset])) {
					return handlePush(args, indexArgsOffset);
				
				// netaddr
				} else if (ARG_NETADDR.equalsIgnoreCase(args[3 + indexArgsOffset])) {
					// netaddr has no return code of its own; its result is ignored and execution
					// falls through to the final return.
					printNetaddrStatus( fNotesIni );
					
				// invalid option
				} else {
					printErrorMessage( "" );
					msg = MsgResource.getMessage("NTS_UTIL_UNKNOWN_OPTION", args[3 + indexArgsOffset]);
					printErrorMessage( msg );
					printUsage();
					return RC_UNKNOWN_OPTION;
				}
			} finally
			{
				st.shutdown();
			}
		} catch( Exception e ) {
			
			// Any exception thrown by the setup or by a handler ends here: the stack trace is
			// printed and logged, the usage text is shown, and RC_EXCEPTION is returned.
			printErrorMessage( "" );
			e.printStackTrace();
			logException( e );
			printUsage();
			return RC_EXCEPTION;
		} finally {
			// Runs on every path out of the outer try, including the early argument-check returns.
			// The password document is recycled and the field cleared even when recycle throws.
			if ( null != document ) {
				try {
					document.recycle();
				} catch (NotesException notesEx) {
					printErrorMessage("Document.recycle error=" + notesEx.id + " " + notesEx.text + " " + notesEx.toString() );
					notesEx.printStackTrace();
				} finally {
					document = null;
				}
			}
			// The logging shutdown gets 60000L as its first argument and happens only when
			// XLog.initialize has completed.
			Dispatch.destroyDispatchThreadData();
			if (isXLogInitialized) XLogManager.getInstance().shutdown(60000L, true);
				
		}
		// Reached only after an option without its own return code, such as netaddr. Handler
		// return codes are returned directly above.
		return RC_NO_ERRORS;
	}
	
	/**
	 * Prints help only. The JDBC URL examples come from each JDBCDriverInfo whose canRemote is
	 * true, so a new remote driver in that enum appears here without further changes.
	 */
	private void printUsage() {
		printMessage( "" );
		printMessage( "Usage: travelerUtil <optionals> <options>" );
		printMessage( "Where <optionals> may be omitted and includes one or more:" );
		printMessage( "   debug                           - Enables additional debugging to the console and logs.");
		printMessage( "Where <options> include:" );
		printMessage( "   log clear                       - Deletes the logs.");
		printMessage( "   log collect                     - Zips the logs to a dated file.");
		printMessage( "" );
		printMessage( "   support <number> <files>            - Uploads files to Traveler Support.");
		printMessage( "                                   - <number> Required support number.");
		printMessage( "                                     Format: CS followed by 7 numbers.");
		printMessage( "                                   - <files> Optional space separated list of files to upload.");
		printMessage( "                                     If omitted, a log collect will be performed");
		printMessage( "                                     to create a new file that will then be uploaded.");
		printMessage( "                                     Files can be base file names in the logs directory");
		printMessage( "                                     or fully qualified file names in any directory.");
		printMessage( "   support show                        - Show the FTP credentials used to upload support information.");
		printMessage( "   support remove                      - Removes any stored FTP credentials used to upload support information.");
		printMessage( "                                   - Requires that Domino is not running.");
		printMessage( "");
		printMessage( "   support set [user=username] [pw=password]");
		printMessage( "                                   - Set the FTP credentials used to upload support information.");
		printMessage( "                                   - Credentials are encrypted for storage.");
		printMessage( "                                   - Note: If the password contains special characters like '$', ';' or '&'");
		printMessage( "                                           on Linux or '&' on Windows, do not include the password on");
		printMessage( "                                           the command line and the program will prompt for the password.");
		printMessage( "                                           On Linux the character can be escaped like this: \\$");
		printMessage( "                                   - Requires that Domino is not running.");;
		printMessage( "");
		printMessage( "   db show                         - Shows the database configuration");
		printMessage( "   db remove [-f]                  - Removes any stored database configuration.");
		printMessage( "                                   - Sets the server to use Derby as the database.");
		printMessage( "                                   - Requires that Domino is not running.");
		printMessage( "                                   - Use -f to skip the confirmation prompt.");
		printMessage( "   db check                        - Verifies that the database configuration works for a DB connection.");
		printMessage( "                                   - This option is not valid for Derby.");
		printMessage( "");
		printMessage( "   db set [-f] [url=dburl] [path=libPath] [user=username] [pw=password]");
		printMessage( "                                   - Set database credentials and URL if they pass validation.");
		printMessage( "                                   - Use -f to set even if validation fails");
		printMessage( "                                   - Credentials are encrypted for storage.");
		printMessage( "                                   - The URL is optional if already set.");
		printMessage( "                                     It should specify the full JDBC URL to access the database.");
		printMessage( "                                     Examples: ");
		for ( JDBCDriverInfo driverInfo : JDBCDriverInfo.values() ) {
			if ( driverInfo.canRemote ) {
				printMessage( "                                               " + driverInfo.url);
			}
		}
		printMessage( "                                   - Note: schemaname in URL for DB2 on IBM i must be same as");
		printMessage( "                                     NTS_DB2_SCHEMA=<schemaname> in notes.ini.");
		printMessage( "                                     If not specified, using default schemaname LNT.");
		printMessage( "                                   - The JDBC library path must be specified on the command line.");
		printMessage( "                                     It should specify the full path to database library jar file.");
		printMessage( "                                     Example: path=C:/mypath/db2jcc4.jar");
		printMessage( "                                     If the path includes spaces, use double quotes.");
		printMessage( "                                     Example: \"path=C:/my path/db2jcc4.jar\"");
		printMessage( "                                   - This option is not valid for Derby.");
		printMessage( "                                   - Note: If the password contains special characters like '$', ';' or '&'");
		printMessage( "                                           on Linux or '&' on Windows, do not include the password on");
		printMessage( "                                           the command line and the program will prompt for the password.");
		printMessage( "                                           On Linux the character can be escaped like this: \\$");
		printMessage( "                                   - Requires that Domino is not running.");
		printMessage( "");
		printMessage( "   db migrate [url=dburl] [path=libPath] [user=username] [pw=password] [drop] [check] [imported] [verify]");
		printMessage( "                                   - Existing connection information will be used for migration.");
		printMessage( "                                   - If the verify parameter is passed, travelerUtil validates");
		printMessage( "                                     that the migration completed successfully.");
		printMessage( "                                     No data migration will occur when verify is specified.");
		printMessage( "                                     Verify is not valid when used with drop, check, or imported.");
		printMessage( "                                   - If the check parameter is passed, travelerUtil will validate");
		printMessage( "                                     that the requirements for migration are met.");
		printMessage( "                                     No data migration will occur when check is specified.");
		printMessage( "                                     Check is not valid when used with verify.");
		printMessage( "                                   - If the imported parameter is passed, travelerUtil will only migrate data");
		printMessage( "                                     that has not already been migrated through the import and export process.");
		printMessage( "                                     Imported is not valid when used with drop or verify.");
		printMessage( "                                   - If the drop parameter is passed, all existing data will be");
		printMessage( "                                     removed in the destination database before migrating.");
		printMessage( "                                     The database user must have the drop table permission.");
		printMessage( "                                     Drop is not valid when used with verify or imported.");
		printMessage( "                                   - Dburl should specify the full JDBC URL to access the database.");
		printMessage( "                                     Examples: ");
		for ( JDBCDriverInfo driverInfo : JDBCDriverInfo.values() ) {
			if ( driverInfo.canRemote ) {
				printMessage( "                                               " + driverInfo.url);
			}
		}
		printMessage( "");
		printMessage( "                                   - Note: schemaname in URL for DB2 on IBM i must be same as");
		printMessage( "                                     NTS_DB2_SCHEMA=<schemaname> in notes.ini.");
		printMessage( "                                     If not specified, using default schemaname LNT.");
		printMessage( "                                   - Libpath should specify the full path to database library jar file.");
		printMessage( "                                     Example: path=C:/mypath/db2jcc4.jar");
		printMessage( "                                     If the path includes spaces, use double quotes.");
		printMessage( "                                     Example: \"path=C:/my path/db2jcc4.jar\"");
		printMessage( "                                   - Note: If the password contains special characters like '$', ';' or '&'");
		printMessage( "                                           on Linux or '&' on Windows, do not include the password on");
		printMessage( "                                           the command line and the program will prompt for the password.");
		printMessage( "                                           On Linux the character can be escaped like this: \\$");
		printMessage( "");
		printMessage( "   ssl show                        - Shows the SSL certificate store information.");
		printMessage( "   ssl remove                      - Removes any stored SSL credentials.");
		printMessage( "                                   - Requires that Domino is not running.");
		printMessage( "   ssl check                       - Validates the SSL certificate store password(s).");
		printMessage( "");
		printMessage( "   ssl set [-f] [key=password] [trust=password] [keystore=keystorefile] [truststore=truststorefile]");
		printMessage( "                                   - Set SSL certificate key store password and");
		printMessage( "                                     trust store password if they pass validation.");
		printMessage( "                                   - Use -f to set even if validation fails");
		printMessage( "                                   - keystorefile is the fully qualified path to the keystore");
		printMessage( "                                     the certificate to use for SSL encryption.");
		printMessage( "                                   - The trust store password and file are optional and only");
		printMessage( "                                     needed if the trust store has been configured.");
		printMessage( "                                   - Credentials are encrypted for storage.");
		printMessage( "                                   - Note: If the password contains special characters like '$', ';' or '&'");
		printMessage( "                                           on Linux or '&' on Windows, do not include the password on");
		printMessage( "                                           the command line and the program will prompt for the password.");
		printMessage( "                                           On Linux the character can be escaped like this: \\$");
		printMessage( "                                   - Requires that Domino is not running.");
		printMessage( "");
		printMessage( "   push <provider> show            - Shows the credentials associated with the proxy for push <provider>.");
		printMessage( "                                   - <provider> is one of the following options:");
		printMessage( "                                     apnsAppleToDoProduction, apnsAppleToDoProductionSandbox,");
		printMessage( "                                     apnsAppleVerseIBMProduction, apnsAppleVerseIBMProductionSandbox,");
		printMessage( "                                     apnsAppleVerseCitrixProduction, apnsAppleVerseCitrixProductionSandbox,");
		printMessage( "                                     apnsMaaS360Production, apnsMaaS360Development,");
		printMessage( "                                     apnsThirdPartyP12Production, apnsThirdPartyP12Development,");
		printMessage( "                                     apnsThirdPartyProxyProduction, apnsThirdPartyProxyDevelopment,");
		printMessage( "                                     fcm, ");
		printMessage( "");
		printMessage( "   push <provider> remove          - Removes any stored credentials associated with the proxy for push <provider>.");
		printMessage( "                                   - Requires that Domino is not running.");
		printMessage( "");
		printMessage( "   push <provider> set [user=username] [pw=password]");
		printMessage( "                                   - Sets the credentials associated with the proxy for push <provider>.");
		printMessage( "                                   - Credentials are encrypted for storage.");
		printMessage( "                                   - Note: If the password contains special characters like '$', ';' or '&'");
		printMessage( "                                           on Linux or '&' on Windows, do not include the password on");
		printMessage( "                                           the command line and the program will prompt for the password.");
		printMessage( "                                           On Linux the character can be escaped like this: \\$");
		printMessage( "                                   - Requires that Domino is not running.");
		printMessage( "");
		printMessage( "   netaddr                         - Displays network interface(s) available.");
	}
	
	/**
	 * Needs clear or collect at the position after log. Clear passes a null directory name to
	 * collectLogs, while collect passes a name built from generateLogCollectDirName and
	 * serverName. Any other word returns RC_MALFORMED_OPTION.
	 */
	public int handleLog( String[] args, int indexArgsOffset, File fNotesIni ) {
		String msg = null;
		
		if( null == args || 5 + indexArgsOffset > args.length ) {
			printErrorMessage( "" );
			msg = MsgResource.getMessage("NTS_UTIL_NOT_ENOUGH_ARGUMENTS");
			printErrorMessage( msg );
			printUsage();
			return RC_NOT_ENOUGH_ARGS;
		} 
		
		// need collect or clear
		if ( !"clear".equalsIgnoreCase(args[4 + indexArgsOffset]) &&
			 !"collect".equalsIgnoreCase(args[4 + indexArgsOffset]) ){
			
			printErrorMessage( "" );
			msg = MsgResource.getMessage("NTS_UTIL_INVALID_OPTION", args[4 + indexArgsOffset]);
			printErrorMessage( msg );
			printUsage();
			return RC_MALFORMED_OPTION;
		}
		
		// produce output directory name
		String dirName = ( "clear".equalsIgnoreCase(args[4 + indexArgsOffset]) ? 
				null : XLogManager.getInstance().generateLogCollectDirName("traveler", serverName) );
		
		// For clear the returned File is not used; for collect it is shown to the user as the
		// result location.
		File fDirName = handleLogImpl( dirName, fNotesIni );
		printMessage( "" );
		if ( "clear".equalsIgnoreCase(args[4 + indexArgsOffset]) ) {
			msg = MsgResource.getMessage("NTS_ADMN_004", "Log clear");
			printMessage( msg );
		} else {
			msg = MsgResource.getMessage("NTS_ADMN_004_FILE", "Log collect", fDirName);
			printMessage( msg );
		}
		
		return RC_NO_ERRORS;
	}
	
	/**
	 * Wraps collectLogs with logDir as the source and notes.ini passed along. The four boolean
	 * flags are fixed, so log collect and the automatic collect done for a support upload call
	 * collectLogs in the same way.
	 */
	private File handleLogImpl( String dirName, File fNotesIni ) {
		File fDirName = XLogManager.getInstance().collectLogs( logDir, // source dir 
				dirName, 	// this is the root directory name in zipped file
				fNotesIni, true, true, false, false );
		return fDirName;				
	}
	
	/**
	 * Handles the support command. show, remove and set are checked first, so any other fifth word
	 * is taken as the support number, which is validated and then used to upload the named files,
	 * or a fresh log collection when no files are named.
	 */
	public int handlePMR( String cmdString, String[] args, int indexArgsOffset, File fNotesIni ) {
		String msg = null;
		printMessage( "" );
		
		if( null == args || 5 + indexArgsOffset > args.length ) {
			printErrorMessage( "" );
			msg = MsgResource.getMessage("NTS_UTIL_NOT_ENOUGH_ARGUMENTS");
			printErrorMessage( msg );
			printUsage();
			return RC_NOT_ENOUGH_ARGS;
		}
		
		// handle case où la commande est support show
		if ( ARG_SHOW.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			return printPMRStatus( fNotesIni );
		}
		
		// handle case où la commande est support remove
		if ( ARG_REMOVE.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			// remove and set refuse while a server process is found: on Linux or AIX ps is
			// searched for server under the binary directory, and on Windows a process named
			// nserver is looked for.
			if(checkLinuxRunningProcess("server") || checkWindowsRunningProcess("nserver")) {
				msg = MsgResource.getMessage("NTS_UTIL_DOMINO_RUNNING", "travelerUtil support remove");
				printMessage( msg );
				return RC_EXCEPTION;
			} else {
				printMessage("");
				// A false result covers both a missing password document and a failed delete. The
				// command returns RC_NO_ERRORS in either case and only the message differs.
				if ( removePasswordDocument(PasswordType.PMR) ) {
					msg = MsgResource.getMessage("NTS_UTIL_FTP_CREDENTIALS_REMOVED");
					printMessage( msg );
				} else {
					msg = MsgResource.getMessage("NTS_UTIL_FTP_CREDENTIALS_NOT_REMOVED");
					printMessage( msg );
				}
				return RC_NO_ERRORS;
			}
		}
		
		if ( ARG_SET.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			if(checkLinuxRunningProcess("server") || checkWindowsRunningProcess("nserver")) {
				msg = MsgResource.getMessage("NTS_UTIL_DOMINO_RUNNING", "travelerUtil support set");
				printMessage( msg );
				return RC_EXCEPTION;
			} else {
				printMessage("");
				String username = null;
				String password = null;
				
				// Loop through remaining arguments and look for user=<string> and pw=<string>.
				for(int i = 5 + indexArgsOffset; i < args.length; ++i ) {
					if ( args[i].startsWith(ARG_USER) ) {
						username = args[i].substring(ARG_USER.length());
					} else if ( args[i].startsWith(ARG_PW) ) {
						password = args[i].substring(ARG_PW.length());
					} else {
						printErrorMessage( "" );
						msg = MsgResource.getMessage("NTS_UTIL_INVALID_OPTION", args[i]);
						printErrorMessage( msg );
						printUsage();
						return RC_MALFORMED_OPTION;
					}
				}
				// Values not given on the command line are prompted for; the username is echoed,
				// while the password is read without echo and asked for twice until both entries
				// match.
				if ( username == null ) {
					username = promptForValue(false, false, "Please enter support FTP username");
				}
				if ( password == null ) {
					password = promptForValue(true, true, "Please enter support FTP password");
				}
				
				try {
					// Opens or creates the database into the database field, which setPW then
					// receives.
					getTravelerDB();
					if(ConfigurationBackendDomino.setPW(notesSession, database, username, password, PasswordType.PMR)) {
						printMessage("Support FTP username and password have been saved.");
						return RC_NO_ERRORS;
					} else {
						printMessage("Unable to save support FTP username and password.");
						return RC_ACTION_FAILED;
					}
					
				} catch (NotesException e) {
					printMessage("Error encountered while saving support FTP username and password.");
					return RC_EXCEPTION;
				}
			}
		}
		
		// Host and path come from notes.ini when present and non-empty, and otherwise from the
		// Configuration defaults; they are read from the file on each call.
		String pmrUploadHost = getPropertyFromFile(fNotesIni, Configuration.NTS_PMRUPLOAD_HOST.getNotesIniName());
		if ( null == pmrUploadHost || 1 > pmrUploadHost.length() ) {
			pmrUploadHost = (String)Configuration.NTS_PMRUPLOAD_HOST.getDefaultValue();
		}
		
		String pmrUploadPath = getPropertyFromFile(fNotesIni, Configuration.NTS_PMRUPLOAD_PATH.getNotesIniName());
		if ( null == pmrUploadPath  ||1 > pmrUploadPath.length() ) {
			pmrUploadPath = (String)Configuration.NTS_PMRUPLOAD_PATH.getDefaultValue();
		}
		
		// get the flag which tells whether support numbers are validated
		boolean pmrUploadValidation = true;
		String pmrUploadValidationStr = getPropertyFromFile(fNotesIni, Configuration.NTS_PMRUPLOAD_VALIDATION.getNotesIniName());
		if ( null != pmrUploadValidationStr && 0 < pmrUploadValidationStr.length() ) {
			pmrUploadValidation = !"false".equalsIgnoreCase( pmrUploadValidationStr );
		}
		
		// Stored credentials replace the defaults one field at a time: a stored but empty user
		// keeps the default user while a non-empty stored password is still used. When getPW
		// returns null, both defaults stay in place.
		String[] usernamePassword = getPW(Configuration.NTS_PMRUPLOAD_USER, Configuration.NTS_PMRUPLOAD_PASSWORD, PasswordType.PMR);
		String pmrUploadUser = (String)Configuration.NTS_PMRUPLOAD_USER.getDefaultValue();
		if ( null != usernamePassword && null != usernamePassword[0] && !usernamePassword[0].isEmpty()) {
			pmrUploadUser = usernamePassword[0];
		}
		String pmrUploadPassword = (String)Configuration.NTS_PMRUPLOAD_PASSWORD.getDefaultValue();
		if (null != usernamePassword && null != usernamePassword[1] && !usernamePassword[1].isEmpty()) {
			pmrUploadPassword = usernamePassword[1];
		}
		
		if ( pmrUploadValidation ) {
			// validate that the support number entered is in the correct format
			Pattern patternPMRNumber = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_PMRUPLOAD_VALIDATION_REGEX_EXT, true);
			Matcher matcher = patternPMRNumber.matcher( args[4 + indexArgsOffset] );
			if ( !matcher.find() ) {
				printErrorMessage( "" );
				msg = MsgResource.getMessage("NTS_PMR_INVALID_NUMBER", args[4 + indexArgsOffset]);
				printErrorMessage( msg );
				printUsage();
				return RC_MALFORMED_OPTION;
			}
		}
		
		// Every argument after the support number is taken as a file name to upload.
		List<String> listFileNames = new ArrayList<String>();
		for(int i = 5 + indexArgsOffset; i < args.length; ++i) {
			listFileNames.add(args[i]);
		}
		
		List<File> listFiles = new ArrayList<File>();
		if( listFileNames.isEmpty() ) {
			// performs a log collect since no files were specified
			File f = handleLogImpl( XLogManager.getInstance().generateLogCollectDirName("traveler", serverName), fNotesIni );
			
			if ( null == f || !f.exists() ) {
				printErrorMessage( "" );
				msg = MsgResource.getMessage("NTS_PMR_FILE_DOES_NOT_EXIST", f);
				printErrorMessage( msg );
				return RC_FILE_DOES_NOT_EXIST;
			}
			listFiles.add( f );
		} else {
			// The log directory is used as a second place to look only when it exists.
			File fLogDir = new File( logDir );
			if( !fLogDir.exists() ) {
				fLogDir = null;
			}
			
			for( Iterator<String> iterFileNames=listFileNames.iterator(); iterFileNames.hasNext(); ) {
				String fileName = iterFileNames.next();
				// Empty arguments, such as those produced by a pair of quotes, are skipped.
				if( fileName.isEmpty() ) {
					continue;
				}
				
				// A name is tried as given, relative to the working directory or absolute, and
				// then inside logDir; for example a.zip missing from the working directory becomes
				// logDir/a.zip. Names found in neither place are reported but are not fatal unless
				// no file is left at all.
				File f = new File( fileName );
				if( !f.exists() && null != fLogDir ) {
					f = new File( fLogDir, fileName );
				}
				
				if( f.exists() ) {
					listFiles.add( f );
				} else {
					printMessage("");
					msg = MsgResource.getMessage("NTS_PMR_FILE_DOES_NOT_EXIST", f);
					printMessage( msg );
				}
			}
		}
		
		if( listFiles.isEmpty() ) {
			printErrorMessage( "" );
			msg = MsgResource.getMessage("NTS_PMR_NO_FILES_TO_UPLOAD");
			printErrorMessage( msg );
			return RC_MALFORMED_OPTION;
		}
		
		// upload each file
		boolean bAllFilesUploaded = true;
		// Because && short-circuits, once one upload fails uploadFile is not called for the
		// remaining files, so they are skipped rather than attempted. Each file is checked for
		// existence again just before it is uploaded.
		for( Iterator<File> iterFiles=listFiles.iterator(); iterFiles.hasNext(); ) {
			File f = iterFiles.next();
			if( f.exists() ) {
				bAllFilesUploaded = bAllFilesUploaded &&
						(null != uploadFile( args[4 + indexArgsOffset], f, pmrUploadHost, pmrUploadUser, pmrUploadPassword, pmrUploadPath ) );
			}
		}
		
		if( !bAllFilesUploaded ) {
			printErrorMessage( "" );
			msg = MsgResource.getMessage("NTS_ADMN_005", cmdString, RC_NO_ERRORS, "NTS_PMR_FTP_NOT_ALL_FILES_UPLOADED");
			printErrorMessage( msg );
			return RC_ACTION_FAILED;
		}
		printMessage( "" );
		msg = MsgResource.getMessage("NTS_ADMN_004", cmdString);
		printMessage( msg );
		return RC_NO_ERRORS;			
	}
	
	/**
	 * Needs at least six arguments after the offset: push, a provider and an operation. The
	 * provider decides which configuration keys and PasswordType the show, remove and set branches
	 * use.
	 */
	public int handlePush(String[] args, int indexArgsOffset) {
		String msg = null;
		printMessage( "" );
		
		if( null == args || 6 + indexArgsOffset > args.length ) {
			printErrorMessage( "" );
			msg = MsgResource.getMessage("NTS_UTIL_NOT_ENOUGH_ARGUMENTS");
			printErrorMessage( msg );
			printUsage();
			return RC_NOT_ENOUGH_ARGS;
		}
		
		// determine which push provider was entered and assign various strings
		boolean isConfigUserRequired = true;
		Configuration configUser = null;
		Configuration configPassword = null;
		PasswordType passwordType = null;
		if(ARG_APNS_APPLE_TODO_PRODUCTION.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			configUser = Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_USER;
			configPassword = Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PASSWORD;
			passwordType = PasswordType.APNS_APPLE_TODO_PRODUCTION_PROXY;
		} else if(ARG_APNS_APPLE_TODO_PRODUCTION_SANDBOX.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			configUser = Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_USER;
			configPassword = Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_PASSWORD;
			passwordType = PasswordType.APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY;
		} else if(ARG_APNS_APPLE_VERSE_CITRIX_PRODUCTION.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			configUser = Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_USER;
			configPassword = Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_PASSWORD;
			passwordType = PasswordType.APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY;
		} else if(ARG_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			configUser = Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_USER;
			configPassword = Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_PASSWORD;
			passwordType = PasswordType.APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY;
		} else if(ARG_APNS_APPLE_VERSE_IBM_PRODUCTION.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			configUser = Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_USER;
			configPassword = Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_PASSWORD;
			passwordType = PasswordType.APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY;
		} else if(ARG_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			configUser = Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_USER;
			configPassword = Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_PASSWORD;
			passwordType = PasswordType.APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY;
		} else if(ARG_APNS_MAAS360_PRODUCTION.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			configUser = Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_USER;
			configPassword = Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_PASSWORD;
			passwordType = PasswordType.APNS_MAAS360_PRODUCTION_PROXY;
		} else if(ARG_APNS_MAAS360_DEVELOPMENT.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			configUser = Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_USER;
			configPassword = Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_PASSWORD;
			passwordType = PasswordType.APNS_MAAS360_DEVELOPMENT_PROXY;
		} else if(ARG_APNS_THIRD_PARTY_P12_PRODUCTION.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			// for push provider with username=filename ONLY password is stored
			isConfigUserRequired = false;
			configPassword = Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_KEYSTORE_PASSWORD;
			passwordType = PasswordType.APNS_THIRD_PARTY_PRODUCTION_P12;
		} else if(ARG_APNS_THIRD_PARTY_P12_DEVELOPMENT.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			// for push provider with username=filename ONLY password is stored
			isConfigUserRequired = false;
			configPassword = Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_KEYSTORE_PASSWORD;
			passwordType = PasswordType.APNS_THIRD_PARTY_DEVELOPMENT_P12;
		} else if(ARG_APNS_THIRD_PARTY_PROXY_PRODUCTION.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			configUser = Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_USER;
			configPassword = Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_PASSWORD;
			passwordType = PasswordType.APNS_THIRD_PARTY_PRODUCTION_PROXY;
		} else if(ARG_APNS_THIRD_PARTY_PROXY_DEVELOPMENT.equalsIgnoreCase(args[4 + indexArgsOffset] ) ) {
			configUser = Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_USER;
			configPassword = Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_PASSWORD;
			passwordType = PasswordType.APNS_THIRD_PARTY_DEVELOPMENT_PROXY;
		} else if(ARG_FCM.equalsIgnoreCase(args[4 + indexArgsOffset])) {
			configUser = Configuration.NTS_PUSH_FCM_PROXY_USER;
			configPassword = Configuration.NTS_PUSH_FCM_PROXY_PASSWORD;
			passwordType = PasswordType.FCM_PROXY;
		}
		//TODO: add new push provider types when they are created
		
		if ( (isConfigUserRequired && null == configUser) || null == configPassword || null == passwordType) {
			printErrorMessage( "" );
			msg = MsgResource.getMessage("NTS_UTIL_INVALID_OPTION", args[4 + indexArgsOffset]);
			printErrorMessage( msg );
			return RC_MALFORMED_OPTION;
		}
		
		// show prints the stored user, when the provider has a user key, and a masked password.
		if(ARG_SHOW.equalsIgnoreCase(args[5 + indexArgsOffset] ) ) {
			return printPushStatus(configUser, configPassword, passwordType);
		}
		
		// handle case where command is push <provider> remove
		if(ARG_REMOVE.equalsIgnoreCase(args[5 + indexArgsOffset] ) ) {
			if(checkLinuxRunningProcess("server") || checkWindowsRunningProcess("nserver")) {
				msg = MsgResource.getMessage("NTS_UTIL_DOMINO_RUNNING", "travelerUtil push remove");
				printMessage( msg );
				return RC_EXCEPTION;
			} else {
				printMessage("");
	
				if (removePasswordDocument( passwordType )) {
					printMessage(args[4 + indexArgsOffset] + " credentials have been removed.");
				} else {
					printMessage(args[4 + indexArgsOffset] + " credentials have not been removed.");
				}
				return RC_NO_ERRORS;
			}
		}
		
		if ( ARG_SET.equalsIgnoreCase(args[5 + indexArgsOffset] ) ) {
			if(checkLinuxRunningProcess("server") || checkWindowsRunningProcess("nserver")) {
				msg = MsgResource.getMessage("NTS_UTIL_DOMINO_RUNNING", "travelerUtil push set");
				printMessage( msg );
				return RC_EXCEPTION;
			} else {
				printMessage("");
				
				String username = null;
				String password = null;
				
				// Loop through remaining arguments and look for user=<string> and pw=<string>.
				for(int i = 6 + indexArgsOffset; i < args.length; ++i ) {
					if ( args[i].startsWith(ARG_USER) ) {
						username = args[i].substring(ARG_USER.length());
					} else if ( args[i].startsWith(ARG_PW) ) {
						password = args[i].substring(ARG_PW.length());
					} else {
						printErrorMessage( "" );
						msg = MsgResource.getMessage("NTS_UTIL_INVALID_OPTION", args[i]);
						printErrorMessage( msg );
						printUsage();
						return RC_MALFORMED_OPTION;
					}
				}
				// for push provider with username=filename ONLY password is stored
				if( !isConfigUserRequired ) {
					username = "Unused_User_Name";
				} else if ( username == null ) {
					username = promptForValue(false, false, "Please enter username");
				}
				if ( password == null ) {
					password = promptForValue(true, true, "Please enter password");
				}
				
				// The password document is written to the database that getTravelerDB opens or
				// creates.
				try {
					getTravelerDB();
					if(ConfigurationBackendDomino.setPW(notesSession, database, username, password, passwordType)) {
						if( !isConfigUserRequired ) {
							printMessage(args[4 + indexArgsOffset] + " password has been saved.");
						} else {
							printMessage(args[4 + indexArgsOffset] + " username and password have been saved.");
						}
						return RC_NO_ERRORS;
					} else {
						printMessage("Unable to save " + args[4 + indexArgsOffset] + " username and password.");
						return RC_ACTION_FAILED;
					}
					
				} catch (NotesException e) {
					printMessage("Error encountered while saving " + args[4 + indexArgsOffset] + " username and password.");
					return RC_EXCEPTION;
				}
			}
		}
		
		// Reached for a known provider whose operation is not show, remove or set.
		printErrorMessage( "" );
		msg = MsgResource.getMessage("NTS_UTIL_INVALID_OPTION", args[5 + indexArgsOffset]);
		printErrorMessage( msg );
		return RC_MALFORMED_OPTION;			
	}
	
	/**
	 * Finds the URL, taking the argument first, then NTS_DBCONNECTIONURL from notes.ini, then its
	 * _EXT form read with ext set to true. A URL that matches no JDBCDriverInfo leaves the result
	 * at RC_EXCEPTION; a missing URL returns RC_CANNOT_FIND_JDBC_PARAMETER.
	 */
	public int checkDBConnection(File fNotesIni, String dburl, String dbPath, String username, String password) {
		int rc = RC_EXCEPTION;
		printMessage("");
		
		if (dburl == null || dburl.isEmpty()) {
			dburl = getPropertyFromFile(fNotesIni, Configuration.NTS_DBCONNECTIONURL.getNotesIniName());
			if (dburl == null || dburl.isEmpty()) {
				dburl = getPropertyFromFile(fNotesIni, Configuration.NTS_DBCONNECTIONURL_EXT.getNotesIniName(), true);
			}
		}
		
		if (dburl == null || dburl.isEmpty()) {
			printMessage("Unable to find JDBC URL in notes.ini.  Please set value for " + Configuration.NTS_DBCONNECTIONURL.getNotesIniName());
			rc = RC_CANNOT_FIND_JDBC_PARAMETER;
		} else {
			Configuration.JDBCDriverInfo driverInfo = Configuration.JDBCDriverInfo.getForUrl(dburl);
			if (driverInfo == null) {
				printMessage("Unrecognized or unsupported JDBC URL: " + dburl);
			} else {
				// The one-element array serves as an out parameter: the other overload writes the
				// canonical jar path back into it after a successful connection.
				String[] dbPathArray = new String[1];
				dbPathArray[0] = dbPath;
				rc = checkDBConnection(fNotesIni, driverInfo, dburl, dbPathArray, username, password);
				// A local database has nothing to check, which is no failure of the check.
				if (!driverInfo.canRemote) {
					rc = RC_NO_ERRORS;
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * Connects once with the resolved driver, jar and credentials and returns RC_NO_ERRORS only
	 * when the connection opens. When username is null, both user and password come from the
	 * stored DB password document; a given username with a null password is reported as unable to
	 * retrieve. A driver that cannot be remote is not checked at all.
	 */
	public int checkDBConnection(File fNotesIni, JDBCDriverInfo driverInfo, String dburl, String[] dbPathArray, String username, String password) {
		String dbPath = dbPathArray[0];
		int rc = RC_EXCEPTION;
		if (driverInfo.canRemote) {
			// The driver class comes from the JDBCDriverInfo entry, or from NTS_DBDRIVERCLASS in
			// notes.ini when the entry has none.
			String dbdriver= driverInfo.driver;
			if (dbdriver == null || dbdriver.isEmpty()) {
				dbdriver = getPropertyFromFile(fNotesIni, Configuration.NTS_DBDRIVERCLASS.getNotesIniName());
			}
			
			if (username == null) {
				printMessage("Retrieving username and password from Traveler database.");
				String[] usernamePassword = getPW(Configuration.NTS_DBUSER, Configuration.NTS_DBPASSWORD, PasswordType.DB);
				if (usernamePassword != null) {
					username = usernamePassword[0];
					password = usernamePassword[1];
				}
			}
			
			if (username == null || password == null) {
				printMessage("Unable to retrieve username or password.");
			} else {
				Exception ex = null;
				try
				{
					// Jar path order: the argument, then NTS_DBPATH from notes.ini, then the
					// binary directory joined with the driver's default jar path. The resolved
					// path must exist and be a regular file.
					if (dbPath == null || dbPath.isEmpty()) {
						dbPath = getPropertyFromFile(fNotesIni, Configuration.NTS_DBPATH.getNotesIniName());
					}
					
					if (dbPath == null || dbPath.isEmpty()) {
						dbPath = Configuration.NTS_DIR_TRAVELER_BINARY.getString() + "/" + driverInfo.getJarPath();
					}
					
					File dbFile = new File(dbPath);
					if (!dbFile.exists()) {
						printMessage("Unable to load JDBC driver " + dbdriver + " because path " + dbPath + " does not exist.");
						return rc;
					} else if (!dbFile.isFile()) {
						printMessage("Unable to load JDBC driver " + dbdriver + " because path " + dbPath + " does not point to a file.");
						return rc;
					}
					
					// The jar is handed to MainTaskAgent.appendJarFile before Class.forName loads
					// the driver class, and the path is made canonical so that the value written
					// back is absolute.
					updateClasspath( dbFile );
					
					dbPath = dbFile.getCanonicalPath();
					Class.forName(dbdriver);
					
					printMessage("Checking database connection to: " + dburl);
					// The username is supplied under both user and clientUser, together with the
					// password.
					Properties connProps = new Properties();
					connProps.put("clientUser", username);
					connProps.put("user", username);
					connProps.put("password", password);
					
					Connection conn = null;
					
					// DriverManager.setLoginTimeout controls the time to wait for new connection requests
		            try {
		            	// DriverManager.setLoginTimeout is a static setting in seconds, so the
		            	// 60-second limit also applies to later connection attempts in this JVM,
		            	// including the second check made during migration.
		            	DriverManager.setLoginTimeout(60);
	            		
	    		        conn = DriverManager.getConnection(dburl, connProps);
			            conn.close();
			            printMessage("Connection successful.");
			            rc = RC_NO_ERRORS;
			            // The canonical path is written back only after success; db set stores the
			            // array's value in notes.ini.
			            dbPathArray[0] = dbPath;
	            	}
		            catch (SQLInvalidAuthorizationSpecException siase) {
		            	printMessage("Username or password invalid: " + siase.getMessage());
		            } 
		            catch (SQLException e) {
		            	printMessage("Unable to connect to database: " + e.getMessage());
		            }
		              
				}
				catch (ClassNotFoundException e) {
					// Driver loading and path failures are gathered in ex and reported once below
					// with a hint about where the jar is expected.
					ex = e;
				} 
				catch (MalformedURLException e) {
					ex = e;
				}
				catch (IOException e) {
					ex = e;
				}
				if (ex != null) {
					printMessage("");
					printMessage("Unable to load JDBC driver " + dbdriver);
					printMessage("from path " + dbPath);
					printMessage("");
					printMessage("JDBC library jar file must be found in the default Traveler/lib directory ");
					printMessage("or specified by " + ARG_PATH + " on the db set command.");
					logException(ex);
				}
			}
		} else {
			printMessage("Nothing to check for JDBC URL: " + dburl);
		}
		return rc;
	}
	
	/**
	 * Handles db show, check, set, remove and migrate; each needs a word after db. set and remove
	 * write notes.ini and the DB password document, so they refuse while a server process is
	 * running.
	 */
	public int handleDB( String[] args, int indexArgsOffset, File fNotesIni) {
		String msg = null;
		int rc = RC_NO_ERRORS;
		boolean setDBURL = false;
		
		printMessage("");

		if (null != args && 5+indexArgsOffset <= args.length) {
			if (ARG_SHOW.equalsIgnoreCase(args[4+indexArgsOffset])) {
				rc = printDBStatus(fNotesIni);
			
			} else if (ARG_CHECK.equalsIgnoreCase(args[4+indexArgsOffset])) {
				rc = checkDBConnection(fNotesIni, null, null, null, null);
			
			} else if (ARG_SET.equalsIgnoreCase(args[4+indexArgsOffset])) {
		
				String dburl = null;
				String username = null;
				String password = null;
				String dbPath = null;
				File dbJar = null;
				boolean force = false;
			
				if(checkLinuxRunningProcess("server") || checkWindowsRunningProcess("nserver")) {
					msg = MsgResource.getMessage("NTS_UTIL_DOMINO_RUNNING", "travelerUtil db set");
					printMessage( msg );
					return RC_EXCEPTION;
				}
			
				printMessage("");
				
				// setDBURL becomes true only when url= is given or a URL is prompted for;
				// otherwise the URL already in notes.ini is left as it is.
				for (int i = 5 + indexArgsOffset; i < args.length; ++i) {
					if (args[i].startsWith(ARG_URL)) {
						dburl = args[i].substring(ARG_URL.length());
						setDBURL = true;
					} else if (args[i].startsWith(ARG_PATH)) {
						dbPath = args[i].substring(ARG_PATH.length());
					} else if (args[i].equalsIgnoreCase(ARG_FORCE)) {
						force = true;
					} else if (args[i].startsWith(ARG_USER)) {
						username = args[i].substring(ARG_USER.length());
					} else if (args[i].startsWith(ARG_PW)) {
						password = args[i].substring(ARG_PW.length());
					} else {
						printErrorMessage("");
						msg = MsgResource.getMessage( "NTS_UTIL_INVALID_OPTION", args[i]);
						printErrorMessage( msg );
						printUsage();
						return RC_MALFORMED_OPTION;
					}
				}
			
				printDebugMessage("dburl from command line argument is " + dburl);
			
				// Without url= the URL is taken from notes.ini, first the plain entry and then the
				// _EXT form.
				if (dburl == null) {
					dburl = getPropertyFromFile(fNotesIni, Configuration.NTS_DBCONNECTIONURL.getNotesIniName());
					if (dburl == null || dburl.isEmpty()) {
						dburl = getPropertyFromFile(fNotesIni, Configuration.NTS_DBCONNECTIONURL_EXT.getNotesIniName(), true);
					}
					printDebugMessage("dburl from " + Configuration.NTS_DBCONNECTIONURL.getNotesIniName() + " in notes.ini is " + dburl);
				}
				
				Configuration.JDBCDriverInfo driverInfo = Configuration.JDBCDriverInfo.getForUrl(dburl);
			
				printDebugMessage("driverInfo from dburl " + dburl + " is " + driverInfo);
			
				// An unknown URL or the local derby entry leads to a single prompt, after which an
				// unrecognised answer stops with RC_CANNOT_FIND_JDBC_PARAMETER.
				if (driverInfo == null || driverInfo == Configuration.JDBCDriverInfo.derby) {
					printMessage("Sample database URL for DB2:          " + Configuration.JDBCDriverInfo.db2.url);
					printMessage("Sample database URL for SQL server:   " + Configuration.JDBCDriverInfo.sql.url);
					printMessage("Sample database URL for DB2 on IBM i: " + Configuration.JDBCDriverInfo.as400.url);
					printMessage("Sample database URL for MySQL:        " + Configuration.JDBCDriverInfo.mysql.url);
					dburl = promptForValue(false, false, "Please enter database URL");
					driverInfo = Configuration.JDBCDriverInfo.getForUrl(dburl);
				
					printDebugMessage("driverInfo entered is " + driverInfo);
					setDBURL = true;
				
					if (driverInfo == null) {
						printMessage("Invalid database URL: " + dburl);
						return RC_CANNOT_FIND_JDBC_PARAMETER;
					}
				}
			
				// For the sql driver the URL must contain ;databasename= in any case, for example
				// ';databaseName=x'. With -f the message is still shown but the command goes on.
				if (Configuration.JDBCDriverInfo.sql.equals(driverInfo)) {
					if (-1 == dburl.toLowerCase(Locale.ENGLISH).indexOf(";databasename=")) {
						printMessage("URL for SQL server should contain databaseName=<database> parameter.");
						if (!force) {
							return RC_INVALID_JDBC_URL;
						}
					}
				}
			
				if (null != dbPath && !dbPath.isEmpty()) {
					dbJar = new File(dbPath);
					printDebugMessage("dbPath from command line argument is " + dbPath);
				}
			
				printDebugMessage("dbJar from dbPath is " + dbJar);
			
				// A path that is missing or not a regular file prints sample jar paths and leads
				// to a single prompt; a prompted path that is still not a file stops the command.
				if (null == dbJar || !dbJar.exists() || !dbJar.isFile()) {
					dbJar = null;
					String binaryDir = Configuration.NTS_DIR_TRAVELER_BINARY.getString();
					printMessage("Sample DB2 path:           " + binaryDir + File.separator + Configuration.JDBCDriverInfo.db2.getJarName());
					printMessage("Sample SQL server path:    " + binaryDir + File.separator + Configuration.JDBCDriverInfo.sql.getJarName());
					printMessage("Sample MySQL server path:  " + binaryDir + File.separator + Configuration.JDBCDriverInfo.mysql.getJarName());
					printMessage("Sample DB2 on IBM i path:  " + binaryDir + File.separator + Configuration.JDBCDriverInfo.as400.getJarName());
					printMessage("The JDBC library path must be specified.");
					printMessage("Invalid path: " + dbPath);
					dbPath = promptForValue(false, false, "Please enter path for JDBC jar");
					printDebugMessage("dbPath entered is " + dbPath);
					dbJar = new File(dbPath);
				}
			
				if (null == dbJar || !dbJar.isFile()) {
					printMessage("");
					printMessage("Unable to find JDBC jar.");
					return rc;
				}
			
				printMessage("Using JDBC jar: " + dbPath);
			
				if (username == null) {
					username = promptForValue(false, false, "Please enter database username");
				}
				
				// The warning applies only to URLs starting with jdbc:db2 in any case. It appears
				// when schema generation is on (NTS_AUTO_DBSCHEMA absent or true), no
				// NTS_DB2_SCHEMA is set, and a stored user exists that differs from the new one,
				// for example stored olduser and new newuser.
				if (dburl.toLowerCase(Locale.ENGLISH).startsWith("jdbc:db2")) {
					String autoSchema = getPropertyFromFile( fNotesIni, Configuration.NTS_AUTO_DBSCHEMA.getNotesIniName() );
					String currentSchema = getPropertyFromFile( fNotesIni, Configuration.NTS_DB2_SCHEMA.getNotesIniName() );
					String[] currentUsername = getPW(Configuration.NTS_DBUSER, Configuration.NTS_DBPASSWORD, PasswordType.DB);
				
					// check only for default schemaName generation configuration
					// accept otherwise
					if ( (autoSchema == null || "true".equalsIgnoreCase(autoSchema)) && 
							(currentSchema == null || currentSchema.isEmpty()) &&
							(currentUsername != null && currentUsername[0] != null && !currentUsername[0].isEmpty()) &&
							(!currentUsername[0].equals(username)) ) {
						printMessage("");
						printMessage("**WARNING** You are changing the database user name from " + currentUsername[0] + " to " + username);
						printMessage("");
						printMessage("By default the user name is the schema name used for the DB2 database.");
						printMessage("Changing the user name will generate a new empty schema and all users will re-sync their data.");
						printMessage("You can change the user name and keep the old schema name by setting NTS_DB2_SCHEMA=oldusername in the notes.ini file.");
						printMessage("");
						// Only y or yes, in any case and after trimming, continues; any other
						// answer ends the command.
						String ans = promptForValue(false, false, "Are you sure you want to proceed with a change in user name? (y/n)").trim();
						if (!("y".equalsIgnoreCase(ans) || "yes".equalsIgnoreCase(ans))) {
							printMessage("");
							printMessage("db set command terminated by user.");
							
							return rc;
						}
					}
				}
				
				// The database password is read once without echo and is not asked for a second
				// time, unlike the support and push passwords.
				if (password == null) {
					password = promptForValue(true, false, "Please enter database password");
				}
			
				String[] dbPathArray = new String[1];
				dbPathArray[0] = dbPath;
				// The connection is checked with the given values; -f then overrides the result,
				// so the settings are saved even when the check failed.
				rc = checkDBConnection(fNotesIni, driverInfo, dburl, dbPathArray, username, password);
			
				if (force) {
					rc = RC_NO_ERRORS;
				}
			
				if (rc == RC_NO_ERRORS) {
					try {
						// The URL is written only when given or prompted. The jar path is always
						// written: the canonical path after a successful check, or the path as
						// given when -f saved values that did not connect.
						if (setDBURL) {
							PropertyFileUtility.setProperty(fNotesIni, Configuration.NTS_DBCONNECTIONURL.getNotesIniName(), dburl);
						}
					
						dbPath = dbPathArray[0];
						PropertyFileUtility.setProperty(fNotesIni, Configuration.NTS_DBPATH.getNotesIniName(), dbPath);
						getTravelerDB();
					
						boolean ok = ConfigurationBackendDomino.setPW(notesSession, database, username, password, PasswordType.DB);
						if (ok) {
							printMessage("Database configuration settings have been saved.");
							printMessage("Restart the server for changes to take effect.");
							rc = RC_NO_ERRORS;
						} else {
							msg = MsgResource.getMessage("NTS_UTIL_ERROR_SAVING_DATABASE");
							printErrorMessage(msg);
							rc = RC_ACTION_FAILED;
						}
					} catch (NotesException e) {
						msg = MsgResource.getMessage("NTS_UTIL_ERROR_SAVING_DATABASE");
						printErrorMessage(msg);
						e.printStackTrace();
						logException(e);
					} catch (IOException e) {
						msg = MsgResource.getMessage("NTS_UTIL_ERROR_SAVING_DATABASE");
						printErrorMessage(msg);
						e.printStackTrace();
						logException(e);
					}
				} else {
					printMessage("Database configuration was not saved.");
				}
				
			} else if (ARG_REMOVE.equalsIgnoreCase(args[4+indexArgsOffset])) {
				if(checkLinuxRunningProcess("server") || checkWindowsRunningProcess("nserver")) {
					msg = MsgResource.getMessage("NTS_UTIL_DOMINO_RUNNING", "travelerUtil db remove");
					printMessage( msg );
					return RC_EXCEPTION;
				} else {
					printMessage("");
					
					// We support a force option where the user is not prompted
					// to confirm the remove operation
					
					boolean confirmed = false;
					
					// Any -f after remove, in any case, skips the confirmation prompt.
					for (int i = 5 + indexArgsOffset; i < args.length; ++i) {
						if (args[i].equalsIgnoreCase(ARG_FORCE)) {
							confirmed = true;
							break;
						}
					}
					
					if (!confirmed) {
						printMessage("");
						printMessage("The db remove command will remove all database configuration.");
						printMessage("After restart, this Traveler server will use the");
						printMessage("default local database for storing user information and");
						printMessage("will operate in stand alone mode.  Any existing users will");
						printMessage("register as new users and be required to perform an initial sync.");
						printMessage("");
						
						String confirm = promptForValue(false, false, "Proceed with removal of database Configuration?(Y/N)");
						// Only Y or YES, in any case, confirms; a null answer counts as no.
						confirmed = confirm != null && (confirm.equalsIgnoreCase("Y") || confirm.equalsIgnoreCase("YES"));
						printMessage("");
					} 
					
					if (confirmed) {
						// A failure to remove the credentials document does not stop the rest; the
						// connection URL in notes.ini is then set to the derby entry's URL rather
						// than being deleted.
						if (!removePasswordDocument(PasswordType.DB)) {
							printMessage("Error encountered removing database credentials.");
							printMessage("Attempting to remove remaining configuration parameters.");
							printMessage("");
						}
						try {
							PropertyFileUtility.setProperty(fNotesIni, 
									Configuration.NTS_DBCONNECTIONURL.getNotesIniName(), 
									Configuration.JDBCDriverInfo.derby.url);
							printMessage("Database configuration settings have been removed.");
							printMessage("");
							printMessage("Restart the server for changes to take effect.");					
						} catch ( Exception ex ) {
							printMessage("Error removing database configuration.");
							ex.printStackTrace();
							logException(ex);
						}
			
					} else {
						printMessage("Database settings have not been changed.");
					}
					return RC_NO_ERRORS;
				}
			
			} else if ( ARG_MIGRATE.equalsIgnoreCase(args[4+indexArgsOffset]) ) 	{
			
				// Migration copies from the configured source to a new destination. The source
				// comes only from notes.ini and the stored DB credentials, while the destination
				// comes from arguments or prompts; both connections are checked before
				// MigrateEnterpriseToEnterprise.migrate runs.
				String dburlNew = null;
				String usernameNew = null;
				String passwordNew = null;
				String dbPathNew = null;
				File dbJarNew = null;
			
				boolean check = false;
				boolean drop = false;
				boolean imported = false;
				boolean verify = false;
			
				//Save current DB connection information in order to validate parameters specified by this command
				String[] dbPathArrayNew = new String[1];
				String dbPathOld = getPropertyFromFile(fNotesIni, Configuration.NTS_DBPATH.getNotesIniName());
				String dburlOld = getPropertyFromFile(fNotesIni, Configuration.NTS_DBCONNECTIONURL.getNotesIniName());
				if (dburlOld == null || dburlOld.isEmpty()) {
					dburlOld = getPropertyFromFile(fNotesIni, Configuration.NTS_DBCONNECTIONURL_EXT.getNotesIniName(), true);
				}
				String[] dbPathArrayOld = new String[1];
				dbPathArrayOld[0] = dbPathOld;
				String usernameOld = null;
				String passwordOld = null;
		
				Configuration.JDBCDriverInfo driverInfoOld = Configuration.JDBCDriverInfo.getForUrl(dburlOld);
			
				// When getPW returns an array, both the stored user and password must be non-empty
				// or the command stops with RC_EXCEPTION.
				String[] usernamePassword = getPW(Configuration.NTS_DBUSER, Configuration.NTS_DBPASSWORD, PasswordType.DB);
		
				if (usernamePassword != null) {
					if (null == usernamePassword[0] || usernamePassword[0].isEmpty()) {
						printMessage("Existing database user was null or empty");
						return RC_EXCEPTION;
					} else {
						usernameOld = usernamePassword[0];
					}
			
					if (null == usernamePassword[1] || usernamePassword[1].isEmpty()) {
						printMessage("Existing database user password was null or empty");
						return RC_EXCEPTION;
					} else {
						passwordOld = usernamePassword[1];
					}
			
				}
			
				printDebugMessage("Original DB URL:" + dburlOld);
				printDebugMessage("Original DB Path:" + dbPathOld);
				printDebugMessage("Original DB Username:" + usernameOld);
			
				// Only a source URL matching the db2 driver entry is accepted.
				if (Configuration.JDBCDriverInfo.db2.equals(driverInfoOld)) {
			
				} else {
					printMessage("Invalid source database URL: " + dburlOld);
					printMessage("Migration only supports migrating from DB2 databases.");
					return RC_EXCEPTION;
				}
			
				printMessage("");
			
				// url=, path=, user= and pw= are prefixes, while drop, check, imported and verify
				// are whole words compared case-insensitively; any other argument stops the
				// command.
				for (int i = 5 + indexArgsOffset; i < args.length; ++i) {
					if (args[i].startsWith(ARG_URL)) {
						dburlNew = args[i].substring(ARG_URL.length());
						setDBURL = true;
					} else if (args[i].startsWith(ARG_PATH)) {
						dbPathNew = args[i].substring(ARG_PATH.length());
					} else if (args[i].startsWith(ARG_USER)) {
						usernameNew = args[i].substring(ARG_USER.length());
					} else if (args[i].startsWith(ARG_PW)) {
						passwordNew = args[i].substring(ARG_PW.length());
					}
			
					//The drop, check, imported, and verify parameters do not have equal signs.
					else if (args[i].equalsIgnoreCase(ARG_DROP)) {
						drop = true;
					} else if (args[i].equalsIgnoreCase(ARG_CHECK)) {
						check = true;
					} else if (args[i].equalsIgnoreCase(ARG_IMPORTED)) {
						imported = true;
					} else if (args[i].equalsIgnoreCase(ARG_VERIFY)) {
						verify = true;
					} else {
						printErrorMessage("");
						msg = MsgResource.getMessage( "NTS_UTIL_INVALID_OPTION", args[i]);
						printErrorMessage( msg );
						printUsage();
						return RC_MALFORMED_OPTION;
					}
				}
			
				// Disallowed flag combinations stop the command before any prompt or connection is
				// made.
				if (!verifyMigrationParameters(drop, check, imported, verify)) {
					return RC_MALFORMED_OPTION;
				}
			
				// A url= value that matches no driver leaves driverInfoNew null; the prompt below
				// runs only when no url= was given, so such a value ends in the final else with
				// RC_CANNOT_FIND_JDBC_PARAMETER.
				Configuration.JDBCDriverInfo driverInfoNew = Configuration.JDBCDriverInfo.getForUrl(dburlNew);
			
				if (dburlNew == null) {
					printMessage("Sample database URL for DB2:          " + Configuration.JDBCDriverInfo.db2.url);
					printMessage("Sample database URL for SQL server:   " + Configuration.JDBCDriverInfo.sql.url);
					printMessage("Sample database URL for DB2 on IBM i: " + Configuration.JDBCDriverInfo.as400.url);
					printMessage("Sample database URL for MySQL:        " + Configuration.JDBCDriverInfo.mysql.url);
			
					if (dburlNew == null || driverInfoNew == null) {
						dburlNew = promptForValue(false, false, "Please enter database URL");
						driverInfoNew = Configuration.JDBCDriverInfo.getForUrl(dburlNew);
				
						if (dburlNew == null || driverInfoNew == null) {
							printMessage("Invalid database URL: " + dburlNew);
							return RC_CANNOT_FIND_JDBC_PARAMETER;
						} else {
							setDBURL = true;
						}
					}	
				}
			
				printDebugMessage("driverInfo from dburl " + dburlNew + " is " + driverInfoNew);
			
				// Only a destination URL matching the mysql driver entry is accepted.
				if (driverInfoNew != null && driverInfoNew != Configuration.JDBCDriverInfo.derby) {
					if (Configuration.JDBCDriverInfo.mysql.equals(driverInfoNew)) {
			
					} else {
						printMessage("Invalid destination database URL: " + dburlNew);
						printMessage("Migration only supports migrating to MySQL databases.");
						return RC_EXCEPTION;
					}
			
					if (Configuration.JDBCDriverInfo.sql.equals(driverInfoNew)) {
						if (-1 == dburlNew.toLowerCase(Locale.ENGLISH).indexOf(";databasename=")) {
							printMessage("URL for SQL server should contain databaseName=<database> parameter.");
							return RC_INVALID_JDBC_URL;
						}
					}
			
					// Source and destination are compared ignoring case, so two URLs that differ
					// only in letter case count as the same database.
					if (dburlNew.equalsIgnoreCase(dburlOld)) {
						printMessage("Invalid database URL: " + dburlNew + ". The migration destination database must be different than the source database.");
						return RC_INVALID_JDBC_URL;
					}
			
					// Unlike db set, migration has no default jar location: the path must be given
					// or entered, and it must name a regular file.
					if (dbPathNew == null || dbPathNew.isEmpty()) {
						dbPathNew = promptForValue(false, false, "Please enter the path for the JDBC driver being used for migration.");
						if (dbPathNew == null || dbPathNew.isEmpty()) {
							printMessage("Path for the JDBC driver is null or empty");
							return RC_FILE_DOES_NOT_EXIST;
						}
					}
			
					dbJarNew = new File(dbPathNew);
			
					if (null == dbJarNew || !dbJarNew.isFile()) {
						printMessage("JDBC driver path " + dbPathNew + " is not a file");
						return RC_FILE_DOES_NOT_EXIST;
					} else {
						dbPathArrayNew[0] = dbPathNew;
					}
			
					printDebugMessage("Migrating using JDBC jar: " + dbPathNew);
			
					if (usernameNew == null) {
						usernameNew = promptForValue(false, false, "Please enter the username to use for migration.");
						if (usernameNew == null || usernameNew.isEmpty()) {
							printMessage("Username entered is null or empty");
							return RC_EXCEPTION;
						}
					}
			
					// The same schema-change warning as in db set, applied to the destination
					// user.
					if (dburlNew.toLowerCase(Locale.ENGLISH).startsWith("jdbc:db2")) {
						String autoSchema = getPropertyFromFile( fNotesIni, Configuration.NTS_AUTO_DBSCHEMA.getNotesIniName() );
						String currentSchema = getPropertyFromFile( fNotesIni, Configuration.NTS_DB2_SCHEMA.getNotesIniName() );
						String[] currentUsername = getPW(Configuration.NTS_DBUSER, Configuration.NTS_DBPASSWORD, PasswordType.DB);
				
						// check only for default schemaName generation configuration
						// accept otherwise
						if ( (autoSchema == null || "true".equalsIgnoreCase(autoSchema)) && 
								(currentSchema == null || currentSchema.isEmpty()) &&
								(currentUsername != null && currentUsername[0] != null && !currentUsername[0].isEmpty()) &&
								(!currentUsername[0].equals(usernameNew)) ) {
							printMessage("");
							printMessage("**WARNING** You are changing the database user name from " + currentUsername[0] + " to " + usernameNew);
							printMessage("");
							printMessage("By default the user name is the schema name used for the DB2 database.");
							printMessage("Changing the user name will generate a new empty schema and all users will re-sync their data.");
							printMessage("You can change the user name and keep the old schema name by setting NTS_DB2_SCHEMA=oldusername in the notes.ini file.");
							printMessage("");
							String ans = promptForValue(false, false, "Are you sure you want to proceed with a change in user name? (y/n)").trim();
							if (!("y".equalsIgnoreCase(ans) || "yes".equalsIgnoreCase(ans))) {
								printMessage("");
								printMessage("db migrate command terminated by user.");
								
								return rc;
							}
						}
					}
				
					// The password is read once without echo, and an empty answer stops the
					// command.
					if (passwordNew == null) {
						passwordNew = promptForValue(true, false, "Please enter the database user's password");
						if (passwordNew == null || passwordNew.isEmpty()) {
							printMessage("Password entered is null or empty");
							return RC_EXCEPTION;
						}
					}
					
					//Make sure we can connect to the existing database and the new database
					if (checkDBConnection(fNotesIni, driverInfoOld, dburlOld, dbPathArrayOld, usernameOld, passwordOld) != RC_NO_ERRORS) {
						return rc;
					}
			
					if (checkDBConnection(fNotesIni, driverInfoNew, dburlNew, dbPathArrayNew, usernameNew, passwordNew) != RC_NO_ERRORS) {
						return rc;
					}
			
					//We should be able to safely migrate the data between the databases.
					if (MigrateEnterpriseToEnterprise.migrate(driverInfoOld, driverInfoNew, dburlOld, dburlNew, usernameOld, usernameNew, passwordOld, passwordNew, drop, check, imported, verify)) {
				
						rc = RC_NO_ERRORS;
				
						if (check) {
				
						} else {
							printMessage("Migration Passed");
						}
					} else {
						if (check) {
				
						} else {
							printMessage("Migration Failed");
						}
					}
			
				} else {
					printMessage("Invalid database URL: " + dburlNew);
					return RC_CANNOT_FIND_JDBC_PARAMETER;
				}
			}
			
			else {
				printErrorMessage("");
				msg = MsgResource.getMessage("NTS_UTIL_INVALID_OPTION", args[4+indexArgsOffset]);
				printErrorMessage(msg);
				printUsage();
				rc = RC_MALFORMED_OPTION;
			}
		} else {
			printErrorMessage("");
			msg = MsgResource.getMessage("NTS_UTIL_NOT_ENOUGH_ARGUMENTS");
			printErrorMessage(msg);
			printUsage();
			rc = RC_NOT_ENOUGH_ARGS;
		}
		
		return rc;
	}
	
	/**
	 * Rejects drop with imported or verify, check with verify, and verify with any other flag,
	 * checked in that order. For example 'drop verify' is caught by the first test, and 'verify
	 * imported' reaches only the third. Errors are written through XLog when SEVERE is loggable
	 * and are not printed, so the caller returns RC_MALFORMED_OPTION silently.
	 */
	private boolean verifyMigrationParameters(boolean isDrop, boolean isCheck, boolean isImported, boolean isVerify) {
		if (isDrop && (isImported || isVerify)) {
			if ( XLog.isLoggable(XLog.SEVERE) ) {
                 XLog.zIMPLerror("com.pelrara.sync.util", "OfflineUtilities", "verifyMigrationParameters", 1966, 0,
                		 "The drop parameter cannot be used with either the imported or verify parameters.");
			}
				return false;
		} else if (isCheck && isVerify) {
			if ( XLog.isLoggable(XLog.SEVERE) ) {
                 XLog.zIMPLerror("com.pelrara.sync.util", "OfflineUtilities", "verifyMigrationParameters", 1972, 0,
                		 "The check parameter cannot be used with the verify parameter.");
			}
				return false;
		} else if (isVerify && (isCheck || isImported || isDrop)) {
			if ( XLog.isLoggable(XLog.SEVERE) ) {
                 XLog.zIMPLerror("com.pelrara.sync.util", "OfflineUtilities", "verifyMigrationParameters", 1978, 0,
                		 "The verify parameter cannot be used with the drop, check, or imported parameters.");
			}
				return false;
		}
		
		return true;
	}
	
	
	/**
	 * Opens the file as a JKS store with the given password and returns RC_NO_ERRORS when it
	 * loads. KeyStore.load reports a wrong password as an IOException, hence the wording of that
	 * message, and a null password loads the store without checking its integrity. With showCerts
	 * each alias is listed, with subject, issuer and validity dates for X.509 certificates.
	 */
	private int checkSSLStore(String storeFilename, String storePassword, boolean showCerts) {
		int rc = RC_EXCEPTION;
		KeyStore store = null;
		
		FileInputStream fis = null;
		printMessage("");
		
		try {
			fis = new FileInputStream( storeFilename );
			store = KeyStore.getInstance("jks");
			store.load(fis, null == storePassword ? null : storePassword.toCharArray() );
			printMessage("Successfully accessed SSL certificate store file " + storeFilename);
		
			if (showCerts) {
				printMessage("Key store size = " + store.size() );
				for( Enumeration<String> aliases=store.aliases(); aliases.hasMoreElements(); ) {
					String alias = aliases.nextElement();
					Certificate cert = store.getCertificate( alias );
					PublicKey key = cert.getPublicKey();
					printMessage("");
					printMessage( alias + ": type=" + cert.getType() +  ", algorithm=" + key.getAlgorithm() + ", format=" +  key.getAlgorithm()  );
				
					if( cert instanceof X509Certificate ) {
						X509Certificate x509cert = (X509Certificate)cert;
						printMessage("   Subject:   " + x509cert.getSubjectDN().toString() );
						printMessage("   Issuer:    " + x509cert.getIssuerDN().toString() );
						printMessage("   From:      " + x509cert.getNotBefore().toString() );
						printMessage("   To:        " + x509cert.getNotAfter().toString() );
						printMessage("   Algorithm: " + x509cert.getSigAlgName() );
					}
				}
			}
			rc = RC_NO_ERRORS;
		} catch( IOException ioe ) {
			printMessage("SSL password incorrect or unable to load certificate store file " + storeFilename);
			logException(ioe);
		} catch( GeneralSecurityException gse ) {
			printMessage("Password incorrect for SSL certificate store file " + storeFilename);
			logException(gse);
		} finally {
			if( null != fis ) {
				try {
					fis.close();
				} catch (IOException e) {
					logException(e);
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * When keypass is null, both passwords are read from the SSL password document, replacing any
	 * trustpass that was passed. The key store decides the base result. A trust store is checked
	 * only when its password is non-empty, and its failure replaces a key store success, for
	 * example key store RC_NO_ERRORS and trust store RC_EXCEPTION gives RC_EXCEPTION. A trust
	 * password without a trust store path only prints a message.
	 */
	public int checkSSLCerts(String keystore, String keypass, String truststore, String trustpass, boolean showCerts) {
		int rc = RC_EXCEPTION;
		
		printMessage("");
		
		if (keypass == null) {
			printMessage("Retrieving SSL key store password from Traveler database.");
			
			String[] sslPwds = getPW(Configuration.NTS_SSL_KEYSTORE_PASSWORD, Configuration.NTS_SSL_TRUSTSTORE_PASSWORD, PasswordType.SSL);
			if (sslPwds != null) {
				keypass = sslPwds[0];
				trustpass = sslPwds[1];
			}
		}
		
		if (keypass == null) {
			printMessage("Unable to retrieve SSL key store password.");
			
		} else if (keystore == null || keystore.isEmpty()) {
			printMessage("SSL key store file is not configured.");
			
		} else {		
			rc = checkSSLStore(keystore, keypass, showCerts);
		}
			
		if (trustpass != null && !trustpass.isEmpty()) {
			
			if (truststore == null || truststore.isEmpty()) {
				printMessage("SSL trust store password was specified but trust store file was not.");
			
			} else {
				int trustRC = checkSSLStore(truststore, trustpass, showCerts);
				if (trustRC != RC_NO_ERRORS) {
					rc = trustRC;
				}
			}
		}
		
		return rc;
	}
	
	
	/**
	 * Handles ssl show, check, set and remove. The store paths live in notes.ini, while both
	 * passwords are stored together in the SSL password document, with the key store password in
	 * the first slot and the trust store password in the second.
	 */
	public int handleSSL(String[] args, int indexArgsOffset, File fNotesIni) {
		String msg = null;
		int rc = RC_NO_ERRORS;
		
		printMessage("");
		
		if( null != args && 5+indexArgsOffset <= args.length ) {
			if(ARG_SHOW.equalsIgnoreCase(args[4+indexArgsOffset])) {
				rc = printSSLStatus( fNotesIni );
			
			} else if (ARG_CHECK.equalsIgnoreCase(args[4+indexArgsOffset])) {
				// check uses the paths from notes.ini and the stored passwords, without printing
				// certificates.
				String keystore = getPropertyFromFile( fNotesIni, Configuration.NTS_SSL_KEYSTORE.getNotesIniName() );
				String truststore = getPropertyFromFile( fNotesIni, Configuration.NTS_SSL_TRUSTSTORE.getNotesIniName() );
				rc = checkSSLCerts(keystore, null, truststore, null, false);
			
			} else if ( ARG_SET.equalsIgnoreCase(args[4+indexArgsOffset] ) ) {
				if(checkLinuxRunningProcess("server") || checkWindowsRunningProcess("nserver")) {
					msg = MsgResource.getMessage("NTS_UTIL_DOMINO_RUNNING", "travelerUtil SSL set");
					printMessage( msg );
					return RC_EXCEPTION;
				}
				
				rc = RC_EXCEPTION;
				getTravelerDB();
				printMessage("");
				
				String keystore = getPropertyFromFile( fNotesIni, Configuration.NTS_SSL_KEYSTORE.getNotesIniName() );
				String truststore = getPropertyFromFile( fNotesIni, Configuration.NTS_SSL_TRUSTSTORE.getNotesIniName() );
				// An empty string means not given, so 'key=' with nothing after it also leads to a
				// prompt.
				String keypass = "";
				String trustpass = "";
				boolean force = false;
				
				for(int i = 5 + indexArgsOffset; i < args.length; ++i ) {
					if ( args[i].equalsIgnoreCase(ARG_FORCE) ) {
						force = true;
					} else if ( args[i].startsWith(ARG_KEYPW) ) {
						keypass = args[i].substring(ARG_KEYPW.length());
					} else if ( args[i].startsWith(ARG_TRUSTPW) ) {
						trustpass = args[i].substring(ARG_TRUSTPW.length());
					} else if ( args[i].startsWith(ARG_KEYSTORE) ) {
						keystore = args[i].substring(ARG_KEYSTORE.length());
					} else if ( args[i].startsWith(ARG_TRUSTSTORE) ) {
						truststore = args[i].substring(ARG_TRUSTSTORE.length());
					} else {
						printErrorMessage("");
						msg = MsgResource.getMessage( "NTS_UTIL_INVALID_OPTION", args[i]);
						printErrorMessage( msg );
						printUsage();
						return RC_MALFORMED_OPTION;
					}
				}
				
				boolean isBoth = false;
				// The key store path comes from notes.ini unless keystore= overrides it, and is
				// prompted for when both are empty.
				if( null == keystore || keystore.isEmpty() ) {
					keystore = promptForValue(false, false, "Please enter the fully qualified name for the key store file");
				}
				if( null != keystore && !keystore.isEmpty() && keypass.isEmpty() ) {
					keypass = promptForValue(true, false, "Please enter SSL key store password");
				}
				// isBoth: a trust store is given (on the command line or in notes.ini); then its
				// path is written to notes.ini too.
				if( null != truststore && !truststore.isEmpty() ) {
					isBoth = true;
					if( trustpass.isEmpty() ) {
						trustpass = promptForValue(true, false, "Please enter SSL trust store password");
					}
				}
				
				// Both stores are validated with the passwords that will be saved; -f overrides a
				// failed validation.
				rc = checkSSLCerts(keystore, keypass, truststore, trustpass, false);
				
				if (force) {
					rc = RC_NO_ERRORS;
				}
				
				if(rc == RC_NO_ERRORS) {
					boolean ok = false;
					try {
						getTravelerDB();
						// Key store and trust store passwords go into the user and password slots
						// of the SSL document, matching the order checkSSLCerts reads them back
						// in.
						ok = ConfigurationBackendDomino.setPW(notesSession, database, keypass, trustpass, PasswordType.SSL);
						if( ok ) {
							try {
								// notes.ini receives the SSL switch set to true and the key store
								// path, plus the trust store path only when one is known.
								PropertyFileUtility.setProperty(fNotesIni, Configuration.NTS_SSL.getNotesIniName(), Boolean.TRUE.toString());
								PropertyFileUtility.setProperty(fNotesIni, Configuration.NTS_SSL_KEYSTORE.getNotesIniName(), keystore);
								if( isBoth ) {
									PropertyFileUtility.setProperty(fNotesIni, Configuration.NTS_SSL_TRUSTSTORE.getNotesIniName(), truststore);
									printMessage("SSL key and trust store passwords have been saved.");
								} else {
									printMessage("SSL key store password has been saved.");
								}
							} catch (IOException e) {
								msg = MsgResource.getMessage("NTS_UTIL_ERROR_SAVING_SSL");
								printErrorMessage(msg);
								e.printStackTrace();
								logException(e);
							}
							rc = RC_NO_ERRORS;
						} else {
							rc = RC_ACTION_FAILED;
						}
					} catch (NotesException e) {
						logException(e);
					}
					
					if( !ok ){
						if( isBoth ) {
							printMessage("Unable to save SSL key and trust store passwords.");
						} else {
							printMessage("Unable to save SSL key store passwords.");
						}
					}
				} else if( isBoth ) {
					printMessage("SSL key and trust store passwords were not saved.");
				} else {
					printMessage("SSL key store password was not saved.");
				}
			
			} else if (ARG_REMOVE.equalsIgnoreCase(args[4+indexArgsOffset])) {
				// remove deletes the SSL password document and the three SSL entries in notes.ini,
				// and returns RC_NO_ERRORS whatever the outcome.
				if(checkLinuxRunningProcess("server") || checkWindowsRunningProcess("nserver")) {
					msg = MsgResource.getMessage("NTS_UTIL_DOMINO_RUNNING", "travelerUtil SSL remove");
					printMessage( msg );
					return RC_EXCEPTION;
				} else {
					printMessage("");
					if ( removePasswordDocument( PasswordType.SSL ) ) {
						printMessage("SSL credentials have been removed.");
					} else {
						printMessage("SSL credentials have not been removed.");
					}
					try {
						PropertyFileUtility.removeProperty(fNotesIni, Configuration.NTS_SSL.getNotesIniName());
						PropertyFileUtility.removeProperty(fNotesIni, Configuration.NTS_SSL_KEYSTORE.getNotesIniName());
						PropertyFileUtility.removeProperty(fNotesIni, Configuration.NTS_SSL_TRUSTSTORE.getNotesIniName());
					} catch (IOException e) {
						msg = MsgResource.getMessage("NTS_UTIL_ERROR_SAVING_SSL");
						printErrorMessage(msg);
						e.printStackTrace();
						logException(e);
					}
					rc = RC_NO_ERRORS;
				}
			} else {
				printErrorMessage("");
				msg = MsgResource.getMessage("NTS_UTIL_INVALID_OPTION", args[4+indexArgsOffset]);
				printErrorMessage(msg);
				printUsage();
				rc = RC_MALFORMED_OPTION;
			}
		} else {
			printErrorMessage("");
			msg = MsgResource.getMessage("NTS_UTIL_NOT_ENOUGH_ARGUMENTS");
			printErrorMessage(msg);
			printUsage();
			rc = RC_NOT_ENOUGH_ARGS;
		}
		return rc;
	}
	
	/**
	 * Uploads one file and returns the remote name, or null on any failure, which handlePMR counts
	 * as a failed upload. The steps are connect, check for a positive reply, log in, choose binary
	 * type and passive mode, change to the target directory and store the file.
	 */
	private String uploadFile(String pmrNumber, File fSrc, String server, String userName, String password, String path) {
		FTPClient ftp = new FTPClient();
		boolean bLoggedIn = false;
		BufferedInputStream bis = null;
		
		try {
			printMessage("");
			printMessage("Uploading " + fSrc + " with size " + fSrc.length() + " bytes to " + server + "..." );
			
			ftp.connect( server );
			int reply = ftp.getReplyCode();
			if( !FTPReply.isPositiveCompletion(reply) ) {
				printErrorMessage("The upload of " + fSrc + " to " + server + " failed because the connection was refused.");
				return null;
			}
			
			if( !ftp.login(userName, password) ) {
				printErrorMessage("The upload of " + fSrc + " to " + server + " failed because the login as " + userName + " was refused." );
				return null;
			}
			bLoggedIn = true;
			
			// Binary type prevents line-ending conversion of archives; passive mode is chosen
			// after connect because Commons Net resets the data connection mode when it connects.
			ftp.setFileType( FTP.BINARY_FILE_TYPE );
			ftp.enterLocalPassiveMode();
			ftp.changeWorkingDirectory( path );
			// Commas in the support number become dots, then an underscore and the local base name
			// follow; for example number 12345,000,000 and file /logs/a.zip give
			// 12345.000.000_a.zip.
			String remoteFileName = pmrNumber.replaceAll(",", ".") + "_" + fSrc.getName();
			
			bis = new BufferedInputStream( new FileInputStream( fSrc ) );
			// A false result from storeFile means the server did not store the file.
			if( !ftp.storeFile(remoteFileName, bis) ) {
				printErrorMessage("The upload of " + fSrc + " to " + server + " failed because the file could not be stored.");
				return null;
			}
			
			printMessage( "The upload of " + fSrc + " to " + server + " was completed successfully and stored as file " + remoteFileName + " for support case " + pmrNumber + "." );
			return remoteFileName;
			
		} catch(FTPConnectionClosedException fcce ) {
			printErrorMessage( "The upload of " + fSrc + " to " + server + " failed because the connection was closed.");
			logException( fcce );
			return null;
		} catch( Exception e ) {
			printErrorMessage( "The upload of " + fSrc + " to " + server + " failed.");
			e.printStackTrace();
			logException( e );
			return null;
		} finally {
			// Clean-up runs for every outcome: the stream is closed, logout is sent only after a
			// successful login, and the connection is closed when still open; errors here are
			// ignored.
			if( null != bis ) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
			if( bLoggedIn ) {
				try {
					ftp.logout();
				} catch (Exception e) {
				}
			}
			if( ftp.isConnected() ) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * Plain notes.ini lookup; see the overload below.
	 */
	private String getPropertyFromFile( File file, String key ){
		return getPropertyFromFile( file, key, false );
	}
	
	/**
	 * ext chooses getNotesINIPropertyEXT, which callers use for the _EXT form of the connection
	 * URL. Read failures are logged and become null, which callers treat the same as an absent
	 * key.
	 */
	private String getPropertyFromFile( File file, String key, boolean ext ){
		try {
			if( ext ){
				return PropertyFileUtility.getNotesINIPropertyEXT( file, key );
			} else {
				return PropertyFileUtility.getNotesINIProperty( file, key );
			}
		} catch (IOException e ) {
			logException( e );
			return null;
		}
	}
	
	/**
	 * Reads from System.console, so an interactive terminal is needed. The prompt is always
	 * logged, but only plain answers are logged; password answers never reach the log. With
	 * isVerifyPassword the password is asked for twice and the loop repeats, printing a mismatch
	 * message, until both entries are equal.
	 */
	private String promptForValue(boolean isPassword, boolean isVerifyPassword, String prompt) {
		String msg = null;
		
		Console cons = System.console();
		logMessage("Prompt: " + prompt);
		if (isPassword) {
			while (true) {
				char[] passwd = cons.readPassword("%s: ", prompt);
				if (!isVerifyPassword) {
					return new String(passwd);
				} else {
					char[] passwd2 = cons.readPassword("%s: ", "Verify password");
					if (Arrays.equals(passwd, passwd2)) {
						return new String(passwd);
					}
					msg = MsgResource.getMessage("NTS_UTIL_PASSWORDS_NOT_MATCH");
					printMessage(msg);
				}
			}
		} else {
			String response = cons.readLine("%s: ", prompt);
			logMessage("Response: " + response);
			return response;
		}
	}
	
	/**
	 * Keeps the fetched document in the document field so that execute recycles it, and returns
	 * the user and password pair from ConfigurationBackendDomino. On a NotesException it returns
	 * null and names one notes.ini key, or both when a user key was given.
	 */
	private String[] getPW(Configuration configUser, Configuration configPassword, PasswordType passwordType) {
		String msg = null;
		
		this.document = getPasswordDocument(passwordType);
		try {
			return ConfigurationBackendDomino.getPasswordCredentials(passwordType, document);
		} catch (NotesException e) {
			if( null == configUser ) {
				msg = MsgResource.getMessage("NTS_UTIL_UNABLE_TO_RETRIEVE", configPassword.getNotesIniName());
				printMessage(msg);
			} else {
				msg = MsgResource.getMessage("NTS_UTIL_UNABLE_TO_RETRIEVE_TWO", configUser.getNotesIniName(),
						configPassword.getNotesIniName());
				printMessage(msg);
			}
			logException(e);
			return null;
		}
	}
	
	/**
	 * Opens the database on the local server, naming the server as an empty string, and caches it.
	 * When that fails, an existing file is reported as present but not openable, and a missing
	 * file is created from the template in the data map directory, after which the title and
	 * access control list are set.
	 */
	private Database getTravelerDB() {
		String fn = "LotusTraveler.nsf";
		if (this.database == null) {
			try {
				this.database = this.notesSession.getDatabase("", fn, false);
				if ( null == this.database ) {		// database could not be opened
					File fDatabase =  new File( Configuration.NTS_DIR_DOMINO_DATA.getString(), fn );
					if (fDatabase.exists()) {
						printMessage("Database '" + fn + "' which is file " + fDatabase + " exists but cannot be opened.  "
								+ "Most likely, Domino is running and needs to be quit before running this operation.");
					} else {
						printMessage("Database '" + fn + "' which is file " + fDatabase + " was not found.  Attempting to create the database from the template.");
						String fn2 = "LotusTraveler.ntf";
						String templatePath = Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString()+"/"+fn2;
						Database template = this.notesSession.getDatabase("", templatePath, false); 
						if (null == template) {
							
							File fTemplate =  new File( Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString(), fn2 );
							if (fTemplate.exists()) {
								printMessage("Template '" + templatePath + "' which is file " + fTemplate + " exists but cannot be opened.  "
										+ "Most likely, Domino is running and needs to be quit before running this operation.");
							} else {
								printMessage("Template '" + templatePath + "' which is file " + fTemplate + " was not found.");
							}
						} else {
							// createFromTemplate is given a null server, the database file name,
							// and true as its third argument.
							database =  template.createFromTemplate(null, fn, true);
							
							if (database != null) {
								printMessage("Created '" + database + "'.");
								database.setTitle("Traveler");
								ACL acl = null;
								ACLEntry aclEntry = null;
								
								// The server's own name gets Manager with delete rights and the
								// [Administrator] role even when an entry already exists. The two
								// domain groups are created as Manager entries with that role only
								// when missing, and existing entries are left untouched. -Default-
								// is lowered to No Access when present, and Anonymous is created
								// with No Access and no replication. acl.save runs after each
								// change.
								if ((acl = database.getACL()) != null) {
									
									//set Traveler server access 
									String fullServerUserName = notesSession.getUserName();
									
									aclEntry = acl.getEntry(fullServerUserName);
									if (aclEntry == null) {
										aclEntry = acl.createACLEntry(fullServerUserName, ACL.LEVEL_MANAGER);
										aclEntry.setServer(true);
									}
									aclEntry.setCanDeleteDocuments( true );
									aclEntry.enableRole("[Administrator]");
									acl.save();
									// Each ACL entry is recycled after use to free its native
									// Domino handle before the variable is reused.
									aclEntry.recycle();
									
									//set LocalDomainServers access
									aclEntry = acl.getEntry("LocalDomainServers");
									if (aclEntry == null) {
										
										aclEntry = acl.createACLEntry("LocalDomainServers", ACL.LEVEL_MANAGER);
										aclEntry.setServer(true);
										aclEntry.setGroup(true);
										aclEntry.setCanDeleteDocuments( true );
										aclEntry.enableRole("[Administrator]");
										acl.save();
									}
									aclEntry.recycle();
									
									//set LocalDomainAdmins access
									aclEntry = acl.getEntry("LocalDomainAdmins");
									if (aclEntry == null) {
										aclEntry = acl.createACLEntry("LocalDomainAdmins", ACL.LEVEL_MANAGER);
										aclEntry.setPerson(true);
										aclEntry.setGroup(true);
										aclEntry.setCanDeleteDocuments( false );
										aclEntry.enableRole("[Administrator]");
										acl.save();
									}
									aclEntry.recycle();
									
									//set the Default access to No Access
									aclEntry = acl.getEntry("-Default-");
									// -Default- is only adjusted, never created, and is saved only
									// when its level actually changes.
									if (aclEntry != null) {
										if (aclEntry.getLevel() != ACL.LEVEL_NOACCESS) {
											aclEntry.setLevel(ACL.LEVEL_NOACCESS);
											acl.save();
										}
										aclEntry.recycle();
									}
				
									//set Anonymous access
									aclEntry = acl.getEntry("Anonymous");
									if (aclEntry == null) {
										aclEntry = acl.createACLEntry("Anonymous", ACL.LEVEL_NOACCESS);
										aclEntry.setCanReplicateOrCopyDocuments(false);
										acl.save();
									}
									aclEntry.recycle();
									
									acl.recycle();
									
								} else {
									printMessage("Unable to set retrieve ACL for database.");
								}
								
							} else {
								printMessage("Unable to create '" + fn + "' from the template.");
							}
						}
					}
				}
			} catch (NotesException e) {
				printMessage("Unable to access database '" + fn + "'" );
				logException ( e );
			}
		}
		return this.database;
	}
	
	/**
	 * Returns null when the database cannot be opened or the lookup throws.
	 */
	private Document getPasswordDocument(PasswordType passwordType) {
		try {
			getTravelerDB();
			if (this.database == null) {
				return null;
			}
			return ConfigurationBackendDomino.findPasswordDocument(this.database,  passwordType);
		} catch (NotesException e) {
			printMessage("Unable to retrieve password credentials document from database.");
			logException(e);
			return null;
		} 
	}
	
	/**
	 * True only when a document was found and removed; when no document exists nothing is done and
	 * the result is false.
	 */
	private boolean removePasswordDocument(PasswordType passwordType) {
		Document doc = getPasswordDocument( passwordType );
		boolean rc = false;
		if (doc != null) {
			try {
				// The true argument asks Domino to delete the document even if it was modified
				// elsewhere.
				doc.remove( true );
				doc.recycle();
				rc = true;
			} catch (NotesException ne) {
				printMessage("Unable to remove password credentials document from database.");
				logException(ne);
			}
		}
		return rc;
	}
	
	/**
	 * Opens the jar, hands it to MainTaskAgent.appendJarFile and closes it again. Errors are
	 * printed and logged but not rethrown, so a bad jar shows up later as the driver class failing
	 * to load.
	 */
	private void updateClasspath( File f ) {
		try {
			JarFile jf = new JarFile( f.getPath() );
			MainTaskAgent.appendJarFile( jf );
			jf.close();
		} catch( Exception e ) {
			printMessage("Error loading library " + f );
			logException( e );
		}
	}
	
	/**
	 * Reminder printer for long commands. Counting once per one-second sleep, the first message
	 * appears after about 30 seconds and then about every 30 seconds until shutdown sets bDone. An
	 * interrupted sleep also ends the loop.
	 */
	protected class StatusThread extends Thread {
		private final String message;
		private boolean bDone = false;
		
		public StatusThread( String _message ) {
			message = _message;
		}
		
		@Override
		public void run() {
			try {
				int count = 0;
				while( !bDone ) {
					if( count >= 30 ) {
						printStatusMessage( message );
						count = 1;
					} else {
						++count;
					}
					try {
						sleep( 1000 );
					} catch( Exception e ) {
						shutdown();
					}
				}
			} catch( Exception e ) {
				
			}
		}
		
		/**
		 * Only sets the flag; the thread notices it after its current sleep of at most one second.
		 */
		public void shutdown() {
			bDone = true;
		}
	}
	
	/**
	 * Prints only in debug mode, through printMessage, so it follows the same stream and logging
	 * rules.
	 */
	public void printDebugMessage( String msg ) {
		if( isDebug ) {
			printMessage( msg );
		}
	}
	
	/**
	 * Without pout, the message goes to System.out and is also appended to the log file; with pout
	 * it goes only to that stream.
	 */
	public void printMessage( String msg ) {
		if( pout == null ) {
			System.out.println( msg );
			logMessage( msg );
		} else {
			pout.println( msg );
		}
	}
	
	/**
	 * Always writes to System.out and is never logged, even when pout is set.
	 */
	public void printStatusMessage( String msg ){
		System.out.println( msg );
	}
	
	/**
	 * Same routing as printMessage; errors go to standard output, not standard error.
	 */
	public void printErrorMessage( String errMsg ) {
		if( pout == null ) {
			System.out.println( errMsg );
			logMessage( errMsg );
		} else {
			pout.println( errMsg );		
		}
	}
	
	/**
	 * Static so it can be called before an instance exists. Each call opens the log file in append
	 * mode, writes a bracketed Date.toString timestamp, the message and a line separator in UTF-8,
	 * and closes it. Nothing happens while logDir is empty, and write errors are ignored.
	 */
	public static void logMessage( String msg ) {
		BufferedOutputStream bos = null;
		try {
			if( !logDir.isEmpty() ) {
				bos = new BufferedOutputStream( 
						new FileOutputStream( new File( logDir, logFile ), true ) );
				
				bos.write("[".getBytes("UTF-8"));
				bos.write(new Date( System.currentTimeMillis() ).toString().getBytes("UTF-8"));
				bos.write("] ".getBytes("UTF-8"));
				bos.write(msg.getBytes("UTF-8"));
				bos.write(System.getProperty("line.separator").getBytes("UTF-8"));
			}
		} catch(IOException e ) {
			// ignore if cannot log
		} finally {
			if( null != bos) {
				try {
					bos.close();
				} catch( IOException e ) {}
			}
		}
	}
	
	/**
	 * Nothing is written when pout is set. Otherwise a timestamp line and the stack trace are
	 * appended to the same file that logMessage uses.
	 */
	public void logException( Throwable thrown ) {
		BufferedOutputStream bos = null;
		if ( this.pout != null )
			return;
		
		try{
			if( !logDir.isEmpty() ) {
				bos = new BufferedOutputStream( 
						new FileOutputStream( new File( logDir, logFile ), true ) );
				bos.write("[".getBytes("UTF-8"));
				bos.write(new Date( System.currentTimeMillis() ).toString().getBytes("UTF-8"));
				bos.write("]".getBytes("UTF-8"));
				bos.write(System.getProperty("line.separator").getBytes("UTF-8"));
				
			    PrintWriter pw = new PrintWriter( bos );
				thrown.printStackTrace( pw );
			    pw.close();
				
				bos.write(System.getProperty("line.separator").getBytes("UTF-8"));
			}
		}catch( IOException e) {
			// ignore if cannot log
		} finally {
			if( null != bos ) {
				try {
					bos.close();
				} catch( IOException e ) {}
			}
		}
	}
	
	/**
	 * Status report for a caller that passes a notes.ini path, usually with a PrintStream set. It
	 * takes its own server session and runs the support, database, SSL and network address reports
	 * in that order, ignoring their return codes; logDir is not set here, so without pout the
	 * output goes to the console only.
	 */
	public void printStatusOnLineOnly( String notesINI )
	{
		if ( pout != null )
		{
			pout.println("########## TravelerUtil Configuration (" + new Date() + ") ##########");
			pout.println("Description: Current status of all configuration possible using travelerUtil command.");
			pout.println("");
		}
		
		notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();
		
		File fNotesINI = new File( notesINI );
		
		printPMRStatus( fNotesINI );
		
		printDBStatus( fNotesINI );
		
		printSSLStatus( fNotesINI );
		
		printNetaddrStatus( fNotesINI );
		
		if ( pout != null )
		{
			pout.println("");
		}
	}
	
	/**
	 * Host and path use the same notes.ini-then-default rule as the upload. Credentials print with
	 * a masked password, and RC_EXCEPTION is returned when getPW fails.
	 */
	private int printPMRStatus( File fNotesIni ) {
		String pmrUploadHost = getPropertyFromFile(fNotesIni, Configuration.NTS_PMRUPLOAD_HOST.getNotesIniName());
		if ( null == pmrUploadHost || 1 > pmrUploadHost.length() ) {
			pmrUploadHost = (String)Configuration.NTS_PMRUPLOAD_HOST.getDefaultValue();
		}
		
		String pmrUploadPath = getPropertyFromFile(fNotesIni, Configuration.NTS_PMRUPLOAD_PATH.getNotesIniName());
		if ( null == pmrUploadPath  ||1 > pmrUploadPath.length() ) {
			pmrUploadPath = (String)Configuration.NTS_PMRUPLOAD_PATH.getDefaultValue();
		}
		
		String[] usernamePassword = getPW(Configuration.NTS_PMRUPLOAD_USER, Configuration.NTS_PMRUPLOAD_PASSWORD, PasswordType.PMR);
		if(usernamePassword != null) {
			printMessage("");
			printMessage("Support Host: " + pmrUploadHost);
			printMessage("Support Path: " + pmrUploadPath);
			printMessage("Support User: " + usernamePassword[0]);
			printMessage("Support Password: ********");
			return RC_NO_ERRORS;
		} else {
			return RC_EXCEPTION;
		}
	}
	
	/**
	 * The user line is printed only for providers with a user key, which excludes the P12 ones.
	 */
	private int printPushStatus(Configuration configUser, Configuration configPassword, PasswordType passwordType) {
		String[] usernamePassword = getPW(configUser, configPassword, passwordType);
		if(usernamePassword != null) {
			printMessage("");
			if ( null != configUser ) {
				printMessage(configUser.getNotesIniName() + ": " + usernamePassword[0]);
			}
			printMessage(configPassword.getNotesIniName() + ": ********");
			return RC_NO_ERRORS;
		} else {
			return RC_EXCEPTION;
		}
	}
	
	/**
	 * Shows the URL, and for any driver other than derby also the jar path and stored user. An
	 * unrecognised URL returns RC_EXCEPTION after printing it.
	 */
	private int printDBStatus( File fNotesIni ) {
		String dburl = getPropertyFromFile(fNotesIni, Configuration.NTS_DBCONNECTIONURL.getNotesIniName());
		
		if (dburl == null || dburl.isEmpty()) {
			dburl = getPropertyFromFile(fNotesIni, Configuration.NTS_DBCONNECTIONURL_EXT.getNotesIniName(), true);
		}
		
		printMessage("");
		printMessage("Database Connection URL:    " + dburl);
		Configuration.JDBCDriverInfo driverInfo = Configuration.JDBCDriverInfo.getForUrl(dburl);
		
		if (driverInfo == null) {
			printMessage("Unrecognized or invalid database type specified in URL.");
			return RC_EXCEPTION;
		}
		
		if (driverInfo != Configuration.JDBCDriverInfo.derby) {
			String dbPath = getPropertyFromFile(fNotesIni, Configuration.NTS_DBPATH.getNotesIniName());
			// A NTS_DBPATH entry in notes.ini is shown as configured; otherwise the driver's
			// default jar path is shown.
			if (dbPath != null) {
				printMessage("notes.ini JDBC Driver Path: " + dbPath);
			} else {
				printMessage("default JDBC Driver Path:   " + driverInfo.getJarPath());
			}
			
			String[] usernamePassword = getPW(Configuration.NTS_DBUSER, Configuration.NTS_DBPASSWORD, PasswordType.DB);
			if(usernamePassword != null) {
				printMessage("DB username:                " + usernamePassword[0]);
				printMessage("DB password:                ********");
			} else {
				return RC_EXCEPTION;
			}
		}
		return RC_NO_ERRORS;
	}
	
	/**
	 * Loads both stores with the stored passwords and prints their certificates.
	 */
	private int printSSLStatus(File fNotesIni) {
		String keystore = getPropertyFromFile( fNotesIni, Configuration.NTS_SSL_KEYSTORE.getNotesIniName() );
		String truststore = getPropertyFromFile( fNotesIni, Configuration.NTS_SSL_TRUSTSTORE.getNotesIniName() );
		
		return checkSSLCerts(keystore, null, truststore, null, true);
	}
	
	/**
	 * getUsableIPs writes to a PrintStream, so its output is captured in memory and printed again
	 * line by line through printMessage, which sends it to pout or to the console and log. Read
	 * errors are ignored and RC_NO_ERRORS is always returned.
	 */
	private int printNetaddrStatus(File fNotesIni) {
		printMessage( "" );
		
		String ntsHostIpAddr = "";
		
		try
		{
			ntsHostIpAddr = PropertyFileUtility.getNotesINIProperty(fNotesIni, Configuration.NTS_HOST_IP_ADDR.getNotesIniName());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			ConfigurationUtil.getUsableIPs(ps, Caller.travelerUtil, ntsHostIpAddr);
			BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray())));
			String line = br.readLine();
			
			while(null != line )
			{
				printMessage(line);
				line = br.readLine();
			}
		}
		catch (IOException e )
		{
			
		}
		
		return RC_NO_ERRORS;
	}
	
	/**
	 * Only where os.name contains wind. PowerShell Get-Process is run for the name, and any output
	 * line containing that name counts as the process running.
	 */
	private boolean checkWindowsRunningProcess(String processName) {
	    String operatingSystem = System.getProperty("os.name").toLowerCase();
	    
	    if(operatingSystem.contains("wind")){
	    	
	      try {
	        Process p = Runtime.getRuntime().exec("PowerShell (Get-Process \"" + processName + "\")");
	        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        String travProcess;
	        while ((travProcess = input.readLine()) != null) {
	          if (travProcess.contains(processName)) {
	        	  
	            return true;
	          }
	        }
	      } catch (IOException e) {
	          if ( XLog.isLoggable(XLog.FINEST) ) {
	              XLog.zIMPLfinest("com.pelrara.sync.util", "OfflineUtilities", "checkWindowsRunningProcess", 3152, 0, e);
	          }
	      }
	    }
	    return false;
	}

	/**
	 * Only on Linux or AIX, where os.name contains nux or aix. ps -ef output is filtered for the
	 * binary directory joined with the name, excluding the grep line itself, and any remaining
	 * line containing the binary directory counts. The grep is a substring match, so 'server' also
	 * matches longer names that begin with it.
	 */
	private boolean checkLinuxRunningProcess(String processName) {
	    String operatingSystem = System.getProperty("os.name").toLowerCase();
	    
	    if ( !(operatingSystem.contains("nux") || operatingSystem.contains("aix")) )
	    {
	    	return false;
	    }
	    
	    try {
	    	String[] cmd = {
	    			"/bin/sh",
	    			"-c",
	    			"ps -ef | grep " + Configuration.NTS_DIR_TRAVELER_BINARY.getString() + "/" + processName + "  | grep -v grep"
	    	};
	        Process p = Runtime.getRuntime().exec(cmd);
	        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        String travProcess;
	        while ((travProcess = input.readLine()) != null) {
	          if (travProcess.contains(Configuration.NTS_DIR_TRAVELER_BINARY.getString())) {
	            return true;
	          }
	        }
	      } catch (IOException e) {
	          if ( XLog.isLoggable(XLog.FINEST) ) {
	              XLog.zIMPLfinest("com.pelrara.sync.util", "OfflineUtilities", "checkLinuxRunningProcess", 3191, 0, e);
	          }
	      }
	    return false;
	}

	/**
	 * Command line entry point.
	 * @param args
	 */
	public static void main( String[] args )
	{
		// The code that execute returns becomes the process exit status.
		OfflineUtilities ou = new OfflineUtilities(); 
		int rc = ou.execute(args);
		System.exit( rc );
	}
}
