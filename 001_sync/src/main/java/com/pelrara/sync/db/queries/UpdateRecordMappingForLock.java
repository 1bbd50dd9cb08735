/*
 * Resets TS_TAGGED_FOR_SLOW_SYNC to 0 on the ts_record_mapping rows matching an account, a device
 * and a device-side record id. Unlike the GUD-keyed updates, rows are found through the device's
 * own record id, held as a string. The static methods create an instance and run the inherited
 * executeStatement, optionally with an ISQLExceptionFilter. The enterprise-migration forms install
 * an EnterpriseMigrationStatementExecutor as the thread default for the duration of the call.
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

public final class UpdateRecordMappingForLock extends AbstractUpdateStatement
{
  private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=0 WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_DEVICE_RECORD_ID=?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set TS_TAGGED_FOR_SLOW_SYNC=0 where ts_account_id=? and ts_device_id=? and ts_device_record_id=?");
  private final long m_accountId;
  private final long m_deviceId;
  /**
   * Kept as a String and bound with setString, unlike the long keys.
   */
  private final String m_deviceRecordId;

  @Override
  public String getSqlString()
  {
    return s_SQL;
  }

  /**
   * Only the slow-sync flag changes; the device record id and other columns of the matched rows
   * keep their values.
   */
  public static int execute(long accountId, long deviceId, String deviceRecordId)
    throws PersistenceException
  {
    UpdateRecordMappingForLock q = new UpdateRecordMappingForLock(accountId, deviceId, deviceRecordId);

    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(long accountId, long deviceId, String deviceRecordId)
    throws PersistenceException
  {
    // Set before the instance is built and the statement run; the matching reset in finally
    // restores the thread's default executer even on failure.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateRecordMappingForLock q = new UpdateRecordMappingForLock(accountId, deviceId, deviceRecordId);
    int ret;
    try
    {
      ret = q.executeStatement(false, false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(long accountId, long deviceId, String deviceRecordId, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateRecordMappingForLock q = new UpdateRecordMappingForLock(accountId, deviceId, deviceRecordId);

    return q.executeStatement(filter, false, false);
  }

  public static int executeEnterpriseMigration(long accountId, long deviceId, String deviceRecordId, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateRecordMappingForLock q = new UpdateRecordMappingForLock(accountId, deviceId, deviceRecordId);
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

  public UpdateRecordMappingForLock(long accountId, long deviceId, String deviceRecordId)
  {
    this.m_accountId = accountId;
    this.m_deviceId = deviceId;
    this.m_deviceRecordId = deviceRecordId;
  }

  @Override
  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    statement.setLong(1, this.m_accountId);
    statement.setLong(2, this.m_deviceId);
    // In standard SQL a comparison with NULL is never true, so a null deviceRecordId bound as NULL
    // would match no rows.
    statement.setString(3, this.m_deviceRecordId);
  }
}
