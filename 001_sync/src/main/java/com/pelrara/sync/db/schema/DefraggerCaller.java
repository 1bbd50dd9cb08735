/*
 * Runs database maintenance over a fixed set of sync tables, choosing the work by the database
 * type of the thread's default StatementExecuter. executeQueries is the entry point: on Cloudscape
 * outside the add-in command it first drops 56 indexes and constraints, then runs compressHelper
 * once per table, then calls createIndexesIfNotPresent to add the same 56 back in the same order.
 * On DB2, SQL Server and MySQL, compressHelper issues reorganize or optimize statements instead,
 * and nothing is dropped or re-created. Progress text goes through consoleMessage, which reads the
 * static _addinCommand and _mainTask fields, and Dispatch.isQuitRequested is polled so a quit ends
 * the run with InterruptedException.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.db.SelectSqlRunner;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.UpdateSqlRunner;
import com.pelrara.sync.db.cloudscape.CloudscapeTools;
import com.pelrara.sync.db.queries.CompressTable;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Holds all of its state in static fields, so every instance and every caller shares the schema
 * name, metadata handle and message targets; the public constructor and execute exist only to run
 * the static executeQueries through an object.
 */
public final class DefraggerCaller 
	{	

	/**
	 * When non-null, this target takes priority over _mainTask and the log in consoleMessage.
	 */
	private static AbstractAddinCommand _addinCommand = null;
	/**
	 * Set by executeQueries from MainTask.getInstance; if that lookup throws, the field keeps
	 * whatever value an earlier call left in it, initially null.
	 */
	private static MainTask _mainTask = null;
	/* Sends the message to the add-in command, the main task console, or the XLog, whichever is available. */
	private static void consoleMessage(final String p_message)
		{
		// The checks run in a fixed order, so a message goes to exactly one target: the add-in
		// command first, then the main task console, and only when both are null to the log at
		// finest level.
		if (null != _addinCommand)
			{
			_addinCommand.printMessage(p_message);
			}
		else if (null != _mainTask)
			{
			_mainTask.consoleMessage(p_message);
			}
		else
			{
			XLog.finest(p_message);
			}
		}
		

	/**
	 * Refreshed from PersistentStore.getSchema at the start of every compressHelper call and used
	 * to prefix table names in the DB2 table reorg and in the SQL Server and MySQL statements.
	 */
	private static String s_schemaName;
	/**
	 * Reassigned on each DB2 pass through compressHelper; no other method reads it.
	 */
	private static DatabaseMetaData s_DBdata;


	/**
	 * Lists the same 28 names, in the same order, that executeQueries passes to compressHelper
	 * with p_isDerbyTable true; executeQueries does not read this array, so adding a table means
	 * editing both places.
	 */
	public static final String [] TABLENAMES = 
			{
			"ACCOUNT",
			"GUIDMAP",
			"BANNEDDOC",
			"TS_FIELD_NAME",
			"TS_FILTERS",
			"TS_GLOBAL",
			"TS_GLOBAL_ID",
			"TS_GUD_RECORD_EX",
			"TS_GUD_TIMESTAMP",
			"TS_RECORD_MAPPING",
			"TS_SYNC_TIMESTAMP",
			"TS_SYNC_TIMESTAMP_FOLDER",
			"PUSH",
			"SEC_RECORDS",
			"REPLICAS",
			"CLIENT_VERSIONS",
			"SCHEMAVERSION",
			"INV_MAP",
			"CAL_INSTANCE_MAP",
			"LOGSETTINGS",
			"GUIDNEXT",
			"TRAVELERREPLICAS",
			"GRADUATED_SYNC",
			"ADAPTIVE_FILTER_SYNC",
			"SENDMAIL",
			"CHANGE_HISTORY",
			"INVITEE_STATUS",
			"DBMAINTENANCE"};


/* Ignores errors with code 20000 or SQL state 01504 when dropping or creating indexes and constraints. */
	static final ISQLExceptionFilter ignoreAlready = new ISQLExceptionFilter()
		{
		// A true result makes the executing drop or create query pass over this SQLException; any
		// other error code and SQL state combination is not filtered and reaches the caller.
		public boolean ignoreException(final SQLException p_e)
			{
			// Evaluation short-circuits, so the SQL state is read only when the error code is not
			// 20000.
			return
				p_e.getErrorCode() == 20000
				|| "01504".contentEquals(p_e.getSQLState());
			}
		};
		
	/* Compress the table if it is a Derby table 
	 * Reorganize the table and/or its indexes on DB2, SQL Server and MySQL
	 */
	private static int compressHelper (final StatementExecuter p_statementExecuter, final String p_tableName, final boolean p_isDerbyTable, final boolean p_isAddInCommand)
			throws InterruptedException, DBConnectionsAllUsedException, PersistenceException
		{
		// Stored before any branch runs, because the DB2, SQL Server and MySQL statements below
		// build their qualified table name from this shared field.
		s_schemaName = PersistentStore.getSchema();
		// Only the Cloudscape compress branch adds to this count, so every DB2, SQL Server or
		// MySQL call returns 0 whatever the statements did.
		int retval = 0;
		// Checked before each table, so a quit stops the run between tables; executeQueries
		// catches only PersistenceException, so this exception also skips the remaining tables and
		// the index re-creation step.
		if (Dispatch.isQuitRequested())
			{
			throw new InterruptedException("Quit requested, so defrag interrupted");
			}

		// All three conditions are needed: for the six tables passed with p_isDerbyTable false on
		// Cloudscape, and for every table when the add-in command runs on Cloudscape, this test
		// fails, the DB2, SQL Server and MySQL tests fail too, and the call does nothing and
		// returns 0.
		if (p_isDerbyTable && p_statementExecuter.isCloudscape() && !p_isAddInCommand)
			{
			consoleMessage(String.format("Compressing table %s", p_tableName));
			// The count returned by CompressTable is the only value this method adds to retval.
			retval += CompressTable.execute(p_tableName);
			}
		else if (p_statementExecuter.isDB2())
			{
			// Under the add-in command on DB2 the table reorg is skipped, but the index check and
			// index reorg below still run.
			if (!p_isAddInCommand)
				{
				// If it isn't the add-in Command then do command
				consoleMessage(String.format("Reorganize table %s", p_tableName));
				UpdateSqlRunner.execute(String.format("CALL SYSPROC.ADMIN_CMD('reorg table %s allow read access')", s_schemaName + "." + p_tableName.toLowerCase(Locale.ENGLISH)));
				}
			try 
				{
				// Metadata is fetched again for each table rather than reused from an earlier
				// call.
				s_DBdata = TransactionManager.getDbMetaData();
				// check whether the table has any indexes
				final ResultSet res = s_DBdata.getIndexInfo(null, null, p_tableName, false, true);
				// if the table has at least one named index
				if ((res != null) && res.next() && (res.getString(6) != null))
					{
					consoleMessage(String.format("Reorganize indexes for table %s", p_tableName));
					// Unlike the table reorg above, this statement receives the lowercased table
					// name with no schema prefix.
					UpdateSqlRunner.execute(String.format("CALL SYSPROC.ADMIN_CMD('reorg indexes all for table %s allow write access')", p_tableName.toLowerCase(Locale.ENGLISH)));
					}
				}
			catch (SQLException e)
				{
				// if this fails then do not continue and do not worry about it for client.
				XLog.error(e);
				}
			}
		else if (p_statementExecuter.isSQLServer())
			{
			// Catching Exception means a failing statement for one table is logged and the method
			// returns normally, so executeQueries goes on to the next table.
			try 
				{
				consoleMessage(String.format("Reorganize indexes for table %s", p_tableName));
		        // With schema S and table PUSH this runs ALTER INDEX ALL ON S.push REORGANIZE,
		        // covering every index on the table in one statement.
		        UpdateSqlRunner.execute( String.format("ALTER INDEX ALL ON %s REORGANIZE", s_schemaName + "." + p_tableName.toLowerCase(Locale.ENGLISH)));
				}
			catch (Exception e)
				{
				XLog.error(e);
				}
			}
		else if (p_statementExecuter.isMySQL())
			{
			// As with SQL Server, any exception is logged and the run continues with the next
			// table.
			try
				{
				consoleMessage(String.format("Reorganize indexes for table %s", p_tableName));
		        // In MySQL, OPTIMIZE TABLE returns a result set, and here it is run through
		        // SelectSqlRunner rather than UpdateSqlRunner.
		        SelectSqlRunner.execute( String.format("OPTIMIZE TABLE %s", s_schemaName + "." + p_tableName.toLowerCase(Locale.ENGLISH)));
				}
			catch (Exception e)
				{
				XLog.error(e);
				}
			}
		// Example: on Cloudscape outside the add-in command, a table whose CompressTable call
		// returns 1 gives 1 here; any other branch gives 0.
		return retval;
		}	


	/**
	 * p_defrag must be non-null, because the if unboxes the Boolean; both branches write
	 * NTS_DEFRAG_ONCE through the same setValue call with second argument true.
	 */
	public static void setDefragStartup(final Boolean p_defrag)
		{
		//Turns startup defrag on or off.
		
		if (p_defrag)
			{
			// Enabling prints nothing; only the switch to 0 below is announced on the console.
			Configuration.NTS_DEFRAG_ONCE.setValue(1, true);
			}
		else if (!p_defrag)
			{
			// The message goes out before the value is written.
			consoleMessage("Setting NTS_DEFRAG_ONCE=0.");
			Configuration.NTS_DEFRAG_ONCE.setValue(0, true);
			}
		}


	/**
	 * Returns the sum of the counts from the drop queries, the compress calls and the re-creation
	 * step; on DB2, SQL Server and MySQL only compressHelper is called, and it returns 0 there, so
	 * the result is 0 unless an exception ends the run first.
	 */
	public static int executeQueries(final boolean p_isAddInCommand)
			throws InterruptedException, PersistenceException
			{
			// Accumulates across all three phases; each execute and compressHelper result is added
			// in call order.
			int retval = 0;

			try 
				{
				// Looked up on every call so consoleMessage can reach the main task console when
				// one exists.
				_mainTask = MainTask.getInstance();
				}
			catch (Throwable t)
				{
				// the main task may not be available; messages then go elsewhere
				}
			// Printed through consoleMessage, so its target depends on the lookup just above.
			consoleMessage("Traveler: --- Performing Database Maintenance --- ");

			// get the default for this thread.
			final StatementExecuter statementExecuter =
				StatementExecuter.getThreadDefaultStatementExecuter();
			// The executer fetched here fixes the database type for the whole run;
			// createIndexesIfNotPresent fetches the thread default again, so it sees the same
			// database only when called on this thread.
			if (statementExecuter.isCloudscape())
				{
				}

			// Outside the add-in command, Cloudscape drops every index and constraint before
			// compressing, so the compress runs on bare tables. createIndexesIfNotPresent later
			// restores them. The other databases keep their indexes in place.
			if (statementExecuter.isCloudscape() && !p_isAddInCommand)
				{
				// Each drop receives ignoreAlready, so an error matching the filter is passed over
				// and the next drop still runs; any other SQLException handling is left to the
				// query classes.
				retval += DropAccountCreateIDXSql3.execute(ignoreAlready);
				retval += DropAccountAlterSqlPK.execute(ignoreAlready);
				retval += DropAccountCreateLoginIndex.execute(ignoreAlready);
			
				// Drops run table by table, in the order the tables appear in TABLENAMES.
				retval += DropGuidmapCreateIDXSql1.execute(ignoreAlready);
				retval += DropGuidmapCreateIDXSql3.execute(ignoreAlready);
				retval += DropGuidmapCreatePK.execute(ignoreAlready);
				retval += DropBannedDocConstraintSql.execute(ignoreAlready);
			
				retval += DropTsFieldNameAlterSqlPK.execute(ignoreAlready);
				retval += DropTsFieldNameAlterSqlCK.execute(ignoreAlready);
				retval += DropTsFieldNameCreateIDXSql2.execute(ignoreAlready);
				retval += DropTsFieldNameCreateIDXTSFN.execute(ignoreAlready);
			
				retval += DropTSFiltersCreatePK.execute(ignoreAlready);
			
				retval += DropTsGlobalAlterSqlPK.execute(ignoreAlready);
				retval += DropTsGlobalCreateIDXSql1.execute(ignoreAlready);
				retval += DropTsGlobalIDPK.execute(ignoreAlready);
				retval += DropTsGlobalIDOffset.execute(ignoreAlready);
				retval += DropTsGlobalIDIndex1.execute(ignoreAlready);
			
				retval += DropTsGudRecordExAlterSqlPK.execute(ignoreAlready);
			
				retval += DropTsGudTimestampAlterSqlPK.execute(ignoreAlready);
				retval += DropTsGudTstampCreateIDXSql2.execute(ignoreAlready);
				retval += DropTsGudTstampCreateIDXSql6.execute(ignoreAlready);
				retval += DropTsGudTstampCreateIDXSql7.execute(ignoreAlready);
				retval += DropTsGudTstampCreateIDXSql8.execute(ignoreAlready);
				// The TS_RECORD_MAPPING key is dropped here, before that table's five indexes,
				// matching the order in which createIndexesIfNotPresent adds them back.
				retval += DropTsRecordMappingAlterSqlPK.execute(ignoreAlready);
			
				retval += DropTsRecordMapCreateIDXSql2.execute(ignoreAlready);
				retval += DropTsRecordMapCreateIDXSql8.execute(ignoreAlready);
				retval += DropTsRecordMapCreateIDXSql9.execute(ignoreAlready);
				retval += DropTsRecordMapCreateIDXSql6.execute(ignoreAlready);
				retval += DropTsRecordMapCreateIDXSql5.execute(ignoreAlready);
				
				retval += DropTsSyncTimestampAlterSqlPK.execute(ignoreAlready);
				retval += DropTsSyncTstmpCreateIDXSql3.execute(ignoreAlready);
				retval += DropTsSyncTstmpCreateIDXSql4.execute(ignoreAlready);
			
				retval += DropTsSyncTimestampFolderAlterSqlPK.execute(ignoreAlready);
				retval += DropTsSyncTstmpFolderCreateIDXSql4.execute(ignoreAlready);
			
				retval += DropPushCreateIDXSql3.execute(ignoreAlready);
				retval += DropPushCreatePK.execute(ignoreAlready);
			
				retval += DropSecurityCreateConstraintSql.execute(ignoreAlready);
			
				retval += DropReplicasCreateACIdx.execute(ignoreAlready);
				retval += DropReplicasCreateMSIdx.execute(ignoreAlready);
				retval += DropReplicasCreatePK.execute(ignoreAlready);
				
				retval += DropClientVersionsPK.execute(ignoreAlready);
			
				retval += DropSchemaVersionPK.execute(ignoreAlready);
			
				retval += DropInvMapCreateConstraintSql.execute(ignoreAlready);
			
				retval += DropCalInstanceMapCreateConstraintSql.execute(ignoreAlready);
			
				retval += DropLogSettingsCreatePrimaryKey.execute(ignoreAlready);
			
				retval += DropGuidnextCreateUNIQUEIDXSql1.execute(ignoreAlready);
				
				retval += DropTravelerReplicasPK.execute(ignoreAlready);
				retval += DropTravelerReplicasIDXSql1.execute(ignoreAlready);
				
				retval += DropGraduatedSyncPK.execute(ignoreAlready);
				retval += DropGraduatedSyncIDXSql1.execute(ignoreAlready);
				
				retval += DropAdaptiveFilterSyncPK.execute(ignoreAlready);
				retval += DropAdaptiveFilterSyncIDXSql1.execute(ignoreAlready);
				
				retval += DropSendMailSqlPK.execute(ignoreAlready);
				retval += DropChangeHistorySqlPK.execute(ignoreAlready);
				retval += DropInviteeStatusSqlPK.execute(ignoreAlready);
				// This is the 56th drop; each drop here has a matching create step in
				// createIndexesIfNotPresent in the same position, so a new index or constraint
				// needs an entry in both lists.
				retval += DropDBMaintPK.execute(ignoreAlready);
				} // end of if cloudscape.
	
			// A PersistenceException from any compressHelper call skips every later table but is
			// caught below, so the final block still runs; InterruptedException is not caught and
			// leaves the method.
			try
			
				{
				// handle the schema tables
				retval += compressHelper(statementExecuter, "ACCOUNT", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "GUIDMAP", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "BANNEDDOC", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "TS_FIELD_NAME", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "TS_FILTERS", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "TS_GLOBAL", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "TS_GLOBAL_ID", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "TS_GUD_RECORD_EX", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "TS_GUD_TIMESTAMP", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "TS_RECORD_MAPPING", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "TS_SYNC_TIMESTAMP", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "TS_SYNC_TIMESTAMP_FOLDER", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "PUSH", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "SEC_RECORDS", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "REPLICAS", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "CLIENT_VERSIONS", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "SCHEMAVERSION", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "INV_MAP", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "CAL_INSTANCE_MAP", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "LOGSETTINGS", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "GUIDNEXT", true, p_isAddInCommand);
				// handle traveler tables
				retval += compressHelper(statementExecuter, "TRAVELERREPLICAS", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "GRADUATED_SYNC", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "ADAPTIVE_FILTER_SYNC", true, p_isAddInCommand);
                // Passed with true, so it is handled like every other table listed in TABLENAMES.
                retval += compressHelper(statementExecuter, "SENDMAIL", true, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "CHANGE_HISTORY", true, p_isAddInCommand);
                retval += compressHelper(statementExecuter, "INVITEE_STATUS", true, p_isAddInCommand);
				// Last of the 28 tables passed with true, matching the final entry of TABLENAMES.
				retval += compressHelper(statementExecuter, "DBMAINTENANCE", true, p_isAddInCommand);
				// handle the tables that exist in SQLServer, MySQL, DB2
				retval += compressHelper(statementExecuter, "BIND", false, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "USERS", false, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "DEVICE", false, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "ADMINSETTINGS", false, p_isAddInCommand);
				retval += compressHelper(statementExecuter, "APPROVEDAPPS", false, p_isAddInCommand);
				// Last of the six tables passed with false; the try block ends after it.
				retval += compressHelper(statementExecuter, "MOVE_USER", false, p_isAddInCommand);
				}
			catch (PersistenceException pe)
				{
				// The exception is logged and not rethrown, so the caller still gets the partial
				// total and, on Cloudscape, the re-creation step still runs.
				XLog.error(pe);
				}

			// Indexes are recreated only for Cloudscape outside the add-in command, the only case
			// in which they were dropped.
			if ((p_isAddInCommand) || (!statementExecuter.isCloudscape()))
				{
				// Both branches end with console messages only; the difference is whether
				// createIndexesIfNotPresent runs.
				consoleMessage("A Statistics update has been issued.");
				consoleMessage("Database maintenance is complete.");
				}
			else
				{
				// Runs after the compress loop even when that loop stopped early on a
				// PersistenceException, and its count joins the same total.
				retval += createIndexesIfNotPresent();
				consoleMessage("Defragging and Compressing is complete.");
				}

			return retval;
			}

			
	/**
	 * Can be called on its own: on any database other than Cloudscape it does nothing and returns
	 * 0, and on Cloudscape it runs 56 steps, each passing ignoreAlready so an error matching that
	 * filter does not stop the sequence.
	 */
	public static int createIndexesIfNotPresent()
			throws InterruptedException, PersistenceException
			{			
			// Sums the counts returned by the 56 create and constraint queries.
			int retval = 0;
	
			// get the default for this thread.
			final StatementExecuter statementExecuter =
				StatementExecuter.getThreadDefaultStatementExecuter();

	/* Index Creation should not occur on SQLServer, MySQL, DB2
	** These indexes should already exist.
	 */
			
			if (statementExecuter.isCloudscape())
				{			
				/*Create the indexes and add the constraints.*/

				// create one index on Account table
				consoleMessage ("Creating Index: AccountCreateIDXSql3...");
				// configPageSize is called before every index creation but not before constraint
				// additions; every index uses 4 except ReplicasCreateMSIdx, which uses 8.
				CloudscapeTools.configPageSize(4);
				retval += AccountCreateIDXSql3.execute(ignoreAlready);
				// Step numbers are written into the message text, so inserting or removing a step
				// means renumbering every later message.
				consoleMessage ("Index Created: Step 1 of 56 complete.");
				// Polled after every step, so a quit leaves earlier steps applied and later ones
				// not run; calling the method again starts over at step 1.
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
		
				// create one primary key on Account table
				consoleMessage ("Adding Constraint: AccountAlterSqlPK...");
				// Constraint steps add a key or constraint to an existing table and skip the
				// page-size call.
				retval += AccountAlterSqlPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 2 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}

				// create login index on Account table
				consoleMessage ("Creating Index: AccountCreateLoginIndex...");
				CloudscapeTools.configPageSize(4);
				retval += AccountCreateLoginIndex.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 3 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: GuidmapCreateIDXSql1...");
				CloudscapeTools.configPageSize(4);
				retval += GuidmapCreateIDXSql1.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 4 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: GuidmapCreateIDXSql3...");
				CloudscapeTools.configPageSize(4);
				retval += GuidmapCreateIDXSql3.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 5 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				// Third Guidmap step, following its two indexes, as in the drop order in
				// executeQueries.
				consoleMessage ("Adding Constraint: GuidmapCreatePK...");
				retval += GuidmapCreatePK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 6 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
	
				consoleMessage ("Adding Constraint: BannedDocConstraintSql...");
				retval += BannedDocConstraintSql.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 7 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
	
	
				consoleMessage ("Adding Constraint: TsFieldNameAlterSqlPK...");
				retval += TsFieldNameAlterSqlPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 8 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
	
				consoleMessage ("Adding Constraint: TsFieldNameAlterSqlCK...");
				retval += TsFieldNameAlterSqlCK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 9 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
	
				consoleMessage ("Creating Index: TsFieldNameCreateIDXSql2...");
				CloudscapeTools.configPageSize(4);
				retval += TsFieldNameCreateIDXSql2.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 10 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
	
				consoleMessage ("Creating Index: TsFieldNameCreateIDXTSFN...");
				CloudscapeTools.configPageSize(4);
				retval += TsFieldNameCreateIDXTSFN.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 11 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				// TS_FILTERS gets only a primary key and no separate index.
				consoleMessage ("Adding Constraint: TSFiltersCreatePK...");
				retval += TSFiltersCreatePK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 12 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
			
				consoleMessage ("Adding Constraint: TsGlobalAlterSqlPK...");
				retval += TsGlobalAlterSqlPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 13 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsGlobalCreateIDXSql1...");
				CloudscapeTools.configPageSize(4);
				retval += TsGlobalCreateIDXSql1.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 14 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
	
				// TS_GLOBAL_ID gets its primary key before its two indexes, matching the drop
				// order.
				consoleMessage ("Adding Constraint: TsGlobalIDPK...");
				retval += TsGlobalIDPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 15 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
	
				consoleMessage ("Creating Index: TsGlobalIDOffset...");
				CloudscapeTools.configPageSize(4);
				retval += TsGlobalIDOffset.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 16 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsGlobalIDIndex1...");
				CloudscapeTools.configPageSize(4);
				retval += TsGlobalIDIndex1.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 17 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
	
				consoleMessage ("Adding Constraint: TsGudRecordExAlterSqlPK...");
				retval += TsGudRecordExAlterSqlPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 18 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Adding Constraint: TsGudTimestampAlterSqlPK...");
				retval += TsGudTimestampAlterSqlPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 19 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsGudTstampCreateIDXSql2...");
				CloudscapeTools.configPageSize(4);
				retval += TsGudTstampCreateIDXSql2.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 20 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsGudTstampCreateIDXSql6...");
				CloudscapeTools.configPageSize(4);
				retval += TsGudTstampCreateIDXSql6.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 21 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsGudTstampCreateIDXSql7...");
				CloudscapeTools.configPageSize(4);
				retval += TsGudTstampCreateIDXSql7.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 22 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsGudTstampCreateIDXSql8...");
				CloudscapeTools.configPageSize(4);
				retval += TsGudTstampCreateIDXSql8.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 23 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}	
					
				// The TS_RECORD_MAPPING key comes before its five indexes, which run in the order
				// 2, 8, 9, 6, 5 used by the drops.
				consoleMessage ("Adding Constraint: TsRecordMappingAlterSqlPK...");
				retval += TsRecordMappingAlterSqlPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 24 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsRecordMapCreateIDXSql2...");
				CloudscapeTools.configPageSize(4);
				retval += TsRecordMapCreateIDXSql2.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 25 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsRecordMapCreateIDXSql8...");
				CloudscapeTools.configPageSize(4);
				retval += TsRecordMapCreateIDXSql8.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 26 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsRecordMapCreateIDXSql9...");
				CloudscapeTools.configPageSize(4);
				retval += TsRecordMapCreateIDXSql9.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 27 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsRecordMapCreateIDXSql6...");
				CloudscapeTools.configPageSize(4);
				retval += TsRecordMapCreateIDXSql6.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 28 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsRecordMapCreateIDXSql5...");
				CloudscapeTools.configPageSize(4);
				retval += TsRecordMapCreateIDXSql5.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 29 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Adding Constraint: TsSyncTimestampAlterSqlPK...");
				retval += TsSyncTimestampAlterSqlPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 30 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsSyncTstmpCreateIDXSql3...");
				CloudscapeTools.configPageSize(4);
				retval += TsSyncTstmpCreateIDXSql3.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 31 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsSyncTstmpCreateIDXSql4...");
				CloudscapeTools.configPageSize(4);
				retval += TsSyncTstmpCreateIDXSql4.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 32 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				// The folder timestamp table gets its key, then one index.
				consoleMessage ("Adding Constraint: TsSyncTimestampFolderAlterSqlPK...");
				retval += TsSyncTimestampFolderAlterSqlPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 33 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: TsSyncTstmpFolderCreateIDXSql4...");
				CloudscapeTools.configPageSize(4);
				retval += TsSyncTstmpFolderCreateIDXSql4.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 34 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
					
				// For PUSH the index is created before the primary key, the reverse of most other
				// tables here.
				consoleMessage ("Creating Index: PushCreateIDXSql3...");
				CloudscapeTools.configPageSize(4);
				retval += PushCreateIDXSql3.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 35 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Adding Constraint: PushCreatePK...");
				retval += PushCreatePK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 36 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Adding Constraint: SecurityCreateConstraintSql...");
				retval += SecurityCreateConstraintSql.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 37 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: ReplicasCreateACIdx...");
				CloudscapeTools.configPageSize(4);
				retval += ReplicasCreateACIdx.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 38 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: ReplicasCreateMSIdx...");
				// The only step that passes 8; the next index step, ReplicasCreatePK being a
				// constraint, is GuidnextCreateUNIQUEIDXSql1, which sets 4 again before creating
				// its index.
				CloudscapeTools.configPageSize(8);
				retval += ReplicasCreateMSIdx.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 39 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Adding Constraint: ReplicasCreatePK...");
				retval += ReplicasCreatePK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 40 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				// The steps from here to 45 each add a single key or constraint to a table with no
				// other recreated index.
				consoleMessage ("Adding Constraint: ClientVersionsPK...");
				retval += ClientVersionsPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 41 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Adding Constraint: SchemaVersionPK...");
				retval += SchemaVersionPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 42 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Adding Constraint: InvMapCreateConstraintSql...");
				retval += InvMapCreateConstraintSql.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 43 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Adding Constraint: CalInstanceMapCreateConstraintSql...");
				retval += CalInstanceMapCreateConstraintSql.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 44 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Adding Constraint: LogSettingsCreatePrimaryKey...");
				retval += LogSettingsCreatePrimaryKey.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 45 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
				
				// The only GUIDNEXT item, created as an index with page size 4.
				consoleMessage ("Creating Index: GuidnextCreateUNIQUEIDXSql1...");
				CloudscapeTools.configPageSize(4);
				retval += GuidnextCreateUNIQUEIDXSql1.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 46 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}

				// The last four tables in TABLENAMES before SENDMAIL each get a key and one index,
				// in that order.
				consoleMessage ("Adding Constraint: TravelerReplicasPK...");
				retval += TravelerReplicasPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 47 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
	
				consoleMessage ("Creating Index: TravelerReplicasIDXSql1...");
				CloudscapeTools.configPageSize(4);
				retval += TravelerReplicasIDXSql1.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 48 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
				
				consoleMessage ("Adding Constraint: GraduatedSyncPK...");
				retval += GraduatedSyncPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 49 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: GraduatedSyncIDXSql1...");
				CloudscapeTools.configPageSize(4);
				retval += GraduatedSyncIDXSql1.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 50 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Adding Constraint: AdaptiveFilterSyncPK...");
				retval += AdaptiveFilterSyncPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 51 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				consoleMessage ("Creating Index: AdaptiveFilterSyncIDXSql1...");
				CloudscapeTools.configPageSize(4);
				retval += AdaptiveFilterSyncIDXSql1.execute(ignoreAlready);
				consoleMessage ("Index Created: Step 52 of 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
					
				// The final four steps are keys only, for SENDMAIL, CHANGE_HISTORY, INVITEE_STATUS
				// and DBMAINTENANCE.
				consoleMessage ("Adding Constraint: SendMailSqlPK...");
				retval += SendMailSqlPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 53 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}

				consoleMessage ("Adding Constraint: ChangeHistorySqlPK...");
				retval += ChangeHistorySqlPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 54 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
                    
                consoleMessage ("Adding Constraint: InviteeStatusSqlPK...");
				retval += InviteeStatusSqlPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 55 0f 56 complete.");
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
                    
                // Step 56, matching the last drop in executeQueries.
                consoleMessage ("Adding Constraint: DBMaintPK...");
				retval += DBMaintPK.execute(ignoreAlready);
				consoleMessage ("Constraint added: Step 56 0f 56 complete.");
				// Even after the final step this check can throw, so a quit requested during step
				// 56 ends the call with InterruptedException although every step has run.
				if (Dispatch.isQuitRequested())
					{
					throw new InterruptedException("Quit requested, interrupting index checks");
					}
				} 
							
			// Returns 0 when the database is not Cloudscape, since every step sits inside that
			// branch.
			return retval;
			}
			
		/**
		 * Holds no instance state; every field it could touch is static.
		 */
		public DefraggerCaller()
			{
			}
			
		/**
		 * Delegates to the static executeQueries, so calls through different instances share the
		 * same static fields and message targets.
		 */
		public int execute(final boolean p_isAddinCommand) 
				throws InterruptedException, PersistenceException
			{
			// The total and any InterruptedException or PersistenceException pass through
			// unchanged.
			return executeQueries(p_isAddinCommand);
			}


	}
