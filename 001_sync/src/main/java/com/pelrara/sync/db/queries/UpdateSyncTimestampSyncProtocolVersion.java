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
 * UPDATE ts_sync_timestamp SET ts_sync_protocol_version=? WHERE ts_account_id=? AND ts_device_id=?
 * </pre>
 */
public final class UpdateSyncTimestampSyncProtocolVersion extends AbstractUpdateStatement {
  // The SQL string to execute
  private static final String s_SQL =
      "UPDATE ts_sync_timestamp SET " +
      "TS_SYNC_PROTOCOL_VERSION=? " +
      "WHERE TS_ACCOUNT_ID=? AND " +
      "TS_DEVICE_ID=?";

  // The table(s) used in this query
  private static final String tableName =
      SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_sync_timestamp)set ts_sync_protocol_version=? where ts_account_id=? and ts_device_id=?");

  // Member variables
  private final String m_syncProtocolVersion;
  /**
   * This value and m_deviceId form the WHERE key; when no row matches, the count is 0.
   */
  private final long m_accountId;
  /**
   * Bound to the last placeholder.
   */
  private final long m_deviceId;

  /**
   * @return the SQL string argument
   */
  @Override
  public String getSqlString() {return s_SQL;}

  //--------------------------------- EXECUTER METHODS --------------------------------

  /**
   * Execute UPDATE ts_sync_timestamp SET ts_sync_protocol_version=? WHERE ts_account_id=? AND ts_device_id=? using the default
   * thread database connection and statement executor.
   *
   * @param syncProtocolVersion The value of the ts_sync_protocol_version column
   * @param accountId The value of the ts_account_id column
   * @param deviceId The value of the ts_device_id column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(String syncProtocolVersion, long accountId, long deviceId) throws PersistenceException {
    // The version is bound as a string, not a number, as setParameters shows.
    UpdateSyncTimestampSyncProtocolVersion q = new UpdateSyncTimestampSyncProtocolVersion(syncProtocolVersion, accountId, deviceId);
    return q.executeStatement(false, false);
  }

  /**
   * Execute UPDATE ts_sync_timestamp SET ts_sync_protocol_version=? WHERE ts_account_id=? AND ts_device_id=? using the
   * enterprise migration statement executor.
   *
   * @param syncProtocolVersion The value of the ts_sync_protocol_version column
   * @param accountId The value of the ts_account_id column
   * @param deviceId The value of the ts_device_id column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(String syncProtocolVersion, long accountId, long deviceId) throws PersistenceException {
      // This sets the migration executor as the per-thread default for the duration of this one
      // update.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateSyncTimestampSyncProtocolVersion q = new UpdateSyncTimestampSyncProtocolVersion(syncProtocolVersion, accountId, deviceId);
      int ret;
      try {
          // It runs inside try so that the thread default is restored on failure too.
          ret = q.executeStatement(false, false);
      } finally {
          // Resetting is required; skipping it would leave later statements on this thread using
          // the migration executor.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  /**
   * Execute UPDATE ts_sync_timestamp SET ts_sync_protocol_version=? WHERE ts_account_id=? AND ts_device_id=? using the default
   * thread database connection and a caller-provided SQL exception filter.
   *
   * @param syncProtocolVersion The value of the ts_sync_protocol_version column
   * @param accountId The value of the ts_account_id column
   * @param deviceId The value of the ts_device_id column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(String syncProtocolVersion, long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
    UpdateSyncTimestampSyncProtocolVersion q = new UpdateSyncTimestampSyncProtocolVersion(syncProtocolVersion, accountId, deviceId);
    // Identical to execute above, except that error processing goes through the supplied filter.
    return q.executeStatement(filter, false, false);
  }

  /**
   * Execute UPDATE ts_sync_timestamp SET ts_sync_protocol_version=? WHERE ts_account_id=? AND ts_device_id=? using the
   * enterprise migration statement executor and a caller-provided SQL exception filter.
   *
   * @param syncProtocolVersion The value of the ts_sync_protocol_version column
   * @param accountId The value of the ts_account_id column
   * @param deviceId The value of the ts_device_id column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(String syncProtocolVersion, long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
      // The executor is set before the try block, so the reset only protects against failures
      // after this point.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateSyncTimestampSyncProtocolVersion q = new UpdateSyncTimestampSyncProtocolVersion(syncProtocolVersion, accountId, deviceId);
      int ret;
      try {
          ret = q.executeStatement(filter, false, false);
      } finally {
          // Restores the thread's default executor on every path out of the try.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  //--------------------------------- OBJECT METHODS --------------------------------
  /**
   * Constructor
   * @param syncProtocolVersion ts_sync_protocol_version
   * @param accountId ts_account_id
   * @param deviceId ts_device_id
   */
  public UpdateSyncTimestampSyncProtocolVersion(String syncProtocolVersion, long accountId, long deviceId) {
    // The string reference is stored as given; null is not checked here.
    m_syncProtocolVersion = syncProtocolVersion;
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
    // Index 1 is the version string, and the account and device keys follow in WHERE order.
    st.setString(1, m_syncProtocolVersion);
    st.setLong(2, m_accountId);
    st.setLong(3, m_deviceId);
  }
}
