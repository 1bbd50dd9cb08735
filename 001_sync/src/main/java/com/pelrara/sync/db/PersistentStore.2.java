package com.pelrara.sync.db;

import com.pelrara.sync.admin.HttpTaskManager;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.TableRepair;
import com.pelrara.sync.db.cloudscape.CloudscapeTools;
import com.pelrara.sync.db.queries.DropTsGudTimestampCheckConstraint;
import com.pelrara.sync.db.queries.SelectAutoDefrag;
import com.pelrara.sync.db.queries.SelectIntervalDefrag;
import com.pelrara.sync.db.queries.SelectVersion;
import com.pelrara.sync.db.queries.UpdateAutoDefrag;
import com.pelrara.sync.db.queries.UpdateIntervalDefrag;
import com.pelrara.sync.db.schema.DefraggerCaller;
import com.pelrara.sync.db.schema.IndexChecker;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationBackendDomino;
import com.pelrara.sync.util.ConfigurationUtilDomino;
import com.pelrara.sync.util.DBConnectionInfo;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.PropertyFileUtility;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The Persistent Store. Sets up the connection factory and the
 * TransactionManager used for database work.
 */
public final class PersistentStore implements IDominoConstants {

	/**
	 * The initialized IConnectionFactory instances used for Persistent Store
	 * work. Empty if not initialized yet
	 */
	private static List<IConnectionFactory> factoryList = new ArrayList<IConnectionFactory>();
	/**
	 * Default transaction isolation level of the database, set in startup()
	 */
	public static int SQL_TRANSACTION_ISOLATION_LEVEL = Connection.TRANSACTION_NONE;

	/**
	 * True while the migration from Derby to the enterprise database is running.
	 */
	public static boolean MIGRATION_IN_PROGRESS = false;

	/** Track binding of persistence component: 2 = started, 3 = not started */
	private static short COMP_STATE;
	private static boolean m_runningFromServlet = false;
	private static String primaryURL = null;
	private static String secondaryURL = null;
	private static short usePrimaryURL;

	/** Start the database layer. */
	public static void startup(boolean isServlet, boolean isDumpDBConfigInfo,
			boolean isMigratePossible, boolean isCheckIndexes) throws ComponentNotStartedException {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db", "PersistentStore", "startup", 220, 0,
					"isServlet=" + isServlet, "isDumpDBConfigInfo=" + isDumpDBConfigInfo,
					"isMigratePossible=" + isMigratePossible, "isCheckIndexes=" + isCheckIndexes,
					"usePrimaryURL=" + usePrimaryURL);
		}

		long timeStarted = System.currentTimeMillis();

		m_runningFromServlet = isServlet;

		if (COMP_STATE == 2) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore", "startup", 229, 0,
						"already started, so skipping the startup steps");
			}
			return;
		}

		MainTaskUtil.setInitializationStatusMessage(null, true);

		// Marked as started before any work, so a second call made while this one is still running
		// returns at the check above instead of starting again.
		COMP_STATE = 2; // we will throw if fails below, so we will
		// NOT keep this value in that case

		int retryCount = 0;
		Configuration.JDBCDriverInfo jdbcDriverInfo = null;
		boolean initialized = false;
		boolean printErrorMessage = true;
		boolean bFirstTime = true;
		String userid;
		String password;
		Properties connProps = new Properties();

		out: while (!Dispatch.isQuitRequested() && !MainTask.getInstance().shouldTerm()) {

			// Get the URLs of the primary and secondary database
			primaryURL = Configuration.NTS_DBCONNECTIONURL.getString();
			secondaryURL = Configuration.NTS_DBCONNECTIONURL_SECONDARY.getString();

			// With manual DB2 failover, read which database to use from the cluster document
			// or from the debug override
			if (Gatekeeper.DB2_USE_MANUAL_FAILOVER.isFeatureEnabled()) {
				if (Configuration.NTS_DEBUG_DB2_USE_SERVER_OVERRIDE_ENABLED.getBoolean() == false) {
					DBConnectionInfo dbConnectionInfo =
							ConfigurationBackendDomino.getDBInfoFromClusterDoc(
									ConfigurationBackendDomino.getClusterName(), true);
					usePrimaryURL = dbConnectionInfo.getUsePrimaryServer();
				} else {
					usePrimaryURL = ConfigurationBackendDomino.getDebugDBUseServer();
				}
			}

			// usePrimaryURL is static and keeps its value across passes and calls. Zero survives
			// only with manual failover enabled, and anything outside 0..4 becomes 1. For example,
			// 7 becomes 1, and 0 without the feature becomes 1.
			if ((usePrimaryURL == 0
					&& Gatekeeper.DB2_USE_MANUAL_FAILOVER.isFeatureEnabled() == false)
					|| usePrimaryURL < 0 || usePrimaryURL > 4) {
				usePrimaryURL = 1;
			}

			// Zero means no database is selected. A servlet gives up at once. The main task sleeps
			// and loops, re-reading the cluster document on each pass until a non-zero value
			// appears or quit is requested.
			if (usePrimaryURL == 0) {
				// No database is selected, so wait before attempting to connect again
				if (!XLog.isInitialized()) {
					XLog.initialize();
				}

				if (isServlet) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "startup", 290, 0,
								"DB connections suspended due to zero value set for use DB server in Cluster Config document. Servlet startup terminated.");
					}
					COMP_STATE = 3;
					throw new ComponentNotStartedException(
							"DB connections suspended due to zero value set for use DB server in Cluster Config document.");
				}

				// The HTTP restart is requested only on the first zero pass, not on every retry.
				if (retryCount == 0) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "startup", 299, 0,
								"Servlet will not re-initialize, so requesting a restart of HTTP if HTTP is already running");
					}
					// Servlet will not re-initialize, so request a restart of HTTP if HTTP is
					// already running
					HttpTaskManager.getInstance().setRestartNeeded();
				}

				retryCount++;
				// Log throttle shared with the connect-failure path, since both use retryCount.
				// Passes 1-5 log every time, then 6, 12, 18 and 24, then only every 300th (300,
				// 600, ...).
				if (retryCount < 6 || (retryCount < 30 && retryCount % 6 == 0)
						|| retryCount % 300 == 0) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "startup", 308, 0,
								"DB Connections are suspended, use DB set to zero in Cluster Config document, retries in progress.");
					}
				}

				// An interrupted sleep only shortens the wait. The loop continues and stops only
				// on quit or termination.
				try {
					Thread.sleep(Configuration.NTS_DB_CONNECTION_RETRY_DELAY_TIMER
							.getLong());
				} catch (InterruptedException e1) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "startup", 318, 0,
								"Database retry sleep interrupted.");
					}
				}

				continue out;
			}

			// The notes.ini override replaces only primaryURL. When usePrimaryURL is 2 or 4 the
			// secondary URL is still used.
			if ((Configuration.isInstallLotusLive())
					&& Configuration.NTS_DBCONNECTION_SCN_USE_NOTESINI.getBoolean()
					&& (!Configuration.NTS_DBCONNECTION_NOTESINI_OVERRIDE
							.getString().isEmpty())) {
				primaryURL = Configuration.NTS_DBCONNECTION_NOTESINI_OVERRIDE
						.getString();
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "startup", 327, 0,
							"Traveler will use database connection url: " + primaryURL);
				}
			}
			if (primaryURL == null || primaryURL.isEmpty()) {
				// Fall back to NTS_DBCONNECTIONURL_EXT
				primaryURL = Configuration.NTS_DBCONNECTIONURL_EXT.getString();
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "startup", 334, 0,
							"NTS_DBCONNECTIONURL is empty, trying NTS_DBCONNECTIONURL_EXT: "
									+ primaryURL);
				}
			}
			
			// A missing primary URL is fatal and not retried, even when the secondary URL is the
			// one selected.
			if (primaryURL == null || primaryURL.isEmpty()) {
				String msg = MsgResource.getMessage("NTS_ADMN_537",
						Configuration.NTS_DBCONNECTIONURL.name());
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 341, 0, msg);
				}
				throw new ComponentNotStartedException(msg);
			}

			// Values 1 and 3 select the primary URL, the others the secondary URL
			String strJdbcURL =
					(usePrimaryURL == 1 ||
							usePrimaryURL == 3) ?
									primaryURL : secondaryURL;

			// An unrecognised URL is fatal on the first pass. No retry follows.
			jdbcDriverInfo = Configuration.JDBCDriverInfo.getForUrl(strJdbcURL);
			if (null == jdbcDriverInfo) {
				String msg = MsgResource.getMessage("NTS_ADMN_542", strJdbcURL);
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 352, 0, msg);
				}
				throw new ComponentNotStartedException(msg);
			}

			String driverName = Configuration.NTS_DBDRIVERCLASS.getString();
			try {
				// Loads the configured driver class. Failure is fatal, and the logged message
				// points at the jar expected under the binary directory.
				Class.forName(driverName);
			} catch (Exception e) {
				File dbJar = new File(
						Configuration.NTS_DIR_TRAVELER_BINARY.getString() + "/"
								+ jdbcDriverInfo.getJarPath());
				String msg = MsgResource.getMessage("NTS_ADMN_541", driverName,
						dbJar.getAbsolutePath(), Configuration.NTS_DBPATH.getNotesIniName());
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 367, 0, msg, e);
				}
				msg = MsgResource.getMessage("NTS_ADMN_538", driverName);
				throw new ComponentNotStartedException(msg, e);
			}

			userid = Configuration.NTS_DBUSER.getString();
			password = Configuration.NTS_DBPASSWORD.getString();

			// Runs on every pass, before the Derby credentials and schema decisions below.
			setupCloudscapeSystemProperties();

			////
			//// Ensure that the Derby schema is up-to-date before an unfinished migration
			//// to another database (not in servlet mode)
			////
			if ((jdbcDriverInfo == Configuration.JDBCDriverInfo.derby) || (isServlet == true)
					|| (Configuration.NTS_MIGRATION_FINISHED.getBoolean() == true)) {
				// Derby ignores the configured user and password. Clearing a non-default
				// NTS_MIGRATION_FINISHED means that a later switch to another database enters the
				// migration branch near the end of startup again.
				if (jdbcDriverInfo == Configuration.JDBCDriverInfo.derby) {
					// Derby always uses its fixed credentials
					userid = "APP";
					password = "password";
					if (Configuration.NTS_MIGRATION_FINISHED.isDefaultValue() == false) {
						Configuration.NTS_MIGRATION_FINISHED.setValue(false, true);
					}
				}
			} else { // Ensure the database is migrated
				// Reached only for a non-Derby database, outside a servlet, with migration
				// unfinished. The Derby source must be at the latest schema before
				// migrateDerbyToEnterprise copies from it.
				ensureDerbyAtLatestSchema();
			}
			//// End Ensure that Derby schema is up-to-date.

			synchronized (factoryList) {

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "startup", 398, 0,
							"Creating factoryList with jdbcDriverInfo=" + jdbcDriverInfo
					+ ", url=" + strJdbcURL + ", "
					+ Configuration.NTS_DB_RETRY_FAILED_INITIALIZATION
					.getNotesIniName()
					+ "="
					+ Configuration.NTS_DB_RETRY_FAILED_INITIALIZATION
					.getBoolean()
					+ ", Dispatch.isQuitRequested()="
					+ Dispatch.isQuitRequested()
					+ " and MainTaskUtil.runningJunit="
					+ MainTaskUtil.runningJunit);
				}

				//Cleanup the properties from prior retries if they exist
				connProps.clear();
				// The properties are kept after the loop and reused to connect to the failover
				// server, so they hold the credentials of the selected database.
				connProps = generateConnProps(jdbcDriverInfo, userid, password);

				// The max pool size for the connection factory and the TransactionManager
				int poolSize = Configuration.NTS_DBMAXPOOLSIZE.getInt();

				IConnectionFactory factory = new DriverManagerPoolingConnectionFactory(
						strJdbcURL, connProps, poolSize, (jdbcDriverInfo == Configuration.JDBCDriverInfo.derby));

				// TransactionManager is bound to this factory before it is listed. A failed pass
				// shuts both down below, so factoryList never holds more than one factory, and
				// get(0) later depends on that.
				TransactionManager.init(factory, driverName, poolSize);

				factoryList.add(factory);
			}

			ComponentNotStartedException cnse = null;

			if (!isServlet) {
				try {
					// bFirstTime is true only on the first pass, whatever its outcome.
					// printErrorMessage follows the log throttle. An InterruptedException leaves
					// cnse null, so the pass counts as initialized.
					checkDBExistence(isMigratePossible, printErrorMessage, bFirstTime);
					if (jdbcDriverInfo == Configuration.JDBCDriverInfo.derby) {
						CloudscapeTools.configCloudscapeProps();
					}
				} catch (InterruptedException e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 434, 0,
								"Error checking DB existence", e);
					}
				} catch (ComponentNotStartedException e) {
					cnse = e;
				} finally {
					bFirstTime = false;
				}
			} else {
				try {
					// A servlet only proves it can read the version row. Schema checks and
					// migration belong to the main task.
					SelectVersion.getOneRow();
				} catch (PersistenceException ex) {
					cnse = new ComponentNotStartedException(ex.getMessage());
				}
			}

			// initialized (with one factory) and connected to it
			if (cnse == null) {
				initialized = true;
				break out; // !!!!!!OUT!!!!
			}

			// not initialized (any factory) or not connected to it
			boolean doNotRetry = false;

			// a servlet in LotusLive fails on the first attempt to initialize
			if (isServlet && Configuration.isInstallLotusLive()) {
				// A LotusLive servlet fails on the first error instead of retrying.
				doNotRetry = true;
			}

			// cnse is non-null here. Throwing it ends startup with the component marked as not
			// started.
			if (doNotRetry || !Configuration.NTS_DB_RETRY_FAILED_INITIALIZATION.getBoolean()
					|| Dispatch.isQuitRequested() || MainTask.getInstance().shouldTerm()) {
				// rethrow the exception (either retry is not enabled, quit is
				// already requested, or we're a servlet in LotusLive)
				COMP_STATE = 3;
				throw cnse;
			}

			// retry it all in some time...

			if (!XLog.isInitialized()) {
				XLog.initialize();
			}

			// Tear down the factory and TransactionManager so the next pass builds them from
			// freshly read configuration.
			synchronized (factoryList) {
				// empty the list of factories, to create them again anew
				factoryList.clear();
			}

			try {
				TransactionManager.shutdown();
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 504, 0, ex);
				}
			}

			MainTaskUtil.updateStatus("NTS_ADMN_801");

			retryCount++;
			if (retryCount < 6 || (retryCount < 30 && retryCount % 6 == 0)
					|| retryCount % 300 == 0) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "startup", 515, 0,
							"Unable to connect to database using JDBC URL "
									+ strJdbcURL
									+ ", retries in progress.");
				}
				// checkDBExistence on the next pass reports errors only on passes the throttle
				// logs.
				printErrorMessage = true;
			} else {
				printErrorMessage = false;
			}

			try {
				Thread.sleep(Configuration.NTS_DB_CONNECTION_RETRY_DELAY_TIMER
						.getLong());
			} catch (InterruptedException e1) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "startup", 530, 0,
							"Database retry sleep interrupted.");
				}
			}
		}

		// Check if we initialized ok
		if (initialized == false) {
			// Reached only when quit or termination stopped the loop before a successful pass.
			throw new ComponentNotStartedException("Traveler server shutdown requested.");
		}

		// don't sniff the schema if this is a servlet
		if (!isServlet) {
			String dbVersion = getDBVersion();

			if (null != jdbcDriverInfo
					&& jdbcDriverInfo != Configuration.JDBCDriverInfo.derby) {
				// Derby has no minimum version check.
				checkDBVersion(dbVersion, jdbcDriverInfo.minVersion);
			}

			// NTS_FORCE_START=1 skips the UTF-8 check.
			if (TransactionManager.isDB2() && !Configuration.NTS_FORCE_START.getBoolean()) {
				if (!verifyDatabaseSupportsUTF8()) {
					throw new ComponentNotStartedException(
							"Database is not defined to support UTF-8 Characters.  Recreate the DB2 Database to support the UTF-8 codepage (or add NTS_FORCE_START=1 to notes.ini to override this check and prevent double byte character support).");
				}
			}

			// Sum of log space across the defragmented tables, filled only when a Cloudscape
			// defrag runs at startup. It is passed to dumpDBConfigInfo.
			long initSize = 0;

			try {
				// if this value is set to true, then change Derby page size for all tables.
				if (Configuration.NTS_INTERNAL_DERBY_PAGESIZE_CHANGE_ON_STARTUP
						.getBoolean()) {
					// Defragment only when the page size was actually changed.
					if (changePageSizeForTables()) {
						DefragCommand defragCommand = new DefragCommand();
						defragCommand.execute(false);
					}
				} else if (Configuration.NTS_DEFRAG_ONCE.getInt() > 0) {
					if (TransactionManager.isCloudscape()) {
						for (String t : DefraggerCaller.TABLENAMES) {
							initSize += CloudscapeTools.logSpaceInTable(t);
						}
					}
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "startup", 577, 0,
								"Defragmenting Database");
					}
					DefragCommand defragCommand = new DefragCommand();
					defragCommand.execute(false);
					// Reset to 0 so the one-off defrag is not repeated on the next start.
					Configuration.NTS_DEFRAG_ONCE.setValue(0, true);
				} else if (Configuration.NTS_INTERNAL_DEFRAG_DB_ON_STARTUP.getBoolean()
						&& TransactionManager.isCloudscape()) {
					for (String t : DefraggerCaller.TABLENAMES) {
						initSize += CloudscapeTools.logSpaceInTable(t);
					}

					// NTS_DEFRAG_ONCE is set to 1 during the defrag and reset afterwards
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "startup", 591, 0,
								"Defragmenting Database");
					}
					Configuration.NTS_DEFRAG_ONCE.setValue(1, true);
					DefragCommand defragCommand = new DefragCommand();
					defragCommand.execute(false);
					Configuration.NTS_DEFRAG_ONCE.setValue(0, true);
				} else {
					try {
						//check if auto defrag is enabled, along with an interval value
						if (TransactionManager.isCloudscape()) {
							SelectAutoDefrag sad = SelectAutoDefrag.getOneRow();
							// Auto defrag runs only on Cloudscape and only when the stored flag is
							// "1". An interval of "0" logs a warning and skips the defrag.
							if ("1".equals(sad.AutoDefrag)) {
								//An interval of 0 disables the auto defrag
								SelectIntervalDefrag sid = SelectIntervalDefrag
										.getOneRow();
								if ("0".equals(sid.IntervalDefrag)) {
									if (XLog.isLoggable(XLog.WARNING)) {
										XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore",
												"startup", 608, 0,
												"Auto Defragmentation will not start while"
														+ " NTS_DEFRAG_INTERVAL_DAYS has a value less than 1");
									}

								}		
								// check timestamp of last defrag
								else if (DefragCommand.checkLastDefrag()) {
									consoleMessage(
											"Database maintenance interval set to "
													+ sid.IntervalDefrag + " days, "
													+ "performing scheduled maintenance.");
									DefragCommand defragCommand = new DefragCommand();
									defragCommand.execute(false);
								}
							}
						}
					} catch (DBConnectionsAllUsedException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							// no  message, just log it
							XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore",
									"startup", 626, 0, e);
						}
					} catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							// no  message, just log it
							XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore",
									"startup", 630, 0, e);
						}
					}
				}

				//Move a defrag interval found in notes.ini into the database
				//and enable the auto defrag on Derby if the value is > 0

				try {
					String strDefragInterv = null;
					int defragInterv = -1;
					strDefragInterv = PropertyFileUtility.getNotesINIProperty(
							ConfigurationUtilDomino.
							getNotesINIPath(
									Configuration.NTS_DIR_DOMINO_DATA.getString(),
									false),
							"NTS_DEFRAG_INTERVAL_DAYS");
					// An interval found in notes.ini is moved into the database once. The entry is
					// removed before the update, so a value of 0 or less is dropped and not
					// stored.
					if (strDefragInterv != null) {
						defragInterv = Integer.parseInt(strDefragInterv);
						// Remove the notes.ini file entry
						PropertyFileUtility.removeProperty(
								ConfigurationUtilDomino.
								getNotesINIPath(
										Configuration.NTS_DIR_DOMINO_DATA.getString(),
										true),
								"NTS_DEFRAG_INTERVAL_DAYS"
								);
						// Update the db with the defrag interval found in the notes.ini
						if (defragInterv > 0) {

							// The interval is stored for any database, but auto defrag is enabled
							// only on Cloudscape.
							UpdateIntervalDefrag.execute(defragInterv+"");
							// Make sure auto defrag is enabled
							if (TransactionManager.isCloudscape())
								UpdateAutoDefrag.execute("1");
						}
					}

				} catch (DBConnectionsAllUsedException e) {
					if (XLog.isLoggable(XLog.INFO)) {
						// no  message, just log it
						XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "startup", 662, 0, e);
					}
				} catch (PersistenceException e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						// no  message, just log it
						XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 666, 0, e);
					}
				} catch (IOException e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 670, 0,
								"Exception removing NTS_DEFRAG_INTERVAL_DAYS from notes.ini." + e);
					}
				}
			} catch (InterruptedException ie) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "startup", 677, 0,
							"DB startup interrupted by requested quit");
				}
				throw new ComponentNotStartedException("interrupted by requested quit",
						ie);
			}

			// Check SQL READ Isolation level after the factory has been created
			if (jdbcDriverInfo == Configuration.JDBCDriverInfo.sql) {
				// Runs only for the SQL Server driver, after the factory exists.
				checkSqlReadIsolation();
			}

			try {
				synchronized (factoryList) {
					// Uses the single factory created in the loop. The isolation level read here
					// is published in SQL_TRANSACTION_ISOLATION_LEVEL. Failures are logged and
					// leave its previous value.
					Connection conn = factoryList.get(0).getConnection(false);
					Transaction transaction = factoryList.get(0).getTransaction(conn, false);
					transaction.addListener(factoryList.get(0).getTransactionListener(conn));
					try {
						SQL_TRANSACTION_ISOLATION_LEVEL = transaction.connection.getTransactionIsolation();

						String isolationString;

						switch (SQL_TRANSACTION_ISOLATION_LEVEL) {
						case Connection.TRANSACTION_NONE:
							isolationString = "TRANSACTION_NONE";
							break;

						case Connection.TRANSACTION_READ_UNCOMMITTED:
							isolationString = "TRANSACTION_READ_UNCOMMITTED";
							break;

						case Connection.TRANSACTION_READ_COMMITTED:
							isolationString = "TRANSACTION_READ_COMMITTED";
							break;

						case Connection.TRANSACTION_REPEATABLE_READ:
							isolationString = "TRANSACTION_REPEATABLE_READ";
							break;

						case Connection.TRANSACTION_SERIALIZABLE:
							isolationString = "TRANSACTION_SERIALIZABLE";
							break;

						// An unknown level is logged as TRANSACTION_NONE, while the static field
						// keeps the raw driver value.
						default:
							isolationString = "TRANSACTION_NONE";
							break;
						}
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "startup", 723, 0,
									"Default Transaction Isolation Level for the "
											+ "database is set to " + isolationString);
						}
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 727, 0,
									"Exception caught determining Isolation level", e);
						}
					} finally {
						// Always completes the transaction, even if reading the level failed.
						transaction.complete(true);
					}
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 737, 0,
							"Exception caught determining Isolation level", e);
				}
			}

			if (isDumpDBConfigInfo && !TransactionManager.isAS400()) {
				// Dump the DB config information; not done on AS400
				dumpDBConfigInfo(initSize);
			}

			//// Run only if migration has not finished
			if ((jdbcDriverInfo != Configuration.JDBCDriverInfo.derby)
					&& (Configuration.NTS_MIGRATION_FINISHED.getBoolean() == false)) {
				// Set before migration so other code can see it is running. It is cleared only
				// after a successful migration.
				MIGRATION_IN_PROGRESS = true;
				if (!XLog.isInitialized()) {
					XLog.initialize();
				}

				if (!migrateDerbyToEnterprise()) {
					throw new ComponentNotStartedException(
							"Migration failed. Aborting Traveler start-up.");
				}
				MIGRATION_IN_PROGRESS = false;
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "startup", 762, 0,
							"Migration successfully completed.");
				}
			}

			checkForCodeRollbackActions();

			try {
				StringBuilder sbCmd = new StringBuilder();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Output is buffered so TableRepair can write to it, then shown on the console
				// except under JUnit.
				PrintStream printStream = new PrintStream(baos, true, "utf-8");
				
				// Show the Tables marked for repair
				String command = "TableRepair";
				sbCmd.append(command);
				sbCmd.append(" ").append("SHOW");
				sbCmd.append(" ").append('*');

				TableRepair tableRepair = new TableRepair();
				tableRepair.execute(sbCmd, Locale.ENGLISH, printStream, "true");
				
				if(!MainTaskUtil.runningJunit) {
					MainTask.getInstance().consoleStream(baos);
				}
				baos.flush();
				baos.close();
						
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "startup", 788, 0,
							"Exception caught while executing command \"tablerepair show *\" " +
									"during PersistentStore startup.", e);
				}
			}
			
			// Repair failures are logged as warnings and do not stop startup.
			try {
				// not done on Derby
				if (!TransactionManager.isCloudscape()) {
					repairAdminsettingsTable();
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "startup", 803, 0,
							"Exception caught trying to repair ADMINSETTINGS table", e);
				}
			}

			if (isCheckIndexes) {
				//check the indexes and constraints
				IndexChecker.checkIndexesAndConstraints(null);
			}

			// Drop the CK_TS_GUD_TIMESTAMP check constraint in LotusLive if it exists
			if (Configuration.isInstallLotusLive()
					&& checkIndexOrConstraintExists("CK_TS_GUD_TIMESTAMP", true, true, null) == true) {
				try {
					DropTsGudTimestampCheckConstraint.execute();
				} catch (PersistenceException e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 822, 0, e);
					}
				}
			}

			try {
					if ((Configuration.isInstallLotusLive()
							&& Gatekeeper.DB2_USE_ALTERNATE_CONFIGURATION.isFeatureEnabled()
							&& Gatekeeper.DB2_VALIDATE_FAILOVER_SERVER.isFeatureEnabled()) ||
							Configuration.NTS_DEBUG_DB2_VALIDATE_FAILOVER_SERVER.getBoolean()) {
						// Validates the database not in use. With 1 or 3 selected, the secondary
						// is checked, using the connection properties of the selected database.
						if (secondaryURL.isEmpty()) {
							if (XLog.isLoggable(XLog.WARNING)) {
								XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "startup", 834, 0,
										"Validate failover DB2 server set to true but secondary URL is empty.");
							}
						} else {
							// validate the database that is not in use
							ValidateFailoverDatabase vsd = new ValidateFailoverDatabase(
									usePrimaryURL == 1
									|| usePrimaryURL == 3
									? secondaryURL : primaryURL, connProps);
							vsd.run();
						}
				    }
			}  catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 850, 0,
							"Exception caught trying to validate failover DB2 server "
							+ (usePrimaryURL == 1
							|| usePrimaryURL == 3
							? secondaryURL : primaryURL), ex);
				}
			}
		}

		// Reported for servlets as well, since this sits outside the schema block. The choice of
		// primary or secondary uses the same 1/3 rule as the URL choice.
		if(Gatekeeper.DB2_USE_ALTERNATE_CONFIGURATION.isFeatureEnabled()
				|| Configuration.NTS_DEBUG_DB2_USE_SERVER_OVERRIDE_ENABLED.getBoolean()) {
			if(isServlet) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "startup", 863, 0,
							"Servlet connected to "
							+ (usePrimaryURL == 1
							|| usePrimaryURL == 3
							? "primary" : "secondary")
							+ " database using JDBC URL "
							+ (usePrimaryURL == 1
							|| usePrimaryURL == 3
							? primaryURL : secondaryURL));
				}
			} else {
				MainTask.getInstance().consoleMessage(
						"Connected to "
						+ (usePrimaryURL == 1
						|| usePrimaryURL == 3
						? "primary" : "secondary")
						+ " database using JDBC URL "
						+ (usePrimaryURL == 1
						|| usePrimaryURL == 3
						? primaryURL : secondaryURL));
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore", "startup", 885, 0,
					"isServlet=" + isServlet,
					"isDumpDBConfigInfo=" + isDumpDBConfigInfo,
					"isMigratePossible=" + isMigratePossible,
					"isCheckIndexes=" + isCheckIndexes,
					"elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms");
		}
	}
}
