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
 * UPDATE ts_sync_timestamp_folder SET ts_last_sync_time=?,ts_last_sync_time_hr=? WHERE ts_account_id=? AND ts_type_field_id=?
 * </pre>
 */
public final class UpdateSyncTimestampFolder extends AbstractUpdateStatement {
  // The SQL string to execute
  private static final String s_SQL =
      "UPDATE ts_sync_timestamp_folder SET " +
      "TS_LAST_SYNC_TIME=?," +
      "TS_LAST_SYNC_TIME_HR=? " +
      "WHERE TS_ACCOUNT_ID=? AND " +
      "TS_TYPE_FIELD_ID=?";

  // The table(s) used in this query
  private static final String tableName =
      SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_sync_timestamp_folder)set ts_last_sync_time=?,ts_last_sync_time_hr=? where ts_account_id=? and ts_type_field_id=?");

  // Member variables
  private final long m_tsLastSyncTime;
  /**
   * Holds the value bound to the second placeholder, ts_last_sync_time_hr; it is kept separate
   * from m_tsLastSyncTime and is never derived from it.
   */
  private final long m_tsLastSyncTimeHr;
  /**
   * Together with m_type this forms the WHERE key; when no row matches, the update changes nothing
   * and the returned count is 0.
   */
  private final long m_accountId;
  /**
   * Bound to the ts_type_field_id placeholder, the last one in the statement.
   */
  private final long m_type;

  /**
   * @return the SQL string argument
   */
  @Override
  public String getSqlString() {return s_SQL;}

  //--------------------------------- EXECUTER METHODS --------------------------------

  /**
   * Execute UPDATE ts_sync_timestamp_folder SET ts_last_sync_time=?,ts_last_sync_time_hr=? WHERE ts_account_id=? AND ts_type_field_id=? using the default
   * thread database connection and statement executor.
   *
   * @param tsLastSyncTime The value of the ts_last_sync_time column
   * @param tsLastSyncTimeHr The value of the ts_last_sync_time_hr column
   * @param accountId The value of the ts_account_id column
   * @param type The value of the ts_type_field_id column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type) throws PersistenceException {
    // A new instance is built on every call, so the values stay with this one execution and the
    // static entry points share no state.
    UpdateSyncTimestampFolder q = new UpdateSyncTimestampFolder(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
    // The two false flags are handed straight to the base class; their meaning is defined there.
    // The return value is the affected row count, which is 0 when no row has this account and
    // type.
    return q.executeStatement(false, false);
  }

  /**
   * Execute UPDATE ts_sync_timestamp_folder SET ts_last_sync_time=?,ts_last_sync_time_hr=? WHERE ts_account_id=? AND ts_type_field_id=? using the
   * enterprise migration statement executor.
   *
   * @param tsLastSyncTime The value of the ts_last_sync_time column
   * @param tsLastSyncTimeHr The value of the ts_last_sync_time_hr column
   * @param accountId The value of the ts_account_id column
   * @param type The value of the ts_type_field_id column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type) throws PersistenceException {
      // This installs a per-thread default executor. It is set before the statement runs so that
      // executeStatement picks it up in place of the usual default.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateSyncTimestampFolder q = new UpdateSyncTimestampFolder(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
      int ret;
      try {
          // The assignment sits inside try, so any exception thrown here still reaches the reset
          // in finally.
          ret = q.executeStatement(false, false);
      } finally {
          // The reset must always run; otherwise the migration executor would remain the thread
          // default and later, unrelated statements on the same thread would use it.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  /**
   * Execute UPDATE ts_sync_timestamp_folder SET ts_last_sync_time=?,ts_last_sync_time_hr=? WHERE ts_account_id=? AND ts_type_field_id=? using the default
   * thread database connection and a caller-provided SQL exception filter.
   *
   * @param tsLastSyncTime The value of the ts_last_sync_time column
   * @param tsLastSyncTimeHr The value of the ts_last_sync_time_hr column
   * @param accountId The value of the ts_account_id column
   * @param type The value of the ts_type_field_id column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type, ISQLExceptionFilter filter) throws PersistenceException {
    // Same as the plain execute, except that SQL errors go through the caller's filter.
    UpdateSyncTimestampFolder q = new UpdateSyncTimestampFolder(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
    return q.executeStatement(filter, false, false);
  }

  /**
   * Execute UPDATE ts_sync_timestamp_folder SET ts_last_sync_time=?,ts_last_sync_time_hr=? WHERE ts_account_id=? AND ts_type_field_id=? using the
   * enterprise migration statement executor and a caller-provided SQL exception filter.
   *
   * @param tsLastSyncTime The value of the ts_last_sync_time column
   * @param tsLastSyncTimeHr The value of the ts_last_sync_time_hr column
   * @param accountId The value of the ts_account_id column
   * @param type The value of the ts_type_field_id column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type, ISQLExceptionFilter filter) throws PersistenceException {
      // The executor is set before the try block, so if setting it throws, the reset below is not
      // reached.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateSyncTimestampFolder q = new UpdateSyncTimestampFolder(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
      int ret;
      try {
          ret = q.executeStatement(filter, false, false);
      } finally {
          // The thread default is restored whether the statement succeeds, fails, or has its error
          // filtered.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  //--------------------------------- OBJECT METHODS --------------------------------
  /**
   * Constructor
   * @param tsLastSyncTime ts_last_sync_time
   * @param tsLastSyncTimeHr ts_last_sync_time_hr
   * @param accountId ts_account_id
   * @param type ts_type_field_id
   */
  public UpdateSyncTimestampFolder(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type) {
    m_tsLastSyncTime = tsLastSyncTime;
    m_tsLastSyncTimeHr = tsLastSyncTimeHr;
    m_accountId = accountId;
    m_type = type;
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
    // The parameter indexes follow placeholder order in s_SQL: the two SET values first, then
    // account and type. Reordering either side would write keys into time columns.
    st.setLong(1, m_tsLastSyncTime);
    st.setLong(2, m_tsLastSyncTimeHr);
    st.setLong(3, m_accountId);
    st.setLong(4, m_type);
  }
}
