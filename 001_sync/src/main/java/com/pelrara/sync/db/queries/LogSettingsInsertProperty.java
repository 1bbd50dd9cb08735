package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

 /**  insert statement for table LOGSETTINGS
 *
 */
public final class LogSettingsInsertProperty extends AbstractUpdateStatement
{
  /**
   * Column order PNAME, PVALUE fixes the parameter order used in setParameters; the two string
   * pieces join as "...(PNAME,PVALUE)VALUES(?,?)" with no space, which is still valid SQL.
   */
  private static final String s_SQL = "INSERT INTO logsettings (PNAME,PVALUE)" +
      "VALUES(?,?)";

  /**
   * Evaluated once at class load and not read in this class; the executed text is always s_SQL.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "INSERT INTO @tab(LOGSETTINGS)(pname,pvalue)VALUES(?,?)");

  private final String m_pname;

  private final String m_pvalue;

  @Override
public String getSqlString()
  {
    return s_SQL;
  }

  // -----------------------------------------------------------------------------
  // Static Method definitions
  // -----------------------------------------------------------------------------


  /** Convenience method for executing an instance of {@link LogSettingsInsertProperty}.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @param pvalue The <code>pvalue</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int execute(String pname, String pvalue)
      throws PersistenceException
  {
    LogSettingsInsertProperty q = new LogSettingsInsertProperty(pname, pvalue);
    return q.executeStatement(false, false);
  }


  /** Convenience method for executing an instance of {@link LogSettingsInsertProperty}
  *   with the enterprise migration statement executor.
  * @param pname The <code>pname</code> parameter.
  *
  * @param pvalue The <code>pvalue</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int executeEnterpriseMigration(String pname, String pvalue)
      throws PersistenceException
  {
    // Installs the migration executer for this thread only, before the insert is built and run.
    StatementExecuter.setThreadDefaultStatementExecuter(
        new EnterpriseMigrationStatementExecutor());
    LogSettingsInsertProperty q = new LogSettingsInsertProperty(pname, pvalue);
    int ret;
    try {
      ret = q.executeStatement(false, false);
    } finally {
      // Runs even when the insert throws, so the thread's default executer is always restored.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }



  /** Convenience method for executing an instance of {@link LogSettingsInsertProperty}.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @param pvalue The <code>pvalue</code> parameter.
  *
  * @param filter The ISQLExceptionFilter interface lets the application filter the exceptions
  *               that will then be thrown back.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int execute(String pname, String pvalue,
      ISQLExceptionFilter filter)
      throws PersistenceException
  {
    LogSettingsInsertProperty q = new LogSettingsInsertProperty(pname, pvalue);
    return q.executeStatement(filter, false, false);
  }


  /** Convenience method for executing an instance of {@link LogSettingsInsertProperty}
  *   with the enterprise migration statement executor.
  * @param pname The <code>pname</code> parameter.
  *
  * @param pvalue The <code>pvalue</code> parameter.
  *
  * @param filter The ISQLExceptionFilter interface lets the application filter the exceptions
  *               that will then be thrown back.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static int executeEnterpriseMigration(String pname, String pvalue,
      ISQLExceptionFilter filter)
      throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(
        new EnterpriseMigrationStatementExecutor());
    LogSettingsInsertProperty q = new LogSettingsInsertProperty(pname, pvalue);
    int ret;
    try {
      // The filter only decides which exceptions are thrown back; the reset below still happens in
      // either case.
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
  * @param pvalue The <code>pvalue</code> parameter.
  *
  */
  public  LogSettingsInsertProperty(String pname, String pvalue)
  {
    super();
    m_pname = pname;
    m_pvalue = pvalue;
  }

 @Override
protected void setParameters(PreparedStatement statement) throws SQLException
  {
    // Must follow the column list order in s_SQL: 1 is PNAME, 2 is PVALUE.
    statement.setString(1,m_pname);
    statement.setString(2,m_pvalue);
  }

}
