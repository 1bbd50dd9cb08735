/*
 * Selects LOGIN_NAME from every row of the account table, with no WHERE clause and no bound
 * parameters, and maps each row to a ResultRow holding the name. Static helpers construct a query,
 * run it with the configured auto-commit flag and true as the second argument, and return the
 * first row through nextRow or all rows through getResults. The EnterpriseMigration variants
 * install a fresh EnterpriseMigrationStatementExecutor before running and reset the thread default
 * in a finally block.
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

public final class SelectNameAll extends AbstractListSelectStatement<SelectNameAll.ResultRow>
{

  public String getSqlString()
  {
    return s_SQL;
  }

  /**
   * Has no placeholders, which is why setParameters binds nothing.
   */
  static private final String s_SQL = "SELECT " + "LOGIN_NAME" + " FROM " + "account" + " ";

  static private final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT LOGIN_NAME FROM @tab(ACCOUNT)");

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
        return (ResultRow) this.clone();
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
    // Column 1 is LOGIN_NAME, the only selected column.
    rrow.loginName = rs.getString(1);
    return rrow;
  }

  /**
   * With no filter, this returns whichever row comes first in the results, or null when the table
   * is empty.
   */
  public static ResultRow getOneRow () throws PersistenceException
  {
    SelectNameAll q = new SelectNameAll();
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    return q.nextRow();
  }

  public static ResultRow[] getArray () throws PersistenceException
  {
    List<ResultRow> v = getArrayList();
    return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
  }

  public static List<ResultRow> getArrayList () throws PersistenceException
  {
    SelectNameAll q = new SelectNameAll();
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    return q.getResults();
  }

  public void execute() throws PersistenceException
  {
    this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
  }

  public static List<ResultRow> getArrayListEnterpriseMigration () throws PersistenceException
  {
    // Installed before the try block; the finally reset runs whether or not execution throws, and
    // getResults is read afterward.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
    SelectNameAll q = new SelectNameAll();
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
  
    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectNameAll q = new SelectNameAll();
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
  
  public SelectNameAll()
  {
  }

  /**
   * Left empty because the statement has no ? markers to bind.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
  }

  /**
   * Uses the same lazy per-instance cursor as the other queries: the first call fetches
   * getResults, later calls advance, and null signals the end.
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
