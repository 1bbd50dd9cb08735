package com.pelrara.sync.db;
import com.pelrara.sync.db.cloudscape.CloudscapeTools;
import com.pelrara.sync.db.queries.DeleteAccountByAccountId;
import com.pelrara.sync.db.queries.DeleteSystemDefaultSettingsObj;
import com.pelrara.sync.db.queries.InsertAccount;
import com.pelrara.sync.db.queries.InsertSystemDefaultSettingsObj;
import com.pelrara.sync.db.queries.SelectAccountById;
import com.pelrara.sync.db.queries.SelectDefaultSettingsObj;
import com.pelrara.sync.db.queries.SqlSelectCurrentDBName;
import com.pelrara.sync.db.queries.SqlSelectIsolation;
import com.pelrara.sync.db.queries.UpdateBindingVersionForCodeRollback;
import com.pelrara.sync.db.schema.DefraggerCaller;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Persistent Store serves as the single access point for storing persistent
 * information into the DB.
 */
public final class PersistentStore implements IDominoConstants {


	private static List<IConnectionFactory> factoryList = new ArrayList<IConnectionFactory>();

	private static boolean m_runningFromServlet = false;

	private static String primaryURL = null;

	static void checkForCodeRollbackActions() {
		// If the NTS_CODE_ROLLBACK notes.ini is set, we need to set all users to the current schema version in the bind table of the database.
		if (Configuration.NTS_CODE_ROLLBACK.getBoolean()) {
			try {
				if (HADRUtil.isHADR()) {
					int rolledBackUsers = UpdateBindingVersionForCodeRollback.execute(DBSchemaConstants.CURRENTVERSION.getLongVersion());
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "checkForCodeRollbackActions", 905, 0, String.format("%s was set, so we rolled back %d users to version %d in the bind table.", Configuration.NTS_CODE_ROLLBACK.getNotesIniName(), rolledBackUsers, DBSchemaConstants.CURRENTVERSION.getLongVersion()));
				}
				else {
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "checkForCodeRollbackActions", 911, 0, String.format("%s was set, but this is not a HADR environment, so there are no users to roll back. Setting %s=false.", Configuration.NTS_CODE_ROLLBACK.getNotesIniName(), Configuration.NTS_CODE_ROLLBACK.getNotesIniName()));
				}
				// The flag is cleared only after a normal pass. If either catch below runs, it
				// stays set and the rollback is tried again on the next call.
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

	private static void repairAdminsettingsTable() throws Exception {
		// nothing to repair if the primary key constraint is already in place
		if (checkIndexOrConstraintExists("PK_ADMINSETTINGS", true, false, null))
			return;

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
		for (SelectDefaultSettingsObj.ResultRow settings : allSettings) {
			if (settingsCountMap.containsKey(settings.orgid)) {
				int count = settingsCountMap.get(settings.orgid);
				count++;
				settingsCountMap.put(settings.orgid, count);
			}
			else {
				settingsCountMap.put(settings.orgid, 1);
				// Only the first row seen for an orgid is kept, so that row is the one
				// re-inserted.
				settingsDataMap.put(settings.orgid,settings);
			}
		}
		Set<String> keys = settingsCountMap.keySet();
		try {
			if (!TransactionManager.isTransactionStarted())
				TransactionManager.startTransaction();
			for (String key : keys) {
				// Orgids with a single row are left alone.
				if (settingsCountMap.get(key) > 1) {
					//delete the orgid rows
					DeleteSystemDefaultSettingsObj.execute(key);
					//re-insert the first row of the orgid
					SelectDefaultSettingsObj.ResultRow firstRow = settingsDataMap.get(key);
					InsertSystemDefaultSettingsObj.execute(firstRow.settings_id, firstRow.settings_id2, firstRow.orgid, firstRow.settings);
				}
			}
		}
		finally {
			// The commit sits in finally, so it runs even when a delete or insert throws. If a
			// transaction was already open, this method joins it and also commits it.
			TransactionManager.commitTransaction();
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
								// Both settings must be on (snapshot isolation "ON" and
								// read-committed snapshot "1"); if either is off, all four
								// statements run again.
								if ( !( "ON".equalsIgnoreCase(r.snapshotisolation) && "1".equalsIgnoreCase(r.read_committed) ) ) {
									try {
										// SINGLE_USER WITH ROLLBACK IMMEDIATE ends other sessions
										// so the two snapshot options can be changed, and
										// MULTI_USER must stay last to reopen the database. All
										// four statements go out as one batch.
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
										// Cached connections may belong to sessions ended by the
										// single-user switch, so they are discarded and new ones
										// are opened later.
										TransactionManager.closeAllCachedConnections();
									} catch (PersistenceException pe) {
										// Only SQL state S0001 with error 1468 becomes a warning;
										// the log text ties it to mirroring. Any other failure is
										// rethrown to the outer catch and logged as severe.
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
				long freeable = 0;
				// Sums the reclaimable space across every defragmented table.
				for (String t : DefraggerCaller.TABLENAMES)
					freeable += CloudscapeTools.freeableSpaceInTable(t);

				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "dumpDBConfigInfo",1095, 0, "NTSDB: Estimated wasted space:" + freeable);
				}
			}

			// determine how much log space is used
			long newSize=0;
			for (String t : DefraggerCaller.TABLENAMES)
				newSize += CloudscapeTools.logSpaceInTable(t);

			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.db", "PersistentStore", "dumpDBConfigInfo",1105, 0, "initSize="+initSize+", newSize="+newSize);
			}

			// if before initSize was nonzero, and we reduced it, inform the administrator
			if (initSize!=0 && newSize<=initSize)
			{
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
		try {
			// add a test account and verify that its name comes back unchanged
			DeleteAccountByAccountId.execute(0);
			String loginName = "test\u039A\u34E5"; // kappa symbol, CJK symbol U+34E5
			InsertAccount.execute(0, loginName, 0, 0, TravelerReplicaInfo.INVALID_REPLICA_ID, 0);
			SelectAccountById.ResultRow rr = SelectAccountById.getOneRow(0);
			DeleteAccountByAccountId.execute(0);
			// If no row comes back, rr is null; the resulting exception is caught and the method
			// returns true.
			return rr.loginName.equals(loginName);
		}
		catch (Exception e)
		{
			// just return true.  If the database is down we can't verify, do not return false, assume the best.
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db", "PersistentStore", "verifyDatabaseSupportsUTF8",1138, 0, "Unable to determine if database supports UTF-8, allow to continue" + e.toString());
			}
		}
		// Any failure, including a down database, counts as "supports UTF-8" so startup is not
		// blocked.
		return true;
	}

	/** Return the schema for DB2 databases
	 * @return schema name
	 */
	public static String getDB2SchemaName() {
		// An explicit setting always wins. Auto-schema or LotusLive installs use the default
		// schema (null), except on AS400.
		if (!Configuration.NTS_DB2_SCHEMA.isDefaultValue())
			return Configuration.NTS_DB2_SCHEMA.getString();
		else if ((Configuration.isInstallLotusLive() || Configuration.NTS_AUTO_DBSCHEMA.getBoolean()) && !TransactionManager.isAS400()) {
			//return null to represent the default schema.
			return null;
		}
		else {
			//update the notes.ini to default to the LNT schema.
			try {
				Dispatch.getDispatchThreadData().getNotesSessionServer().setEnvironmentVar(Configuration.NTS_DB2_SCHEMA.name(), "LNT", true);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "getDB2SchemaName", 1166, 0, e);
			}
			// "LNT" is returned even if writing it to notes.ini failed.
			return "LNT";
		}
	}

	/**
	 * Return the schema name
	 * @return schema name, return null if the schema is default schema
	 * throw PersistenceException when determining the schema fails
	 */
	public static String getSchema() throws PersistenceException {
		try {
			if (TransactionManager.isSqlServer()) {
				SelectSqlRunner ss = new SelectSqlRunner("SELECT name FROM sys.schemas where schema_id =( SELECT top 1 schema_id FROM sys.tables ) ;");
				TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
				// Takes the second '|'-separated field of the displayed result. If the text has
				// fewer fields, the index error is wrapped as PersistenceException by the outer
				// catch.
				return ss.getResultsToDisplay().split("\\|")[1].trim();
			}
			else if (TransactionManager.isDB2()) {
				String schemaname = getDB2SchemaName();
				// A null schema means the default schema, which for DB2 is reported as the
				// connecting user's name.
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
			ISQLExceptionFilter ignoreNoAuth = new ISQLExceptionFilter() {
				@Override
				public boolean ignoreException(SQLException e) {
					// Only error -1092 is ignored; any other SQL failure still reaches the catch
					// below.
					return (e.getErrorCode() == -1092);
				}
			};
			// can throw a SQLException if the user isn't authorized to execute this command, however we still want the debug information.
			//  so use TransactionManager.execute(), and pass the ignoreNoAuth sql exception filter.
			SelectSqlRunner ss= new SelectSqlRunner("CALL SYSPROC.ADMIN_CMD('AUTOCONFIGURE APPLY NONE')");
			// The filter lets the call finish despite that error, so whatever output was produced
			// is still logged.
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

	private static boolean migrateDerbyToEnterprise()
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db", "PersistentStore", "migrateDerbyToEnterprise", 1309, 0);
		}

		// Stays false when migrate() throws, so callers see any exception as a failed migration.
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
		connProps.put("clientUser", "APP");
		connProps.put("user", "APP");
		connProps.put("password", "password");
		// Derby is opened with its own pooled factory (10 connections) just for the schema
		// upgrade.
		DriverManagerPoolingConnectionFactory factory = new DriverManagerPoolingConnectionFactory(getDerbyURL(), connProps, 10, true);
		TransactionManager.init(factory, "org.apache.derby.jdbc.EmbeddedDriver", 10);
		factoryList.add(factory);
		try {
			checkDBExistence(true,true, false);
		} catch (InterruptedException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "ensureDerbyAtLatestSchema", 1350, 0, e);
			}
		}
		finally {
			// The shutdown and factoryList.clear run whether or not the upgrade succeeded, so a
			// later init starts from an empty factory list.
			TransactionManager.shutdown();
			factoryList.clear();

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.db", "PersistentStore", "ensureDerbyAtLatestSchema", 1357, 0);
			}
		}
	}
}
