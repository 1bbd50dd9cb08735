package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.db.cloudscape.CloudscapeTools;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates the database tables, constraints and indices.
 */
public final class CreateQueryCaller
{

  protected void setParameters( PreparedStatement statement ) throws SQLException
  {
  }

  private CreateQueryCaller()
  {
  }

  /**
   * Creates all tables in a fixed order. Each table is created before its key, indexes or inserted
   * rows.
   */
  public static void executeQueries(boolean isEnterpriseMigration)  throws PersistenceException
  {
    // When migrating, every execute() call below runs through the migration executor, which this
    // method sets for the thread.
    if (isEnterpriseMigration) {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    }
    try {
  /** Create the Bind table */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    BindCreateSql.execute();
		// The Bind, User, Device, AdminSettings, ApprovedApplication and MoveUser objects are
		// skipped whenever the thread's executor reports Cloudscape.
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    BindCreateConstraintSql.execute();

    // configPageSize is set just before statements that need a given page size. Each later change
    // overrides it, so any step moved to a new place inherits whatever size was set last.
    CloudscapeTools.configPageSize(4);
    AccountCreateSql.execute();
    AccountCreateIDXSql3.execute();
    AccountAlterSqlPK.execute();
    AccountCreateLoginIndex.execute();

    GuidmapCreateSql.execute();
    GuidmapCreateIDXSql1.execute();
    GuidmapCreateIDXSql3.execute();
	  GuidmapCreatePK.execute();
	  
    BannedDocCreateSql.execute();
    BannedDocConstraintSql.execute();
    
    //create the tsFieldNames Table
    
    TsFieldNameCreateSql.execute();
    TsFieldNameAlterSqlPK.execute();
    TsFieldNameAlterSqlCK.execute();
    TsFieldNameCreateIDXSql2.execute();
    TsFieldNameCreateIDXTSFN.execute();

    //create the tsFilters Table
    CloudscapeTools.configPageSize(32);
    // TsFilters is created at page size 32. The size drops back to 4 before its primary key is
    // added.
    TsFiltersCreateSql.execute();
    CloudscapeTools.configPageSize(4);
    TSFiltersCreatePK.execute();
    
    //Create Global Records table
    TsGlobalCreateSql.execute();
    TsGlobalAlterSqlPK.execute();
    TsGlobalCreateIDXSql1.execute();
    
    //Create Global ID Table
    TsGlobalIDCreateSql.execute();
    TsGlobalIDPK.execute();
    TsGlobalIDOffset.execute();
    TsGlobalIDIndex1.execute();
    
    //create the tsGudRecordEx Table
    CloudscapeTools.configPageSize(16);
    // TsGudRecordEx is created at page size 16. Its key is then added at 4.
    TsGudRecordExCreateSql.execute();
    CloudscapeTools.configPageSize(4);
    TsGudRecordExAlterSqlPK.execute();
    
    //create the tsGudTimestamp Table
    TsGudTimestampCreateSql.execute();
    TsGudTimestampAlterSqlPK.execute();
    TsGudTstampCreateIDXSql2.execute();
    TsGudTstampCreateIDXSql6.execute();
    TsGudTstampCreateIDXSql7.execute();
    TsGudTstampCreateIDXSql8.execute();
    
    
    //create TsRecordMapping Table and indices
    TsRecordMappingCreateSql.execute();
    TsRecordMappingAlterSqlPK.execute();
    TsRecordMapCreateIDXSql2.execute();
    TsRecordMapCreateIDXSql8.execute();
    TsRecordMapCreateIDXSql9.execute();
    TsRecordMapCreateIDXSql6.execute();
    TsRecordMapCreateIDXSql5.execute();
    
    //create the tsSyncTimestamp Table 
    TsSyncTimestampCreateSql.execute();
    TsSyncTimestampAlterSqlPK.execute();
    TsSyncTstmpCreateIDXSql3.execute();
    TsSyncTstmpCreateIDXSql4.execute();
    
    TsSyncTimestampFolderCreateSql.execute();
    TsSyncTimestampFolderAlterSqlPK.execute();
    TsSyncTstmpFolderCreateIDXSql4.execute();
    
    //create the Push Table 
    CloudscapeTools.configPageSize(8);
    // Push is created at page size 8, and its index and key at 4.
    PushCreateSql.execute();
    CloudscapeTools.configPageSize(4);
    PushCreateIDXSql3.execute();
    PushCreatePK.execute();

    //create the Security record Table
    CloudscapeTools.configPageSize(8);
    SecurityRecordsCreateSql.execute();
    SecurityCreateConstraintSql.execute();
    
    // Create the Replicas table
    ReplicasCreateSql.execute();
    // The AC index is built at 4, and the MS index and the primary key at 8.
    CloudscapeTools.configPageSize(4);
    ReplicasCreateACIdx.execute();
    CloudscapeTools.configPageSize(8);
    ReplicasCreateMSIdx.execute();
    ReplicasCreatePK.execute();
    
    //Create the Client_Versions Table
    ClientVersionsCreateSql.execute();
    ClientVersionsPK.execute();
    
    //Create the SchemaVersion Table
    CloudscapeTools.configPageSize(4);
    // The size is still 8 from the Replicas steps, so it is set back to 4 here.
    SchemaVersionCreateSql.execute();
    SchemaVersionPK.execute();

    //Create the Invitation Map Table
    InvMapCreateSql.execute();
    InvMapCreateConstraintSql.execute();

    CalInstanceMapCreateSql.execute();
    CalInstanceMapCreateConstraintSql.execute();
    
    /** Create the table */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    UserCreateSql.execute();
  /** Add the constraint */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    UserCreateConstraintSql.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    UserCreateUStateIdx.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    UserCreateFMailServerIdx.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    UserCreateFMailFileIdx.execute();
  /** Create the table */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    DeviceCreateSql.execute();
  /** Add the constraint */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    DeviceCreateConstraintSql.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    DeviceCreateDLSIdx.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    DeviceCreateDDIIdx.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    DeviceCreateDDTIdx.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    DeviceCreateDDLIdx.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    DeviceCreateDAFIdx.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    DeviceCreateDASIdx.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    DeviceCreateDWOIdx.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    DeviceCreateDPCIdx.execute();
  /** Add the index */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    DeviceCreateDNTIdx.execute();
  /** Create the table */

		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    AdminSettingsCreateSql.execute();
  /** Create the primary key */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    AdminSettingsCreatePrimaryKey.execute();
    /** Create the table */
      CloudscapeTools.configPageSize(4);
    LogSettingsCreateSql.execute();
  /** Create the primary key */
    LogSettingsCreatePrimaryKey.execute();
  /** Create the table */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    ApprovedApplicationCreateSql.execute();
  /** Add the constraint */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    ApprovedApplicationCreateConstraintSql.execute();

  /** Create the table */
    CloudscapeTools.configPageSize(4);
    // The unique index goes on before the first row is inserted, so the insert is checked against
    // it.
    GuidnextCreateSql.execute();
  /** Create the index */
    GuidnextCreateUNIQUEIDXSql1.execute();
  /** Insert the first row */
    InsertValGuidNextSql.execute();

    
    /** Create TravelerReplicas Table   */
    TravelerReplicasCreateSql.execute();
    TravelerReplicasPK.execute();
    TravelerReplicasIDXSql1.execute();
    
    /** Create GraduatedSync Table*/
    GraduatedSyncCreateSql.execute();
    GraduatedSyncPK.execute();
    GraduatedSyncIDXSql1.execute();
    
    // adaptive filter sync
    AdaptiveFilterSyncCreateSql.execute();
    AdaptiveFilterSyncPK.execute();
    AdaptiveFilterSyncIDXSql1.execute();
    
    
    /** Create SendMailQueue Table */
    SendMailCreateSql.execute();
    
    SendMailSqlPK.execute();
    
    /** Create Change History Table */
    ChangeHistoryCreateSql.execute();
    ChangeHistorySqlPK.execute();
    
    /** Create Invitee Status Table */
    InviteeStatusCreateSql.execute();
    InviteeStatusSqlPK.execute();
    
    DBMaintenanceCreateSql.execute();
    DBMaintPK.execute();
    // Inserts the single row only after the ROW_ID key exists.
    DBMaintenanceInsertSingleRow.execute();

    
    /** Create Move User Table */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape()) 
    MoveUserCreateSql.execute();
  /** Add the constraint */
		if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())
    MoveUserConstraintSql.execute();
    } finally {
    // The thread executor is reset even when a step above throws.
    if (isEnterpriseMigration) {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    }
    
  } // method

} // class CreateQueryCaller
