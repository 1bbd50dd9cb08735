/*
 * Fetches LOGIN_NAME from the account table for a single ACCOUNT_ID and wraps it in a ResultRow.
 * The id given to the constructor is bound to the only placeholder in setParameters, and
 * buildResultRowObject maps each result row. Static helpers run a new query with the configured
 * auto-commit flag and true as the second argument, and return the first row, an array or the
 * list. The EnterpriseMigration helpers wrap the run with a fresh
 * EnterpriseMigrationStatementExecutor and reset the thread default in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectNameFromAccountID extends AbstractListSelectStatement<SelectNameFromAccountID.ResultRow>
{

  public String getSqlString()
  {
    return s_SQL;
  }

  /**
   * Has one placeholder, bound to m_accountID in setParameters.
   */
  static private final String s_SQL = "SELECT " + "LOGIN_NAME" + " FROM " + "account" + " WHERE ACCOUNT_ID=?";

  static private final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT LOGIN_NAME FROM @tab(ACCOUNT)where ACCOUNT_ID=?");

  private Iterator<ResultRow> s_it = null;

  static public final class ResultRow implements Cloneable
  {
    public String loginName;

    public String toString()
    {
       return "loginName=" + loginName;
    }

    public ResultRow copy()
    {
      try {
        return (ResultRow) clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }

  }

  protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
  {
    ResultRow rrow = new ResultRow();
    if (null == rs) {
      return null;
    }
    // Column 1 is LOGIN_NAME; getString returns null for a SQL NULL value.
    rrow.loginName = rs.getString(1);
    return rrow;
  }

  /**
   * Returns the first row for the id, or null when no account row matched.
   */
  public static ResultRow getOneRow (long accountID) throws PersistenceException
  {
    SelectNameFromAccountID q = new SelectNameFromAccountID(accountID);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    return q.nextRow();
  }

  public static ResultRow getOneRowEnterpriseMigration (long accountID) throws PersistenceException
  {
    // Installed before the try block; the finally reset runs whether execution succeeds or throws,
    // and nextRow reads the stored results afterward.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectNameFromAccountID q = new SelectNameFromAccountID(accountID);
    try
    {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }

  /**
   * An empty result gives an empty array, not null.
   */
  public static ResultRow[] getArray (long accountID) throws PersistenceException
  {
    List<ResultRow> v = getArrayList(accountID);
    return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
  }

  public static List<ResultRow> getArrayList (long accountID) throws PersistenceException
  {
    SelectNameFromAccountID q = new SelectNameFromAccountID(accountID);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    return q.getResults();
  }

  public void execute() throws PersistenceException
  {
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
  }

  public static List<ResultRow> getArrayListEnterpriseMigration (long accountID) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
    SelectNameFromAccountID q = new SelectNameFromAccountID(accountID);
    try
    {     
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }     
  
  private final long m_accountID;
  public SelectNameFromAccountID(long accountID)
  {
    m_accountID = accountID;
  }

  protected void setParameters(PreparedStatement statement) throws SQLException
  {
    statement.setLong(1, m_accountID);
  }

  /**
   * Creates the cursor from getResults on the first call; each later call advances it, and null
   * means no rows remain.
   */
  public ResultRow nextRow()
  {
    if (s_it == null)
      s_it = getResults().iterator();

    if (!s_it.hasNext())
      return null;
    else
      return (ResultRow)s_it.next();
  }  
}
