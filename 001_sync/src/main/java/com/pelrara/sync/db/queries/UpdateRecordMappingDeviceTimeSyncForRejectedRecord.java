/*
 * Clears the device-side record id on one ts_record_mapping row, chosen by account, GUD record and
 * device. Each static entry point builds an instance holding the three keys and calls the
 * inherited executeStatement. That call works from getSqlString and setParameters. The
 * enterprise-migration variants install an EnterpriseMigrationStatementExecutor as the thread's
 * default before running and remove it afterwards. The filter variants hand an ISQLExceptionFilter
 * to executeStatement.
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

public final class UpdateRecordMappingDeviceTimeSyncForRejectedRecord extends AbstractUpdateStatement
{
  /**
   * NULL is written into the SQL itself, so only the three WHERE keys need binding.
   */
  private static final String s_SQL = "UPDATE ts_record_mapping SET TS_DEVICE_RECORD_ID=NULL WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_device_record_id=null where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");
  private final long m_accountId;
  private final long m_tsGudRecordId;
  private final long m_deviceId;

  @Override
  public String getSqlString()
  {
    return s_SQL;
  }

  public static int execute(long accountId, long tsGudRecordId, long deviceId)
    throws PersistenceException
  {
    UpdateRecordMappingDeviceTimeSyncForRejectedRecord q = new UpdateRecordMappingDeviceTimeSyncForRejectedRecord(accountId, tsGudRecordId, deviceId);

    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(long accountId, long tsGudRecordId, long deviceId)
    throws PersistenceException
  {
    // Installed before the statement runs, so the executeStatement call below runs with this
    // executor as the current thread's default.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateRecordMappingDeviceTimeSyncForRejectedRecord q = new UpdateRecordMappingDeviceTimeSyncForRejectedRecord(accountId, tsGudRecordId, deviceId);
    int ret;
    try
    {
      ret = q.executeStatement(false, false);
    }
    finally
    {
      // Runs in finally so the thread's default executor is reset even when the update throws.
      // Without it, later statements on this thread would keep the migration executor.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(long accountId, long tsGudRecordId, long deviceId, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateRecordMappingDeviceTimeSyncForRejectedRecord q = new UpdateRecordMappingDeviceTimeSyncForRejectedRecord(accountId, tsGudRecordId, deviceId);

    return q.executeStatement(filter, false, false);
  }

  public static int executeEnterpriseMigration(long accountId, long tsGudRecordId, long deviceId, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateRecordMappingDeviceTimeSyncForRejectedRecord q = new UpdateRecordMappingDeviceTimeSyncForRejectedRecord(accountId, tsGudRecordId, deviceId);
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

  public UpdateRecordMappingDeviceTimeSyncForRejectedRecord(long accountId, long tsGudRecordId, long deviceId)
  {
    this.m_accountId = accountId;
    this.m_tsGudRecordId = tsGudRecordId;
    this.m_deviceId = deviceId;
  }

  @Override
  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    // Indexes follow the placeholder order in s_SQL: account, GUD record, device.
    statement.setLong(1, this.m_accountId);
    statement.setLong(2, this.m_tsGudRecordId);
    statement.setLong(3, this.m_deviceId);
  }
}
