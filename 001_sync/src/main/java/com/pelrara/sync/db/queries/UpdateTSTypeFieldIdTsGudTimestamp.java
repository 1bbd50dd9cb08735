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
 * UPDATE ts_gud_timestamp SET ts_type_field_id=? WHERE ts_type_field_id=?
 * </pre>
 */
public final class UpdateTSTypeFieldIdTsGudTimestamp extends AbstractUpdateStatement {
  // The SQL string to execute
  private static final String s_SQL =
      "UPDATE ts_gud_timestamp SET " +
      "TS_TYPE_FIELD_ID=? " +
      "WHERE TS_TYPE_FIELD_ID=?";

  // The table(s) used in this query
  private static final String tableName =
      SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_gud_timestamp)set ts_type_field_id=? where ts_type_field_id=?");

  // Member variables
  private final long m_ts_type_field_id;
  /**
   * Holds the value used to find rows. Every row whose ts_type_field_id equals it is rewritten, so
   * the update can affect many rows.
   */
  private final long m_ts_type_field_idOld;

  /**
   * @return the SQL string argument
   */
  @Override
  public String getSqlString() {return s_SQL;}

  //--------------------------------- EXECUTER METHODS --------------------------------

  /**
   * Execute UPDATE ts_gud_timestamp SET ts_type_field_id=? WHERE ts_type_field_id=? using the default
   * thread database connection and statement executor.
   *
   * @param ts_type_field_id The new value of the ts_type_field_id column
   * @param ts_type_field_idOld The current value of the ts_type_field_id column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(long ts_type_field_id, long ts_type_field_idOld) throws PersistenceException {
    // The constructor argument order is (new, old), matching SET then WHERE. Swapping them would
    // move rows the other way.
    UpdateTSTypeFieldIdTsGudTimestamp q = new UpdateTSTypeFieldIdTsGudTimestamp(ts_type_field_id, ts_type_field_idOld);
    // The return value is the number of rows moved from the old id to the new one. If both ids are
    // equal, rows still match and the count is nonzero with no change in data.
    return q.executeStatement(false, false);
  }

  /**
   * Execute UPDATE ts_gud_timestamp SET ts_type_field_id=? WHERE ts_type_field_id=? using the
   * enterprise migration statement executor.
   *
   * @param ts_type_field_id The new value of the ts_type_field_id column
   * @param ts_type_field_idOld The current value of the ts_type_field_id column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(long ts_type_field_id, long ts_type_field_idOld) throws PersistenceException {
      // This makes the migration executor the thread default for this one update.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateTSTypeFieldIdTsGudTimestamp q = new UpdateTSTypeFieldIdTsGudTimestamp(ts_type_field_id, ts_type_field_idOld);
      int ret;
      try {
          // It runs inside try so the default is restored even if the update fails.
          ret = q.executeStatement(false, false);
      } finally {
          // Always restores the thread default executor; without it, later statements on this
          // thread would use the migration executor.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  /**
   * Execute UPDATE ts_gud_timestamp SET ts_type_field_id=? WHERE ts_type_field_id=? using the default
   * thread database connection and a caller-provided SQL exception filter.
   *
   * @param ts_type_field_id The new value of the ts_type_field_id column
   * @param ts_type_field_idOld The current value of the ts_type_field_id column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(long ts_type_field_id, long ts_type_field_idOld, ISQLExceptionFilter filter) throws PersistenceException {
    UpdateTSTypeFieldIdTsGudTimestamp q = new UpdateTSTypeFieldIdTsGudTimestamp(ts_type_field_id, ts_type_field_idOld);
    // Same as the unfiltered execute, but SQL errors go to the supplied filter.
    return q.executeStatement(filter, false, false);
  }

  /**
   * Execute UPDATE ts_gud_timestamp SET ts_type_field_id=? WHERE ts_type_field_id=? using the
   * enterprise migration statement executor and a caller-provided SQL exception filter.
   *
   * @param ts_type_field_id The new value of the ts_type_field_id column
   * @param ts_type_field_idOld The current value of the ts_type_field_id column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(long ts_type_field_id, long ts_type_field_idOld, ISQLExceptionFilter filter) throws PersistenceException {
      // Set before try, so it is reset on every path once the try block is entered.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateTSTypeFieldIdTsGudTimestamp q = new UpdateTSTypeFieldIdTsGudTimestamp(ts_type_field_id, ts_type_field_idOld);
      int ret;
      try {
          ret = q.executeStatement(filter, false, false);
      } finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  //--------------------------------- OBJECT METHODS --------------------------------
  /**
   * Constructor
   * @param ts_type_field_id new ts_type_field_id
   * @param ts_type_field_idOld current ts_type_field_id
   */
  public UpdateTSTypeFieldIdTsGudTimestamp(long ts_type_field_id, long ts_type_field_idOld) {
    // The first constructor argument is the new id, the one written by SET.
    m_ts_type_field_id = ts_type_field_id;
    m_ts_type_field_idOld = ts_type_field_idOld;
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
    // Index 1 is the new id for SET and index 2 is the old id for WHERE. This order must match
    // s_SQL.
    st.setLong(1, m_ts_type_field_id);
    st.setLong(2, m_ts_type_field_idOld);
  }
}
