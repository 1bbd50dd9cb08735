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
 * UPDATE ts_record_mapping SET ts_type_field_id=? WHERE ts_type_field_id=?
 * </pre>
 */
public final class UpdateTSTypeFieldIdTsRecordMapping extends AbstractUpdateStatement {
  // The SQL string to execute
  private static final String s_SQL =
      "UPDATE ts_record_mapping SET " +
      "TS_TYPE_FIELD_ID=? " +
      "WHERE TS_TYPE_FIELD_ID=?";

  // The table(s) used in this query
  private static final String tableName =
      SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_type_field_id=? where ts_type_field_id=?");

  // Member variables
  private final long m_ts_type_field_id;
  /**
   * Holds the value used to find rows. All ts_record_mapping rows carrying this id are rewritten
   * in one statement.
   */
  private final long m_ts_type_field_idOld;

  /**
   * @return the SQL string argument
   */
  @Override
  public String getSqlString() {return s_SQL;}

  //--------------------------------- EXECUTER METHODS --------------------------------

  /**
   * Execute UPDATE ts_record_mapping SET ts_type_field_id=? WHERE ts_type_field_id=? using the default
   * thread database connection and statement executor.
   *
   * @param ts_type_field_id The new value of the ts_type_field_id column
   * @param ts_type_field_idOld The current value of the ts_type_field_id column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(long ts_type_field_id, long ts_type_field_idOld) throws PersistenceException {
    // Arguments are (new, old). Reversing them would rename the target id back to the source id.
    UpdateTSTypeFieldIdTsRecordMapping q = new UpdateTSTypeFieldIdTsRecordMapping(ts_type_field_id, ts_type_field_idOld);
    // This returns how many mapping rows were renamed, which is 0 if none carry the old id.
    return q.executeStatement(false, false);
  }

  /**
   * Execute UPDATE ts_record_mapping SET ts_type_field_id=? WHERE ts_type_field_id=? using the
   * enterprise migration statement executor.
   *
   * @param ts_type_field_id The new value of the ts_type_field_id column
   * @param ts_type_field_idOld The current value of the ts_type_field_id column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(long ts_type_field_id, long ts_type_field_idOld) throws PersistenceException {
      // The migration executor is installed as the thread default until it is reset in finally.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateTSTypeFieldIdTsRecordMapping q = new UpdateTSTypeFieldIdTsRecordMapping(ts_type_field_id, ts_type_field_idOld);
      int ret;
      try {
          // It is placed inside try so that the reset below covers failures.
          ret = q.executeStatement(false, false);
      } finally {
          // Required so that later statements on this thread go back to the normal default
          // executor.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  /**
   * Execute UPDATE ts_record_mapping SET ts_type_field_id=? WHERE ts_type_field_id=? using the default
   * thread database connection and a caller-provided SQL exception filter.
   *
   * @param ts_type_field_id The new value of the ts_type_field_id column
   * @param ts_type_field_idOld The current value of the ts_type_field_id column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(long ts_type_field_id, long ts_type_field_idOld, ISQLExceptionFilter filter) throws PersistenceException {
    UpdateTSTypeFieldIdTsRecordMapping q = new UpdateTSTypeFieldIdTsRecordMapping(ts_type_field_id, ts_type_field_idOld);
    // Same as above, with the caller's exception filter applied.
    return q.executeStatement(filter, false, false);
  }

  /**
   * Execute UPDATE ts_record_mapping SET ts_type_field_id=? WHERE ts_type_field_id=? using the
   * enterprise migration statement executor and a caller-provided SQL exception filter.
   *
   * @param ts_type_field_id The new value of the ts_type_field_id column
   * @param ts_type_field_idOld The current value of the ts_type_field_id column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(long ts_type_field_id, long ts_type_field_idOld, ISQLExceptionFilter filter) throws PersistenceException {
      // Set before try, so once the try block is entered the reset always runs.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateTSTypeFieldIdTsRecordMapping q = new UpdateTSTypeFieldIdTsRecordMapping(ts_type_field_id, ts_type_field_idOld);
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
  public UpdateTSTypeFieldIdTsRecordMapping(long ts_type_field_id, long ts_type_field_idOld) {
    // The new id comes first here, mirroring the order of the placeholders in s_SQL.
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
    // Binding order is new id at index 1 for SET and old id at index 2 for WHERE.
    st.setLong(1, m_ts_type_field_id);
    st.setLong(2, m_ts_type_field_idOld);
  }
}
