package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

 /**  Delete statement for table LOGSETTINGS  where pname = ?
 */
public final class LogSettingsDeleteProperty extends AbstractUpdateStatement
{
  /**
   * The placeholder is bound by setParameters, so pname never becomes part of the SQL text; every
   * row whose PNAME equals it is removed, and the returned count is 0 when none match.
   */
  private static final String s_SQL = "DELETE FROM logsettings WHERE PNAME=?";

  /**
   * Computed once at class load from a separate template; it is not read anywhere in this class,
   * and getSqlString never returns it.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "DELETE FROM @tab(LOGSETTINGS)WHERE pname=?");

  private final String m_pname;

  @Override
public String getSqlString()
  {
    return s_SQL;
  }

  // -----------------------------------------------------------------------------
  // Static Method definitions
  // -----------------------------------------------------------------------------


  /** Convenience method for executing an instance of {@link LogSettingsDeleteProperty}.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int execute(String pname)
      throws PersistenceException
  {
    LogSettingsDeleteProperty q = new LogSettingsDeleteProperty(pname);
    // Runs on the thread's current default executer, so a caller that has already installed
    // another executer on this thread gets that one.
    return q.executeStatement(false, false);
  }


  /** Convenience method for executing an instance of {@link LogSettingsDeleteProperty}
  *   with the enterprise migration statement executor.
  * @param pname The <code>pname</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int executeEnterpriseMigration(String pname)
      throws PersistenceException
  {
    // The executer is installed per thread before the statement is built and run, so only this
    // thread's call is routed through it.
    StatementExecuter.setThreadDefaultStatementExecuter(
        new EnterpriseMigrationStatementExecutor());
    LogSettingsDeleteProperty q = new LogSettingsDeleteProperty(pname);
    int ret;
    try {
      ret = q.executeStatement(false, false);
    } finally {
      // Reset in finally so a failing statement never leaves the migration executer as this
      // thread's default for later queries.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }



  /** Convenience method for executing an instance of {@link LogSettingsDeleteProperty}.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @param filter The ISQLExceptionFilter interface lets the application filter the exceptions
  *               that will then be thrown back.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int execute(String pname, ISQLExceptionFilter filter)
      throws PersistenceException
  {
    LogSettingsDeleteProperty q = new LogSettingsDeleteProperty(pname);
    return q.executeStatement(filter, false, false);
  }


  /** Convenience method for executing an instance of {@link LogSettingsDeleteProperty}
  *   with the enterprise migration statement executor.
  * @param pname The <code>pname</code> parameter.
  *
  * @param filter The ISQLExceptionFilter interface lets the application filter the exceptions
  *               that will then be thrown back.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int executeEnterpriseMigration(String pname,
      ISQLExceptionFilter filter)
      throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(
        new EnterpriseMigrationStatementExecutor());
    LogSettingsDeleteProperty q = new LogSettingsDeleteProperty(pname);
    int ret;
    try {
      ret = q.executeStatement(filter, false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  // -----------------------------------------------------------------------------
  // Constructors
  // -----------------------------------------------------------------------------

  /** Construct an instance of this class.
  * @param pname The <code>pname</code> parameter.
  *
  */
  public  LogSettingsDeleteProperty(String pname)
  {
    super();
    m_pname = pname;
  }

 @Override
protected void setParameters(PreparedStatement statement) throws SQLException
  {
    // Index 1 matches the single placeholder in s_SQL; a null pname is passed through as is.
    statement.setString(1,m_pname);
  }

}
