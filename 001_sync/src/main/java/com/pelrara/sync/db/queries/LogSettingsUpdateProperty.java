package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

 /**  Update statement for table LOGSETTINGS  set pvalue = ? where pname = ?
 */
public final class LogSettingsUpdateProperty extends AbstractUpdateStatement
{
  /**
   * The value placeholder comes before the name placeholder, which is why the constructor and
   * execute methods take pvalue first.
   */
  private static final String s_SQL = "UPDATE logsettings SET PVALUE=? WHERE PNAME=?";

  /**
   * Set once at class load and not read by this class.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "UPDATE @tab(LOGSETTINGS)SET pvalue=? where pname=?");

  private final String m_pvalue;

  private final String m_pname;

  @Override
public String getSqlString()
  {
    return s_SQL;
  }

  // -----------------------------------------------------------------------------
  // Static Method definitions
  // -----------------------------------------------------------------------------


  /** Convenience method for executing an instance of {@link LogSettingsUpdateProperty}.
  *
  * @param pvalue The <code>pvalue</code> parameter.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int execute(String pvalue, String pname)
      throws PersistenceException
  {
    LogSettingsUpdateProperty q = new LogSettingsUpdateProperty(pvalue, pname);
    // The returned count is 0 when no row has that PNAME; this statement updates existing rows
    // only and does not insert a missing one.
    return q.executeStatement(false, false);
  }


  /** Convenience method for executing an instance of {@link LogSettingsUpdateProperty}
  *   with the enterprise migration statement executor.
  * @param pvalue The <code>pvalue</code> parameter.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int executeEnterpriseMigration(String pvalue, String pname)
      throws PersistenceException
  {
    // Only the current thread switches to the migration executer, and only for this call.
    StatementExecuter.setThreadDefaultStatementExecuter(
        new EnterpriseMigrationStatementExecutor());
    LogSettingsUpdateProperty q = new LogSettingsUpdateProperty(pvalue, pname);
    int ret;
    try {
      ret = q.executeStatement(false, false);
    } finally {
      // Reset in finally so the thread default never stays switched after an error.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }



  /** Convenience method for executing an instance of {@link LogSettingsUpdateProperty}.
  *
  * @param pvalue The <code>pvalue</code> parameter.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @param filter The ISQLExceptionFilter interface lets the application filter the exceptions
  *               that will then be thrown back.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int execute(String pvalue, String pname,
      ISQLExceptionFilter filter)
      throws PersistenceException
  {
    LogSettingsUpdateProperty q = new LogSettingsUpdateProperty(pvalue, pname);
    return q.executeStatement(filter, false, false);
  }


  /** Convenience method for executing an instance of {@link LogSettingsUpdateProperty}
  *   with the enterprise migration statement executor.
  * @param pvalue The <code>pvalue</code> parameter.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @param filter The ISQLExceptionFilter interface lets the application filter the exceptions
  *               that will then be thrown back.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int executeEnterpriseMigration(String pvalue, String pname,
      ISQLExceptionFilter filter)
      throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(
        new EnterpriseMigrationStatementExecutor());
    LogSettingsUpdateProperty q = new LogSettingsUpdateProperty(pvalue, pname);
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
  * @param pvalue The <code>pvalue</code> parameter.
  *
  * @param pname The <code>pname</code> parameter.
  *
  */
  public  LogSettingsUpdateProperty(String pvalue, String pname)
  {
    super();
    m_pvalue = pvalue;
    m_pname = pname;
  }

 @Override
protected void setParameters(PreparedStatement statement) throws SQLException
  {
    // Order must match s_SQL: 1 is PVALUE in SET, 2 is PNAME in WHERE; swapping them would write
    // the name into the value column of a different row.
    statement.setString(1,m_pvalue);
    statement.setString(2,m_pname);
  }

}
