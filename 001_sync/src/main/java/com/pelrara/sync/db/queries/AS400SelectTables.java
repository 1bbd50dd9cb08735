package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.SQLException;
import java.util.List;

//select system_table_name from QSYS2.SYSTABLES where table_name=?
public final class AS400SelectTables extends AbstractListSelectStatement<AS400SelectTables.ResultRow> {
  
  // SQL Statement String
  private static final String s_SQL = "SELECT SYSTEM_TABLE_NAME FROM QSYS2.SYSTABLES WHERE TABLE_NAME=?";
  /**
   * Derived from the lower-case template; s_SQL is the upper-case form of the same query.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select system_table_name from QSYS2.SYSTABLES where table_name=?");
  
    public String getSqlString() { 

	return s_SQL;
	
  } 

  // One row of the query result
  public final static class ResultRow implements Cloneable {
  
      // Columns
    public String system_table_name;
    
    /**
     * Returns string representation of field names and values for debugging
     */
    public String toString() {
        // The capacity of 100 fits the label plus a typical table name. The builder grows when
        // needed.
        StringBuilder sb = new StringBuilder(100);
        sb.append("system_table_name="); // NOI18N
        sb.append(system_table_name);
      return sb.toString();
    }
    
    /**
     * copy makes copy of this ResultRow object for caching purposes 
     */
    public ResultRow copy() {
      try {
        return (ResultRow)clone();
      } catch(CloneNotSupportedException e) {
        // This cannot happen: the class implements Cloneable, and the clone shares the immutable
        // String field.
        return null; // Should not happen
      }
    }
  }
  
  @Override
protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws SQLException {
      ResultRow rrow = new ResultRow();
      // A null result set gives a null row, not a row with a null name.
      if ( null == rs ) return null;
      
      
      // The name is read by position, so SYSTEM_TABLE_NAME must stay the first selected column.
      rrow.system_table_name = rs.getString(1);
      return rrow;
    }

  /**
   *
   * This static utility driver is used to execute "select system_table_name from QSYS2.SYSTABLES where table_name=?" statement
   * and return the first found row
   * 
   * @param table_name query string parameter
   * @return first row or null if none (ResultRow)
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static ResultRow getOneRow( String table_name ) throws PersistenceException {
      AS400SelectTables q = new AS400SelectTables( table_name );
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      // This returns the first matching system name, or null when no table has that name. Several
      // matches yield only one, in database order.
      return q.nextRow();
  }

  /**
   * Executes "select system_table_name from QSYS2.SYSTABLES where table_name=?" and returns first row
   *
   * @param table_name Query parameter
   * @return first row or null if none
   * @exception PersistenceException exception for SQL problems
   */
  public static ResultRow getOneRowEnterpriseMigration( String table_name ) throws PersistenceException {
      // The migration executor is active only during execution, and the finally block restores the
      // default.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AS400SelectTables q = new AS400SelectTables(table_name);
      try
      {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      }
      finally
      {
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      // The row comes from results already collected before the reset.
      return q.nextRow();
  }

  /**
   *
   * This static utility driver is used to execute "select system_table_name from QSYS2.SYSTABLES where table_name=?" statement
   * and return results in ResultRow [] array.
   * 
   * @param table_name query string parameter
   * @return all found rows (ResultRow []) as on array
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static ResultRow [] getArray( String table_name ) throws PersistenceException {
      List<ResultRow> v = getArrayList(table_name);
      // An empty match gives a zero-length array, never null.
      return v.toArray(new ResultRow [v.size()]);
  }

  /**
   *
   * This static utility driver is used to execute "select system_table_name from QSYS2.SYSTABLES where table_name=?" statement
   * and return results as List 
   * 
   * @param table_name query string parameter
   * @return all found rows (ResultRow [])
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static java.util.List<ResultRow> getArrayList( String table_name ) throws PersistenceException {
      AS400SelectTables q = new AS400SelectTables( table_name );
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      return q.getResults();
  }

  /**
   * executes "select system_table_name from QSYS2.SYSTABLES where table_name=?" query
   * 
   * @exception PersistenceException exception for SQL problems
   */
  public void execute( ) throws PersistenceException {
      executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  }

  /**
   * Executes "select system_table_name from QSYS2.SYSTABLES where table_name=?" returns multiple rows
   *
   * @param table_name Query parameter
   * @return  multiple rows of type ResultRow as java.util.List
   * @exception PersistenceException exception for SQL problems
   */
  public static java.util.List<ResultRow> getArrayListEnterpriseMigration( String table_name ) throws PersistenceException {
      // Swapped for this thread only and restored in finally even when the query fails.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AS400SelectTables q = new AS400SelectTables(table_name);
      try
      {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      }
      finally
      {
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      return q.getResults();
  }

  // Parameters
  private final String m_table_name;

  /**
   * Constructs prepared statement parameters for execution using driver execute(parameters)
   * 
   * @param table_name query string parameter
   */
  public AS400SelectTables( String table_name )
  
 {
    super();
    
    // The name is compared with TABLE_NAME exactly as given, with no case folding here. The
    // catalog may store names in a different case, so callers must pass the stored form.
    m_table_name = table_name;
  }

  /**
   * Method is used to assign query parameter specified in constructor
   *
   * @param statement
   * @throws SQLException
   */
  @Override
  protected void setParameters(java.sql.PreparedStatement statement) throws SQLException {
            
            // A null name binds SQL NULL, and TABLE_NAME=NULL matches no row.
            statement.setString( 1, m_table_name);
  } 

  private java.util.Iterator<ResultRow> s_it = null;
  public ResultRow nextRow() {
      // The iterator is created once per instance on the first call. Further calls walk the same
      // result list.
      if(s_it==null) { s_it=getResults().iterator(); }
      if(!s_it.hasNext()) return null;
      return s_it.next();
  }
}
