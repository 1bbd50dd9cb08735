/*
 * Upgrades a legacy sync database schema one version step at a time, reading the stored version
 * first and writing the new version after each step completes. legacyMigrateDBSchema drives the
 * whole chain while a StatusThread repeats a progress message; consoleMessage sends text to the
 * console or the log. Some steps migrate data as well as DDL: migratePushTableToLongs rewrites
 * push rows, populateHRColumn seeds a derived timestamp column, and clearAnchorsForAllUsers with
 * its helpers rewrites the anchor lists stored in device meta info records. Every DDL step gets
 * the same ISQLExceptionFilter, chosen by database type.
 */
package com.pelrara.sync.db.schemamake;

import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.db.DefragCommand;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.UpdateSqlRunner;
import com.pelrara.sync.db.cloudscape.CloudscapeTools;
import com.pelrara.sync.db.queries.DeleteGudRecordExById;
import com.pelrara.sync.db.queries.DeleteOldListener;
import com.pelrara.sync.db.queries.InsertVersion;
import com.pelrara.sync.db.queries.LegacySelectLoginAccount;
import com.pelrara.sync.db.queries.MigratePushUser;
import com.pelrara.sync.db.queries.PushCreateIDXSql4;
import com.pelrara.sync.db.queries.SelectAllOODRecordsNotZero;
import com.pelrara.sync.db.queries.SelectIdByDeviceName;
import com.pelrara.sync.db.queries.SelectLegacyVersion;
import com.pelrara.sync.db.queries.SelectUnMigratedUsers;
import com.pelrara.sync.db.queries.SetFolderGudInRecordMapFromGudTs;
import com.pelrara.sync.db.queries.SetTypeInRecordMapFromGudTs;
import com.pelrara.sync.db.queries.UpdateGudTimestamp;
import com.pelrara.sync.db.queries.UpdateMaxVersion;
import com.pelrara.sync.db.queries.UpdateTimeSyncFolderTypeInDevice;
import com.pelrara.sync.db.queries.UpdateVersion;
import com.pelrara.sync.db.schema.AddGuidMapFCountColumn;
import com.pelrara.sync.db.schema.AddGuidMapPCountColumn;
import com.pelrara.sync.db.schema.AddPushAccountIDColumn;
import com.pelrara.sync.db.schema.AddPushDeviceIDColumn;
import com.pelrara.sync.db.schema.AddPushSeqColumn;
import com.pelrara.sync.db.schema.AddPushServerIDColumn;
import com.pelrara.sync.db.schema.AddRecMapFolderGudColumn;
import com.pelrara.sync.db.schema.AddSchemaMaxVersionColumn;
import com.pelrara.sync.db.schema.AddSyncTimeStmpHrColumn;
import com.pelrara.sync.db.schema.DropAccountCompanyColumn;
import com.pelrara.sync.db.schema.DropAccountDisplayNameColumn;
import com.pelrara.sync.db.schema.DropAccountIdx1;
import com.pelrara.sync.db.schema.DropAccountLocaleColumn;
import com.pelrara.sync.db.schema.DropAccountPasswordColumn;
import com.pelrara.sync.db.schema.DropAccountPrefItemsColumn;
import com.pelrara.sync.db.schema.DropAccountReferenceColumn;
import com.pelrara.sync.db.schema.DropAccountRoleColumn;
import com.pelrara.sync.db.schema.DropCRCColumn;
import com.pelrara.sync.db.schema.DropDataAttributesTable;
import com.pelrara.sync.db.schema.DropDeviceLoginTable;
import com.pelrara.sync.db.schema.DropFakeColumn;
import com.pelrara.sync.db.schema.DropFieldFilterColumn;
import com.pelrara.sync.db.schema.DropGudTimestampConstraint;
import com.pelrara.sync.db.schema.DropPushDeviceIDColumn;
import com.pelrara.sync.db.schema.DropPushIndex11;
import com.pelrara.sync.db.schema.DropPushIndex2;
import com.pelrara.sync.db.schema.DropPushServerColumn;
import com.pelrara.sync.db.schema.DropPushUserIdColumn;
import com.pelrara.sync.db.schema.DropRecordMapConstraint;
import com.pelrara.sync.db.schema.DropSecRecIDXSql1;
import com.pelrara.sync.db.schema.DropSecRecServer;
import com.pelrara.sync.db.schema.DropServersTable;
import com.pelrara.sync.db.schema.DropTSFieldMappingTable;
import com.pelrara.sync.db.schema.DropTSGudRecExIDX2;
import com.pelrara.sync.db.schema.DropTSModifierColumn;
import com.pelrara.sync.db.schema.DropTSScaCacheTable;
import com.pelrara.sync.db.schema.DropTSTimestampFolderPK;
import com.pelrara.sync.db.schema.DropTimeDeviceAheadColumn;
import com.pelrara.sync.db.schema.DropTimeSyncInDeviceColumn;
import com.pelrara.sync.db.schema.DropTsFieldName1;
import com.pelrara.sync.db.schema.DropTsFieldNameIDXSql3;
import com.pelrara.sync.db.schema.DropTsGudIndex5;
import com.pelrara.sync.db.schema.DropTsGudRecEx1;
import com.pelrara.sync.db.schema.DropTsGudTstamp1;
import com.pelrara.sync.db.schema.DropTsGudTstampCreateIDXSql3;
import com.pelrara.sync.db.schema.DropTsGudTstampCreateIDXSql4;
import com.pelrara.sync.db.schema.DropTsGudTstampCreateIDXSql6;
import com.pelrara.sync.db.schema.DropTsGudTstampCreateIDXSql7;
import com.pelrara.sync.db.schema.DropTsGuidMap2;
import com.pelrara.sync.db.schema.DropTsRecordMap1;
import com.pelrara.sync.db.schema.DropTsRecordMapCreateIDXSql3;
import com.pelrara.sync.db.schema.DropTsRecordMapCreateIDXSql4;
import com.pelrara.sync.db.schema.DropTsRecordMapCreateIDXSql5;
import com.pelrara.sync.db.schema.DropTsRecordMapCreateIDXSql6;
import com.pelrara.sync.db.schema.DropTsSyncTimestampFolderConstraint;
import com.pelrara.sync.db.schema.DropTsSyncTstmp1;
import com.pelrara.sync.db.schema.DropTsSyncTstmpFolder3;
import com.pelrara.sync.db.schema.DropTsSyncTstmpFolderUNIQUEIDXSql1;
import com.pelrara.sync.db.schema.DropTsTspF2;
import com.pelrara.sync.db.schema.DropTstmpFolderDeviceIDColumn;
import com.pelrara.sync.db.schema.DropTstmpFolderFolderColumn;
import com.pelrara.sync.db.schema.InvMapCreateSql;
import com.pelrara.sync.db.schema.LogSettingsCreateSql;
import com.pelrara.sync.db.schema.PushAddAppsToSync;
import com.pelrara.sync.db.schema.PushAlterSqlModify;
import com.pelrara.sync.db.schema.PushCreateIDXSql3;
import com.pelrara.sync.db.schema.SchemaVersionCreateSql;
import com.pelrara.sync.db.schema.SecurityCreateConstraintSql;
import com.pelrara.sync.db.schema.SecurityRecordsAlterSqlAdd1;
import com.pelrara.sync.db.schema.SecurityRecordsAlterSqlAdd2;
import com.pelrara.sync.db.schema.SecurityRecordsAlterSqlAdd3;
import com.pelrara.sync.db.schema.SecurityRecordsAlterSqlAddApprovalFlag;
import com.pelrara.sync.db.schema.SecurityRecordsAlterSqlAddApprovalTime;
import com.pelrara.sync.db.schema.SecurityRecordsAlterSqlAddApproverID;
import com.pelrara.sync.db.schema.SecurityRecordsCreateSql;
import com.pelrara.sync.db.schema.SecurityRecordsGrandfatherApprovalFlag;
import com.pelrara.sync.db.schema.TsGlobalAlterSqlPK;
import com.pelrara.sync.db.schema.TsGlobalCreateIDXSql1;
import com.pelrara.sync.db.schema.TsGlobalCreateSql;
import com.pelrara.sync.db.schema.TsGlobalDrop;
import com.pelrara.sync.db.schema.TsGudTstampCreateIDXSql6;
import com.pelrara.sync.db.schema.TsGudTstampCreateIDXSql7;
import com.pelrara.sync.db.schema.TsGudTstampCreateIDXSql8;
import com.pelrara.sync.db.schema.TsRecordMapCreateIDXSql5;
import com.pelrara.sync.db.schema.TsRecordMapCreateIDXSql6;
import com.pelrara.sync.db.schema.TsRecordMapCreateIDXSql8;
import com.pelrara.sync.db.schema.TsRecordMapCreateIDXSql9;
import com.pelrara.sync.db.schema.TsSyncTimestampFolderAlterSqlPK;
import com.pelrara.sync.db.schema.TsSyncTstmpFolderCreateIDXSql4;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadNamer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Legacy DB Migrator. 
 * 
 * Migrates databases on older schema versions step by step up to the latest
 * legacy version (8.5.3 UP1 Alpha1). The version stored in the database is
 * used to determine where to start.
 * 
 */

public class LegacyDBSchemaMigrator extends DBSchemaConstants {
	/**
	 * Divisor used by populateHRColumn to fill TS_LAST_SYNC_TIME_HR; it equals 2^24, so a
	 * TS_LAST_SYNC_TIME of 33554432 becomes 2.
	 */
	public static final long SYNCTIMESTAMP_HR_MULTIPLE = 16777216L;
	/**
	 * Server name passed to every push-table query and delete in migratePushTableToLongs.
	 */
	private static final String serverName = "server1";
	
	/*
	 * Runs on it's own thread and periodically repeats the status message on the console
	 * while the schema changes are running.
	 */
	protected final static class StatusThread extends Thread{
		/**
		 * The message to repeat and the parent thread name used to build this thread's name; both
		 * are set once in the constructor.
		 */
		private final String message;
		private final String parentThreadId;
		/**
		 * Loop flag read by run and set by shutdown; once true the loop ends after its current 200
		 * ms sleep.
		 */
		private boolean bDone = false;
		
		public StatusThread(String statusMessage, String parentId) {
			this.message = statusMessage;
			this.parentThreadId = parentId;
		}

		/**
		 * Loops until shutdown is requested, waking every 200 ms and printing the message about
		 * once per configured interval; the dispatch thread data is set up first and destroyed in
		 * the finally block.
		 */
		@Override
		public void run() {
			StringBuilder threadName = new StringBuilder("Status-");
			threadName.append(this.parentThreadId);			
			// ThreadNamer extends the "Status-<parent>" builder before it is applied, so the
			// status thread can be linked to the thread that started the upgrade.
			ThreadNamer.generateThreadName(threadName);				
			Thread.currentThread().setName(threadName.toString());
			
			if(XLog.isLoggable(XLog.FINEST)){
				XLog.zIMPLentering("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator$StatusThread", "run", 187, 0, message);
			}
			
			try{
				// Thread data is set up before the first consoleMessage call; the finally block
				// destroys it however the loop ends.
				Dispatch.getDispatchThreadData().ensureNotesThreadInited();
				
				// Counts 200 ms ticks, so dividing by 5 gives elapsed seconds: with an interval of
				// 3 the first message appears on tick 15, about 3 s in; after the reset to 1 the
				// next appears about 2.8 s later. An interval of 0 or less prints on every tick.
				int time4Msg = 0;
				while(bDone == false){
					if((time4Msg / 5) >= Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt()){
						consoleMessage(message);
						// Reset to 1 rather than 0, so each later message comes one tick sooner
						// than the first.
						time4Msg = 1;
					}else{
						time4Msg++;
					}

					try {
						// sleep at least once per loop
						sleep(200);	// 5 times per second
					} catch (Exception e) {
						// Called from this same thread, shutdown only sets the flag and skips the
						// join, so the loop ends on its next check instead of blocking.
						shutdown(1000L);	// exit if anything interrupts
					}
				}
			} catch(Exception e){
			} finally {
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator$StatusThread", "run", 221, 0, message);
				}
				Dispatch.destroyDispatchThreadData();
			}
		}
		
		/**
		 * Request thread shutdown. Unless called from this thread itself, waits up to the
		 * given time (at least one second) for the thread to finish. Guaranteed
		 * not to throw any exceptions as a result of the <code>join</code>.
		 * 
		 * @param msTimeToWait max time to wait for thread to actually shut down
		 */
		public void shutdown( long msTimeToWait ){
			// Setting the flag first lets the loop exit even if the join below times out or is
			// skipped.
			bDone = true;
			if( this != Thread.currentThread() ){
				// The wait is never under one second: shutdown(200) still waits up to 1000 ms. An
				// interrupt during the join is swallowed, so callers in finally blocks get no
				// exception from it.
				try { join( Math.max( 1000L, msTimeToWait ) ); } catch( InterruptedException e ){}
			}
		}
		
	}
	
	/*
	 * Add message to the MainTask console for slow operations during installation or upgrade. 
	 */
	protected static void consoleMessage( String message ) {

		//
		// Falls back to the log when MainTask is not available or under JUnit.
		//
		try {
			// Uses the MainTask console only outside JUnit and only when an instance exists;
			// otherwise the text goes to the INFO log. Any exception is caught and the text is
			// logged at FINEST, so callers in the migration never fail because of a progress
			// message.
			if( MainTaskUtil.runningJunit == false && null != MainTask.getInstance() ){
				MainTask.getInstance().consoleMessage( message );
			}
			else if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "consoleMessage", 259, 0, message);
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "consoleMessage", 264, 0, message);
			}
		}
	}
	
	/*
	 * Update the database schema to migrate from previous versions to the current one.
	 */
	protected static void legacyMigrateDBSchema() {
		// Created before the try so the finally block can always shut it down; its name is taken
		// from the thread running the migration.
		StatusThread statusThread = new StatusThread(MsgResource.getMessage("NTS_UPGRADE_IN_PROGRESS"), Thread.currentThread().getName());
		
		try {
			//start up the status thread
			statusThread.start();
			
			// One filter is built here and passed to every schema statement below, so a step that
			// partly ran before can run again without failing on objects that already exist or are
			// already gone.
			ISQLExceptionFilter ignoreAlready = null;
			
			// Which SQL error codes count as ignorable depends on the database type, so the filter
			// is chosen here once.
			if (TransactionManager.isCloudscape())
			{
				ignoreAlready = new ISQLExceptionFilter()
				{
					// No drop if exists option in Cloudscape.  Drop failure is expected.
					// Need to create and then use a special filter that will regard "constraint exists" SQLException return values as ignorable.
					
					@Override
					public boolean ignoreException(SQLException e)
					{
						// Under Cloudscape a statement is ignorable only when its error code is
						// 20000.
						return e.getErrorCode() == 20000;
					}
				};
			}
			else
			{
				ignoreAlready = new ISQLExceptionFilter()
				{
					/*
					 * This filter object will decide if any SQL error code that can occur is ok to ignore.
					 * For example, if I am adding a column, I may not know if it is present or not. So this is ok to loose.  
					 */
					@Override
					public boolean ignoreException(SQLException e)
					{
						// Any other database accepts exactly these six vendor error codes as
						// ignorable; any other code goes back to the caller of execute.
						return  (e.getErrorCode() == -624
								|| (e.getErrorCode() == -539)
								|| (e.getErrorCode() == -612)
								|| (e.getErrorCode() == -601)
								|| (e.getErrorCode() == -205)
								|| (e.getErrorCode() == -204));
					}
				};
			}
				
			// The version table is created, or left as is, before it is read, so the select below
			// always has a table to query.
			SchemaVersionCreateSql.execute(ignoreAlready);
			
			SelectLegacyVersion.ResultRow rr =  SelectLegacyVersion.getOneRow();
			// A missing version row is treated as VERSION80, the oldest starting point; otherwise
			// the stored string is mapped to an enum value by determineVersion.
			DBSchemaConstants.DatabaseVersion dbcurrentVersion = (rr == null)
				? DBSchemaConstants.DatabaseVersion.VERSION80
				: DBSchemaConstants.DatabaseVersion.determineVersion(rr.version);
			
			// The console and INFO notice appear only when the stored version differs from
			// CURRENTVERSION; the steps below still run, and each checks its own version.
			if (dbcurrentVersion != DBSchemaConstants.CURRENTVERSION)
			{
				consoleMessage("Upgrading Traveler legacy schema to latest version.");
				
				if( XLog.isLoggable( XLog.INFO ) ) {
					XLog.zIMPLinfo( "com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "legacyMigrateDBSchema", 322, 0, "Upgrading Traveler legacy schema from version " +
								     dbcurrentVersion.toString() +
								    " to version " + DBSchemaConstants.CURRENTVERSION.toString());
				}
			}

			// Upgrade steps up to 8.5.2 NLV only apply to Cloudscape
			if (TransactionManager.isCloudscape()) {
				
			
				// Upgrade 8.0 to 8.5
				if (dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION80) {
					// Starting point for a Cloudscape database with no version row. Each block
					// from here runs when dbcurrentVersion equals its source version, then writes
					// and adopts the next version, so one call walks the whole chain. For example,
					// a stored 8.5.1 runs the 8.5.1_1021 block and every block after it in order.
					DropTsGudTstampCreateIDXSql4.execute(ignoreAlready);
					DropTsGudTstampCreateIDXSql3.execute(ignoreAlready);
					DropTsRecordMapCreateIDXSql5.execute(ignoreAlready);
					// recreate the security records schema then.
					SecurityRecordsCreateSql.execute(ignoreAlready);
					SecurityCreateConstraintSql.execute(ignoreAlready); // need to use this because in Cloudscape Alter Table add Primary Key Is Not Supported
					
					// Writing the version right after each block means that if a later block
					// throws, the next run resumes from this step and does not repeat earlier
					// ones.
					updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION85.toString());
					dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION85;
				}

				// 8.5 to 8.5.1 Beta1: adds security record columns, resizes push columns, then
				// replaces older constraints and indexes with new ones.
				if(dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION85){
					// 8.5.1 Beta1 Upgrade
				
					// Migrate SecurityRecords Table to be able to store Attempt delay field, and reverseAuth 
					SecurityRecordsAlterSqlAdd1.execute(ignoreAlready);
					SecurityRecordsAlterSqlAdd2.execute(ignoreAlready);
				
					// modify the Length of Push Variables.
					PushAlterSqlModify.execute(ignoreAlready);
				
					// drop columns that are not used or needed.
					DropCRCColumn.execute(ignoreAlready);
				
					// Constraints and the old index are dropped before the replacement indexes are
					// created two lines below.
					DropGudTimestampConstraint.execute(ignoreAlready);
					DropRecordMapConstraint.execute(ignoreAlready);
					DropTSGudRecExIDX2.execute(ignoreAlready);
				
				
					TsGudTstampCreateIDXSql6.execute(ignoreAlready);
					TsRecordMapCreateIDXSql5.execute(ignoreAlready);

					// Same pattern as every block: persist the new version, then update the local
					// variable so the next if-block matches.
					updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION851_BETA1.toString());
					dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION851_BETA1;
				}

				// Upgrade 8.5.1 Beta1 to 8.5.1.	
				if (dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION851_BETA1) {	
					// Delete TS_SCA_CACHE and TS_FIELD_MAPPING
					DropTSScaCacheTable.execute(ignoreAlready);
					// Both dropped tables go through the shared filter, so a table that is already
					// gone does not stop this step.
					DropTSFieldMappingTable.execute(ignoreAlready);
					
					updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION851.toString());
					dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION851;
				}

				// Upgrade 8.5.1 to 8.5.1_1021 (clears anchor data in the DB). 
				if (dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION851) {
		
					// The literal "3" is the database name whose entries are removed from each
					// device's anchor list; failures inside that method are logged and do not stop
					// the upgrade.
					LegacyDBSchemaMigrator.clearAnchorsForAllUsers("3");
					updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION851_1021.toString());
					dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION851_1021;
				}

				// Upgrade 8.5.1_1021 to 8.5.1_0119
				if (dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION851_1021) {
					
					// The index is dropped first so the two recreated indexes below start from a
					// known state; the same three calls repeat in the 8.5.2 Beta1 block, and the
					// filter makes the repeat harmless.
					DropTsGudIndex5.execute(ignoreAlready);
					
					TsGudTstampCreateIDXSql7.execute(ignoreAlready);
					TsGudTstampCreateIDXSql8.execute(ignoreAlready);
					updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION851_0119.toString());
					dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION851_0119;
				}

				// Upgrade 8.5.1_0119 to 8.5.2 Beta1 (add inventory table)
				if (dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION851_0119) {
					
					// 8.5.1_0119 to 8.5.2 Beta1 only adds the inventory mapping table.
					InvMapCreateSql.execute(ignoreAlready);

					updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION852_BETA1.toString());
					dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION852_BETA1;
				}
				
				// Upgrade 8.5.2 Beta1 to 8.5.2
				if (dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION852_BETA1) {
					
					DropTsGudIndex5.execute(ignoreAlready);
					
					// add proper indices again
					TsGudTstampCreateIDXSql7.execute(ignoreAlready);
					TsGudTstampCreateIDXSql8.execute(ignoreAlready);
					
					SecurityRecordsAlterSqlAdd3.execute(ignoreAlready);
					// Removes tables and columns from earlier versions; with the filter, objects
					// that are already gone do not stop the step.
					DropServersTable.execute(ignoreAlready);
					DropDeviceLoginTable.execute(ignoreAlready);
					DropFakeColumn.execute(ignoreAlready);
					DropFieldFilterColumn.execute(ignoreAlready);

					// The timestamp-folder constraint and unique index are dropped before its
					// device and folder columns, and the new primary key is added only after those
					// columns are gone.
					DropTsSyncTimestampFolderConstraint.execute(ignoreAlready);
					DropTsSyncTstmpFolderUNIQUEIDXSql1.execute(ignoreAlready);
					DropTstmpFolderDeviceIDColumn.execute(ignoreAlready);
					DropTstmpFolderFolderColumn.execute(ignoreAlready);
					TsSyncTimestampFolderAlterSqlPK.execute(ignoreAlready);

					// Drop columns no longer in use for TS_ACCOUNT table
					DropAccountCompanyColumn.execute(ignoreAlready);
					// Account columns are dropped one by one, so one failure the filter accepts
					// does not block the rest.
					DropAccountReferenceColumn.execute(ignoreAlready);
					DropAccountPasswordColumn.execute(ignoreAlready);
					DropAccountLocaleColumn.execute(ignoreAlready);
					DropAccountPrefItemsColumn.execute(ignoreAlready);
					
					updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION852.toString());
					dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION852;
				}
				
				// Upgrade 8.5.2 to 8.5.2 NLV 
				if (dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION852) {
					
					// 8.5.2 to 8.5.2 NLV drops the data attributes table; this is the last step
					// that runs only on Cloudscape.
					DropDataAttributesTable.execute(ignoreAlready);
					updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION852_NLV.toString());
					dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION852_NLV;
				}	
			}
			else {
				// A non-Cloudscape database without a version starts at 8.5.2.2
				if( dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION80 ) {
					dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION8522;
				}
			}
			
			// 8.5.2 NLV needs no schema change; only the version moves to 8.5.2.2.
			if (dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION852_NLV){
				
				updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION8522.toString());
				dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION8522;
			}

			if ((dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION8522) || (dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION8522_BANNEDDOC)){
				// Drops old account columns and index definitions before the new timestamp column
				// and its index are added.
				DropAccountDisplayNameColumn.execute(ignoreAlready);
				
				// Drop columns no longer in use for TS_ACCOUNT table
				DropAccountRoleColumn.execute(ignoreAlready);				
				DropTsGuidMap2.execute(ignoreAlready);
				
				DropTsGudRecEx1.execute(ignoreAlready);
				DropTsFieldName1.execute(ignoreAlready);
				DropAccountIdx1.execute(ignoreAlready);
				DropTsGudTstamp1.execute(ignoreAlready);
				DropTsRecordMap1.execute(ignoreAlready);
				DropTsSyncTstmp1.execute(ignoreAlready);
				DropTsSyncTstmpFolder3.execute(ignoreAlready);
				DropTsTspF2.execute(ignoreAlready);
				// The _HR column must exist before populateHRColumn fills it, and the index is
				// created before the fill, so the order of these three calls matters.
				AddSyncTimeStmpHrColumn.execute(ignoreAlready);
				TsSyncTstmpFolderCreateIDXSql4.execute(ignoreAlready);
				// A failure while filling the column is logged inside the method, and the
				// migration continues to the GUID map count columns.
				populateHRColumn();
				// Adds the two count columns to the GUID map; this is the last schema change
				// before the version becomes 8.5.3.
				AddGuidMapFCountColumn.execute(ignoreAlready);
				AddGuidMapPCountColumn.execute(ignoreAlready);
						

				// change DB version number to 8.5.3
				updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION853.toString());
				// Adopting 8.5.3 here lets the next block run in this same call.
				dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION853;
			}

			if(dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION853){
				
				// The approval flag column is added and then set for existing rows, before the
				// approver and approval time columns are added.
				SecurityRecordsAlterSqlAddApprovalFlag.execute(ignoreAlready);
				SecurityRecordsGrandfatherApprovalFlag.execute(ignoreAlready);
				SecurityRecordsAlterSqlAddApproverID.execute(ignoreAlready);
				SecurityRecordsAlterSqlAddApprovalTime.execute(ignoreAlready);
				
				// Add the new numeric push ID columns and populate them
				// using the old ones. 
				AddPushAccountIDColumn.execute(ignoreAlready);
				// The three numeric ID columns must exist before migratePushTableToLongs copies
				// data into them, and the old string columns are dropped only after that copy.
				AddPushDeviceIDColumn.execute(ignoreAlready);
				AddPushServerIDColumn.execute(ignoreAlready);
				
				// This is a one-time off operation.  It will migrate all
				// existing records to the new columns. 
				migratePushTableToLongs();
				// Once USER_ID is dropped, a rerun of migratePushTableToLongs finds no such column
				// and skips its loop.
				DropPushUserIdColumn.execute(ignoreAlready);
				DropPushDeviceIDColumn.execute(ignoreAlready);
				DropPushIndex11.execute(ignoreAlready);
				
				// change DB version number to 8.5.3_317
				updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION853_317.toString());
				dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION853_317;
			}

			
			if(dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION853_317){
				
				// 8.5.3_317 to 8.5.3_1111 drops two record map indexes and recreates two timestamp
				// indexes from scratch.
				DropTsRecordMapCreateIDXSql3.execute(ignoreAlready);
				DropTsRecordMapCreateIDXSql4.execute(ignoreAlready);
				
				consoleMessage("Upgrading Gud Timestamp (STEP 1/10)");
				
				// Each index is dropped and then created again, so an existing index of the same
				// name is replaced with the current definition.
				DropTsGudTstampCreateIDXSql7.execute(ignoreAlready);
				TsGudTstampCreateIDXSql7.execute(ignoreAlready);
				DropTsGudTstampCreateIDXSql6.execute(ignoreAlready);
				TsGudTstampCreateIDXSql6.execute(ignoreAlready);
				TsRecordMapCreateIDXSql6.execute(ignoreAlready);
								
				// change DB version number to 8.5.3_1111
				updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION853_1111.toString());
				dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION853_1111;
			}
			
			if(dbcurrentVersion == DBSchemaConstants.DatabaseVersion.VERSION853_1111){
				
				// The page size is set to 4 before the new tables are created; this call is made
				// on every database type.
				CloudscapeTools.configPageSize(4); // 4k. 
				
				consoleMessage("Upgrading Global Data (STEP 2/10)");
				
				// The global data table is dropped with its contents, then created again with its
				// primary key and index.
				TsGlobalDrop.execute(ignoreAlready); // existing global data is dropped
				TsGlobalCreateSql.execute(ignoreAlready);
				TsGlobalAlterSqlPK.execute(ignoreAlready);
				TsGlobalCreateIDXSql1.execute(ignoreAlready);
				
				consoleMessage("Upgrading Push Data (STEP 3/10)");
				
				// The push index and server column are dropped before the apps-to-sync and
				// sequence columns and the new push indexes are added.
				DropPushIndex2.execute(ignoreAlready);
				DropPushServerColumn.execute(ignoreAlready);
				PushAddAppsToSync.execute(ignoreAlready);
				AddPushSeqColumn.execute(ignoreAlready);
				
				
				// Only the index on the field name column is dropped here; the column stays.
				DropTsFieldNameIDXSql3.execute(ignoreAlready); // The index is no longer needed, but the column is.

				
				// Add Push Table Indexes.
				PushCreateIDXSql3.execute(ignoreAlready);
				PushCreateIDXSql4.execute(ignoreAlready);
				
				consoleMessage("Upgrading Sec Records (STEP 4/10)");
				
				// Security record index and server column are dropped, then the timestamp-folder
				// primary key is dropped and added again.
				DropSecRecIDXSql1.execute(ignoreAlready);
				DropSecRecServer.execute(ignoreAlready);
				DropTSTimestampFolderPK.execute(ignoreAlready);
				TsSyncTimestampFolderAlterSqlPK.execute(ignoreAlready);
				
				// Creates the log settings table and the max-version column that UpdateMaxVersion
				// writes at the end of this block.
				LogSettingsCreateSql.execute(ignoreAlready);
				
				AddSchemaMaxVersionColumn.execute(ignoreAlready);
				
				consoleMessage("Upgrading Record Maps (STEP 5/10)");
				
				// This index is dropped before the folder and type columns are added and filled,
				// and recreated in step 8 afterwards.
				DropTsRecordMapCreateIDXSql6.execute(ignoreAlready);
				
				consoleMessage("Adding Record Map Columns (STEP 6/10)");
				
				// The folder column is added before SetFolderGudInRecordMapFromGudTs fills it
				// further down.
				AddRecMapFolderGudColumn.execute(ignoreAlready);
				
				// Existing record mappings default to the EMail type field.
				FieldID typeFieldId = CoreDB.getFieldID("EMail");
				
				consoleMessage("Adding Field Columns (STEP 7/10)");
				
				// Because the DEFAULT is the EMail field ID, every existing mapping row starts
				// with that type until SetTypeInRecordMapFromGudTs overwrites it from the
				// timestamp table.
				UpdateSqlRunner.execute("ALTER TABLE ts_record_mapping ADD TS_TYPE_FIELD_ID BIGINT DEFAULT " + typeFieldId.getValue(), ignoreAlready );
				
				// Defrag
				long startDefrag = System.currentTimeMillis();
				
				// Defrag runs with false and finishes before the long record map updates; its
				// duration is used as the time estimate shown to the operator.
				DefragCommand defragCommand = new DefragCommand();
				defragCommand.execute(false); // Get this done with before the next step.
				
				// Whole minutes, rounded down and then raised to at least 2: a 30-second defrag
				// reports "> 2 mins", and a 7.5-minute defrag reports 7 for types and 3 for
				// folders.
				long minutes = (System.currentTimeMillis() - startDefrag) / (1000L * 60L);
				
				if(minutes <= 2)
					minutes = 2;				
				
				consoleMessage("Upgrading Record Mapping Types (This may take an extended period of time > " + minutes + " mins)...");
				
				// Type values come from the GUD timestamp table; the folder update that follows
				// receives the EMail field ID as a parameter.
				SetTypeInRecordMapFromGudTs.execute(ignoreAlready);
				
				consoleMessage("Upgrading Record Mapping Folders (This may take an extended period of time > " + minutes / 2 + " mins)...");
				
				// The folder estimate is the type estimate halved with integer division, so 2
				// becomes 1.
				SetFolderGudInRecordMapFromGudTs.execute(typeFieldId.getValue(), ignoreAlready);
				
				consoleMessage("Adding Record Map Indexes (STEP 8/10)");
				
				// Three record map indexes are created only after both column fills, so the fills
				// run without them.
				TsRecordMapCreateIDXSql6.execute(ignoreAlready);
				TsRecordMapCreateIDXSql8.execute(ignoreAlready);
				TsRecordMapCreateIDXSql9.execute(ignoreAlready);
				
				consoleMessage("Settings Record OOD (STEP 9/10)");
				
				// Every matching row is loaded into one array before any update, so rrs.length is
				// the total shown in the progress messages.
				SelectAllOODRecordsNotZero.ResultRow rrs[] = SelectAllOODRecordsNotZero.getArray();
				
				// Commit counter. The post-increment means the first commit happens after the
				// first row, with i already 1; the next comes after row 2049, then after row 4097,
				// and so on.
				int i=0;
				// All the updates run inside explicit transactions that are committed in batches.
				TransactionManager.startTransaction();
				
				for(SelectAllOODRecordsNotZero.ResultRow r : rrs){
					// Writes 0 for each selected row, identified by type field, folder, account,
					// GUD record and device.
					UpdateTimeSyncFolderTypeInDevice.execute(0L, r.typeFieldId, r.folderGudRecordId, r.tsAccountId, r.tsGudRecordId, r.tsDeviceId);
					
					// Committing and starting a new transaction on each match keeps one
					// transaction from holding every row; the message shows the running count
					// against the total.
					if((i++ % 2048) == 0){ // commit in batches
						TransactionManager.commitTransaction();
						TransactionManager.startTransaction();
						
						consoleMessage("Setting Records OOD (" + i + "/" + rrs.length + ")");						
					}
				}
				
				// Commits the rows after the last batch boundary; an empty array still commits the
				// transaction started above.
				TransactionManager.commitTransaction();
				
				consoleMessage("Upgrade Final Steps (STEP 10/10)");
				
				// The modifier and device-side time columns are dropped only after the loop above
				// no longer needs them.
				DropTSModifierColumn.execute(ignoreAlready);
				
				// no longer used.
				DropTimeDeviceAheadColumn.execute(ignoreAlready);
				DropTimeSyncInDeviceColumn.execute(ignoreAlready);
				
				// change DB version number to 8.5.3.UP1.ALPHA1
				updateDBVersion(DBSchemaConstants.DatabaseVersion.VERSION853_UP1_ALPHA1.toString());
				// Besides the normal version update, the max-version column added in step 4 is set
				// to the same value.
				UpdateMaxVersion.execute(DBSchemaConstants.DatabaseVersion.VERSION853_UP1_ALPHA1.toString());
				dbcurrentVersion = DBSchemaConstants.DatabaseVersion.VERSION853_UP1_ALPHA1;
			}
			else{
				// Reached whenever dbcurrentVersion is anything other than 8.5.3_1111 at this
				// point, such as a database already at 8.5.3 UP1 Alpha1.
				if( XLog.isLoggable( XLog.FINEST ) ) {
					XLog.zIMPLfinest( "com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "legacyMigrateDBSchema", 649, 0, "DB Schema is already migrated to version " +
							dbcurrentVersion);
				}
			}
			
			// Cloudscape properties are applied even when no step ran.
			if( TransactionManager.isCloudscape() ) {
				CloudscapeTools.configCloudscapeProps();
			}
			
		} catch( Exception e ) {
			// Any exception from a step ends the chain; it is logged at SEVERE and not rethrown.
			// Versions written by steps that finished stay in place, so the next call resumes from
			// there.
			if( XLog.isLoggable( XLog.SEVERE ) ) {
				 XLog.zIMPLerror( "com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "legacyMigrateDBSchema", 660, 0, e );
			}
		}
		finally{
			// Stops the progress thread whether the migration succeeded or failed, waiting up to
			// one second for it to exit.
			statusThread.shutdown(1000L);
		}
	}

	/**
	 * Moves push rows from string user and device IDs to numeric account and device IDs, page by
	 * page, for the fixed server name.
	 */
	private static void migratePushTableToLongs() throws PersistenceException {

		// Get a list of all of the users in the Push table.
		boolean pushHasUserID = TransactionManager.tableHasColumn("PUSH", "USER_ID");
		// Set to true so the loop runs at least once when the USER_ID column exists; without that
		// column the method does nothing.
		boolean moreData = true; // Always try once.

		// Running total across all pages, shown in the progress message; it counts deleted rows as
		// well as migrated ones.
		int cnt = 0;
		// A page of exactly 100 rows is taken to mean more may remain. Each row is either migrated
		// or deleted, and the loop relies on that to stop getting the same rows again.
		while(pushHasUserID && moreData){
			SelectUnMigratedUsers.ResultRow rrs[] = SelectUnMigratedUsers.getArray(serverName);
			moreData = (rrs.length == 100);
			cnt += rrs.length;

			// For each legacy row: find the login account; with its ID find the device; only if
			// both exist, rewrite the row with numeric IDs.
			for(SelectUnMigratedUsers.ResultRow rr : rrs){
				LegacySelectLoginAccount.ResultRow userRow = LegacySelectLoginAccount.getOneRow(rr.userId);

				// A user without a login account cannot be mapped, so its push listener row is
				// deleted, not left behind.
				if(userRow == null){
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "migratePushTableToLongs", 698, 0,
								"Unable to migrate user:" + rr.userId + " device:" + rr.deviceId);
					}

					// Deleting by server, user and device removes the row from later pages too.
					DeleteOldListener.execute(serverName, rr.userId, rr.deviceId);
					continue;
				}

				// The device is looked up by account ID and legacy device name, so a device with
				// the same name under another account does not match.
				long tsAccountId = userRow.accountId;
				SelectIdByDeviceName.ResultRow deviceRow = SelectIdByDeviceName.getOneRow(tsAccountId, rr.deviceId);

				// Same handling as a missing account: log at FINE, delete the listener, move to
				// the next row.
				if(deviceRow == null){
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "migratePushTableToLongs", 709, 0,
								"Unable to migrate user:" + rr.userId + " device:" + rr.deviceId);
					}

					DeleteOldListener.execute(serverName, rr.userId, rr.deviceId);
					continue;
				}
				
				// Writes the numeric account and device IDs for the row identified by server name,
				// legacy user ID and legacy device ID.
				MigratePushUser.execute(tsAccountId, deviceRow.deviceId, serverName, rr.userId, rr.deviceId);
			}

			// The count is reported once per page, not once per row.
			consoleMessage(cnt + " Push User(s) migrated...");
		}
	}

	// Seed the new column, incase they have to do a prime sync.
	// This doesn't have to succeed every time for every record.
	// The default of 0 will cause their records to be Primed. 
	private static void populateHRColumn() {

		try {
			// Runs a single UPDATE that divides each TS_LAST_SYNC_TIME by 16777216 in SQL; integer
			// division in the database determines the rounding.
			UpdateSqlRunner.execute("UPDATE TS_SYNC_TIMESTAMP_FOLDER SET TS_LAST_SYNC_TIME_HR = TS_LAST_SYNC_TIME / " + SYNCTIMESTAMP_HR_MULTIPLE);
		} catch (DBConnectionsAllUsedException e) {
			// If no connection is free the update is skipped and logged at INFO; the migration
			// goes on.
			if( XLog.isLoggable( XLog.INFO ) ) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "populateHRColumn", 736, 0, 
						"Unable to update _HR column, defaults to 0, and so will be primesynced." + e);
			}
		} catch (PersistenceException e) {
			// Any other persistence failure is logged at FINE and also does not stop the
			// migration.
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "populateHRColumn", 740, 0,
						"Unable to update _HR column, defaults to 0, and so will be primesynced." + e.toString());
			}
		}
	}

	/**
	 * Update the DB version, inserting the version row if none was updated,
	 * with the steps tracked in the Enum DatabaseVersion.class
	 */
	private static void updateDBVersion(String newVersion) throws PersistenceException{

		// UpdateVersion returns the number of rows it changed; zero means no version row exists
		// yet, so one is inserted.
		if (0 == UpdateVersion.execute(newVersion)){
			// The same version string is passed for all three values of the new row.
			InsertVersion.execute(newVersion, newVersion, newVersion);
		}
			 
		if( XLog.isLoggable( XLog.FINEST ) ) {
			XLog.zIMPLfinest( "com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "updateDBVersion", 756, 0, "DB Schema updated to version " + newVersion);
		}
	}
	
	/*
	 * Removes the sync anchors of the given database from every device meta info record.
	 */
	public static void clearAnchorsForAllUsers(String dbName) {
		
		// Scans every device meta info record; anchors are cleared record by record, and a failure
		// on one record is handled differently from a failure of the whole query.
		try {
			GudSelect gs = new GudSelect();
			
			// The select argument is passed as it stands; the filter below limits rows to the
			// Devicemetainfo type field.
			gs.select(263294L);
			gs.whereTypeFieldId(OreDB.getFieldID("Devicemetainfo").getValue());
			
			// The query runs once, and all its results are read from getResults afterwards.
			gs.execute();
			
			Iterator<GudSelect.ResultRow> it = gs.getResults().iterator();
			GudSelect.ResultRow next;
			
			// An IOException on one record is logged and the loop moves on; a PersistenceException
			// from clearAnchors leaves the loop and stops processing the remaining records.
			while(it.hasNext()){
				next = it.next();
				
				try {
					clearAnchors(dbName, next);					
				} catch (IOException e) {
					if(XLog.isLoggable(XLog.WARNING)){
						XLog.zIMPLwarning("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "clearAnchorsForAllUsers", 788, 0, "Ignoring exception on clearing anchors: " + e.toString());						
					}
				}
			}
		} catch (PersistenceException e) {
			// The caller in the 8.5.1 step sees no exception, so the upgrade continues even if
			// anchors were not cleared.
			if(XLog.isLoggable(XLog.WARNING)){
				XLog.zIMPLwarning("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "clearAnchorsForAllUsers", 794, 0, "Ignoring exception on clear anchors for all Users. " + e.toString());						
			}
		}
	}

	/**
	 * Rewrites one device meta info record without the anchors for dbName, and writes it back only
	 * if an anchor was actually removed.
	 */
	private static void clearAnchors(String dbName, GudSelect.ResultRow next) throws IOException, PersistenceException {
		
		// The raw serialized record, taken from the short value when present or else read as the
		// full binary record.
		byte[] shortValue;
		
		// Use the short value from the row, or read the binary record when there is none.
		if(next.tsShortValue == null){
			shortValue = OreDB.getBinaryRecord(next.tsAccountId, null, next.tsGudRecordId);
		} else {
			shortValue = next.tsShortValue;
		}
		
		// A record whose value cannot be read is skipped, with a FINEST log line.
		if(shortValue == null){
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "clearAnchors", 824, 0, "Unable to read short-value for:" + next.tsAccountId + " : " + next.tsGudRecordId);
			return;
		}
		
		// Each field of the record comes back as a ValuePair; they are copied to newVals in the
		// same order, with anchor pairs possibly replaced.
		Iterator<ValuePair> iter = UserRecord.deserializeFromGUD(shortValue);
		ValuePair pair;
		List<ValuePair> newVals = new LinkedList<ValuePair>();
		// Stays false unless at least one anchor pair had an entry for dbName, which avoids
		// rewriting records that have nothing to clear.
		boolean anyMods = false;
		
		while(iter.hasNext()){
			pair = iter.next();
			
			// Only pairs whose SCA field value is "!syncml-anchors" are parsed; every other pair
			// is copied unchanged.
			if( "!syncml-anchors".equals(pair.getSCAFieldValue()) ) {
				anyMods |= parseAnchors(dbName, newVals, pair);
			}
			else{
				newVals.add(pair);
			}
		}
		
		// Records with no matching anchor are never written, so a repeated run of this step
		// changes nothing for them.
		if(anyMods){
			serializeToGud(next, newVals);
		}else{
			if(XLog.isLoggable(XLog.FINEST)){
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "LegacyDBSchemaMigrator", "clearAnchors", 855, 0, next.tsAccountId + ":" + next.tsGudRecordId + " doesn't need to clear " + dbName);						
			}
		}
	}

	/**
	 * Filters one anchor pair. Its bytes are a run of UTF pairs (database name, anchor); every
	 * entry whose name equals dbName is dropped. Either the original pair or a rebuilt one is
	 * added to newVals, and the return value says whether anything was removed.
	 */
	private static boolean parseAnchors(String dbName, List<ValuePair> newVals, ValuePair pair) throws IOException {
		// A ByteArrayInputStream reports the bytes that remain, so the loop below reads until the
		// value is used up. A truncated entry makes readUTF throw an IOException, which skips the
		// record.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(pair.getValue().getByteValue()));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		String db;
		String anchor;
		boolean thisMod = false;

		// Example: entries ("3","a1") and ("5","b2") with dbName "3" copy only ("5","b2") into the
		// output stream and set thisMod.
		while(in.available() != 0){
			db = in.readUTF();
			anchor = in.readUTF();
			// The anchor is read before the comparison, so the stream stays aligned on entry
			// boundaries even for skipped entries.
			if(dbName.equals(db)){
				thisMod = true;
				continue;
			}else{
				dos.writeUTF(db);
				dos.writeUTF(anchor);
			}
		}
		in.close();
			
		// if there isn't anything to reset, then keep going because there is nothing to do
		if(thisMod == false){
			// With no match the original pair object is kept as is, date and all.
			newVals.add(pair);
		} else {
			// A rebuilt pair holds only the remaining entries, gets TSSDATE0 as its date and a
			// modifier byte of 0, and keeps the original device ID.
			newVals.add(new ValuePair(new RawValue(bos.toByteArray()), TSSDate.TSSDATE0, OreDB.getFieldID("!syncml-anchors"), pair.getDeviceID(), (byte)0));
		}
		return thisMod;
	}

	/**
	 * Writes the filtered values back: the timestamp row is updated and any extension row is
	 * replaced, depending on the serialized size.
	 */
	private static void serializeToGud(GudSelect.ResultRow next, List<ValuePair> newVals) throws PersistenceException {
		// The list is serialized as a whole, so the size checked below is the size of the complete
		// new record.
		byte[] newShortValue = UserRecord.serializeForGUD(newVals);
						
		// Values over 2000 bytes are stored in the extension table instead of the short value.
		UpdateGudTimestamp.execute(next.tsModTimeInGud, next.tsModTimeInDevice, next.tsModTimeInBe, 0, 0, newShortValue
					.length <= 2000 ? newShortValue : null, 0L, 0L, 0L, next.tsFolderGudRecordId, next.tsAccountId,
					next.tsGudRecordId);
			
		// The old extension row is always deleted first, so a record that shrinks to 2000 bytes or
		// less does not keep stale extension data. Example: 1500 bytes go to the short value with
		// no extension row; 2500 bytes give a null short value and a new extension row.
		DeleteGudRecordExById.execute(next.tsAccountId, next.tsGudRecordId);
			
		// The check matches the one above, so each record has exactly one of short value and
		// extension row filled.
		if (newShortValue.length > 2000)
			CoreDB.insertGudEx(next.tsGudRecordId, next.tsAccountId, newShortValue);
	}
}
