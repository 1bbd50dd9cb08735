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

/**
 * Query over the guidmap table for one account and type; each row pairs the CAF_GUID read as a
 * long with the BACKEND_GUID string.
 */
public final class SelectGUIDForAccountAndType extends AbstractListSelectStatement<SelectGUIDForAccountAndType.ResultRow>
{
  
  /* SQL fragments defining the statement sql.... */ 
  
  
  private static final String s_SQL = 
	   "SELECT CAF_GUID,BACKEND_GUID FROM guidmap WHERE TS_ACCOUNT_ID=? AND TYPE=?" ;

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(  "SELECT CAF_GUID,BACKEND_GUID FROM @tab(guidmap)"+
  	   "where TS_ACCOUNT_ID=? and TYPE=?") ;


  /* (non-Javadoc)
 * @see com.pelrara.sync.db.AbstractSqlStatement#getSqlString()
 */
public String getSqlString() {
    return s_SQL ;
  }
  
  /** Hold an iterator for the nextRow() method */
  private Iterator<ResultRow> s_it = null;
  
  /**  Statement input variables */
  
  private final long m_tsAccountID;

  
  private final int m_type;

  
  public static final class ResultRow implements Cloneable
  {
   
    
    public long lguid;    
        
    public String guid;
    
	  public String toString() {
      return "lguid="+lguid+ "\n"
      		 +"guid="+guid;

	  }
    
    public ResultRow copy() {
      try {
        return (ResultRow) clone();
      }catch (CloneNotSupportedException e) {
        return null;  // Can't happen
      }
    } 
 }
  
  

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		
		ResultRow rrow = new ResultRow();
    // The row object is built before the null check, but a null result set still yields null
    // rather than an empty row.
    if (null == rs) return null;

    // Columns are read by position, so the select list order CAF_GUID then BACKEND_GUID must match
    // these indexes.
    rrow.lguid=rs.getLong(1);
    rrow.guid=rs.getString(2);
    
		return rrow ;
	}
  
  
  /**
   * Returns the first result row, or null if there is none.
   */
  public static ResultRow getOneRow(long tsAccountID, int type) throws PersistenceException
  {
		SelectGUIDForAccountAndType q = new SelectGUIDForAccountAndType(tsAccountID,type);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.nextRow();
  }

  /**
   * Returns the first result row, or null if there is none.
   * The statement runs with an EnterpriseMigrationStatementExecutor as the
   * thread's default statement executer.
   */
  public static ResultRow getOneRowEnterpriseMigration(long tsAccountID, int type) throws PersistenceException
  {
  	// The executer is installed before the statement is created and cleared in the finally block,
  	// so a failed execute does not leave it set for later work on this thread.
  	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
  	SelectGUIDForAccountAndType q = new SelectGUIDForAccountAndType(tsAccountID,type);
  	try {
  		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
  	} finally {
    	StatementExecuter.resetThreadDefaultStatementExecuter();
  	}
  	// Rows are read after the reset; this relies on results being held in memory once
  	// executeStatement returns.
  	return q.nextRow();
  }
  
  /**
   * Convenience function to return all the rows as an array
   * @throws PersistenceException 
   */
  public static ResultRow[] getArray(long tsAccountID, int type) throws PersistenceException
  {
		// delegate to the List version
		List<ResultRow> v = getArrayList(tsAccountID,type);
		// Sizing the array to the list lets toArray fill it in place; an empty result gives a
		// zero-length array, never null.
		return v.toArray(new ResultRow[v.size()]);
  }
  
  /**
   * Convenience function to return a List of all the rows.
   * @throws PersistenceException 
   */
  public static List<ResultRow> getArrayList(long tsAccountID, int type) throws PersistenceException
  {
 		SelectGUIDForAccountAndType q = new SelectGUIDForAccountAndType(tsAccountID,type);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.getResults();
  }
  public void execute() throws PersistenceException {
 		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);   
  }
  /**
   * Convenience function to return a List of all the rows.
   * The statement runs with an EnterpriseMigrationStatementExecutor as the
   * thread's default statement executer.
   * @throws PersistenceException 
   */
  public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountID, int type) throws PersistenceException
  {
 		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 		SelectGUIDForAccountAndType q = new SelectGUIDForAccountAndType(tsAccountID,type);
  	try {
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
  	} finally {
    	StatementExecuter.resetThreadDefaultStatementExecuter();
  	}
		return q.getResults();
  }
  
  public SelectGUIDForAccountAndType(long tsAccountID, int type)
  {
    super() ;

    m_tsAccountID=tsAccountID;

    m_type=type;

  }
  
  /**
   * Fill prepared statement from input vars
   */
  protected void setParameters(PreparedStatement statement) throws SQLException 
  {
    // Parameter indexes follow the placeholder order in s_SQL: account id first, then type.
    statement.setLong(1,m_tsAccountID);
    statement.setInt( 2,m_type);
  }
  
  /**
   * Returns the next row of the results on each call, or null when
   * there are no more rows.
   */
  public ResultRow nextRow() 
  {
    // The iterator is created on first call only, so repeated calls walk the one result list; rows
    // fetched by a later execute on the same instance are not seen through it.
    if (s_it==null) s_it = getResults().iterator();
    
    if (!s_it.hasNext()) return null;
    
    return (ResultRow)s_it.next();
  }
  

}
