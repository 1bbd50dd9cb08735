/*
 * Runs a parameterized SELECT of ACCOUNT_ID and FLAGS from move_user for one DOMNAME and maps each
 * result row into a ResultRow. The constructor stores the name, setParameters binds it to the
 * single placeholder, and buildResultRowObject reads each row by column position when the
 * inherited executeStatement runs. Static helpers build a query, execute it, and return either the
 * first row through nextRow or every row through getResults. The MoveManager and
 * EnterpriseMigration variants install a different StatementExecuter for the call and reset it in
 * a finally block, so the swap is undone even when execution throws.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectMoveUserWithDomName extends AbstractListSelectStatement<SelectMoveUserWithDomName.ResultRow>
{

  protected String getSqlString()
  {
    return s_SQL;
  }

  /**
   * The single ? is bound to m_domName in setParameters. The order of the SELECT list fixes the
   * indexes 1 and 2 that buildResultRowObject reads.
   */
  static private final String s_SQL = "SELECT " + "ACCOUNT_ID," + "FLAGS" + " FROM " + "move_user" + " WHERE DOMNAME=?";

  /**
   * Cursor used by nextRow. It is created on the first call and kept per instance, so repeated
   * calls walk the rows in order.
   */
  private Iterator<ResultRow> s_it = null;

  /**
   * One result row, whose public fields are filled directly by buildResultRowObject.
   */
  static public final class ResultRow implements Cloneable
  {
    public long accountId;
    public long flag;

    public String toString()
    {
       return "accountId=" + accountId + "\n" + "flag=" + flag;
    }

    /**
     * Makes a shallow copy through Object.clone; both fields are primitives, so the copy is
     * independent. Because the class implements Cloneable, the clone call does not throw and the
     * catch branch is not reached.
     */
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
    // A null ResultSet yields a null row rather than an exception, and the row allocated above is
    // discarded.
    if (null == rs) {
      return null;
    }
    // Reads by position: 1 is ACCOUNT_ID and 2 is FLAGS, as in the SELECT list. Reordering the SQL
    // means changing these indexes too.
    rrow.accountId = rs.getLong(1);
    rrow.flag = rs.getLong(2);
    return rrow;
  }

  /**
   * Returns the first row, or null when the result list is empty; any further rows are ignored.
   */
  public static ResultRow getOneRow (String domName) throws PersistenceException
  {
    SelectMoveUserWithDomName q = new SelectMoveUserWithDomName(domName);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.nextRow();
  }

  /**
   * Array copy of getArrayList, sized from the list, so no matching rows gives an empty array
   * rather than null.
   */
  public static ResultRow[] getArray (String domName) throws PersistenceException
  {
    List<ResultRow> v = getArrayList(domName);
    return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
  }

  public static List<ResultRow> getArrayList (String domName) throws PersistenceException
  {
    SelectMoveUserWithDomName q = new SelectMoveUserWithDomName(domName);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.getResults();
  }

  public void execute() throws PersistenceException
  {
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  }

  
  /**
   * This method executes the query against the move manager database.
   */
  public void executeMoveManager() throws PersistenceException
  {
    try 
    {
      StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
      // Unlike execute, this passes true as the first argument instead of the configured
      // auto-commit flag.
      executeStatement(true, false);
    }
    finally 
    {
       StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }

  /**
   * This method create an instance of the query to read from the move manager
   * database.
   */
  public static ResultRow[] getArrayMoveManager (String domName) throws PersistenceException
  {
    List<ResultRow> v;
    try
    {
      // getArrayList builds and runs its own query, so the executer must be installed before that
      // call. It is reset before the array conversion, which needs no database.
      StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
      v = getArrayList(domName);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
  }

  /**
   * This method create an instance of the query to read from the move manager
   * database.
   */
  public static List<ResultRow> getArrayListMoveManager (String domName) throws PersistenceException
  {
    
    // Installed before the try block, so the finally reset guards only the execution. The results
    // are read after the reset from the query that has already run.
    StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());     
    SelectMoveUserWithDomName q = new SelectMoveUserWithDomName(domName);
    try
    {     
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }
  
  /**
   * This method create an instance of the query to read from the move manager
   * database.
   */
  public static ResultRow getOneRowMoveManager (String domName) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
    SelectMoveUserWithDomName q = new SelectMoveUserWithDomName(domName);
    try
    {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }
  
  
    public  void executeEnterpriseMigration() throws PersistenceException
  {
    try 
    {
      // A new executor is created on every call. Like executeMoveManager, this passes true as the
      // first argument.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      executeStatement(true, false);
    }
    finally 
    {
       StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
    public static ResultRow[] getArrayEnterpriseMigration (String domName) throws PersistenceException
  {
    List<ResultRow> v;
    try
    {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      v = getArrayList(domName);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
  }
  
  public static List<ResultRow> getArrayListEnterpriseMigration (String domName) throws PersistenceException
  {
    
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
    SelectMoveUserWithDomName q = new SelectMoveUserWithDomName(domName);
    try
    {     
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }
  
  public static ResultRow getOneRowEnterpriseMigration (String domName) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectMoveUserWithDomName q = new SelectMoveUserWithDomName(domName);
    try
    {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }
     
    private final String m_domName;

  public SelectMoveUserWithDomName(String domName)
  {
    m_domName = domName;
  }

  protected void setParameters(PreparedStatement statement) throws SQLException
  {
    statement.setString(1, m_domName);
  }

  /**
   * Takes an iterator from getResults lazily on the first call. It returns null once the rows run
   * out, so null marks the end rather than an error.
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
