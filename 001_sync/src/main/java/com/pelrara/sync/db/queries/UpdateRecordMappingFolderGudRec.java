/*
 * Sets the folder GUD record id on one ts_record_mapping row, selected by account, GUD record and
 * device. The static execute methods construct an instance with the four values and call the
 * inherited executeStatement, which reads getSqlString and calls setParameters to bind them. The
 * executeEnterpriseMigration overloads run that call between setting and resetting the thread's
 * default statement executer. The overloads taking an ISQLExceptionFilter pass it through to
 * executeStatement.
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

public final class UpdateRecordMappingFolderGudRec extends AbstractUpdateStatement
{
  /**
   * The SET placeholder comes before the WHERE placeholders, so the new folder id is parameter 1
   * and the three keys are parameters 2 to 4.
   */
  private static final String s_SQL = "UPDATE ts_record_mapping SET TS_FOLDER_GUD_RECORD_ID=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");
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
   * The first argument is the new value, not a key; the remaining three select the row.
   */
  public static int execute(long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId)
    throws PersistenceException
  {
    UpdateRecordMappingFolderGudRec q = new UpdateRecordMappingFolderGudRec(tsFolderGudRecordId, accountId, gudRecordId, deviceId);

    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateRecordMappingFolderGudRec q = new UpdateRecordMappingFolderGudRec(tsFolderGudRecordId, accountId, gudRecordId, deviceId);
    int ret;
    try
    {
      ret = q.executeStatement(false, false);
    }
    finally
    {
      // Reset in finally so an exception from executeStatement cannot leave the migration executor
      // as this thread's default.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateRecordMappingFolderGudRec q = new UpdateRecordMappingFolderGudRec(tsFolderGudRecordId, accountId, gudRecordId, deviceId);

    return q.executeStatement(filter, false, false);
  }

  public static int executeEnterpriseMigration(long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateRecordMappingFolderGudRec q = new UpdateRecordMappingFolderGudRec(tsFolderGudRecordId, accountId, gudRecordId, deviceId);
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

  /**
   * Argument order matches binding order, so reordering one without the other would put values
   * into the wrong placeholders.
   */
  public UpdateRecordMappingFolderGudRec(long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId)
  {
    this.m_tsFolderGudRecordId = tsFolderGudRecordId;
    this.m_accountId = accountId;
    this.m_gudRecordId = gudRecordId;
    this.m_deviceId = deviceId;
  }

  @Override
  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    // For example, execute(55, 7, 900, 3) binds 55, 7, 900, 3 in turn and sets the folder id to 55
    // where account is 7, GUD record is 900 and device is 3.
    statement.setLong(1, this.m_tsFolderGudRecordId);
    statement.setLong(2, this.m_accountId);
    statement.setLong(3, this.m_gudRecordId);
    statement.setLong(4, this.m_deviceId);
  }
}
