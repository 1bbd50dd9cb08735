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
 * UPDATE adminsettings SET settings=? WHERE orgid=?
 * </pre>
 */
public final class UpdateSystemDefaultSettingsObj extends AbstractUpdateStatement {
  // The SQL string to execute
  private static final String s_SQL =
      "UPDATE adminsettings SET SETTINGS=? WHERE ORGID=?";

  // The table(s) used in this query
  private static final String tableName =
      SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(ADMINSETTINGS)SET settings=? WHERE orgid=?");

  // Member variables
  private final byte[] m_settings;
  /**
   * This is the only WHERE key, so every adminsettings row with this orgid receives the same
   * settings bytes.
   */
  private final String m_orgid;

  /**
   * @return the SQL string argument
   */
  @Override
  public String getSqlString() {return s_SQL;}

  //--------------------------------- EXECUTER METHODS --------------------------------

  /**
   * Execute UPDATE adminsettings SET settings=? WHERE orgid=? using the default
   * thread database connection and statement executor.
   *
   * @param settings The value of the settings column
   * @param orgid The value of the orgid column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(byte[] settings, String orgid) throws PersistenceException {
    // The byte array is passed through without a copy. Changing it before execution would change
    // the value written.
    UpdateSystemDefaultSettingsObj q = new UpdateSystemDefaultSettingsObj(settings, orgid);
    return q.executeStatement(false, false);
  }

  /**
   * Execute UPDATE adminsettings SET settings=? WHERE orgid=? using the
   * enterprise migration statement executor.
   *
   * @param settings The value of the settings column
   * @param orgid The value of the orgid column
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(byte[] settings, String orgid) throws PersistenceException {
      // The migration executor becomes the thread default only until the finally block resets it.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateSystemDefaultSettingsObj q = new UpdateSystemDefaultSettingsObj(settings, orgid);
      int ret;
      try {
          ret = q.executeStatement(false, false);
      } finally {
          // This must run even on failure, or other statements on this thread would go through the
          // migration executor.
          StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
  }

  /**
   * Execute UPDATE adminsettings SET settings=? WHERE orgid=? using the default
   * thread database connection and a caller-provided SQL exception filter.
   *
   * @param settings The value of the settings column
   * @param orgid The value of the orgid column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int execute(byte[] settings, String orgid, ISQLExceptionFilter filter) throws PersistenceException {
    UpdateSystemDefaultSettingsObj q = new UpdateSystemDefaultSettingsObj(settings, orgid);
    // The caller's filter processes any SQL exception raised by the update.
    return q.executeStatement(filter, false, false);
  }

  /**
   * Execute UPDATE adminsettings SET settings=? WHERE orgid=? using the
   * enterprise migration statement executor and a caller-provided SQL exception filter.
   *
   * @param settings The value of the settings column
   * @param orgid The value of the orgid column
   * @param filter The ISQLExceptionFilter to use for database exception processing
   * @return The number of rows affected
   * @exception PersistenceException Thrown from the executer on an error condition
   */
  public static int executeEnterpriseMigration(byte[] settings, String orgid, ISQLExceptionFilter filter) throws PersistenceException {
      // Set before try; from here on the reset below is guaranteed.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      UpdateSystemDefaultSettingsObj q = new UpdateSystemDefaultSettingsObj(settings, orgid);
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
   * @param settings settings
   * @param orgid orgid
   */
  public UpdateSystemDefaultSettingsObj(byte[] settings, String orgid) {
    // The caller's array reference is stored directly, not cloned.
    m_settings = settings;
    m_orgid = orgid;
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
    // The settings are bound as raw bytes at index 1; orgid is bound at index 2 as a string.
    st.setBytes(1, m_settings);
    st.setString(2, m_orgid);
  }
}
