/*
 * Moves every ts_record_mapping row of one account from an old folder GUD record id to a new one
 * and clears the slow-sync and time-sync-in-device flags on those rows. No device id appears in
 * the WHERE clause, so one statement changes the account's rows for all devices. The static
 * methods build an instance and run the inherited executeStatement, with or without an
 * ISQLExceptionFilter. The enterprise-migration forms set and then reset the thread's default
 * statement executer around that call.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateRecordMappingForOODAndFolderGudRecForAllDevices extends AbstractUpdateStatement
{
  /**
   * TS_FOLDER_GUD_RECORD_ID is both set and matched, so the new id binds at index 1 and the old id
   * at index 3. Example: new 200, account 7, old 100 moves every account-7 row in folder 100 to
   * folder 200 and sets both flags to 0. Rows already in folder 200 are untouched.
   */
  private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=0,TS_TIME_SYNC_IN_DEVICE=0,TS_FOLDER_GUD_RECORD_ID=? WHERE TS_ACCOUNT_ID=? AND TS_FOLDER_GUD_RECORD_ID=?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,ts_time_sync_in_device=0,ts_folder_gud_record_id=? where ts_account_id=? and ts_folder_gud_record_id=?");
  private final long m_newtsFolderGudRecordId;
  private final long m_accountId;
  private final long m_oldtsFolderGudRecordId;

  @Override
  public String getSqlString()
  {
    return s_SQL;
  }

  /**
   * Passing the same id as new and old leaves the folder unchanged but still zeroes both flags on
   * the matched rows.
   */
  public static int execute(long newtsFolderGudRecordId, long accountId, long oldtsFolderGudRecordId)
    throws PersistenceException
  {
    UpdateRecordMappingForOODAndFolderGudRecForAllDevices q = new UpdateRecordMappingForOODAndFolderGudRecForAllDevices(newtsFolderGudRecordId, accountId, oldtsFolderGudRecordId);

    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(long newtsFolderGudRecordId, long accountId, long oldtsFolderGudRecordId)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateRecordMappingForOODAndFolderGudRecForAllDevices q = new UpdateRecordMappingForOODAndFolderGudRecForAllDevices(newtsFolderGudRecordId, accountId, oldtsFolderGudRecordId);
    int ret;
    try
    {
      ret = q.executeStatement(false, false);
    }
    finally
    {
      // The finally block removes the migration executor from the thread even if the update
      // throws.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(long newtsFolderGudRecordId, long accountId, long oldtsFolderGudRecordId, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateRecordMappingForOODAndFolderGudRecForAllDevices q = new UpdateRecordMappingForOODAndFolderGudRecForAllDevices(newtsFolderGudRecordId, accountId, oldtsFolderGudRecordId);

    return q.executeStatement(filter, false, false);
  }

  public static int executeEnterpriseMigration(long newtsFolderGudRecordId, long accountId, long oldtsFolderGudRecordId, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateRecordMappingForOODAndFolderGudRecForAllDevices q = new UpdateRecordMappingForOODAndFolderGudRecForAllDevices(newtsFolderGudRecordId, accountId, oldtsFolderGudRecordId);
    int ret;
    try
    {
      ret = q.executeStatement(filter, false, false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public UpdateRecordMappingForOODAndFolderGudRecForAllDevices(long newtsFolderGudRecordId, long accountId, long oldtsFolderGudRecordId)
  {
    this.m_newtsFolderGudRecordId = newtsFolderGudRecordId;
    this.m_accountId = accountId;
    this.m_oldtsFolderGudRecordId = oldtsFolderGudRecordId;
  }

  @Override
  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    // Order must match s_SQL: new folder id, account, old folder id.
    statement.setLong(1, this.m_newtsFolderGudRecordId);
    statement.setLong(2, this.m_accountId);
    statement.setLong(3, this.m_oldtsFolderGudRecordId);
  }
}
