/*
 * Rewrites the device-side record ID in ts_record_mapping from an old value to a new one for one
 * account and device, and zeroes TS_TIME_SYNC_IN_DEVICE on each matched row. Static entry points
 * build an instance holding the four values. The base class's executeStatement then drives the
 * run, calling setParameters to bind those values into the SQL from getSqlString. The migration
 * variants first install an EnterpriseMigrationStatementExecutor as the thread's default executer,
 * then reset it in a finally block once the statement finishes or throws.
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

/**
 * Replaces an old device record ID with a new one in the record mapping and
 * resets the device sync time of the affected rows.
 */
public final class UpdateDeviceRecordIDsOldtoNewAndOOD extends AbstractUpdateStatement
{

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
                                  "update @tab(ts_record_mapping)set ts_device_record_id=?,ts_time_sync_in_device=0 where ts_account_id=? and ts_device_id=? and ts_device_record_id=?");
  
  /**
   * statement stored object
   */
  private final String m_newDeviceRecordId , m_oldDeviceRecordId;
  /**
   * Key values for the WHERE clause; together with the old record ID they select the rows to
   * rewrite.
   */
  private final long m_accountId , m_deviceId;

  public static int execute(String newDeviceRecordID, long accountID, long deviceId, String oldDeviceRecordId)
      throws PersistenceException
  {
    UpdateDeviceRecordIDsOldtoNewAndOOD q = new UpdateDeviceRecordIDsOldtoNewAndOOD(newDeviceRecordID, accountID, deviceId,oldDeviceRecordId);
    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(String newDeviceRecordID, long accountID, long deviceId, String oldDeviceRecordId)
      throws PersistenceException
  {
    StatementExecuter mes = new EnterpriseMigrationStatementExecutor();
    // The default executer is set per thread, so the reset in the finally below must run on this
    // same thread; without it the migration executer would stay the default for later statements
    // on the thread.
    StatementExecuter.setThreadDefaultStatementExecuter( mes );
    UpdateDeviceRecordIDsOldtoNewAndOOD q = new UpdateDeviceRecordIDsOldtoNewAndOOD(newDeviceRecordID, accountID, deviceId,oldDeviceRecordId);
    int ret;
    try{
     ret = q.executeStatement(false, false);
    }finally{
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(String newDeviceRecordID, long accountID, long deviceId, String oldDeviceRecordId,
                            ISQLExceptionFilter exceptionFilter) throws PersistenceException
  {
    UpdateDeviceRecordIDsOldtoNewAndOOD q = new UpdateDeviceRecordIDsOldtoNewAndOOD(newDeviceRecordID, accountID, deviceId,oldDeviceRecordId);
    return q.executeStatement(exceptionFilter, false, false);
  }

  public static int executeEnterpriseMigration(String newDeviceRecordID, long accountID, long deviceId, String oldDeviceRecordId,
                            ISQLExceptionFilter exceptionFilter) throws PersistenceException
  {
    StatementExecuter mes = new EnterpriseMigrationStatementExecutor();
    StatementExecuter.setThreadDefaultStatementExecuter( mes );
    UpdateDeviceRecordIDsOldtoNewAndOOD q = new UpdateDeviceRecordIDsOldtoNewAndOOD(newDeviceRecordID, accountID, deviceId,oldDeviceRecordId);
    int ret;
    try{
      ret=q.executeStatement(exceptionFilter, false, false);
    }finally{
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public UpdateDeviceRecordIDsOldtoNewAndOOD(String newDeviceRecordID, long accountID, long deviceId, String oldDeviceRecordId)
  {
    m_newDeviceRecordId = newDeviceRecordID;
    m_accountId = accountID;
    m_deviceId = deviceId;
    m_oldDeviceRecordId = oldDeviceRecordId;
  }

  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
    // Bind order follows the placeholders: the new ID fills the SET clause, then account, device
    // and old ID fill the WHERE clause in that order.
    statement.setString( 1, m_newDeviceRecordId );
    statement.setLong(2, m_accountId);
    statement.setLong(3, m_deviceId);
    statement.setString( 4, m_oldDeviceRecordId );
  }

  /**
   * Plain SQL with no dialect-specific parts, so getSqlString returns it for every database.
   */
  private static final String s_SQL = "UPDATE ts_record_mapping SET TS_DEVICE_RECORD_ID=?,TS_TIME_SYNC_IN_DEVICE=0 WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_DEVICE_RECORD_ID=?";

  @Override
  public String getSqlString()
  {
          return s_SQL;
  }

}
