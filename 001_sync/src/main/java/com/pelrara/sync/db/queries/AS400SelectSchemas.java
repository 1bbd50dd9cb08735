package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.SQLException;
import java.util.List;

//select schema_name from QSYS2.sysschemas
public final class AS400SelectSchemas extends AbstractListSelectStatement<AS400SelectSchemas.ResultRow> {
  
  // SQL Statement String
  private static final String s_SQL = "SELECT SCHEMA_NAME FROM QSYS2.SYSSCHEMAS";
  /**
   * Derived from the lower-case template; s_SQL is the upper-case form of the same query.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select schema_name from QSYS2.sysschemas");
  
    public String getSqlString() { 

	return s_SQL;
	
  } 

  // One row of the query result
  public final static class ResultRow implements Cloneable {
  
      // Columns
    public String schemaName;
    
    /**
     * Returns string representation of field names and values for debugging
     */
    public String toString() {
        // The capacity of 100 covers the label plus a typical schema name. Longer names just make
        // the builder grow.
        StringBuilder sb = new StringBuilder(100);
        sb.append("schemaName="); // NOI18N
        sb.append(schemaName);
      return sb.toString();
    }
    
    /**
     * copy makes copy of this ResultRow object for caching purposes 
     */
    public ResultRow copy() {
      try {
        return (ResultRow)clone();
      } catch(CloneNotSupportedException e) {
        // clone() cannot throw here because ResultRow implements Cloneable and only holds a String
        // reference. The copy shares that String, which is fine because strings are immutable.
        return null; // Should not happen
      }
    }
  }
  
  @Override
protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws SQLException {
      ResultRow rrow = new ResultRow();
      // A null result set yields a null row instead of a row with no schema name.
      if ( null == rs ) return null;
      
      
      // The schema name is read by position, so the column list in s_SQL must keep SCHEMA_NAME
      // first.
      rrow.schemaName = rs.getString(1);
      return rrow;
    }

  /**
   *
   * This static utility driver is used to execute "select schema_name from QSYS2.sysschemas" statement
   * and return the first found row
   * 
   * @return first row or null if none (ResultRow)
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static ResultRow getOneRow( ) throws PersistenceException {
      AS400SelectSchemas q = new AS400SelectSchemas();
      // Whether the read auto-commits comes from configuration and is read on every call.
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      // Only the first row the database returns is given back, and with no ORDER BY that row is
      // not fixed. An empty catalog returns null.
      return q.nextRow();
  }

  /**
   * Executes "select schema_name from QSYS2.sysschemas" and returns first row
   *
   * @return first row or null if none
   * @exception PersistenceException exception for SQL problems
   */
  public static ResultRow getOneRowEnterpriseMigration( ) throws PersistenceException {
      // The migration executor applies only while the statement runs. The rows are read after the
      // reset, from results already fetched.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AS400SelectSchemas q = new AS400SelectSchemas();
      try
      {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      }
      finally
      {
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      // Reading the row after the finally block is valid because executeStatement has already
      // collected the results.
      return q.nextRow();
  }

  /**
   *
   * This static utility driver is used to execute "select schema_name from QSYS2.sysschemas" statement
   * and return results in ResultRow [] array.
   * 
   * @return all found rows (ResultRow []) as on array
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static ResultRow [] getArray( ) throws PersistenceException {
      List<ResultRow> v = getArrayList();
      // Sizing the array to the list length fills it without reallocating. An empty result gives a
      // zero-length array, never null.
      return v.toArray(new ResultRow [v.size()]);
  }

  /**
   *
   * This static utility driver is used to execute "select schema_name from QSYS2.sysschemas" statement
   * and return results as List 
   * 
   * @return all found rows (ResultRow [])
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static java.util.List<ResultRow> getArrayList( ) throws PersistenceException {
      AS400SelectSchemas q = new AS400SelectSchemas();
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      return q.getResults();
  }

  /**
   * executes "select schema_name from QSYS2.sysschemas" query
   * 
   * @exception PersistenceException exception for SQL problems
   */
  public void execute( ) throws PersistenceException {
      // Instance form for callers who read rows afterwards with nextRow or getResults.
      executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  }

  /**
   * Executes "select schema_name from QSYS2.sysschemas" returns multiple rows
   *
   * @return  multiple rows of type ResultRow as java.util.List
   * @exception PersistenceException exception for SQL problems
   */
  public static java.util.List<ResultRow> getArrayListEnterpriseMigration( ) throws PersistenceException {
      // The executor is swapped only for this thread and restored in finally, even on failure.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AS400SelectSchemas q = new AS400SelectSchemas();
      try
      {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      }
      finally
      {
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      // The list is returned after the reset. It was built during execution, so the executor
      // change does not affect it.
      return q.getResults();
  }

  /**
   * Constructs prepared statement parameters for execution using driver execute(parameters)
   * 
   */
  public AS400SelectSchemas()
  
 {
    super();
    
  }

  /**
   * Method is used to assign query parameter specified in constructor
   *
   * @param statement
   * @throws SQLException
   */
  @Override
  protected void setParameters(java.sql.PreparedStatement statement) throws SQLException {
  } 

  /**
   * The cursor is created on the first nextRow call and then kept. Calling execute again on the
   * same instance does not rewind it to new results.
   */
  private java.util.Iterator<ResultRow> s_it = null;
  public ResultRow nextRow() {
      // Later calls continue from where the last one stopped, so each row is returned once.
      if(s_it==null) { s_it=getResults().iterator(); }
      // Past the last row this returns null on every call instead of throwing.
      if(!s_it.hasNext()) return null;
      return s_it.next();
  }
}
