/*
 * Rewrites one ts_record_mapping row, chosen by account, GUD record and device, with a new device
 * record id and a new folder GUD record id. The same statement sets the slow-sync and
 * time-sync-in-device flags to 0. The static execute methods construct an instance from the five
 * values and call the inherited executeStatement, optionally with an ISQLExceptionFilter.
 * executeEnterpriseMigration runs the same call between installing an
 * EnterpriseMigrationStatementExecutor as the thread default and resetting it in finally.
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

public final class UpdateRecordMappingForOODLeaveChangeFlags extends AbstractUpdateStatement
{
  /**
   * Two SET placeholders come before the three WHERE keys, giving five parameters: device record
   * id, folder id, account, GUD record, device. Columns not named in SET keep their values.
   */
  private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=0,TS_TIME_SYNC_IN_DEVICE=0,TS_DEVICE_RECORD_ID=?,TS_FOLDER_GUD_RECORD_ID=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,ts_time_sync_in_device=0,ts_device_record_id=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");
  /**
   * Device record id as text; bound with setString at index 1.
   */
  private final String m_drid;
  private final long m_tsFolderGudRecordId;
  private final long m_accountId;
  private final long m_gudRecordId;
  private final long m_deviceId;

  @Override
  public String getSqlString()
  {
    return s_SQL;
  }

  /**
   * Arguments are in binding order: the two new values first, then the three keys that select the
   * row.
   */
  public static int execute(String drid, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId)
    throws PersistenceException
  {
    UpdateRecordMappingForOODLeaveChangeFlags q = new UpdateRecordMappingForOODLeaveChangeFlags(drid, tsFolderGudRecordId, accountId, gudRecordId, deviceId);

    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(String drid, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateRecordMappingForOODLeaveChangeFlags q = new UpdateRecordMappingForOODLeaveChangeFlags(drid, tsFolderGudRecordId, accountId, gudRecordId, deviceId);
    int ret;
    try
    {
      ret = q.executeStatement(false, false);
    }
    finally
    {
      // Reset even when the statement fails, so the migration executor does not stay as the
      // default for later statements on this thread.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(String drid, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateRecordMappingForOODLeaveChangeFlags q = new UpdateRecordMappingForOODLeaveChangeFlags(drid, tsFolderGudRecordId, accountId, gudRecordId, deviceId);

    return q.executeStatement(filter, false, false);
  }

  public static int executeEnterpriseMigration(String drid, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateRecordMappingForOODLeaveChangeFlags q = new UpdateRecordMappingForOODLeaveChangeFlags(drid, tsFolderGudRecordId, accountId, gudRecordId, deviceId);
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

  public UpdateRecordMappingForOODLeaveChangeFlags(String drid, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId)
  {
    this.m_drid = drid;
    this.m_tsFolderGudRecordId = tsFolderGudRecordId;
    this.m_accountId = accountId;
    this.m_gudRecordId = gudRecordId;
    this.m_deviceId = deviceId;
  }

  @Override
  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    // Example: execute("A1", 55, 7, 900, 3) sets device record id "A1" and folder 55 on the row
    // with account 7, GUD record 900 and device 3, and zeroes both flags.
    statement.setString(1, this.m_drid);
    statement.setLong(2, this.m_tsFolderGudRecordId);
    statement.setLong(3, this.m_accountId);
    statement.setLong(4, this.m_gudRecordId);
    statement.setLong(5, this.m_deviceId);
  }
}
