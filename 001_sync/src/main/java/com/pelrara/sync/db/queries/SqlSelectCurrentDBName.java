/*
 * Asks the connected database for the name of the current database and returns it as a one-column
 * row. getSqlString picks the statement by database dialect. The static helpers build an instance,
 * run it with the configured auto-commit flag, and read rows through getResults or nextRow. The
 * EnterpriseMigration variants install a migration statement executer as the thread default only
 * around the run.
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

public final class SqlSelectCurrentDBName
  extends AbstractListSelectStatement<SqlSelectCurrentDBName.ResultRow>
{
    //  @dynamic-sql
  private static final String s_SQLDB2 = "SELECT DB_NAME() AS dbName";
  /**
   * The SQL Server, Cloudscape and DB2 texts are identical; only MySQL uses a different function.
   */
  private static final String s_SQLServer = "SELECT DB_NAME() AS dbName";
  private static final String s_SQLCloudscape = "SELECT DB_NAME() AS dbName";
  private static final String s_MySQL = "SELECT database()";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select @dbname");

  /**
   * SQL Server is checked first, then MySQL, then Cloudscape. Any other dialect falls back to the
   * DB2 text.
   */
  public String getSqlString()
  {
    if ( isSQLServer() )
    {
      return s_SQLServer;
    }

    if ( isMySQL() )
    {
      return s_MySQL;
    }

    return (isCloudscape()) ? s_SQLCloudscape : s_SQLDB2;
  }

  /**
   * Per-instance cursor over getResults, created on the first nextRow call.
   */
  private Iterator<ResultRow> s_it = null;

  public static final class ResultRow
    implements Cloneable
  {

    public String      dbName;


    @Override
    public String toString()
    {
      return "dbName" + "=" + dbName;
    }
    /**
     * A shallow clone; the catch returns null, but Cloneable makes it unreachable.
     */
    public ResultRow copy()
    {
      try
      {
        return (ResultRow) this.clone();
      }
      catch (CloneNotSupportedException e)
      {
        return null;
      }
    }

  }

  /**
   * Reads column 1 by position, so the MySQL query having no alias does not matter. A null result
   * set yields null.
   */
  protected ResultRow buildResultRowObject (ResultSet rs) throws SQLException
  {
    ResultRow rrow = new ResultRow();
    if (null == rs) return null;

    rrow.dbName = rs.getString(1);
    return rrow;
  }

  /**
   * Returns the first row, or null if the query returned no rows.
   */
  public static ResultRow getOneRow()
    throws PersistenceException
  {
    SqlSelectCurrentDBName q = new SqlSelectCurrentDBName();
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    return q.nextRow();
  }

  public static ResultRow getOneRowEnterpriseMigration()
    throws PersistenceException
  {
    // Set before construction. The finally reset keeps the migration executer from staying the
    // thread default after this call, even on failure.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SqlSelectCurrentDBName q = new SqlSelectCurrentDBName();
    try
    {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }

  /**
   * An empty result gives a zero-length array.
   */
  public static ResultRow[] getArray()
    throws PersistenceException
  {
    List<ResultRow> v = getArrayList();
    return v.toArray(new ResultRow[v.size()]);
  }

  public static List<ResultRow> getArrayList()
    throws PersistenceException
  {
    SqlSelectCurrentDBName q = new SqlSelectCurrentDBName();
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    return q.getResults();
  }

  public void execute()
    throws PersistenceException
  {
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
  }

  public static List<ResultRow> getArrayListEnterpriseMigration()
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SqlSelectCurrentDBName q = new SqlSelectCurrentDBName();
    try
    {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }


  public SqlSelectCurrentDBName()
  {
  }

  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
  }

  public ResultRow nextRow()
  {
    // Each call advances one row; after the last row, calls return null.
    if (s_it == null) s_it = getResults().iterator();
    if (!s_it.hasNext()) return null;
    return s_it.next();
  }

}
