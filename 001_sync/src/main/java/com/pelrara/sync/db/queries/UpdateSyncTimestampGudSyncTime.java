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
 * This class provides an object model representation of the following SQL update statement:<pre>
 * UPDATE ts_sync_timestamp SET ts_time_sync_in_gud=?,ts_sync_count=ts_sync_count+1 WHERE ts_account_id=? AND ts_device_id=?
 * </pre>
 */
public final class UpdateSyncTimestampGudSyncTime extends AbstractUpdateStatement {
  // The SQL string to execute
  private static final String s_SQL =
      "UPDATE ts_sync_timestamp SET " +
      "TS_TIME_SYNC_IN_GUD=?," +
      "TS_SYNC_COUNT=TS_SYNC_COUNT+1 " +
      "WHERE TS_ACCOUNT_ID=? AND " +
      "TS_DEVICE_ID=?";

  // The table(s) used in this query
  private static final String tableName =
      SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_sync_timestamp)set ts_time_sync_in_gud=?,ts_sync_count=ts_sync_count+1 where ts_account_id=? and ts_device_id=?");

  // Member variables
  private final long m_timeSyncInGud;
  /**
   * This value and m_deviceId select the row; the sync count is incremented only on rows that
   * match.
   */
  private final long m_accountId;
  /**
   * Bound to the third and last placeholder.
   */
  private final long m_deviceId;

  /**
   * @return the SQL string argument
   */
  @Override
  public String getSqlString() {return s_SQL;}

  //--------------------------------- EXECUTER METHODS --------------------------------

  /**
   * Execute UPDATE ts_sync_timestamp SET ts_time_sync_in_gud=?,ts_sync_count=ts_sync_count+1 WHERE ts_account_id=? AND ts_device_id=? using the default
   * thread database connection and statement executor.
   *
   * @param timeSyncInGud The value of the ts_time_sync_in_gud column
   * @param accountId The value of the ts_account_id column
   * @param deviceId The value of the ts_device_id column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(long timeSyncInGud, long accountId, long deviceId) throws PersistenceException {
    // Each execution increments ts_sync_count by one on every matched row, so calling it twice
    // counts two syncs. It is not idempotent.
    UpdateSyncTimestampGudSyncTime q = new UpdateSyncTimestampGudSyncTime(timeSyncInGud, accountId, deviceId);
    return q.executeStatement(false, false);
  }

  /**
   * Execute UPDATE ts_sync_timestamp SET ts_time_sync_in_gud=?,ts_sync_count=ts_sync_count+1 WHERE ts_account_id=? AND ts_device_id=? using the
   * enterprise migration statement executor.
   *
   * @param timeSyncInGud The value of the ts_time_sync_in_gud column
   * @param accountId The value of the ts_account_id column
   * @param deviceId The value of the ts_device_id column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(long timeSyncInGud, long accountId, long deviceId) throws PersistenceException {
      // This swaps the per-thread default executor for the migration one, and it must be undone
      // after use.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateSyncTimestampGudSyncTime q = new UpdateSyncTimestampGudSyncTime(timeSyncInGud, accountId, deviceId);
      int ret;
      try {
          ret = q.executeStatement(false, false);
      } finally {
          // Always restores the thread default, even if the update throws.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  /**
   * Execute UPDATE ts_sync_timestamp SET ts_time_sync_in_gud=?,ts_sync_count=ts_sync_count+1 WHERE ts_account_id=? AND ts_device_id=? using the default
   * thread database connection and a caller-provided SQL exception filter.
   *
   * @param timeSyncInGud The value of the ts_time_sync_in_gud column
   * @param accountId The value of the ts_account_id column
   * @param deviceId The value of the ts_device_id column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(long timeSyncInGud, long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
    UpdateSyncTimestampGudSyncTime q = new UpdateSyncTimestampGudSyncTime(timeSyncInGud, accountId, deviceId);
    // The filter decides how SQL errors are handled; the count increment stays part of the same
    // single statement.
    return q.executeStatement(filter, false, false);
  }

  /**
   * Execute UPDATE ts_sync_timestamp SET ts_time_sync_in_gud=?,ts_sync_count=ts_sync_count+1 WHERE ts_account_id=? AND ts_device_id=? using the
   * enterprise migration statement executor and a caller-provided SQL exception filter.
   *
   * @param timeSyncInGud The value of the ts_time_sync_in_gud column
   * @param accountId The value of the ts_account_id column
   * @param deviceId The value of the ts_device_id column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(long timeSyncInGud, long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
      // Same ordering as the unfiltered variant: set the executor first, then run inside try.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateSyncTimestampGudSyncTime q = new UpdateSyncTimestampGudSyncTime(timeSyncInGud, accountId, deviceId);
      int ret;
      try {
          ret = q.executeStatement(filter, false, false);
      } finally {
          // Without this reset the thread would keep the migration executor for later statements.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  //--------------------------------- OBJECT METHODS --------------------------------
  /**
   * Constructor
   * @param timeSyncInGud ts_time_sync_in_gud
   * @param accountId ts_account_id
   * @param deviceId ts_device_id
   */
  public UpdateSyncTimestampGudSyncTime(long timeSyncInGud, long accountId, long deviceId) {
    m_timeSyncInGud = timeSyncInGud;
    m_accountId = accountId;
    m_deviceId = deviceId;
  }

  /**
   * Set the parameters within the PreparedStatement argument based
   * on the member variables of this object.
   * 
   * @param st The PreparedStatement to set the parameter values in
   * @exception SQLException
   */
  @Override
  protected void setParameters(PreparedStatement st) throws SQLException {
    // There are only three parameters because ts_sync_count is computed in SQL as ts_sync_count+1,
    // not bound. Index 1 is the GUD time, followed by the two key columns.
    st.setLong(1, m_timeSyncInGud);
    st.setLong(2, m_accountId);
    st.setLong(3, m_deviceId);
  }
}
