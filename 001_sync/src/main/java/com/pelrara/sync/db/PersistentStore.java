/*
 * Brings the database layer up and down through static state. startup picks the JDBC URL from
 * configuration and the manual-failover selector, builds a pooling connection factory, hands it to
 * TransactionManager and keeps it as the first entry of factoryList. It retries after a configured
 * delay until a schema check or version query succeeds, retrying is off, or a quit is requested.
 * After a connection outside servlet mode it runs the one-time work: version and UTF-8 checks,
 * Derby page-size conversion or defragmentation, Derby-to-enterprise migration, code-rollback,
 * table-repair and index checks, and validation of the failover URL. COMP_STATE records the
 * lifecycle that stop, restart and shutdown move through, and shutdown drains factoryList. The
 * public helpers use the same factory or TransactionManager to report schema names, index and
 * constraint existence, configuration, permissions and HADR settings for DB2, SQL Server, MySQL
 * and Derby.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.dca.IDominoConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import java.util.Locale;
import java.util.Properties;
import com.pelrara.sync.db.queries.DeleteAccountByAccountId;
import com.pelrara.sync.db.queries.DeleteSystemDefaultSettingsObj;
import com.pelrara.sync.db.queries.InsertAccount;
import com.pelrara.sync.db.queries.InsertSystemDefaultSettingsObj;
import com.pelrara.sync.db.queries.SelectAccountById;
import com.pelrara.sync.db.queries.SelectDefaultSettingsObj;
import com.pelrara.sync.db.queries.SqlSelectCurrentDBName;
import com.pelrara.sync.db.queries.SqlSelectIsolation;
import com.pelrara.sync.db.queries.UpdateBindingVersionForCodeRollback;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.push.TravelerReplicaInfo;
import java.sql.SQLException;
import java.util.Set;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.db.queries.ExportTable;
import com.pelrara.sync.db.queries.ImportTable;
import com.pelrara.sync.db.schema.DropTsGudTstampCreateIDXSql2;
import com.pelrara.sync.db.schema.GuidmapCreateSql;
import com.pelrara.sync.db.schema.TsGudTimestampAlterSqlPK;
import com.pelrara.sync.db.schema.TsGudTimestampCreateSql;
import com.pelrara.sync.db.schema.TsGudTstampCreateIDXSql2;
import com.pelrara.sync.db.schema.TsRecordMappingAlterSqlPK;
import com.pelrara.sync.db.schema.TsRecordMappingCreateSql;
import com.pelrara.sync.db.schemamake.DBSchemaCreator;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLInvalidAuthorizationSpecException;
import com.pelrara.sync.db.queries.SelectCheckDefrag;
import com.pelrara.sync.db.queries.SelectDataVersion;
import com.pelrara.sync.db.queries.SelectDayDefrag;
import com.pelrara.sync.db.queries.SelectFunctDefrag;
import com.pelrara.sync.db.queries.SelectLastDefrag;
import com.pelrara.sync.db.queries.SelectLastStat;
import com.pelrara.sync.db.queries.SelectNumbIDXDefrag;
import com.pelrara.sync.db.queries.SelectPercentDefrag;
import com.pelrara.sync.db.queries.SelectServerDefrag;
import com.pelrara.sync.db.queries.SelectTimeDefrag;
import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.sql.DatabaseMetaData;
import com.pelrara.sync.db.queries.SelectDBCFGValueAllPartitions;
import com.pelrara.sync.util.Version;
import java.util.Formatter;
import java.util.TreeSet;

/**
 * All members are static and the constructor is private, so the class is used only through its
 * static methods, and the fields below are shared by the whole process.
 */
public final class PersistentStore implements IDominoConstants
{
	/**
	 * Same literal that getDerbyURL falls back to; the create=true attribute asks Derby to create
	 * the ntsdb database when it is not there yet.
	 */
	public static final String CONNECTION_URL_DEFAULT_DERBY_VALUE = "jdbc:derby:ntsdb;create=true";
	/**
	 * Derby's embedded driver class; ensureDerbyAtLatestSchema passes the same class name as a
	 * literal to TransactionManager.init.
	 */
	public static final String DB_DRIVER_DEFAULT_VALUE = "org.apache.derby.jdbc.EmbeddedDriver";
	/**
	 * The initialized IConnectionFactory instances used for Persistent Store
	 * work. Empty if not initialized yet
	 */
	private static List<IConnectionFactory> factoryList = new ArrayList<IConnectionFactory>();

	/**
	 * Lifecycle values held in COMP_STATE: NON_EXISTENT is the initial value, RUNNING is set at
	 * the start of startup and by restart, STOPPED by stop or by a startup failure that resets it,
	 * and SHUTDOWN by shutdown.
	 */
	private static final short STATE_NON_EXISTENT = 0;
	private static final short STATE_RUNNING = 2;
	private static final short STATE_STOPPED = 3;
	private static final short STATE_SHUTDOWN = 4;

	// Primary key constraint name -> table it belongs to
	private static Map<String, String> constraintMap = 
	        new HashMap<String, String>();	
	/**
	 * Filled once when the class loads. Only the MySQL branch of checkIndexOrConstraintExists
	 * reads it, to turn a primary-key name into the table whose constraints are queried.
	 */
	static
	{
		constraintMap.put("PK_BANNED", "BANNEDDOC");
		constraintMap.put("PK_TSFILTERS", "TS_FILTERS");
		constraintMap.put("PK_TS_GUD_REC_EX", "TS_GUD_RECORD_EX");
		constraintMap.put("PK_TS_GUD_TSTAMP", "TS_GUD_TIMESTAMP");
		constraintMap.put("PK_TS_RECORD_MAP", "TS_RECORD_MAPPING");
		constraintMap.put("PK_TS_SYNC_TSTMP", "TS_SYNC_TIMESTAMP");
		constraintMap.put("PK_TST_F2", "TS_SYNC_TIMESTAMP_FOLDER");
		constraintMap.put("PK_SCHEMA", "SCHEMAVERSION");
		constraintMap.put("PK_INVMAP", "INV_MAP");
		constraintMap.put("PK_TRAVELERREPLICA", "TRAVELERREPLICAS");
		constraintMap.put("PK_DBMAINT", "DBMAINTENANCE");
	}
	/**
	 * Default transaction isolation level of the database, set in startup()
	 */
	public static int SQL_TRANSACTION_ISOLATION_LEVEL = 0;

	/**
	 * True while the migration from Derby to the enterprise database is running.
	 */
	public static boolean MIGRATION_IN_PROGRESS = false;
	/**
	 * Current lifecycle state. startup skips all of its work when this is already RUNNING, and
	 * stop, restart and shutdown each accept only certain values and otherwise throw
	 * CAFInvalidComponentStateException.
	 */
	private static short COMP_STATE = STATE_NON_EXISTENT;
	/**
	 * Set from the isServlet argument on every startup call, even one that returns early.
	 * checkSqlReadIsolation, dumpDBConfigInfo and checkDBExistence read it to skip or adjust their
	 * work in the servlet process.
	 */
	private static boolean m_runningFromServlet = false;

	// Maps of database configuration parameter names to descriptive names
	private static Map<String, String> db2Map = Collections
			.synchronizedMap(new HashMap<String, String>());
	/**
	 * Keyed by the exact variable name as SHOW VARIABLES prints it. defineConfigMapMySQL fills it
	 * on each MySQL dumpDBConfiguration call, so it is empty until the first such dump.
	 */
	private static Map<String, String> mySQLMap = Collections
			.synchronizedMap(new HashMap<String, String>());
	/**
	 * Same scheme for SQL Server, keyed by the sys.configurations name. A key must equal the
	 * trimmed name exactly, including case and spacing, or the dump prints the bare name without a
	 * label.
	 */
	private static Map<String, String> SQLServerMap = Collections
			.synchronizedMap(new HashMap<String, String>());

	/**
	 * Set by startup on every pass from configuration. primaryURL can then be replaced by the
	 * notes.ini override or by NTS_DBCONNECTIONURL_EXT. Both start empty, so the isEmpty checks on
	 * them work even before startup.
	 */
	private static String primaryURL = "";
	private static String secondaryURL = "";
	/**
	 * Selects the database. 1 or 3 use primaryURL, 2 or 4 use secondaryURL, and 0 suspends
	 * connections while manual failover is enabled. startup forces values outside 0..4 back to 1,
	 * and it does the same with 0 when manual failover is off.
	 */
	private static short usePrimaryURL = 1;
	/**
	 * Only stored and reported. setMemcachedPrimary sets it, and printStatus prints it when the
	 * alternate DB2 configuration or the server override is on.
	 */
	private static boolean isMemcachedPrimary = false;

	/**
	 * Private so that no instances are created.
	 */
	private PersistentStore()
	{
	}

	/** Start the database layer. */
	public static void startup(boolean isServlet, boolean isDumpDBConfigInfo,
			boolean isMigratePossible, boolean isCheckIndexes) throws ComponentNotStartedException {

		// Returns normally only with a working connection: the loop below ends with initialized
		// set, or the method throws ComponentNotStartedException. isServlet skips schema creation,
		// migration and all post-connect maintenance, isMigratePossible is passed through to the
		// schema check, and isDumpDBConfigInfo and isCheckIndexes turn on the optional config dump
		// and index check.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db", "PersistentStore", "startup", 220, 0,
					"isServlet=" + isServlet, "isDumpDBConfigInfo=" + isDumpDBConfigInfo,
					"isMigratePossible=" + isMigratePossible, "isCheckIndexes=" + isCheckIndexes,
					"usePrimaryURL=" + usePrimaryURL);
		}

		// Used only for the elapsed time in the exit log.
		long timeStarted = System.currentTimeMillis();

		// Stored before the RUNNING check, so a repeated call still updates the servlet flag that
		// the other methods read.
		m_runningFromServlet = isServlet;

		// A second call while RUNNING returns at once. Any other state, including STOPPED and
		// SHUTDOWN, runs the full startup again.
		if (COMP_STATE == STATE_RUNNING) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore", "startup", 229, 0,
						"already started, so skipping the startup steps");
			}
			return;
		}

		MainTaskUtil.setInitializationStatusMessage(null, true);

		COMP_STATE = STATE_RUNNING; // we will throw if fails below, so we will
		// NOT keep this value in that case

		int retryCount = 0;
		// Declared outside the loop because the code after it needs the driver info of the attempt
		// that succeeded, to choose the version check, the Derby-only steps and the migration.
		Configuration.JDBCDriverInfo jdbcDriverInfo = null;
		boolean initialized = false;
		// Controls whether checkDBExistence logs its failure. The retry path below recomputes it,
		// so only attempts that follow a scheduled warning write the error again.
		boolean printErrorMessage = true;
		// True only for the first checkDBExistence call, where it becomes the isStartup argument;
		// the finally block after that call clears it.
		boolean bFirstTime = true;
		String userid;
		String password;
		// Reassigned on each attempt from generateConnProps. After the loop it still holds the
		// properties of the successful attempt and is reused to validate the failover database.
		Properties connProps = new Properties();

		// Each pass re-reads configuration, so changes to URLs, credentials or the use-DB value
		// take effect on the next retry. The loop also ends when a quit or termination is
		// requested, leaving initialized false.
		out: while (!Dispatch.isQuitRequested() && !MainTask.getInstance().shouldTerm()) {

			// Get the URLs of the primary and secondary database
			primaryURL = Configuration.NTS_DBCONNECTIONURL.getString();
			// The secondary URL may be empty. It is used only for selector values 2 and 4 and for
			// failover validation.
			secondaryURL = Configuration.NTS_DBCONNECTIONURL_SECONDARY.getString();

			// With manual DB2 failover, read which database to use from the cluster document
			// or from the debug override
			if (Gatekeeper.DB2_USE_MANUAL_FAILOVER.isFeatureEnabled()) {
				// Without the debug override the value comes from the cluster document; with it,
				// from the debug setting.
				if (Configuration.NTS_DEBUG_DB2_USE_SERVER_OVERRIDE_ENABLED.getBoolean() == false) {
					DBConnectionInfo dbConnectionInfo =
							ConfigurationBackendDomino.getDBInfoFromClusterDoc(
									ConfigurationBackendDomino.getClusterName(), true);
					// The cluster document value replaces usePrimaryURL on every pass, so a
					// changed cluster setting is picked up during retries.
					usePrimaryURL = dbConnectionInfo.getUsePrimaryServer();
				} else {
					usePrimaryURL = ConfigurationBackendDomino.getDebugDBUseServer();
				}
			}

			// Normalizes the selector. Worked cases: 5 or -1 become 1, and 0 becomes 1 when manual
			// failover is off but stays 0 when it is on, which sends this pass into the
			// suspended-connection wait below.
			if ((usePrimaryURL == 0
					&& Gatekeeper.DB2_USE_MANUAL_FAILOVER.isFeatureEnabled() == false)
					|| usePrimaryURL < 0 || usePrimaryURL > 4) {
				usePrimaryURL = 1;
			}

			if (usePrimaryURL == 0) {
				// No database is selected, so wait before attempting to connect again
				if (!XLog.isInitialized()) {
					XLog.initialize();
				}

				// A servlet does not wait here. It marks the component STOPPED and fails at once.
				if (isServlet) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "startup", 290, 0,
								"DB connections suspended due to zero value set for use DB server in Cluster Config document. Servlet startup terminated.");
					}
					COMP_STATE = STATE_STOPPED;
					throw new ComponentNotStartedException(
							"DB connections suspended due to zero value set for use DB server in Cluster Config document.");
				}

				// retryCount is 0 only on the first suspended pass, so the HTTP restart is
				// requested once per startup call.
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
				// Logs on a thinning schedule: passes 1 to 5, then 6, 12, 18 and 24, then every
				// 300th pass (300, 600, ...). The connection-failure path below uses the same
				// schedule and shares this retryCount.
				if (retryCount < 6 || (retryCount < 30 && retryCount % 6 == 0)
						|| retryCount % 300 == 0) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "startup", 308, 0,
								"DB Connections are suspended, use DB set to zero in Cluster Config document, retries in progress.");
					}
				}

				try {
					// The sleep length is read from configuration on each pass. An interruption is
					// only logged, and the loop then checks for a quit.
					Thread.sleep(Configuration.NTS_DB_CONNECTION_RETRY_DELAY_TIMER
							.getLong());
				} catch (InterruptedException e1) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "startup", 318, 0,
								"Database retry sleep interrupted.");
					}
				}

				// Skips all connection work. The loop condition is tested again, so a quit request
				// ends the wait.
				continue out;
			}

			// The notes.ini override replaces primaryURL only for a LotusLive install with the
			// notes.ini option enabled and a non-empty override; secondaryURL is not affected.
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
			
			// An empty URL is fatal and is not retried, unlike a failed connection.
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

			// strJdbcURL is primaryURL for selector 1 or 3 and secondaryURL otherwise. The driver
			// info is looked up from that chosen URL, and a URL that no driver info matches ends
			// startup instead of being retried.
			jdbcDriverInfo = Configuration.JDBCDriverInfo.getForUrl(strJdbcURL);
			if (null == jdbcDriverInfo) {
				String msg = MsgResource.getMessage("NTS_ADMN_542", strJdbcURL);
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 352, 0, msg);
				}
				throw new ComponentNotStartedException(msg);
			}

			// The driver class named in configuration is loaded by name. Any failure logs the
			// expected jar path, built from the traveler binary directory and the driver info, and
			// ends startup.
			String driverName = Configuration.NTS_DBDRIVERCLASS.getString();
			try {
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

			// Credentials are read again on each pass; for Derby they are replaced by fixed values
			// just below.
			userid = Configuration.NTS_DBUSER.getString();
			password = Configuration.NTS_DBPASSWORD.getString();

			// Runs on every pass and for every product, before this pass creates its pooling
			// factory.
			setupCloudscapeSystemProperties();

			////
			//// Ensure that the Derby schema is up-to-date before an unfinished migration
			//// to another database (not in servlet mode)
			////
			if ((jdbcDriverInfo == Configuration.JDBCDriverInfo.derby) || (isServlet == true)
					|| (Configuration.NTS_MIGRATION_FINISHED.getBoolean() == true)) {
				if (jdbcDriverInfo == Configuration.JDBCDriverInfo.derby) {
					// Derby always uses its fixed credentials
					userid = "APP";
					password = "password";
					// Clears a non-default migration-finished flag while Derby is in use, so a
					// later start with a non-Derby URL takes the migration branches again.
					if (Configuration.NTS_MIGRATION_FINISHED.isDefaultValue() == false) {
						Configuration.NTS_MIGRATION_FINISHED.setValue(false, true);
					}
				}
			} else { // Ensure the database is migrated
				// Reached only for a non-Derby URL outside servlet mode while migration is
				// unfinished. It puts a Derby factory into factoryList for a moment and removes it
				// again, so it must run before this pass adds its own factory.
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
				// Built per attempt from the product, so DB2 gets its schema and reroute settings
				// and each product its own timeout properties.
				connProps = generateConnProps(jdbcDriverInfo, userid, password);

				// The max pool size for the connection factory and the TransactionManager
				int poolSize = Configuration.NTS_DBMAXPOOLSIZE.getInt();

				// The last argument marks the factory as Derby. The pool size from configuration
				// goes both to the factory and to TransactionManager.init.
				IConnectionFactory factory = new DriverManagerPoolingConnectionFactory(
						strJdbcURL, connProps, poolSize, (jdbcDriverInfo == Configuration.JDBCDriverInfo.derby));

				TransactionManager.init(factory, driverName, poolSize);

				// From here on factoryList.get(0) is this factory; checkDBExistence and the
				// isolation-level query below read it.
				factoryList.add(factory);
			}

			// Stays null when this attempt connected; a non-null value selects the retry or
			// rethrow path.
			ComponentNotStartedException cnse = null;

			// Outside servlet mode the schema check proves the connection and may also create or
			// upgrade the schema. The servlet only runs a version query.
			if (!isServlet) {
				try {
					checkDBExistence(isMigratePossible, printErrorMessage, bFirstTime);
					if (jdbcDriverInfo == Configuration.JDBCDriverInfo.derby) {
						CloudscapeTools.configCloudscapeProps();
					}
				} catch (InterruptedException e) {
					// An InterruptedException is only logged. cnse stays null, so this attempt is
					// treated as connected and the loop ends.
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 434, 0,
								"Error checking DB existence", e);
					}
				} catch (ComponentNotStartedException e) {
					cnse = e;
				} finally {
					// Runs on success and failure alike, so only the very first attempt is flagged
					// as the startup check.
					bFirstTime = false;
				}
			} else {
				try {
					// Any PersistenceException from the version query becomes this attempt's
					// failure, carrying only its message. The returned row is not used.
					SelectVersion.getOneRow();
				} catch (PersistenceException ex) {
					cnse = new ComponentNotStartedException(ex.getMessage());
				}
			}

			// initialized (with one factory) and connected to it
			if (cnse == null) {
				// initialized tells the code after the loop whether it ended by success or because
				// of a quit.
				initialized = true;
				break out; // !!!!!!OUT!!!!
			}

			// not initialized (any factory) or not connected to it
			boolean doNotRetry = false;

			// a servlet in LotusLive fails on the first attempt to initialize
			if (isServlet && Configuration.isInstallLotusLive()) {
				// A LotusLive servlet never retries: its first failure is rethrown.
				doNotRetry = true;
			}

			// Retry is skipped and the failure rethrown when retry is off in configuration, a quit
			// or termination is requested, or doNotRetry is set. COMP_STATE becomes STOPPED first.
			// cnse cannot be null here, because the success case has already left the loop.
			if (doNotRetry || !Configuration.NTS_DB_RETRY_FAILED_INITIALIZATION.getBoolean()
					|| Dispatch.isQuitRequested() || MainTask.getInstance().shouldTerm()) {
				// rethrow the exception (either retry is not enabled, quit is
				// already requested, or we're a servlet in LotusLive)
				COMP_STATE = STATE_STOPPED;
				throw cnse;
			}

			// retry it all in some time...

			if (!XLog.isInitialized()) {
				XLog.initialize();
			}

			synchronized (factoryList) {
				// empty the list of factories, to create them again anew
				factoryList.clear();
			}

			try {
				// Shuts down the TransactionManager that was set up with the failed factory, so
				// the next pass can call init with a new one. A failure here is only logged.
				TransactionManager.shutdown();
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 504, 0, ex);
				}
			}

			// Updates the task status with the NTS_ADMN_801 message while retries go on.
			MainTaskUtil.updateStatus("NTS_ADMN_801");

			retryCount++;
			// Same schedule as the suspended wait. The flag set here decides whether the next
			// attempt's checkDBExistence failure is logged. Example: retryCount 12 logs this
			// warning and sets printErrorMessage true; retryCount 7 logs nothing and sets it
			// false.
			if (retryCount < 6 || (retryCount < 30 && retryCount % 6 == 0)
					|| retryCount % 300 == 0) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "startup", 515, 0,
							"Unable to connect to database using JDBC URL "
									+ strJdbcURL
									+ ", retries in progress.");
				}
				printErrorMessage = true;
			} else {
				printErrorMessage = false;
			}

			try {
				// The sleep length is re-read each pass. An interruption is only logged, and the
				// loop then checks again for a quit.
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
			// Reached only when the loop ended because of a quit or termination request.
			throw new ComponentNotStartedException("Traveler server shutdown requested.");
		}

		// don't sniff the schema if this is a servlet
		if (!isServlet) {
			// Schema sniffing and maintenance run only outside servlet mode. The version string is
			// "0.0" when it cannot be read.
			String dbVersion = getDBVersion();

			if (null != jdbcDriverInfo
					&& jdbcDriverInfo != Configuration.JDBCDriverInfo.derby) {
				// The comparison result is only logged inside checkDBVersion. A version below
				// jdbcDriverInfo.minVersion writes a warning and startup goes on.
				checkDBVersion(dbVersion, jdbcDriverInfo.minVersion);
			}

			// NTS_FORCE_START skips the UTF-8 test. Otherwise a DB2 database that fails the round
			// trip stops startup.
			if (TransactionManager.isDB2() && !Configuration.NTS_FORCE_START.getBoolean()) {
				if (!verifyDatabaseSupportsUTF8()) {
					throw new ComponentNotStartedException(
							"Database is not defined to support UTF-8 Characters.  Recreate the DB2 Database to support the UTF-8 codepage (or add NTS_FORCE_START=1 to notes.ini to override this check and prevent double byte character support).");
				}
			}

			// Sum of Derby log space before a defragmentation, passed to dumpDBConfigInfo to
			// report how much was reclaimed. It stays 0 when no startup defrag measured it, and 0
			// suppresses that report.
			long initSize = 0;

			try {
				// if this value is set to true, then change Derby page size for all tables.
				if (Configuration.NTS_INTERNAL_DERBY_PAGESIZE_CHANGE_ON_STARTUP
						.getBoolean()) {
					// The defrag runs only when changePageSizeForTables reports it did the
					// conversion; it returns false when it declined.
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
					Configuration.NTS_DEFRAG_ONCE.setValue(0, true);
				} else if (Configuration.NTS_INTERNAL_DEFRAG_DB_ON_STARTUP.getBoolean()
						&& TransactionManager.isCloudscape()) {
					// On Derby with defrag-on-startup enabled, the log space is measured first and
					// the defrag then runs on every start.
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
							// Auto defrag applies only to Derby and only when the stored flag is
							// the string "1". The interval is also read as a string, and "0" only
							// produces a warning.
							SelectAutoDefrag.ResultRow sad = SelectAutoDefrag.getOneRow();
							if ("1".equals(sad.AutoDefrag)) {
								//An interval of 0 disables the auto defrag
								SelectIntervalDefrag.ResultRow sid = SelectIntervalDefrag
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
									// Runs only when DefragCommand.checkLastDefrag reports that
									// the interval has passed. The message shows the interval
									// string as stored.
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
						// Failures to read the defrag settings are logged and do not stop startup.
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
					// Moves a one-time notes.ini setting into the database: read it, delete the
					// entry, then store it when positive. Example: NTS_DEFRAG_INTERVAL_DAYS=7 is
					// removed from notes.ini, the database interval becomes "7" and on Derby auto
					// defrag is set to "1"; a value of 0 is removed without changing the database.
					String strDefragInterv = null;
					int defragInterv = -1;
					strDefragInterv = PropertyFileUtility.getNotesINIProperty(
							ConfigurationUtilDomino.
							getNotesINIPath(
									Configuration.NTS_DIR_DOMINO_DATA.getString(),
									false),
							"NTS_DEFRAG_INTERVAL_DAYS");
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

							// Stored as a string, the same form in which SelectIntervalDefrag
							// returns it.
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
					// The database update follows the notes.ini removal, so an IOException from
					// that removal leaves the database unchanged; the exception is only logged.
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 670, 0,
								"Exception removing NTS_DEFRAG_INTERVAL_DAYS from notes.ini." + e);
					}
				}
			} catch (InterruptedException ie) {
				// An interrupt during the page-size change or the defrag ends startup with a
				// ComponentNotStartedException that wraps it.
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "startup", 677, 0,
							"DB startup interrupted by requested quit");
				}
				throw new ComponentNotStartedException("interrupted by requested quit",
						ie);
			}

			// Check SQL READ Isolation level after the factory has been created
			if (jdbcDriverInfo == Configuration.JDBCDriverInfo.sql) {
				// Runs only for the SQL Server driver info; the method itself checks the product
				// and the servlet flag again.
				checkSqlReadIsolation();
			}

			try {
				synchronized (factoryList) {
					// Uses the first factory directly rather than TransactionManager, under the
					// factoryList lock. The listener is added before any work, and complete(true)
					// in the finally ends the transaction even when reading the level fails.
					Connection conn = factoryList.get(0).getConnection(false);
					Transaction transaction = factoryList.get(0).getTransaction(conn, false);
					transaction.addListener(factoryList.get(0).getTransactionListener(conn));
					try {
						// The connection's default level is kept in the public static field for
						// the rest of the process. Unknown values are reported as
						// TRANSACTION_NONE, but the field keeps the raw number.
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
						// Runs even if reading the level threw. The outer catch logs failures to
						// get the connection or the transaction.
						transaction.complete(true);
					}
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 737, 0,
							"Exception caught determining Isolation level", e);
				}
			}

			// The Derby branch receives initSize from the defrag step above.
			if (isDumpDBConfigInfo && !TransactionManager.isAS400()) {
				// Dump the DB config information; not done on AS400
				dumpDBConfigInfo(initSize);
			}

			//// Run only if migration has not finished
			if ((jdbcDriverInfo != Configuration.JDBCDriverInfo.derby)
					&& (Configuration.NTS_MIGRATION_FINISHED.getBoolean() == false)) {
				// Runs after the connection and schema checks, only for a non-Derby database whose
				// migration flag is still false.
				MIGRATION_IN_PROGRESS = true;
				if (!XLog.isInitialized()) {
					XLog.initialize();
				}

				// A false return, which also covers any exception inside the migration, aborts
				// startup.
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

			// Runs on every non-servlet start and does nothing unless NTS_CODE_ROLLBACK is set.
			checkForCodeRollbackActions();

			try {
				// Builds the command text "TableRepair SHOW *" and captures its output in a UTF-8
				// stream, so the output can go to the console in one piece.
				StringBuilder sbCmd = new StringBuilder();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream printStream = new PrintStream(baos, true, "utf-8");
				
				// Show the Tables marked for repair
				String command = "TableRepair";
				sbCmd.append(command);
				sbCmd.append(" ").append("SHOW");
				sbCmd.append(" ").append('*');

				TableRepair tableRepair = new TableRepair();
				tableRepair.execute(sbCmd, Locale.ENGLISH, printStream, "true");
				
				// Under JUnit the captured output is not sent to the console.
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
			
			try {
				// not done on Derby
				if (!TransactionManager.isCloudscape()) {
					// Repairs duplicate ADMINSETTINGS rows on non-Derby databases only; any
					// failure is logged as a warning and startup continues.
					repairAdminsettingsTable();
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "startup", 803, 0,
							"Exception caught trying to repair ADMINSETTINGS table", e);
				}
			}

			// The index and constraint checks run only when the caller asks for them.
			if (isCheckIndexes) {
				//check the indexes and constraints
				IndexChecker.checkIndexesAndConstraints(null);
			}

			// Drop the CK_TS_GUD_TIMESTAMP check constraint in LotusLive if it exists
			if (Configuration.isInstallLotusLive()
					&& checkIndexOrConstraintExists("CK_TS_GUD_TIMESTAMP", true, true, null) == true) {
				try {
					// The drop runs only in LotusLive and only when the lookup reports the
					// constraint, and checkIndexOrConstraintExists also reports true whenever
					// NTS_DB_INDEX_CHECK is off. A failed drop is logged.
					DropTsGudTimestampCheckConstraint.execute();
				} catch (PersistenceException e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "startup", 822, 0, e);
					}
				}
			}

			try {
					// The unused server is validated for LotusLive with both gatekeeper features
					// on, or whenever the debug setting is on. The URL checked is the one not
					// selected, using the same connection properties as the live connection.
					if ((Configuration.isInstallLotusLive()
							&& Gatekeeper.DB2_USE_ALTERNATE_CONFIGURATION.isFeatureEnabled()
							&& Gatekeeper.DB2_VALIDATE_FAILOVER_SERVER.isFeatureEnabled()) ||
							Configuration.NTS_DEBUG_DB2_VALIDATE_FAILOVER_SERVER.getBoolean()) {
						// An empty secondary URL only produces a warning, and nothing is
						// validated.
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

		// Reports the URL in use whenever the alternate configuration or the server override is
		// enabled: servlets write it to the log, the server task to the console. It is reached on
		// the servlet path as well.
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

	/**
	 * Handles the code-rollback flag. In an HADR environment every user's binding version is set
	 * to the current schema version; otherwise nothing is updated. The flag is cleared only after
	 * that step succeeds, so a database error leaves it set and the next start tries again.
	 */
	static void checkForCodeRollbackActions() {
		// If the NTS_CODE_ROLLBACK notes.ini is set, we need to set all users to the current schema version in the bind table of the database.
		if (Configuration.NTS_CODE_ROLLBACK.getBoolean()) {
			try {
				if (HADRUtil.isHADR()) {
					// The count of updated users appears only in the log message.
					int rolledBackUsers = UpdateBindingVersionForCodeRollback.execute(DBSchemaConstants.CURRENTVERSION.getLongVersion());
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "checkForCodeRollbackActions", 905, 0, String.format("%s was set, so we rolled back %d users to version %d in the bind table.", Configuration.NTS_CODE_ROLLBACK.getNotesIniName(), rolledBackUsers, DBSchemaConstants.CURRENTVERSION.getLongVersion()));
				}
				else {
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "checkForCodeRollbackActions", 911, 0, String.format("%s was set, but this is not a HADR environment, so there are no users to roll back. Setting %s=false.", Configuration.NTS_CODE_ROLLBACK.getNotesIniName(), Configuration.NTS_CODE_ROLLBACK.getNotesIniName()));
				}
				// Reached from both branches, so the flag is cleared whether or not any users were
				// updated.
				Configuration.NTS_CODE_ROLLBACK.setValue(false, true);
			}
			catch (DBConnectionsAllUsedException e) {
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "checkForCodeRollbackActions", 920, 0, e);
			}
			catch (PersistenceException pe) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkForCodeRollbackActions", 925, 0, String.format("Exception caught trying to roll back users in the bind table for %s", Configuration.NTS_CODE_ROLLBACK.getNotesIniName()), pe);
			}
		}
	}

	/**
	 * An existing PK_ADMINSETTINGS means there is nothing to repair. This lookup also answers true
	 * when NTS_DB_INDEX_CHECK is off, and the repair is then skipped.
	 */
	private static void repairAdminsettingsTable() throws Exception {
		// nothing to repair if the primary key constraint is already in place
		if (checkIndexOrConstraintExists("PK_ADMINSETTINGS", true, false, null))
			return;

		// Counts rows per orgid and keeps the first row read for each. Example: rows r1, r2 and r3
		// for orgid A and r4 for orgid B give counts A=3 and B=1; all rows of A are deleted and r1
		// is inserted again, while B is left alone.
		Map<String, Integer> settingsCountMap = new HashMap<String, Integer>();
		Map<String, SelectDefaultSettingsObj.ResultRow> settingsDataMap = new HashMap<String, SelectDefaultSettingsObj.ResultRow>();
		/*1. We figure out the org ids that have multiple entries in the adminsetting table.
		 * 2. Begin a transaction looping through the orgids that have multiple entries and separately keep a map of the first entry
		 * 3. Within the loop we 
		 * 3.1 Look for the orgid and delete the records
		 * 3.2 insert the first row again
		 * 4. Commit the transaction
		 * */

		//Retrieve full list of admin setting rows

		List<SelectDefaultSettingsObj.ResultRow> allSettings = SelectDefaultSettingsObj.getArrayList();
		// Which row counts as first follows the order in which SelectDefaultSettingsObj returns
		// the rows.
		for (SelectDefaultSettingsObj.ResultRow settings : allSettings) {
			if (settingsCountMap.containsKey(settings.orgid)) {
				int count = settingsCountMap.get(settings.orgid);
				count++;
				settingsCountMap.put(settings.orgid, count);
			}
			else {
				settingsCountMap.put(settings.orgid, 1);
				settingsDataMap.put(settings.orgid,settings);
			}
		}
		Set<String> keys = settingsCountMap.keySet();
		try {
			// Starts a transaction only when none is open, so the deletes and inserts for all
			// orgids are committed together.
			if (!TransactionManager.isTransactionStarted())
				TransactionManager.startTransaction();
			for (String key : keys) {
				if (settingsCountMap.get(key) > 1) {
					//delete the orgid rows
					DeleteSystemDefaultSettingsObj.execute(key);
					//re-insert the first row of the orgid
					SelectDefaultSettingsObj.ResultRow firstRow = settingsDataMap.get(key);
					// Re-inserts the remembered first row with all four stored columns.
					InsertSystemDefaultSettingsObj.execute(firstRow.settings_id, firstRow.settings_id2, firstRow.orgid, firstRow.settings);
				}
			}
			TransactionManager.commitTransaction();
		}
		finally {
			// After the commit there is nothing left to undo; when a delete or insert throws, the
			// rollback brings back the rows deleted so far. If a transaction was already open, this
			// method joins it and also commits or rolls it back.
			TransactionManager.rollbackTransaction();
		}
	}

	/**
	 * SQL Server supports Read Committed Snapshot and Snapshot Isolation.  These options are
	 * not enabled by default.
	 * 
	 * This method verifies that both isolation settings are enabled.  If not, we auto-update the DB
	 * to enable both isolation levels (if DBAUTO and forcing snapshot isolation are enabled).
	 */

	private static void checkSqlReadIsolation() {
		// only do this if we're SQL Server and only if we're not being run from servlet
		if (TransactionManager.isSqlServer() && !m_runningFromServlet) {
			// Looks up the current database name, then its two isolation settings. A null row at
			// either step skips the check without a message.
			try {
				SqlSelectCurrentDBName.ResultRow rr = SqlSelectCurrentDBName.getOneRow();
				if (rr != null) {
					SqlSelectIsolation.ResultRow r = SqlSelectIsolation.getOneRow(rr.dbName);
					if (r != null) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "checkSqlReadIsolation", 1012, 0, String.format("Database: %s READ_COMMITTED_SNAPSHOT: %s ALLOW_SNAPSHOT_ISOLATION: %s", r.name, r.read_committed, r.snapshotisolation));
						}


						if (Configuration.NTS_AUTO_DBSCHEMA.getBoolean()) {
							if (Configuration.NTS_DB_FORCE_SNAP_ISO.getBoolean()) {
								// Changes are made only when both NTS_AUTO_DBSCHEMA and
								// NTS_DB_FORCE_SNAP_ISO are set and at least one of the two
								// settings is off. Example: snapshot isolation "ON" with read
								// committed snapshot "0" still runs the ALTER statements.
								if ( !( "ON".equalsIgnoreCase(r.snapshotisolation) && "1".equalsIgnoreCase(r.read_committed) ) ) {
									try {
										// Sends one batch string that switches the database to
										// single-user mode with immediate rollback of other
										// sessions, turns both settings on, and returns it to
										// multi-user mode. The cached connections are closed
										// afterwards.
										UpdateSqlRunner.execute(
												new StringBuilder("ALTER DATABASE ")
												.append(rr.dbName)
												.append("")
												.append(" SET SINGLE_USER WITH ROLLBACK IMMEDIATE")
												.append("; ")
												.append("ALTER DATABASE ")
												.append(rr.dbName)
												.append("")
												.append(" SET ALLOW_SNAPSHOT_ISOLATION ON")
												.append("; ")
												.append("ALTER DATABASE ")
												.append(rr.dbName)
												.append("")
												.append(" SET READ_COMMITTED_SNAPSHOT ON")
												.append("; ")
												.append("ALTER DATABASE ")
												.append(rr.dbName)
												.append("")
												.append(" SET MULTI_USER").toString());
										TransactionManager.closeAllCachedConnections();
									} catch (PersistenceException pe) {
										// Only this one SQLState and error-code pair, which the
										// message ties to mirroring, becomes a warning. Any other
										// failure is rethrown to the outer catch, which logs it as
										// severe.
										if ( "S0001".equalsIgnoreCase(pe.getSqlState()) && pe.getErrorCode() == 1468) {
											if (XLog.isLoggable(XLog.WARNING)) {
												XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "checkSqlReadIsolation",
													1034, 0,
													String.format(
														"SQLServer mirroring is enabled for the database %s, which is preventing Traveler from automatically enabeling ALLOW_SNAPSHOT_ISOLATION and READ_COMMITTED_SNAPSHOT database settings.  Please enable these settings manually."
														,rr.dbName), pe);
											}
										}
										else {
											throw pe;
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkSqlReadIsolation", 1050, 0, "Unable to verify that Snapshot Isolation is set.",e);
				}
			}
		}
	}

	/**
	 * Exactly one product branch runs. DB2 dumps need FINE logging plus NTS_DB2_DUMP_CONFIG, while
	 * SQL Server and MySQL need only FINE logging. None of those three runs in the servlet
	 * process; the Derby branch has no servlet check.
	 */
	private static void dumpDBConfigInfo(long initSize)
	{
		// only do this for DB2 database.
		if (TransactionManager.isDB2() && !m_runningFromServlet)
		{
			// try dumping the config information and exceptions
			if ( XLog.isLoggable(XLog.FINE) && Configuration.NTS_DB2_DUMP_CONFIG.getBoolean())
			{
				dumpDB2Config();
			}
		}

		// only do this for SQL server database.
		else if (TransactionManager.isSqlServer() && !m_runningFromServlet)
		{
			// dump only when fine logging is enabled
			if (XLog.isLoggable(XLog.FINE))
			{
				dumpSqlServerConfig();
			}
		}

		// only do this for mySQL server database.
		else if (TransactionManager.isMySQL() && !m_runningFromServlet)
		{
			// dump only when fine logging is enabled
			if (XLog.isLoggable(XLog.FINE))
			{
				dumpMySqlConfig();
			}
		}

		// only do this for cloudscape server database.
		else if (TransactionManager.isCloudscape())
		{
			if (XLog.isLoggable(XLog.FINE))
			{
				// Freeable space is summed over DefraggerCaller.TABLENAMES only when FINE logging
				// is on.
				long freeable = 0;
				for (String t : DefraggerCaller.TABLENAMES)
					freeable += CloudscapeTools.freeableSpaceInTable(t);

				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpDBConfigInfo",1095, 0, "NTSDB: Estimated wasted space:" + freeable);
				}
			}

			// determine how much log space is used
			long newSize=0;
			// Log space is always measured on Derby, so it can be compared with the value measured
			// before the startup defragmentation.
			for (String t : DefraggerCaller.TABLENAMES)
				newSize += CloudscapeTools.logSpaceInTable(t);

			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "dumpDBConfigInfo",1105, 0, "initSize="+initSize+", newSize="+newSize);
			}

			// if before initSize was nonzero, and we reduced it, inform the administrator
			if (initSize!=0 && newSize<=initSize)
			{
				// Example: initSize 1000 and newSize 750 give 100*(1-0.75) = 25.00%; equal sizes
				// give 0.00%, and an initSize of 0 skips the message.
				String message=String.format("Defragmentation reclaimed %.2f%%",(100.0f*(1.0f - ((float)newSize)/((float)initSize))));
				PersistentStore.consoleMessage(message);
			}
		}
	}

	/**
	 * Tests to see if the database supports UTF-8 charsets.
	 * @return true if the database supports UTF-8 or if it cannot be verified,
	 *  false if the stored name does not come back unchanged
	 */
	public static boolean verifyDatabaseSupportsUTF8()
	{
		// Round-trips a login name with non-Latin characters through the account table under id 0.
		// The first delete removes a leftover row and the last one removes the test row. Any
		// exception, including one after the insert, returns true.
		try {
			// add a test account and verify that its name comes back unchanged
			DeleteAccountByAccountId.execute(0);
			// A database that cannot store these characters returns a changed string, and the
			// comparison below then yields false.
			String loginName = "test\u039A\u34E5"; // kappa symbol, CJK symbol U+34E5
			InsertAccount.execute(0, loginName, 0, 0, TravelerReplicaInfo.INVALID_REPLICA_ID, 0);
			SelectAccountById.ResultRow rr = SelectAccountById.getOneRow(0);
			DeleteAccountByAccountId.execute(0);
			// Compares against the original string, so any substitution or truncation counts as
			// unsupported.
			return rr.loginName.equals(loginName);
		}
		catch (Exception e)
		{
			// just return true.  If the database is down we can't verify, do not return false, assume the best.
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "verifyDatabaseSupportsUTF8",1138, 0, "Unable to determine if database supports UTF-8, allow to continue" + e.toString());
			}
		}
		return true;
	}

	/** Return the schema for DB2 databases
	 * @return schema name
	 */
	public static String getDB2SchemaName() {
		// Order of choice: an explicit NTS_DB2_SCHEMA value; then null, meaning the default
		// schema, for LotusLive or auto schema when not on AS400; otherwise the fixed LNT schema.
		// getSchema turns the null into the database user name.
		if (!Configuration.NTS_DB2_SCHEMA.isDefaultValue())
			return Configuration.NTS_DB2_SCHEMA.getString();
		else if ((Configuration.isInstallLotusLive() || Configuration.NTS_AUTO_DBSCHEMA.getBoolean()) && !TransactionManager.isAS400()) {
			//return null to represent the default schema.
			return null;
		}
		else {
			//update the notes.ini to default to the LNT schema.
			try {
				// Writes the LNT default into notes.ini through the dispatch thread's Notes server
				// session. A failure is logged, and LNT is returned anyway.
				Dispatch.getDispatchThreadData().getNotesSessionServer().setEnvironmentVar(Configuration.NTS_DB2_SCHEMA.name(), "LNT", true);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "getDB2SchemaName", 1166, 0, e);
			}
			return "LNT";
		}
	}

	/**
	 * Return the schema name
	 * @return schema name, return null if the schema is default schema
	 * throw PersistenceException when determining the schema fails
	 */
	public static String getSchema() throws PersistenceException {
		// Any failure in the product branches, other than the MySQL lookup that has its own
		// fallback, is wrapped in PersistenceException. Products not listed return null.
		try {
			if (TransactionManager.isSqlServer()) {
				SelectSqlRunner ss = new SelectSqlRunner("SELECT name FROM sys.schemas where schema_id =( SELECT top 1 schema_id FROM sys.tables ) ;");
				TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
				// Takes the second '|'-separated field of the result text and trims it; the query
				// reads the schema of the first table row that sys.tables returns.
				return ss.getResultsToDisplay().split("\\|")[1].trim();
			}
			else if (TransactionManager.isDB2()) {
				// A null DB2 schema stands for the default schema, which is reported as the
				// connection user.
				String schemaname = getDB2SchemaName();
				if (schemaname==null)
					return Configuration.NTS_DBUSER.getString();
				else
					return schemaname;
			}
			else if (TransactionManager.isCloudscape())
				return "APP";
			else if (TransactionManager.isMySQL()) {
				try {
					SqlSelectCurrentDBName.ResultRow rr = SqlSelectCurrentDBName.getOneRow();
					if (rr == null) {
						return null;
					} else {
						return rr.dbName;
					}
				} catch (Exception e) {
					// the schema name is the last part of the mysql url: jdbc:mysql://host_name:3306/schema_name
					// if we cannot query the database, we parse the schema name out of the url as a backup.
					if (null!=primaryURL && !primaryURL.isEmpty() && 0 <= primaryURL.indexOf('/')) {
						String name = primaryURL.substring(primaryURL.lastIndexOf('/')+1);

						if (null!=name && !name.isEmpty())
							return name;
					}

					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "getSchema", 1225, 0, "Unable to get MySQL Schema Name",e);
					return null;
				}
			}
			
			return null;
		}
		catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

	private static void dumpSqlServerConfig()
	{
		try {
			// The whole result text is logged in one FINE message. Failures are only logged at
			// FINE, so the dump never interrupts startup.
			SelectSqlRunner ss = new SelectSqlRunner("SELECT CONVERT(varchar(100),name),CONVERT(varchar(100),value) FROM sys.configurations");
			TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpSqlServerConfig", 1249, 0, "SQLServer Configuration Settings\n"+ss.getResultsToDisplay());
			}
		}
		catch (Exception e) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpSqlServerConfig", 1253, 0, "Unable to display config information: " + e.toString());
			}
		}
	}

	private static void dumpMySqlConfig()
	{
		try {
			// SHOW VARIABLES returns every server variable; the result goes into one FINE log
			// message, and failures are only logged.
			SelectSqlRunner ss = new SelectSqlRunner("SHOW VARIABLES");
			TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpMySqlConfig", 1267, 0, "MySQL Configuration Settings\n"+ss.getResultsToDisplay());
			}
		}
		catch (Exception e) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpMySqlConfig", 1271, 0, "Unable to display config information: " + e.toString());
			}
		}
	}

	private static void dumpDB2Config()
	{
		// try to dump the db2 config
		try {
			// Passed to TransactionManager.execute so that an exception with error code -1092 is
			// ignored instead of thrown.
			ISQLExceptionFilter ignoreNoAuth = new ISQLExceptionFilter() {
				@Override
				public boolean ignoreException(SQLException e) {
					return (e.getErrorCode() == -1092);
				}
			};
			// can throw a SQLException if the user isn't authorized to execute this command, however we still want the debug information.
			//  so use TransactionManager.execute(), and pass the ignoreNoAuth sql exception filter.
			SelectSqlRunner ss= new SelectSqlRunner("CALL SYSPROC.ADMIN_CMD('AUTOCONFIGURE APPLY NONE')");
			TransactionManager.execute(ss, ignoreNoAuth, false,true);
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpDB2Config", 1294, 0, "DB2 Configuration Settings\n"+ss.getResultsToDisplay());
			}
		}
		catch (Exception e) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpDB2Config", 1298, 0, "Unable to display config information: " + e.toString());
			}
		}
	}

	/**
	 * Turns any exception from the migration into a false result, so startup handles every failure
	 * through one path.
	 */
	private static boolean migrateDerbyToEnterprise()
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db", "PersistentStore", "migrateDerbyToEnterprise", 1309, 0);
		}

		boolean result = false;
		try  {
			result = MigrateDerbyToEnterprise.getInstance().migrate();
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "migrateDerbyToEnterprise", 1317, 0, e);
			}
		}
		finally {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore", "migrateDerbyToEnterprise", 1321, 0, result);
			}
		}
		return result;
	}

	private static void ensureDerbyAtLatestSchema() throws ComponentNotStartedException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db", "PersistentStore", "ensureDerbyAtLatestSchema", 1333, 0);
		}

		/*
		 * 1. init() - opens a connection to Derby
		 * 2. checkDBExistence(true, true, false) brings Derby to the latest schema
		 * 3. shutdown() - closes connection to Derby
		 */

		Properties connProps = new Properties();
		// Derby connections use fixed credentials, independent of NTS_DBUSER, and a fixed pool
		// size of 10.
		connProps.put("clientUser", "APP");
		connProps.put("user", "APP");
		connProps.put("password", "password");
		DriverManagerPoolingConnectionFactory factory = new DriverManagerPoolingConnectionFactory(getDerbyURL(), connProps, 10, true);
		TransactionManager.init(factory, "org.apache.derby.jdbc.EmbeddedDriver", 10);
		// Must be the first entry, because checkDBExistence reads factoryList.get(0); startup
		// calls this method before adding its own factory.
		factoryList.add(factory);
		try {
			// isStartup is false here, and both migration and error logging are enabled. A
			// ComponentNotStartedException reaches startup after the finally block has run.
			checkDBExistence(true,true, false);
		} catch (InterruptedException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "ensureDerbyAtLatestSchema", 1350, 0, e);
			}
		}
		finally {
			// Always shuts TransactionManager down and empties factoryList, so startup can
			// afterwards call init with the factory for the real database.
			TransactionManager.shutdown();
			factoryList.clear();

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore", "ensureDerbyAtLatestSchema", 1357, 0);
			}
		}
	}
    
    /**
     * Returns false without changes when not on Derby, when GUIDMAP already appears to use 4k
     * pages, or when an export file from an earlier run is still there. Otherwise it converts
     * three tables and returns true, even if some of them were reverted.
     */
    private static boolean changePageSizeForTables() {
        
        // The export files live in the traveler data directory. A failed table step leaves its
        // file behind, and the existence checks below then block the next run until someone
        // deletes it.
        final String GUIDMAPEXPORT = Configuration.NTS_DIR_TRAVELER_DATA.getString()+"/NTS_guidmapExport.tmp";
        final String RECORDMAPEXPORT = Configuration.NTS_DIR_TRAVELER_DATA.getString()+"/NTS_recordmapExport.tmp";
        final String GUDTSEXPORT = Configuration.NTS_DIR_TRAVELER_DATA.getString()+"/NTS_gudExport.tmp";
        
        
        if (!TransactionManager.isCloudscape() || isGuidMap4k()) {
            consoleMessage("GUIDMAP already migrated to 4k page sizes");
            return false;
        }
        
        // Set the page size, for newly created tables
        CloudscapeTools.configPageSize(4);
        
        // A previous export file must be removed by the user before retrying
        
        if (new File(GUIDMAPEXPORT).exists()) {
            consoleMessage("Previous NTS_guidmapExport.tmp file exists.  Delete first, before retrying");
            return false;
        }
        
        if (new File(GUDTSEXPORT).exists()) {
            consoleMessage("Previous NTS_gudExport.tmp file exists.  Delete first, before retrying");
            return false;
        }
        
        if (new File(RECORDMAPEXPORT).exists()) {
            consoleMessage("Previous NTS_recordmapExport.tmp file exists.  Delete first, before retrying");
            return false;
        }
        
        // The original table is kept as a copy by renaming it, so it can be
        // put back if the conversion fails.
        
        ISQLExceptionFilter ignoreNotExisting = new ISQLExceptionFilter(){
            // Exceptions with either of these two SQL states are ignored, which lets the DROP of a
            // leftover backup table and the optional index and key steps go on when they fail with
            // one of them.
            public boolean ignoreException(SQLException ex) {
                return "42Y55".equals(ex.getSQLState()) || "42X65".equals(ex.getSQLState());
            }
        };
        

        // GUIDMAP
        try {      
            // Remove a backup copy left over from an earlier run
            UpdateSqlRunner.execute("DROP TABLE GUIDMAP2",ignoreNotExisting);
            
            // Rename the table to GUIDMAP2, export its data to a local file,
            // create a new GUIDMAP table, then import the data
            UpdateSqlRunner.execute("RENAME TABLE GUIDMAP TO GUIDMAP2");
            // The table is renamed first so the new GUIDMAP can be created under the old name and
            // filled from the renamed copy; the copy and the file are removed only after the
            // import succeeded.
            consoleMessage("Exporting GUIDMAP data to file: NTS_guidmapExport.tmp");
            ExportTable.execute("GUIDMAP2",GUIDMAPEXPORT);
            consoleMessage("Creating New GUIDMAP with 4k Pages");
            GuidmapCreateSql.execute();
            consoleMessage("Importing GUIDMAP data");
            ImportTable.execute("GUIDMAP",GUIDMAPEXPORT);
            // only DROP GUIDMAP2, if we made it this far
            UpdateSqlRunner.execute("DROP TABLE GUIDMAP2");  
            // delete file if we make it this far
            new File(GUIDMAPEXPORT).delete();
            
        } catch (Exception ex ) {
           if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "changePageSizeForTables",
                    1421, 0, "Unable to Export GUIDMAP, attempting to revert back to old Pages ", ex);
            }
           // Put it back
           try {
            // A failure of the revert itself is only logged at INFO, and the method goes on with
            // the next table.
            UpdateSqlRunner.execute("RENAME TABLE GUIDMAP2 TO GUIDMAP");
           } catch (PersistenceException pe) {
               if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore",
                        "changePageSizeForTables", 1428, 0, pe);
            }
           }
        }
        

        // TS_RECORD_MAPPING
        try {
            // Remove a backup copy left over from an earlier run
            UpdateSqlRunner.execute("DROP TABLE TS_RECORD_MAPPING2",ignoreNotExisting);
            
            // Same procedure as for GUIDMAP
            UpdateSqlRunner.execute("ALTER TABLE TS_RECORD_MAPPING DROP CONSTRAINT PK_TS_RECORD_MAP");
            // The primary key and the index are dropped before the rename, and the new table gets
            // its primary key before the import; the index drop uses the ignore filter.
            DropTsGudTstampCreateIDXSql2.execute(ignoreNotExisting);
            UpdateSqlRunner.execute("RENAME TABLE TS_RECORD_MAPPING TO TS_RECORD_MAPPING2");
            consoleMessage("Exporting TS_RECORD_MAPPING data to file: NTS_recordmapExport.tmp");
            ExportTable.execute("TS_RECORD_MAPPING2",RECORDMAPEXPORT);
            consoleMessage("Creating New TS_RECORD_MAPPING with 4k Pages");
            TsRecordMappingCreateSql.execute();
            TsRecordMappingAlterSqlPK.execute();
            consoleMessage("Importing TS_RECORD_MAPPING data");
            ImportTable.execute("TS_RECORD_MAPPING",RECORDMAPEXPORT);
            // only DROP TS_RECORD_MAPPING2, if we made it this far
            UpdateSqlRunner.execute("DROP TABLE TS_RECORD_MAPPING2"); 
            // delete file if we make it this far
            new File(RECORDMAPEXPORT).delete();
              
        } catch (Exception ex ) {
           if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "changePageSizeForTables",
                    1453, 0, "Unable to Export TS_RECORD_MAPPING, attempting to revert back to old Pages ", ex);
            }
           try {
            // The revert adds the primary key again with the ignore filter, because the key was
            // dropped from the original table before the rename.
            UpdateSqlRunner.execute("RENAME TABLE TS_RECORD_MAPPING2 TO TS_RECORD_MAPPING");
            TsRecordMappingAlterSqlPK.execute(ignoreNotExisting);
           } catch (PersistenceException pe) {
               if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore",
                        "changePageSizeForTables", 1461, 0, pe);
            }
           }
        }
           
        // TS_GUD_TIMESTAMP
        try {
            
            // Remove a backup copy left over from an earlier run
            UpdateSqlRunner.execute("DROP TABLE TS_GUD_TIMESTAMP2",ignoreNotExisting);
            
            // Same procedure as for GUIDMAP
            UpdateSqlRunner.execute("ALTER TABLE TS_GUD_TIMESTAMP DROP CONSTRAINT PK_TS_GUD_TSTAMP");
            // Same order as for TS_RECORD_MAPPING, plus the secondary index, which is created on
            // the new table before the import.
            UpdateSqlRunner.execute("RENAME TABLE TS_GUD_TIMESTAMP TO TS_GUD_TIMESTAMP2");
            consoleMessage("Exporting TS_GUD_TIMESTAMP data to file: NTS_gudExport.tmp");
            ExportTable.execute("TS_GUD_TIMESTAMP2",GUDTSEXPORT);
            consoleMessage("Creating New TS_GUD_TIMESTAMP with 4k Pages");
            TsGudTimestampCreateSql.execute();
            TsGudTimestampAlterSqlPK.execute();
            TsGudTstampCreateIDXSql2.execute();
            consoleMessage("Importing TS_GUD_TIMESTAMP data");
            ImportTable.execute("TS_GUD_TIMESTAMP",GUDTSEXPORT);
            // only DROP TS_GUD_TIMESTAMP2, if we made it this far
            UpdateSqlRunner.execute("DROP TABLE TS_GUD_TIMESTAMP2"); 
            // delete file if we make it this far
            new File(GUDTSEXPORT).delete();
            
        } catch (Exception ex ) {
           if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "changePageSizeForTables",
                    1486, 0, "Unable to Export TS_RECORD_MAPPING, attempting to revert back to old Pages ", ex);
            }
           try {
            // Reverting adds both the primary key and the index back to the renamed table, each
            // with the ignore filter.
            UpdateSqlRunner.execute("RENAME TABLE TS_GUD_TIMESTAMP2 TO TS_GUD_TIMESTAMP");
            TsGudTimestampAlterSqlPK.execute(ignoreNotExisting);
            TsGudTstampCreateIDXSql2.execute(ignoreNotExisting);
           } catch (PersistenceException pe) {
               if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore",
                        "changePageSizeForTables", 1495, 0, pe);
                }
           }
        }
        return true;
    }
    
    /**
     * Looks a name up in the system catalog of the connected product and reports whether the query
     * found anything. With a null connection the query goes through TransactionManager, otherwise
     * through the given connection and countRowsUsingConnection. Errors and products not listed
     * return false; a disabled NTS_DB_INDEX_CHECK returns true without any query.
     */
    public static boolean checkIndexOrConstraintExists(String name, boolean isConstraint, boolean isCheckConstraint, Connection connection) {
        
        if (!Configuration.NTS_DB_INDEX_CHECK.getBoolean()) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore",
                        "checkIndexOrConstraintExists", 1530, 0, Configuration.NTS_DB_INDEX_CHECK.getNotesIniName()
                                + "=false, skipping lookup for index or constraint " + name);
            }
            // Callers treat true as present, so repairAdminsettingsTable skips its repair and
            // startup attempts the LotusLive constraint drop.
            return true;
        }
        
        try {
            if (TransactionManager.isSqlServer()) {
                
                SelectSqlRunner ss;
                
                // SQL Server separates only check constraints from everything else; primary keys
                // and other constraints are looked up in sys.indexes.
                if (isCheckConstraint) {
                    ss = new SelectSqlRunner("select name from sys.check_constraints where name='" + name + "'");
                } else {
                    ss = new SelectSqlRunner("select name from sys.indexes where name='" + name + "'");
                }       
                if (null == connection) {
                    // A positive value from execute counts as found.
                    return 0 < TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                } else {
                    return 0 < countRowsUsingConnection(ss.getSqlString(), connection);
                }                
            }
            else if (TransactionManager.isDB2()) {
                String schemaName = getDB2SchemaName();
                // On AS400 isCheckConstraint is ignored, and isConstraint picks syscst or
                // sysindexes inside the schema from getDB2SchemaName.
                if (TransactionManager.isAS400()) {
                    SelectSqlRunner ss;
                    
                    if (isConstraint) {
                        // Only checks that a constraint with this name exists,
                        // not what the constraint checks for
                        ss = new SelectSqlRunner("select CONSTRAINT_NAME from " + schemaName
                                + ".syscst  where CONSTRAINT_NAME='" + name + "'");
                    } else {
                        ss = new SelectSqlRunner("select INDEX_NAME from " + schemaName
                                + ".sysindexes where INDEX_NAME='" + name + "'");
                    }
                    if (null == connection) {
                        return 0 < TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                    }
                    else {
                        return 0 < countRowsUsingConnection(ss.getSqlString(), connection);
                    }
                }
                
                else { // DB2 not AS400
                    SelectSqlRunner ss;
                    
                    // Need the schema for DB2
                    String schema = getSchema();
                    
                    if (isCheckConstraint) {
                        
                        ss = new SelectSqlRunner("select CONSTNAME from syscat.checks where CONSTNAME='" + name
                            + "' and  UPPER(TABSCHEMA)=UPPER('" + schema + "')");
                    } else {
                        ss = new SelectSqlRunner("select INDNAME from syscat.indexes where INDNAME='" + name
                                + "' and  UPPER(TABSCHEMA)=UPPER('" + schema + "')");
                    }
                    if (null == connection) {
                        return 0 < TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                    }
                    else {
                        return 0 < countRowsUsingConnection(ss.getSqlString(), connection);
                    }
                }
             
            } else if (TransactionManager.isCloudscape()) {

                SelectSqlRunner ss;
                
                // On Derby constraints of every kind are in sysconstraints; other names are looked
                // up as conglomerates, which include indexes.
                if (isConstraint) {
                    ss = new SelectSqlRunner("select CONSTRAINTNAME from sys.sysconstraints where CONSTRAINTNAME='"
                            + name + "'");
                } else {
                    ss = new SelectSqlRunner(
                            "select CONGLOMERATENAME from sys.sysconglomerates where CONGLOMERATENAME='" + name + "'");
                }
                if (null == connection) {
                    return 0 < TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                } else {
                    return 0 < countRowsUsingConnection(ss.getSqlString(), connection);
                }
            } else if (TransactionManager.isMySQL()){
                
                SelectSqlRunner ss;
                                
                // MySQL matches by table, not by constraint name: the query finds any constraint
                // on the mapped table. Example: PK_BANNED maps to BANNEDDOC, while an unmapped
                // name such as PK_ACCOUNT loses its first three characters and table ACCOUNT is
                // checked.
                if (isConstraint || isCheckConstraint) {
                    if (constraintMap.containsKey(name)) {
                        ss = new SelectSqlRunner(
                                "SELECT TABLE_NAME FROM information_schema.table_constraints WHERE CONSTRAINT_SCHEMA = database() AND UPPER(TABLE_NAME) = UPPER('"
                                        + constraintMap.get(name) + "')");
                    }
                    else{
                        // The table name follows the three-character constraint name prefix
                        ss = new SelectSqlRunner(
                                "SELECT TABLE_NAME FROM information_schema.table_constraints WHERE CONSTRAINT_SCHEMA = database() AND UPPER(TABLE_NAME) = UPPER('"
                                        + name.substring(3) + "')");
                    }
                    
                    
                } else {
                    // Index names are compared ignoring case within the current database.
                    ss = new SelectSqlRunner(
                            "SELECT INDEX_NAME FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = database() AND UPPER(INDEX_NAME) = UPPER('"
                                    + name + "')");
                }
                if (null == connection) {
                    return 0 < TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                } else {
                    return 0 < countRowsUsingConnection(ss.getSqlString(), connection);
                }                
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkIndexOrConstraintExists", 1650, 0, e);
            }
        }

        return false;
    }


    /**
     * Counts rows by reading the whole result. The statement and result set are closed here; the
     * connection belongs to the caller and stays open. SQLException passes to the caller.
     */
    public static int countRowsUsingConnection(String sql, Connection connection) throws SQLException  {
        PreparedStatement statement = null;
        ResultSet results = null;
        int rows = 0;
        try {
            statement = connection.prepareStatement(sql);            
            results = statement.executeQuery();
            while (results.next()) {
                rows++;                
            }
        } finally {
            if (null != results) {
                results.close();
            }
            if (null != statement) {
                statement.close();
            }
        }
        return rows;
    }

    /**
     * Writes to the server console and swallows any Throwable; the message then shows up only in
     * the FINEST log.
     */
    static void consoleMessage(String message) {    
        try { 
            MainTask.getInstance().consoleMessage(message);
        } catch (Throwable t) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore",
                        "consoleMessage", 1711, 0, message);
            }
        }
    }
    
    // Checks Derby's space table for GUIDMAP stored in 4k pages
    private static boolean isGuidMap4k() {
        try {
            // Queries Derby's SYSCS_DIAG.SPACE_TABLE for GUIDMAP rows with 4096-byte pages and
            // treats a result of at least 3 as already converted. A query failure returns false,
            // which lets the conversion go ahead.
            return 3 <= SelectSqlRunner.execute("SELECT ESTIMSPACESAVING FROM TABLE (SYSCS_DIAG.SPACE_TABLE('GUIDMAP')) AS T2 where PAGESIZE = 4096");
        } catch (PersistenceException pe) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore",
                        "isGuidMap4k", 1729, 0, pe);
            }
        }
        
        return false;
    }
    
    private static void setupCloudscapeSystemProperties() {
       
        // Writes the configured page cache size as the derby.storage.pageCacheSize JVM system
        // property, for every product; the exit log records the value.
        String pgSize = Integer.toString(Configuration.NTS_DBPAGECACHESIZE.getInt());
        System.setProperty("derby.storage.pageCacheSize", pgSize);  
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore",
                    "setupCloudscapeSystemProperties", 1741, 0, 
                    "derby.storage.pageCacheSize="+pgSize);
        }
    }
    
    /**
     * Needs a factory in factoryList and uses the first one. It opens a connection and a
     * transaction on it, lets DBSchemaCreator check and create the schema with the connection's
     * warnings, and always completes the transaction.
     */
    public static void checkDBExistence(boolean isMigratePossible, boolean printErrorMessage, boolean isStartup) throws InterruptedException,
    ComponentNotStartedException {
        try {
            MainTaskUtil.setInitializationStatusMessage(null, isStartup);
            synchronized (factoryList) {
                Connection conn = factoryList.get(0).getConnection(false);
                Transaction transaction = factoryList.get(0).getTransaction(conn, false);
                transaction.addListener(factoryList.get(0).getTransactionListener(conn));
                try {
                    DBSchemaCreator.checkNeedForDBSchemaAndCreateIt(conn.getWarnings(), m_runningFromServlet, isMigratePossible);
                }
                finally {
                    transaction.complete(true);
                }
            }
            
        }
        catch (PersistenceException pe) {
            // Every failure ends in a ComponentNotStartedException; printErrorMessage only decides
            // whether it is also logged here.
            String msg = MsgResource.getMessage("NTS_ADMN_540");
            if (printErrorMessage) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkDBExistence", 1792, 0, msg, pe);
                }
            }
            throw new ComponentNotStartedException(msg, pe);
        } catch (SQLInvalidAuthorizationSpecException invAuth) {
            // This subtype of SQLException has to be caught before the general SQLException
            // clause. It reports the wrong user or password message instead of the generic one.
            String msg = MsgResource.getMessage("NTS_DB_USER_PASSWORD_ERROR");
            if (printErrorMessage ) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkDBExistence", 1800, 0, msg, invAuth);
                }
            }
            throw new ComponentNotStartedException(msg, invAuth);
        } catch (SQLException e) {
            String msg = MsgResource.getMessage("NTS_ADMN_540");
            if (printErrorMessage ) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkDBExistence", 1809, 0, msg, e);
                }
            }
            throw new ComponentNotStartedException(msg, e);
       }
        
    }


    
    /**
     * Only a STOPPED component may restart. It only sets the state back to RUNNING and does not
     * reconnect.
     */
    public static void restart() throws CAFException {
        if (COMP_STATE == STATE_STOPPED) {
            COMP_STATE = STATE_RUNNING;
        } else {
            throw new CAFInvalidComponentStateException(Short.toString(COMP_STATE));
        }
    }

    /**
     * Shuts down every factory and TransactionManager before looking at the state, so resources
     * are released even when the state check then throws.
     */
    public static void shutdown(long msTimeToWait) throws CAFException {
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.db", "PersistentStore", "shutdown",
                    1854, 0, "Wait up to " + msTimeToWait + "ms");
        }
        
        
        long timeStart = System.currentTimeMillis();
        try {
            synchronized (factoryList) {
                while (!factoryList.isEmpty()) {
                    IConnectionFactory factory = factoryList.remove(0);
                    factory.shutdown();
                }
            }

        
          TransactionManager.shutdown();  
          
          // NON_EXISTENT is left as it is, RUNNING and STOPPED move to SHUTDOWN, and the one
          // remaining state, SHUTDOWN itself, throws; a second shutdown therefore throws after
          // releasing resources.
          if (COMP_STATE == STATE_NON_EXISTENT) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "shutdown",
                        1872, 0, "not started yet, so ignoring this shutdown request");
            }
          } else if (COMP_STATE != STATE_STOPPED && COMP_STATE != STATE_RUNNING) {
              if (XLog.isLoggable(XLog.FINER)) {
                  XLog.zIMPLfiner("com.pelrara.sync.db", "PersistentStore", "shutdown",
                          1880, 0, "Invalid component state" + Short.toString(COMP_STATE));
              }
              throw new CAFInvalidComponentStateException(Short.toString(COMP_STATE));              
          } else {
              COMP_STATE = STATE_SHUTDOWN;
          }
        } finally {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore", "shutdown",
                        1886, 0, "Wait up to " + msTimeToWait + "ms",    
                        "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
            }
        }
        
    }

    /**
     * RUNNING becomes STOPPED, SHUTDOWN is accepted without change, and NON_EXISTENT or STOPPED
     * throws.
     */
    public static void stop() throws CAFException {
        if (COMP_STATE == STATE_RUNNING) {
            COMP_STATE = STATE_STOPPED;
        } else if (COMP_STATE != STATE_SHUTDOWN) { 
            throw new CAFInvalidComponentStateException("Invalid state: " + COMP_STATE);
        }
    }

    public static boolean isRunning() {
        return COMP_STATE == STATE_RUNNING;
    }

    private static long getCurrentDeathInterval() {
        // Multiplied by 1000L so the product is a long. createDeathTimeStamp adds it to the
        // current time in milliseconds, so a setting of 60 gives a stamp 60000 ms ahead.
        return Configuration.NTS_DBCONNECTIONDEATHINTERVAL.getInt() * 1000L;
    }

    public static Long createDeathTimeStamp() {
        return System.currentTimeMillis() + getCurrentDeathInterval();
    }
    
    public static String getPrimaryURL() {
        return primaryURL;
    }
    
    public static String getSecondaryURL() {
        return secondaryURL;
    }
    
    public static short getUsePrimaryURL() {
        return usePrimaryURL;
    }
    
    public static String getCurrentURL() {
        // Prefers the selected URL, then NTS_DBCONNECTIONURL, then NTS_DBCONNECTIONURL_EXT.
        // Example: before startup both fields are empty, so the configured URL is returned.
        String url = (usePrimaryURL==1 || usePrimaryURL==3) ? primaryURL : secondaryURL;
        
        if (null== url || url.isEmpty()) {
            url = Configuration.NTS_DBCONNECTIONURL.getString();
        }
        if (url==null || url.isEmpty()) {
            url = Configuration.NTS_DBCONNECTIONURL_EXT.getString();
        }
        return url;
    }

    /**
     * Sets whether the primary or the secondary database server URL is used.
     *
     * @param use_primary
     */
    public static void setUsePrimaryURL(short use_primary) {
        // Not range-checked here. getCurrentURL treats anything other than 1 and 3 as the
        // secondary URL, and startup normalizes the value on its next pass.
        usePrimaryURL = use_primary;
    }


    /**
     * Returns the current URL if it is a Derby URL, otherwise the default Derby URL.
     *
     * @return String
     */
    public static String getDerbyURL () {
        String url = getCurrentURL();
        // Lower-casing with Locale.ENGLISH keeps the prefix test independent of the default
        // locale; any URL that is not Derby falls back to the default ntsdb URL.
        if (null == url || url.isEmpty() || !url.toLowerCase(Locale.ENGLISH).startsWith("jdbc:derby"))
            url = "jdbc:derby:ntsdb;create=true";
        return url;
    }

    public static void setMemcachedPrimary(boolean key) {
        isMemcachedPrimary = key;
    }

    public static boolean isMemcachedPrimary() {
        return isMemcachedPrimary;
    }

    public static void printStatus(PrintStream out) {
        // Prints database and schema facts to out. When the metadata is null nothing is printed;
        // when out is null the queries still run but nothing is printed.
        DatabaseMetaData DBdata = null;

        try {
            DBdata = TransactionManager.getDbMetaData();
            if (DBdata != null) {
                String databaseProductName = DBdata.getDatabaseProductName();
                String databaseProductVersion = DBdata.getDatabaseProductVersion();
                String databaseURL = DBdata.getURL();
                String schema = getSchema();
                int jdbcMajorVersion = DBdata.getJDBCMajorVersion();
                int jdbcMinorVersion = DBdata.getJDBCMinorVersion();
                int dbMajorVersion = DBdata.getDatabaseMajorVersion();
                int dbMinorVersion = DBdata.getDatabaseMinorVersion();
                // A null row prints null for the three schema versions.
                SelectDataVersion.ResultRow rr = SelectDataVersion.getOneRow();

                if (out != null) {
                    out.println("Database Product Name: " + databaseProductName);
                    out.println("Database Product Version: " + databaseProductVersion);
                    out.println("Database Version Major.Minor: " + dbMajorVersion + "." + dbMinorVersion);
                    out.println("Database Driver Major.Minor: " + jdbcMajorVersion + "." + jdbcMinorVersion);
                    out.println("Database Connection URL: " + databaseURL);

                    if (Gatekeeper.DB2_USE_ALTERNATE_CONFIGURATION.isFeatureEnabled() || Configuration.NTS_DEBUG_DB2_USE_SERVER_OVERRIDE_ENABLED.getBoolean()) {
                        out.println("Database Primary Connection URL: " + getPrimaryURL());
                        out.println("Database Secondary Connection URL: " + getSecondaryURL());
                        out.println("Use Database URL: " + getUsePrimaryURL());
                        out.println("Started with memcached value for Use Database URL:" + PersistentStore.isMemcachedPrimary);
                    }

                    try {
                        if (TransactionManager.isSqlServer() || TransactionManager.isDB2() || TransactionManager.isMySQL()) {
                            String dbURL = databaseURL.split("//")[1].split(":")[0];
                            out.println("Database Connection IP: "
                                        + InetAddress.getByName(dbURL).getHostAddress());
                        }
                    } catch (Exception e) {
                        if(XLog.isLoggable(XLog.FINER)){
                            XLog.zIMPLfiner("com.pelrara.sync.db", "PersistentStore", "printStatus", 2053, 0, "Unable to determine the IP of the database server for Systemdump.");
                        }
                        out.println("Database Connection IP: null");
                    }

                    out.println("Database Schema Minimum Version: " + ((null == rr) ? null : rr.version));
                    out.println("Database Schema Maximum Version: " + ((null == rr) ? null : rr.maxversion));
                    out.println("Database Schema Data Version: " + ((null == rr) ? null : rr.dataversion));
                    out.println("Traveler Code Schema Version: " + DBSchemaConstants.CURRENTVERSION);
                    out.println("Traveler Database Schema Name: " + schema);
                    out.println("Traveler Database Schema User: " + Configuration.NTS_DBUSER.getString());

                    if (TransactionManager.isDB2() && !TransactionManager.isAS400()) {
                        // On DB2 outside AS400 the last statistics time is read for the
                        // upper-cased schema name.
                        String lastStat = SelectLastStat.getOneRow(getSchema().toUpperCase(Locale.ENGLISH)).statsTime;
                        out.println("Database Maintenance Last Statistic Update: " + (null == lastStat ? "null" : lastStat));

                    }

                    if (!Configuration.isInstallLotusLive()) {
                        // All maintenance settings are read before any is printed, so one failed
                        // query skips the whole group.
                        try {
                            String lastDefrag = SelectLastDefrag.getOneRow().lastDefrag;
                            String intervalDefrag = SelectIntervalDefrag.getOneRow().IntervalDefrag;
                            String autoDefrag = SelectAutoDefrag.getOneRow().AutoDefrag;
                            String timeDefrag = SelectTimeDefrag.getOneRow().timeDefrag;
                            String checkDefrag = SelectCheckDefrag.getOneRow().checkDefrag;
                            String dayDefrag  = SelectDayDefrag.getOneRow().dayDefrag;
                            String percentDefrag = SelectPercentDefrag.getOneRow().percentDefrag;
                            String idxDefrag = SelectNumbIDXDefrag.getOneRow().numbIDXDefrag;
                            String functDefrag = SelectFunctDefrag.getOneRow().functDefrag;
                            String serverDefrag = SelectServerDefrag.getOneRow().serverDefrag;
                            out.println("Database Maintenance Last Defrag: " + (null == lastDefrag ? "null" : lastDefrag));
                            out.println("Database Maintenance Interval: " + intervalDefrag);
                            out.println("Database Maintenance Auto: " + autoDefrag);
                            out.println("Database Maintenance Time: " + (null == timeDefrag ? "null" : timeDefrag));
                            out.println("Database Maintenance Check Threshold: "+checkDefrag);
                            out.println("Database Maintenance Day: "+ dayDefrag);
                            out.println("Database Maintenance Percent Threshold: "+percentDefrag);
                            out.println("Database Maintenance Number of Indexes Threshold: "+idxDefrag);
                            out.println("Database Maintenance Functions Threshold: "+functDefrag);
                            out.println("Database Maintenance Server: "+serverDefrag);
                        } catch (PersistenceException e) {
                            if(XLog.isLoggable(XLog.SEVERE)){
                                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "printStatus", 2099, 0,e);
                            }
                        }
                    }

                    // AS400 gets a fixed message, other DB2 prints the HADR table, and SQL Server
                    // prints its snapshot settings.
                    if (TransactionManager.isDB2()) {
                        if (TransactionManager.isAS400()) {
                            out.println("Database HADR configuration: DB2 on IBM i doesn't support Database HADR. IBM i provides PowerHA for HADR solution.");
                        } else {
                            printStatusHADR(out);
                        }
                    } else if(TransactionManager.isSqlServer()) {
                        printSnapIso(out);
                    }
                }
            }
        } catch (SQLException e) {
            String msg = MsgResource.getMessage("NTS_ADMN_540");
            if(XLog.isLoggable(XLog.SEVERE)){
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "printStatus", 2124, 0, msg);
            }

            if(XLog.isLoggable(XLog.SEVERE)){
                XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "printStatus", 2125, 0, e.getMessage());
            }
        }
    }

    /* Writes the current database user's permissions to the given stream. */
    public static void dumpDBUserPermissions ( PrintStream fileOut) {

        // Each product runs one privileges query for the current user, skips the header line of
        // the result text and splits each row on '|'. DB2 rows print five fields, SQL Server rows
        // four and MySQL rows one, separated by three spaces.
        try {
            if (TransactionManager.isDB2()) {
                String DB2Results = "";
                StringBuilder sb = new StringBuilder();
                // The schema from getSchema is inserted into the query text to limit the rows to
                // that schema.
                String sql = "SELECT substr(AUTHID,1,15) as AUTHID,LISTAGG(PRIVILEGE,', ' ) as PRIVILEGE ,substr(OBJECTNAME,1,10) as OBJECTNAME,substr(OBJECTSCHEMA,1,10) as  OBJECTSCHEMA,OBJECTTYPE FROM  SYSIBMADM.PRIVILEGES where AUTHID=SESSION_USER AND OBJECTSCHEMA ='"+getSchema() + "' group by AUTHID,OBJECTNAME,OBJECTSCHEMA,OBJECTTYPE";
               SelectSqlRunner ss = new SelectSqlRunner(sql);
               TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
               DB2Results = ss.getResultsToDisplay();
               BufferedReader buffR = new BufferedReader(new StringReader(DB2Results));
               // skip the header line
               buffR.readLine();
               String processing;
               while ((processing = buffR.readLine()) != null) {
               		String fragments[] = processing.split("\\|");
               		sb.append(fragments[0]+"   "+fragments[1]+"   "+fragments[2]+"   "+fragments[3]+"   "+fragments[4]+"\n");
               }
               fileOut.append(sb.toString());
               fileOut.println();
            }
            else if (TransactionManager.isSqlServer()) {
                String SQLResults = "";
            		StringBuilder sb = new StringBuilder();
				String sql = "SELECT replace(class_desc,'OBJECT_OR_COLUMN','TABLE') class_desc ,USER_NAME(grantee_principal_id) [User], CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id)  WHEN class = 3 THEN SCHEMA_NAME(major_id) END [Securable] , STRING_AGG (permission_name ,',') as permission_name FROM sys.database_permissions  where USER_NAME(grantee_principal_id)=SUSER_NAME()  group by class_desc,USER_NAME(grantee_principal_id),CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id) WHEN class = 3 THEN SCHEMA_NAME(major_id) END order by class_desc,CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id) WHEN class = 3 THEN SCHEMA_NAME(major_id) END";
                SelectSqlRunner ss = new SelectSqlRunner("SELECT replace(class_desc,'OBJECT_OR_COLUMN','TABLE') class_desc ,USER_NAME(grantee_principal_id) [User], CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id)  WHEN class = 3 THEN SCHEMA_NAME(major_id) END [Securable] , STRING_AGG (permission_name ,',') as permission_name FROM sys.database_permissions  where USER_NAME(grantee_principal_id)=SUSER_NAME()  group by class_desc,USER_NAME(grantee_principal_id),CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id) WHEN class = 3 THEN SCHEMA_NAME(major_id) END order by class_desc,CASE WHEN class = 0 THEN DB_NAME()  WHEN class = 1 THEN OBJECT_NAME(major_id) WHEN class = 3 THEN SCHEMA_NAME(major_id) END");
                TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                SQLResults = ss.getResultsToDisplay();
                BufferedReader buffR = new BufferedReader(new StringReader(SQLResults));
                // skip the header line
                buffR.readLine();
                String processing;
                while ((processing = buffR.readLine()) != null) {
                	   String fragments[] = processing.split("\\|");
                   sb.append(fragments[0]+"   "+fragments[1]+"   "+fragments[2]+"   "+fragments[3]+"\n");
                }
                fileOut.append(sb.toString());
                fileOut.println();
            }
            else if (TransactionManager.isMySQL()) {
                String MySQLResults = "";
           		  StringBuilder sb = new StringBuilder();
				  String sql = "SHOW GRANTS";
           	      SelectSqlRunner ss = new SelectSqlRunner("SHOW GRANTS");
           	      TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
           	      MySQLResults = ss.getResultsToDisplay();
           	      BufferedReader buffR = new BufferedReader(new StringReader(MySQLResults));
           	      // skip the header line
           	      buffR.readLine();
           	      String processing;
           	      while ((processing = buffR.readLine()) != null) {
           	    	  String fragments[] = processing.split("\\|");
           	          sb.append(fragments[0]+"\n");
           	      }
           	      fileOut.append(sb.toString());
           	      fileOut.println();
           }
        } catch ( Exception e ) {
               // Any failure, for any product, prints one line to the output stream and logs at
               // FINE.
               fileOut.println("Exception caught trying to retrieve DB2 configuration data: " + e.getMessage());
               if (XLog.isLoggable(XLog.FINE))
                   XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpDBUserPermissions", 2221, 0,e);
        	}
    }

    /* Writes the current database user's ownership, admin, role and group information to the given stream. */
    public static void dumpSqlServerDBUserType ( PrintStream fileOut) {
		// For SQL Server it prints the database owner and whether the login is a sysadmin member,
		// and for DB2 the roles and groups of the session user. Each row prints as key : value.
		try {
			if (TransactionManager.isSqlServer()) {
	        	String MySQLResults = "";
	        	String sql = "SELECT 'DATABASE_OWNER' KEY_NAME,suser_sname( owner_sid) VALUE FROM sys.databases where name=DB_NAME() UNION SELECT 'IS_ADMIN' KEY_NAME ,case when IS_SRVROLEMEMBER ('sysadmin',name)=1 THEN 'Yes' ELSE 'No' END VALUE FROM master.sys.server_principals WHERE  name =suser_sname()";
	        	SelectSqlRunner ss = new SelectSqlRunner("SELECT 'DATABASE_OWNER' KEY_NAME,suser_sname( owner_sid) VALUE FROM sys.databases where name=DB_NAME() UNION SELECT 'IS_ADMIN' KEY_NAME ,case when IS_SRVROLEMEMBER ('sysadmin',name)=1 THEN 'Yes' ELSE 'No' END VALUE FROM master.sys.server_principals WHERE  name =suser_sname()");
	        	TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	        	MySQLResults = ss.getResultsToDisplay();
	        	BufferedReader buffR = new BufferedReader(new StringReader(MySQLResults));
	        	// skip the header line
	        	buffR.readLine();
	        	String processing;
	        	while ((processing = buffR.readLine()) != null) {
	        		String fragments[] = processing.split("\\|");
	        		fileOut.println(fragments[0]+ " : "+fragments[1]);
	        	}
	        	fileOut.println();
			}
			else if(TransactionManager.isDB2()) {
	        	String MySQLResults = "";
	        	String sql = "select 'RoleName' as Key, rolename as Value from table(SYSPROC.AUTH_LIST_ROLES_FOR_AUTHID(SESSION_USER,'U')) union select 'Group' as Key ,group as Value from table (SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID(SESSION_USER))";
	        	SelectSqlRunner ss = new SelectSqlRunner("select 'RoleName' as Key, rolename as Value from table(SYSPROC.AUTH_LIST_ROLES_FOR_AUTHID(SESSION_USER,'U')) union select 'Group' as Key ,group as Value from table (SYSPROC.AUTH_LIST_GROUPS_FOR_AUTHID(SESSION_USER))");
	        	TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	        	MySQLResults = ss.getResultsToDisplay();
	        	BufferedReader buffR = new BufferedReader(new StringReader(MySQLResults));
	        	// skip the header line
	        	buffR.readLine();
	        	String processing;
	        	while ((processing = buffR.readLine()) != null) {
	        		String fragments[] = processing.split("\\|");
	        		fileOut.println(fragments[0]+ " : "+fragments[1]);
	        	}
	        	fileOut.println();
			}
		} catch (Exception e) {
			fileOut.println("Exception caught trying to retrieve user type data: " + e.getMessage());
			if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpSqlServerDBUserType", 2279, 0,e);
		}
    }


    /* Writes the database configuration parameters, with descriptive names where known, to the given stream. */
    public static void dumpDBConfiguration ( PrintStream fileOut) {

		  try {
          // Fills the label map for the product before the query. A name found in it prints as
          // label (name) = value, any other as name = value. Example: a DB2 row logfilsiz|1024
          // prints Size of Log Files (logfilsiz) = 1024.
          if (TransactionManager.isDB2()) {
              String DB2Results = "";
              defineConfigMapDB2();
              StringBuilder sb = new StringBuilder();
              String sql = "SELECT NAME,VALUE FROM SYSIBMADM.DBCFG";
              SelectSqlRunner ss = new SelectSqlRunner("SELECT NAME,VALUE FROM SYSIBMADM.DBCFG");
              TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
              DB2Results = ss.getResultsToDisplay();
              BufferedReader buffR = new BufferedReader(new StringReader(DB2Results));
              // skip the header line
              buffR.readLine();
              String processing;
              while ((processing = buffR.readLine()) != null) {
              	String fragments[] = processing.split("\\|");
              	// Names are trimmed before the lookup, and lines end with CRLF.
              	if (db2Map.get(fragments[0].trim()) != null) {
              		sb.append(db2Map.get(fragments[0].trim())+" ("+fragments[0].trim()+") = "+fragments[1].trim()+"\r\n");
              	} else {
              		sb.append(fragments[0].trim()+" = "+fragments[1].trim()+"\r\n");
              	}
              }
              fileOut.append(sb.toString());
              fileOut.println();
          }
          else if (TransactionManager.isSqlServer()) {
              String SQLServerResults = "";
              defineConfigMapSQLServer();
              StringBuilder sb = new StringBuilder();
              String sql = "SELECT CONVERT(varchar(100),name),CONVERT(varchar(100),value) FROM sys.configurations";
              SelectSqlRunner ss = new SelectSqlRunner("SELECT CONVERT(varchar(100),name),CONVERT(varchar(100),value) FROM sys.configurations");
              TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
              SQLServerResults = ss.getResultsToDisplay();
              BufferedReader buffR = new BufferedReader(new StringReader(SQLServerResults));
              // skip the header line
              buffR.readLine();
              String processing;
              while ((processing = buffR.readLine()) != null) {
              	String fragments[] = processing.split("\\|");
              	if (SQLServerMap.get(fragments[0].trim()) != null) {
              		sb.append(SQLServerMap.get(fragments[0].trim())+" ("+fragments[0].trim()+") = "+fragments[1].trim()+"\r\n");
              	} else {
              		sb.append(fragments[0].trim()+" = "+fragments[1].trim()+"\r\n");
              	}
              }
              fileOut.append(sb.toString());
              fileOut.println();
          }
          else if (TransactionManager.isMySQL()) {
         		  String MySQLResults = "";
         		  defineConfigMapMySQL();
         		  StringBuilder sb = new StringBuilder();
          	   String sql = "SHOW VARIABLES";
          	   SelectSqlRunner ss = new SelectSqlRunner("SHOW VARIABLES");
          	   TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
          	   MySQLResults = ss.getResultsToDisplay();
          	   BufferedReader buffR = new BufferedReader(new StringReader(MySQLResults));
          	   // skip the header line
          	   buffR.readLine();
          	   String processing;
          	   while ((processing = buffR.readLine()) != null) {
          	    	 String fragments[] = processing.split("\\|");
          	    	 if (mySQLMap.get(fragments[0].trim()) != null) {
               		   sb.append(mySQLMap.get(fragments[0].trim())+" ("+fragments[0].trim()+") = "+fragments[1].trim()+"\r\n");
               	   } else {
               		   sb.append(fragments[0].trim()+" = "+fragments[1].trim()+"\r\n");
               	   }
          	   }
          	   fileOut.append(sb.toString());
          	   fileOut.println();
          }
       } catch ( Exception e ) {
              fileOut.println("Exception caught trying to retrieve DB2 configuration data: " + e.getMessage());
              if (XLog.isLoggable(XLog.FINE))
                  XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpDBConfiguration", 2397, 0,e);
       	}
   }

  /**
   * Puts the same entries again on every dump call; repeated calls leave the map unchanged,
   * because keys and labels are fixed.
   */
  private static void defineConfigMapSQLServer() {

	  SQLServerMap.put("recovery interval (min)", "Maximum recovery interval in minutes");
	  SQLServerMap.put("allow updates", "Allow updates to system tables");
	  SQLServerMap.put("user connections ", "Number of user connections allowed");
	  SQLServerMap.put("locks", "Number of locks for all users");
	  SQLServerMap.put("open objects", "Number of open database objects");
	  SQLServerMap.put("fill factor (%)", "Default fill factor percentage");
	  SQLServerMap.put("disallow results from triggers",
			  "Disallow returning results from triggers");
	  SQLServerMap.put("nested triggers",
			  "Allow triggers to be invoked within triggers");
	  SQLServerMap.put("server trigger recursion",
			  "Allow recursion for server level triggers");
	  SQLServerMap.put("remote access", "Allow remote access");
	  SQLServerMap.put("default language", "default language");
	  SQLServerMap.put("cross db ownership chaining",
			  "Allow cross db ownership chaining");
	  SQLServerMap.put("max worker threads", "Maximum worker threads");
	  SQLServerMap.put("network packet size (B)", "Network packet size");
	  SQLServerMap.put("show advanced options", "show advanced options");
	  SQLServerMap.put("remote proc trans",
			  "Create DTC transaction for remote procedures");
	  SQLServerMap.put("c2 audit mode", "c2 audit mode");
	  SQLServerMap.put("default full-text language",
			  "default full-text language");
	  SQLServerMap.put("two digit year cutoff", "two digit year cutoff");
	  SQLServerMap.put("index create memory (KB)",
			  "Memory for index create sorts (kBytes)");
	  SQLServerMap.put("priority boost", "Priority boost");
	  SQLServerMap.put("remote login timeout (s)", "remote login timeout");
	  SQLServerMap.put("remote query timeout (s)", "-remote query timeout");
	  SQLServerMap.put("cursor threshold", "cursor threshold");
	  SQLServerMap.put("set working set size", "set working set size");
	  SQLServerMap.put("user options", "user options");
	  SQLServerMap.put("affinity mask", "affinity mask");
	  SQLServerMap.put("max text repl size (B)",
			  "Maximum size of a text field in replication");
	  SQLServerMap.put("media retention", "Tape retention period in days");
	  SQLServerMap.put("cost threshold for parallelism",
			  "cost threshold for parallelism");
	  SQLServerMap.put("max degree of parallelism", "max degree of parallelism");
	  SQLServerMap.put("min memory per query (KB)",
			  "minimum memory per query (kBytes)");
	  SQLServerMap.put("query wait (s)",
			  "maximum time to wait for query memory (s)");
	  SQLServerMap.put("min server memory (MB)",
			  "Minimum size of server memory (MB)");
	  SQLServerMap.put("max server memory (MB)",
			  "Maximum size of server memory (MB)");
	  SQLServerMap.put("query governor cost limit",
			  "Maximum estimated cost allowed by query governor");
	  SQLServerMap.put("lightweight pooling",
			  "User mode scheduler uses lightweight pooling");
	  SQLServerMap.put("scan for startup procs",
			  "scan for startup stored procedures");
	  SQLServerMap.put("affinity64 mask", "affinity64 mask");
	  SQLServerMap.put("affinity I/O mask", "affinity I/O mask");
	  SQLServerMap.put("affinity64 I/O mask", "affinity64 I/O mask");
	  SQLServerMap.put("transform noise words",
			  "Transform noise words for full-text query");
	  SQLServerMap.put("precompute rank", "Use precomputed rank for full-text query");
	  SQLServerMap.put("PH timeout (s)",
			  "DB connection timeout for full-text protocol handler (s)");
	  SQLServerMap.put("clr enabled", "CLR user code execution enabled in the server");
	  SQLServerMap.put("max full-text crawl range",
			  "Maximum  crawl ranges allowed in full-text indexing");
	  SQLServerMap.put("ft notify bandwidth (min)",
			  "Number of reserved full-text notifications buffers");
	  SQLServerMap.put("ft notify bandwidth (max)",
			  "Max number of full-text notifications buffers");
	  SQLServerMap.put("ft crawl bandwidth (min)",
			  "Number of reserved full-text crawl buffers");
	  SQLServerMap.put("ft crawl bandwidth (max)",
			  "Max number of full-text crawl buffers");
	  SQLServerMap.put("default trace enabled",
			  "Enable or disable the default trace");
	  SQLServerMap.put("blocked process threshold (s)",
			  "Blocked process reporting threshold");
	  SQLServerMap.put("in-doubt xact resolution",
			  "Recovery policy for DTC transactions with unknown outcome");
	  SQLServerMap
	  .put("user instance timeout",
			  "The timeout of the user instance after no connection is made on the server");
	  SQLServerMap.put("user instances enabled",
			  "Enable or disable creation of user instances");
	  SQLServerMap.put("remote admin connections",
			  "Dedicated Admin Connections are allowed from remote clients");
	  SQLServerMap.put("filestream access level", "Sets the FILESTREAM access level");
	  SQLServerMap
	  .put("optimize for ad hoc workloads",
			  "When this option is set, plan cache size is further reduced for single-use adhoc OLTP workload");
	  SQLServerMap
	  .put("access check cache bucket count",
			  "Default hash bucket count for the access check result security cache");
	  SQLServerMap.put("access check cache quota",
			  "Default quota for the access check result security cache");
	  SQLServerMap.put("backup checksum default",
			  "Enable checksum of backups by default");
	  SQLServerMap.put("automatic soft-NUMA disabled",
			  "Automatic soft-NUMA is enabled by default");
	  SQLServerMap.put("external scripts enabled", "Allows execution of external scripts");
	  SQLServerMap.put("Agent XPs", "Enable or disable Agent XPs");
	  SQLServerMap.put("Database Mail XPs", "Enable or disable Database Mail XPs");
	  SQLServerMap.put("SMO and DMO XPs", "Enable or disable SMO and DMO XPs");
	  SQLServerMap.put("Ole Automation Procedures",
			  "Enable or disable Ole Automation Procedures");
	  SQLServerMap.put("xp_cmdshell", "Enable or disable command shell");
	  SQLServerMap.put("Ad Hoc Distributed Queries",
			  "Enable or disable Ad Hoc Distributed Queries");
	  SQLServerMap.put("Replication XPs", "Enable or disable Replication XPs");
	  SQLServerMap.put("contained database authentication",
			  "Enables contained databases and contained authentication");
	  SQLServerMap
	  .put("hadoop connectivity",
			  "Configure SQL Server to connect to external Hadoop or Microsoft Azure storage blob data sources through PolyBase");
	  SQLServerMap
	  .put("polybase network encryption",
			  "Configure SQL Server to encrypt control and data channels when using PolyBase");
	  SQLServerMap.put("remote data archive",
			  "Allow the use of the REMOTE_DATA_ARCHIVE data access for databases");
	  SQLServerMap.put("allow polybase export",
			  "Allow INSERT into a Hadoop external table");


  }

  /**
   * Keys must equal the DBCFG NAME values after trimming. A later put of a key that is already
   * present only replaces its label.
   */
  private static void defineConfigMapDB2() {

	  db2Map.put("alt_collate", "Alternate Collating Sequence");
	  db2Map.put("app_ctl_heap_sz", "Application Control Heap Size Configuration");
	  db2Map.put("appgroup_mem_sz",
			  "Maximum Size of Application Group Memory Set");
	  db2Map.put("applheapsz", "Default Application Heap");
	  db2Map.put("appl_memory", "Application Memory");
	  db2Map.put("archretrydelay", "Log Archive Retry Delay(secs)");
	  db2Map.put("auto_del_rec_obj", "Auto Deletetion of Recovery Objects");
	  db2Map.put("auto_maint", "Automatic Maintenance");
	  db2Map.put("auto_db_backup", "Automatic Database Backup");
	  db2Map.put("auto_tbl_maint", "Automatic Table Maintenance");
	  db2Map.put("auto_runstats", "Automatic Runstats");
	  db2Map.put("auto_stmt_stats", "Real-time Statistics");
	  db2Map.put("auto_stats_views", "Satistical Views");
	  db2Map.put("auto_sampling", "Automatic Sampling");
	  db2Map.put("auto_reorg", "Automatic Reorganization");
	  db2Map.put("autorestart", "Auto Restart Enable");
	  db2Map.put("auto_reval", "Automatic Revalidation and Invalidation");
	  db2Map.put("avg_appls", "Average Number of Active Applications");
	  db2Map.put("backup_pending", "Backup Pending Indicator");
	  db2Map.put("blk_log_dsk_ful", "Block on Log Disk Full");
	  db2Map.put("blocknonlogged",
			  "Block Creation of Tables that Allow Non-Logged Activity");
	  db2Map.put("catalogcache_sz", "Catalong Cache Size");
	  db2Map.put("cf_db_mem_sz", "Database Memory Configuration");
	  db2Map.put("cf_catchup_trgt",
			  "Target for Catch Up Time of Seconday Cluster Caching Facility");
	  db2Map.put("cf_gbp_sz", "Group Buffer Pool");
	  db2Map.put("cf_sca_sz", "Shared Communication Area");
	  db2Map.put("cf_lock_sz", "Lock Manager Configuration");
	  db2Map.put("codepage", "Code Page for the Database");
	  db2Map.put("codeset", "Codeset for the Database");
	  db2Map.put("collate_info", "Collating Information");
	  db2Map.put("connect_proc", "Connect Procedure Name Database");
	  db2Map.put("country", "Territory Database Code");
	  db2Map.put("chngpgs_thresh", "Changed Pages Threshold");
	  db2Map.put("cur_commit", "Currently Committed");
	  db2Map.put("database_consistent", "Database is Consistent");
	  db2Map.put("database_level", "Database Release Level");
	  db2Map.put("database_memory", "Database Shared Memory Size");
	  db2Map.put("date_compat", "Date Compatibility");
	  db2Map.put("db_mem_thresh", "Database Memory Threshold");
	  db2Map.put("db_collname", "Database Collation Table");
	  db2Map.put("dbheap", "Database Heap");
	  db2Map.put("db_seed", "Database Seed");
	  db2Map.put("dec_to_char_fmt", "Decimal to Character Function");
	  db2Map.put("decflt_rounding", "Decimal Floating Point Rounding");
	  db2Map.put("dft_degree", "Default Degree");
	  db2Map.put("dft_extent_sz", "Default Extent Size of Table Spaces");
	  db2Map.put("dft_loadrec_ses", "Default Number of Load Recovery Sessions");
	  db2Map.put("dft_mttb_types", "Default Maintained Table Types for Optimization");
	  db2Map.put("dft_prefetch_sz", "Default Prefetch Size");
	  db2Map.put("dft_queryopt", "Default QueryOptimization Class");
	  db2Map.put("dft_refresh_age", "Default Refresh Age");
	  db2Map.put("dft_sqlmathwarn", "Continue Upon Arithmetic Exceptions");
	  db2Map.put("dft_schemas_dcc", "Default Data Capture on New Schemas");
	  db2Map.put("dft_table_org", "Default Table Organization");
	  db2Map.put("discover_db", "Discover Database");
	  db2Map.put("dlchktime", "Time Interval for Checking Deadlock");
	  db2Map.put("enable_xmlchar", "Enable Conversion to XML");
	  db2Map.put("extended_row_sz", "Extended Row Size");
	  db2Map.put("failarchpath", "Failover Log Archive Path");
	  db2Map.put("groupheap_ratio", "Pecent of Memory for Application Group Heap");
	  db2Map.put("hadr_db_role", "HADR Database Role");
	  db2Map.put("hadr_local_host", "HADR local host name");
	  db2Map.put("hadr_local_svc", "HADR Local Service Name");
	  db2Map.put("hadr_syncmode",
			  "HADR Synchronization Mode for Log Write in Peer State");
	  db2Map.put("hadr_timeout", "HADR Timeout Value");
	  db2Map.put("hadr_peer_window", "HADR Peer Window");
	  db2Map.put("hadr_remote_host", "HADR Remote Host Name");
	  db2Map.put("hadr_remote_inst", "HADR Instance Name of the Remote Server");
	  db2Map.put("hadr_remote_svc", "HADR Remote Service Name");
	  db2Map.put("hadr_replay_delay", "HADR Replay Delay");
	  db2Map.put("hadr_spool_limit", "HADR Spool Limit");
	  db2Map.put("hadr_syncmode",
			  "HADR Synchronization Mode for Log Write in Peer State");
	  db2Map.put("hadr_target_list", "HADR Target List");
	  db2Map.put("hadr_timeout", "HADR Timeout Value");
	  db2Map.put("indexrec", "Index Re-creation Time");
	  db2Map.put("jdk_64_path", "64-Bit Software Developer");
	  db2Map.put("locklist", "Maximum Storage for Lock List");
	  db2Map.put("locktimeout", "Lock Timeout");
	  db2Map.put("log_ddl_stmts", "Log Data Definition Language Statements");
	  db2Map.put("log_appl_info", "Application Information Log Record Database");
	  db2Map.put("log_retain_status", "Log Retain Status Indicator");
	  db2Map.put("logarchmeth1", "Primary Log Archive Method");
	  db2Map.put("logarchmeth2", "Secondary Log Archive Method");
	  db2Map.put("logarchopt1", "Primary Log Archive Options");
	  db2Map.put("logarchopt2", "Secondary Log Archive Options");
	  db2Map.put("logarchcompr1", "Primary Archived Log File");
	  db2Map.put("logarchcompr2", "Seconday Archived Log File");
	  db2Map.put("logbufsz", "Log Buffer Size");
	  db2Map.put("logfilsiz", "Size of Log Files");
	  db2Map.put("loghead", "First Active Log File");
	  db2Map.put("logindexbuild", "Log Index Pages Created");
	  db2Map.put("logpath", "Location of Log Files");
	  db2Map.put("logprimary", "Number of Primary Log Files");
	  db2Map.put("logretain", "Log Retain Enable");
	  db2Map.put("log_retain_status", "Log Retain Status");
	  db2Map.put("logsecond", "Number of Secondary Log Files");
	  db2Map.put("logpath", "Location of Log Files");
	  db2Map.put("max_log", "Maximum Log per Transaction");
	  db2Map.put("maxappls", "Maximum Number of Active Applications");
	  db2Map.put("maxfilop", "Maximum Database Files Open per Database");
	  db2Map.put("maxlocks", "Maximum Percent of Lock List before Escalation");
	  db2Map.put("min_dec_div_3", "Decimal Division Scale to 3");
	  db2Map.put("mincommit", "Number of Commits to Group");
	  db2Map.put("mirrorlogpath", "Mirror Log Path");
	  db2Map.put("mon_act_metrics", "Monitoring Activity Metrics");
	  db2Map.put("mon_deadlock", "Monitoring Deadlock");
	  db2Map.put("mon_locktimeout", "Monitoring Lock Timeout");
	  db2Map.put("mon_lockwait", "Monitoring Lock Wait");
	  db2Map.put("mon_lw_thresh", "Monitoring Lock Wait Threshold");
	  db2Map.put("mon_lck_msg_lvl", "Monitoring Lock Event Notification Messages");
	  db2Map.put("mon_obj_metrics", "Monitoring Data Object Metrics");
	  db2Map.put("mon_pkglist_sz", "Monitoring Package List Size");
	  db2Map.put("mon_req_metrics", "Monitoring Request Metrics");
	  db2Map.put("mon_rtn_data", "Monitoring Routine Capture");
	  db2Map.put("mon_rtn_execlist", "Monitoring Routine Executable List");
	  db2Map.put("mon_uow_data", "Monitoring Unit of Work Events");
	  db2Map.put("mon_uow_execlist",
			  "Monitoring Unit of Work Events with Executable List");
	  db2Map.put("mon_uow_pkglist", "Monitoring Unit of Work Events with Package List");
	  db2Map.put("multipage_alloc", "Multipage File Allocations");
	  db2Map.put("nchar_mapping", "National Character Mapping");
	  db2Map.put("newlogpath", "Change the Database Log Path");
	  db2Map.put("number_compat", "Number Compatibility");
	  db2Map.put("num_db_backups", "Number of Database Backups");
	  db2Map.put("num_freqvalues", "Number of Frequent Values Retained");
	  db2Map.put("num_iocleaners", "Number of ASynchronous Page Cleaners");
	  db2Map.put("num_ioservers", "Number of I\\O Servers");
	  db2Map.put("num_log_span", "Number of Log Span");
	  db2Map.put("num_quantiles", "Number of Quantiles for Columns");
	  db2Map.put("numarchretry", "Number of Retries on Error");
	  db2Map.put("numsegs", "Default Number of SMS Containers");
	  db2Map.put("number_compat", "Number Compatibility Database Configuration Parameter");
	  db2Map.put("opt_direct_wrkld", "Optimized Directed Workload");
	  db2Map.put("overflowlogpath", "Overflow Log Path");
	  db2Map.put("pagesize", "Databse Default Page Size");
	  db2Map.put("pckcachesz", "Package Cache Size");
	  db2Map.put("page_age_trgt_gcr", "Page Age Target Group Crash Recovery");
	  db2Map.put("page_age_trgt_mcr", "Page Age Target Member Crash Recovery");
	  db2Map.put("priv_mem_thresh", "Private Memory Threshold");
	  db2Map.put("release", "Release");
	  db2Map.put("rec_his_retentn", "Recovery History Retention Period");
	  db2Map.put("restore_pending", "Restore Pending");
	  db2Map.put("restrict_access", "Database has Restricted Access");
	  db2Map.put("rollfwd_pending", "Roll Forward Pending Indicator");
	  db2Map.put("section_actuals", "Section Actuals Configuration Parameter");
	  db2Map.put("self_tuning_mem", "Selft-Tuning Memory");
	  db2Map.put("seqdetect", "Sequential Detection Flag");
	  db2Map.put("sheapthres_shr", "Sort Heap Threshold for Shared Sorts");
	  db2Map.put("stmt_conc", "Statement Concentrator");
	  db2Map.put("smtp_server", "SMTP Server");
	  db2Map.put("softmax", "Recovery Range and Soft Checkpoint Interval");
	  db2Map.put("sortheap", "Sort Heap Size");
	  db2Map.put("sql_ccflags", "Conditional Compilation Flags");
	  db2Map.put("stat_heap_sz", "Statisticss Heap Size");
	  db2Map.put("stmt_conc", "Statement Concentrator");
	  db2Map.put("stmtheap", "Statement Heap Size");
	  db2Map.put("string_units", "Default String Unit");
	  db2Map.put("suspend_io","Database I\\O Operations State");
	  db2Map.put("systime_period_adj", "Adjust Temporal System Time Period");
	  db2Map.put("territory", "Database Territory");
	  db2Map.put("trackmod","Track Modified Pages Enable");
	  db2Map.put("tsm_mgmtclass", "Tivoli Storage Manager Management Class");
	  db2Map.put("tsm_nodename", "Tivoli Storage Manager Node Name");
	  db2Map.put("tsm_owner", "Tivoli Storage Manager Owner Name");
	  db2Map.put("tsm_password", "Tivoli Storage Manager Password");
	  db2Map.put("user_exit_status", "User Exit Status Indicator"); 
	  db2Map.put("userexit", "User Exit Enable"); 
	  db2Map.put("util_heap_sz", "Utility Heap Size");
	  db2Map.put("varchar2_compat", "Varchar2 Compatibility");
	  db2Map.put("vendoropt", "Vendor Options");
	  db2Map.put("wlm_collect_int", "Workload Management Collection Interval");
  
  }

  /**
   * Adds each MySQL server variable name, as SHOW VARIABLES lists it, with its label.
   */
  private static void defineConfigMapMySQL() {

	  // Both transaction_isolation and tx_isolation are mapped, so either variable name gets the
	  // same label.
	  mySQLMap.put("autocommit", "Autocommit Mode");
	  mySQLMap.put("basedir", "Installation Base Directory");
	  mySQLMap.put("binlog_format", "Binary Logging Format");
	  mySQLMap.put("character_set_client", "Character Set of Client Statements");
	  mySQLMap.put("character_set_connection", "Character Set of Literals without an Introducer");
	  mySQLMap.put("character_set_database", "Character Set of the Default Database");
	  mySQLMap.put("character_set_results", "Character Set of Results Sent to the Client");
	  mySQLMap.put("character_set_server", "Default Server Character Set");
	  mySQLMap.put("collation_connection", "Collation of the Connection Character Set");
	  mySQLMap.put("collation_database", "Collation of the Default Database");
	  mySQLMap.put("collation_server", "Default Server Collation");
	  mySQLMap.put("connect_timeout", "Connect Handshake Timeout (secs)");
	  mySQLMap.put("datadir", "Data Directory");
	  mySQLMap.put("default_storage_engine", "Default Storage Engine");
	  mySQLMap.put("innodb_buffer_pool_size", "InnoDB Buffer Pool Size (bytes)");
	  mySQLMap.put("innodb_file_per_table", "InnoDB File per Table");
	  mySQLMap.put("innodb_flush_log_at_trx_commit", "InnoDB Log Flush at Transaction Commit");
	  mySQLMap.put("innodb_flush_method", "InnoDB Flush Method");
	  mySQLMap.put("innodb_lock_wait_timeout", "InnoDB Row Lock Wait Timeout (secs)");
	  mySQLMap.put("innodb_log_buffer_size", "InnoDB Log Buffer Size (bytes)");
	  mySQLMap.put("innodb_log_file_size", "InnoDB Log File Size (bytes)");
	  mySQLMap.put("interactive_timeout", "Interactive Connection Idle Timeout (secs)");
	  mySQLMap.put("lock_wait_timeout", "Metadata Lock Wait Timeout (secs)");
	  mySQLMap.put("log_bin", "Binary Logging Enable");
	  mySQLMap.put("lower_case_table_names", "Lower Case Table Names");
	  mySQLMap.put("max_allowed_packet", "Maximum Packet Size (bytes)");
	  mySQLMap.put("max_connections", "Maximum Number of Client Connections");
	  mySQLMap.put("max_heap_table_size", "Maximum Memory Table Size (bytes)");
	  mySQLMap.put("net_read_timeout", "Network Read Timeout (secs)");
	  mySQLMap.put("net_write_timeout", "Network Write Timeout (secs)");
	  mySQLMap.put("port", "TCP/IP Port");
	  mySQLMap.put("sort_buffer_size", "Sort Buffer Size (bytes)");
	  mySQLMap.put("sql_mode", "SQL Mode");
	  mySQLMap.put("table_open_cache", "Open Tables Cache Size");
	  mySQLMap.put("thread_cache_size", "Thread Cache Size");
	  mySQLMap.put("time_zone", "Time Zone");
	  mySQLMap.put("tmp_table_size", "Maximum Internal Temporary Table Size (bytes)");
	  mySQLMap.put("transaction_isolation", "Transaction Isolation Level");
	  mySQLMap.put("tx_isolation", "Transaction Isolation Level");
	  mySQLMap.put("version", "Server Version");
	  mySQLMap.put("wait_timeout", "Connection Idle Timeout (secs)");
  }

  private static void printSnapIso(PrintStream out) {
    // Prints the database name and its two isolation settings as read; if either lookup returns
    // null, it prints that the query failed. Database errors are logged, and nothing is printed
    // for them.
    try {
     SqlSelectCurrentDBName.ResultRow rr = SqlSelectCurrentDBName.getOneRow();
      if(rr != null) {
        SqlSelectIsolation.ResultRow r = SqlSelectIsolation.getOneRow(rr.dbName);
        if(r != null) {
          out.println("SqlServer Snapshot Isolation:"+r.name+" "+r.read_committed+" "+r.snapshotisolation);
          return;
        }
      }
      out.println("SqlServer Snapshot Isolation: Unable to query");

    } catch (DBConnectionsAllUsedException e) {
      if (XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "printSnapIso", 3311, 0, e);
    } catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "printSnapIso", 3315, 0, e);
    }
  }

	// Print the HADR remote host and service configured for each database partition
	private static void printStatusHADR(PrintStream out) {
		// Partitions go into a TreeSet so rows print in ascending partition order. Hosts and
		// services are kept in separate maps because they come from two separate queries.
		Set<Integer> partitions = new TreeSet<Integer>();
		Map<Integer, String> hosts = new HashMap<Integer, String>();
		Map<Integer, String> svcs = new HashMap<Integer, String>();
		String partitionLabel = "Partition";
		// Each column starts at the width of its header and grows to the longest value. Example:
		// partitions 0 and 1 with a 12-character host give widths 9, 12 and 7, so the format
		// becomes "   %-9s  %-12s  %-7s  ".
		int partitionColLength = partitionLabel.length();
		String hostLabel = "Host";
		int hostColLength = hostLabel.length();
		String serviceLabel = "Service";
		int serviceColLength = serviceLabel.length();
		
		try {
			List<SelectDBCFGValueAllPartitions.ResultRow> hostRRS = SelectDBCFGValueAllPartitions
					.getArrayList("hadr_remote_host");

			if (!hostRRS.isEmpty()) {
				for (SelectDBCFGValueAllPartitions.ResultRow rr : hostRRS) {
					// Null rows and empty values are skipped, so a partition that has neither
					// setting does not appear.
					if (null != rr && null != rr.value && !rr.value.isEmpty()) {
						partitions.add(Integer.valueOf(rr.dbpartitionnum));
						partitionColLength = Math.max(partitionColLength, Integer.toString(rr.dbpartitionnum).length());
						hosts.put(rr.dbpartitionnum, rr.value);
						hostColLength = Math.max(hostColLength, rr.value.length());
					}
				}
			}

			List<SelectDBCFGValueAllPartitions.ResultRow> svcRRS = SelectDBCFGValueAllPartitions
					.getArrayList("hadr_remote_svc");

			if (!svcRRS.isEmpty()) {
				for (SelectDBCFGValueAllPartitions.ResultRow rr : svcRRS) {
					if (null != rr && null != rr.value && !rr.value.isEmpty()) {
						partitions.add(Integer.valueOf(rr.dbpartitionnum));
						partitionColLength = Math.max(partitionColLength, Integer.toString(rr.dbpartitionnum).length());
						svcs.put(rr.dbpartitionnum, rr.value);
						serviceColLength = Math.max(serviceColLength, rr.value.length());
					}

				}
			}

			if (hosts.isEmpty() && svcs.isEmpty()) {
				out.println("Database HADR configuration: None");
			} else {
				StringBuilder sb = new StringBuilder();
								
				sb.append("   %-").append(partitionColLength).append("s  ");
				sb.append("%-").append(hostColLength).append("s  ");
				sb.append("%-").append(serviceColLength).append("s  ");

				String format = sb.toString();
				sb.setLength(0);
				
				out.println("Database HADR configuration:");
				// One Formatter writes into sb; sb is cleared after each printed line, so the next
				// format call starts empty.
				Formatter formatter = new Formatter(sb, Locale.ENGLISH); 
				formatter.format(format, partitionLabel, hostLabel, serviceLabel);
				out.println(sb.toString());
				sb.setLength(0);
				for (Integer partition : partitions) {
					String host = hosts.get(partition);
					// A partition that has only a host or only a service prints null in the
					// missing column.
					String svc = svcs.get(partition);

					formatter.format(format, partition.toString(), host, svc);
					out.println(sb.toString());
					sb.setLength(0);
				}
				formatter.close();
			}
		} catch (DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "printStatusHADR", 3400, 0, e);
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "printStatusHADR", 3404, 0, e);
		}
	}
	
	/**
	 * Get version of the database we are connected to.
	 * 
	 * @return String representing the database version, or "0.0" if it cannot be determined
	 */
		private static String getDBVersion() {
			// Builds a version string per product: DB2 through Version.getDB2VersionString, MySQL
			// from its product version string, the others as major.minor. Example: major 15 and
			// minor 0 give "15.0"; any error or null metadata leaves "0.0".
			String dbVersion = "0.0";
			DatabaseMetaData DBdata = null;

	    	try {
	    		DBdata = TransactionManager.getDbMetaData();
	    		if (DBdata != null) {
	    			int dbMajorVersion = DBdata.getDatabaseMajorVersion();
	    			int dbMinorVersion = DBdata.getDatabaseMinorVersion();
	    			String dbProductVersion = DBdata.getDatabaseProductVersion();

	    			if (TransactionManager.isDB2()) {
	    				dbVersion = Version.getDB2VersionString(dbProductVersion, dbMajorVersion, dbMinorVersion);
	    			} else if (TransactionManager.isSqlServer()) {
	    				dbVersion = dbMajorVersion+"."+dbMinorVersion;
	    			} else if (TransactionManager.isMySQL()) {
	    				dbVersion = DBdata.getDatabaseProductVersion();
	    			} else {
	    				dbVersion = dbMajorVersion+"."+dbMinorVersion;
	    			}
	    		}

	    		if (XLog.isLoggable(XLog.FINEST))
	    			XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "getDBVersion", 3448, 0, "Database version detected: " + dbVersion);
	    	} catch (Exception e) {
	    		if (XLog.isLoggable(XLog.SEVERE))
	    			XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "getDBVersion", 3453, 0, "Error trying to determine database version", e);
	    	}

	    	return dbVersion;
		}
		
		/**
		 * Compares the version of the database we are connected to with a minimum version.
		 * 
		 * @return negative value if the current database version is lower or could not be compared,
		 * 0 if same and a positive value if the current database version is newer
		 */
		private static int checkDBVersion(String thisDBVersion, String minDBVersion) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "checkDBVersion", 3471, 0, "Comparing DB version detected: " 
		    		+ thisDBVersion + " to minimum required: " + minDBVersion);

		    try {
	    		// Returns the result of Version.versionCompare. A failed comparison is logged and
	    		// returns -1, the same value as a lower version.
	    		int dbVersionCompare = Version.versionCompare(thisDBVersion, minDBVersion);
	    		if (dbVersionCompare >= 0) {
	    			if (XLog.isLoggable(XLog.FINEST))
	    				XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "checkDBVersion", 3477, 0, "Database version found (" + thisDBVersion 
    	    				+ ") is equal to or higher than the minimum version required (" + minDBVersion + ")");
	    		} else {
	    			if (XLog.isLoggable(XLog.WARNING))
	    				XLog.zIMPLwarning("com.pelrara.sync.db", "PersistentStore", "checkDBVersion", 3482, 0, "Database version found (" + thisDBVersion 
    	    				+ ") is lower than the minimum version required (" + minDBVersion + ")");
	    		}
		    	return dbVersionCompare;
	    	} catch (Exception e) {
	    		if (XLog.isLoggable(XLog.SEVERE))
	    			XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "checkDBVersion", 3489, 0, "Database version found (" + thisDBVersion 
	    				+ ") could not be compared to the minimum version required (" + minDBVersion + ")", e);
	    	}

	    	return -1;
	    }
		
		/**
		 * Generate the connection properties appropriate for the database product.
		 */
		public static Properties generateConnProps(Configuration.JDBCDriverInfo jdbcDriverInfo,
				String userid, String password) {
			
			// user and password are set for every product.
			Properties connProps = new Properties();

			connProps.put("user", userid);
			connProps.put("password", password);

			// Report the client user to DB2
			if (jdbcDriverInfo == Configuration.JDBCDriverInfo.db2 || jdbcDriverInfo == Configuration.JDBCDriverInfo.as400) {
				// DB2 and AS400 also get clientUser, the reroute server and port when
				// NTS_DB2_ALT_SERVER is set, and currentSchema when a schema name applies. A null
				// schema leaves the driver's default.
				connProps.put("clientUser", userid);
				
				// Client reroute alternate server
				if (!Configuration.NTS_DB2_ALT_SERVER.isDefaultValue()) {
					connProps.put("clientRerouteAlternateServerName", Configuration.NTS_DB2_ALT_SERVER.getString());
					connProps.put("clientRerouteAlternatePortNumber", Configuration.NTS_DB2_ALT_PORT.getString());
				}
	
				// Explicitly set the current schema for the connection
				String schemaName = getDB2SchemaName();
				if(schemaName!=null)
					connProps.put("currentSchema", schemaName);

			}
	    	int connectionLockTimeout = Configuration.NTS_DB_CONNECTION_LOCK_TIMEOUT.getInt();
	    	int connectionLoginTimeout = Configuration.NTS_DB_CONNECTION_LOGIN_TIMEOUT.getInt();
	    	int queryExecutionTimeout = Configuration.NTS_DB_QUERY_EXECUTION_TIMEOUT.getInt();
			
	    	// Timeouts differ per product. DB2 and AS400 get lock and login timeouts, plus a
	    	// command timeout when positive, all as Integer objects. SQL Server gets strings, with
	    	// the lock value times 1000 (30 becomes "30000"). MySQL gets only connectTimeout,
	    	// taken from the login timeout, and Derby gets none.
	    	if (jdbcDriverInfo == Configuration.JDBCDriverInfo.db2 || jdbcDriverInfo == Configuration.JDBCDriverInfo.as400) {
				connProps.put("currentLockTimeout", connectionLockTimeout);

				if (queryExecutionTimeout > 0)
					connProps.put("commandTimeout", queryExecutionTimeout);

				connProps.put("loginTimeout", connectionLoginTimeout);
			} else if (jdbcDriverInfo == Configuration.JDBCDriverInfo.sql) {
				connProps.put("lockTimeout", Integer.toString(connectionLockTimeout*1000));
				connProps.put("loginTimeout", Integer.toString(connectionLoginTimeout));
			} else if (jdbcDriverInfo == Configuration.JDBCDriverInfo.mysql) {
				connProps.put("connectTimeout", connectionLoginTimeout);
			}
			return connProps;
		}

		/**
		 * Get an instance of a connection factory.
		 * @return the first connection factory in the list
		 */
		public static IConnectionFactory getConnectionFactory()
		{
			// Returns the first factory under the list lock. With an empty list, before startup or
			// after shutdown, ArrayList.get throws IndexOutOfBoundsException.
			synchronized(PersistentStore.factoryList)
			{
				return PersistentStore.factoryList.get(0);
			}
		}

}
