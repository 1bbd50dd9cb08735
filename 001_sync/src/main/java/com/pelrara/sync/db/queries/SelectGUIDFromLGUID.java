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
 * Returns only BACKEND_GUID for an exact account, CAF_GUID and type match in guidmap.
 */
public final class SelectGUIDFromLGUID extends AbstractListSelectStatement<SelectGUIDFromLGUID.ResultRow>
{
  
  /* SQL fragments defining the statement sql.... */ 
  
  
  private static final String s_SQL = 
	   "SELECT BACKEND_GUID FROM guidmap WHERE TS_ACCOUNT_ID=? AND CAF_GUID=? AND TYPE=?" ;

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(  "SELECT BACKEND_GUID FROM @tab(guidmap)"+
  	   "where TS_ACCOUNT_ID=? and CAF_GUID=? and TYPE=?") ;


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

  
  private final long m_lguid;

  
  private final int m_type;

  
  public static final class ResultRow implements Cloneable
  {
   
    
    public String guid;    
    
	  public String toString() {
      return "guid="+guid;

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
    // Null result set yields a null row, not a row with a null guid.
    if (null == rs) return null;

    rrow.guid=rs.getString(1);
    
		return rrow ;
	}
  
  
  /**
   * Returns the first result row, or null if there is none.
   */
  public static ResultRow getOneRow(long tsAccountID, long lguid, int type) throws PersistenceException
  {
		SelectGUIDFromLGUID q = new SelectGUIDFromLGUID(tsAccountID,lguid,type);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.nextRow();
  }

  /**
   * Returns the first result row, or null if there is none.
   * The statement runs with an EnterpriseMigrationStatementExecutor as the
   * thread's default statement executer.
   */
  public static ResultRow getOneRowEnterpriseMigration(long tsAccountID, long lguid, int type) throws PersistenceException
  {
  	// Installed before construction and always reset in finally, even when executeStatement
  	// throws.
  	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
  	SelectGUIDFromLGUID q = new SelectGUIDFromLGUID(tsAccountID,lguid,type);
  	try {
  		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
  	} finally {
    	StatementExecuter.resetThreadDefaultStatementExecuter();
  	}
  	// Reading rows after the reset relies on the results already being held by the statement
  	// object.
  	return q.nextRow();
  }
  
  /**
   * Convenience function to return all the rows as an array
   * @throws PersistenceException 
   */
  public static ResultRow[] getArray(long tsAccountID, long lguid, int type) throws PersistenceException
  {
		// delegate to the List version
		List<ResultRow> v = getArrayList(tsAccountID,lguid,type);
		// Zero rows produce an empty array.
		return v.toArray(new ResultRow[v.size()]);
  }
  
  /**
   * Convenience function to return a List of all the rows.
   * @throws PersistenceException 
   */
  public static List<ResultRow> getArrayList(long tsAccountID, long lguid, int type) throws PersistenceException
  {
 		SelectGUIDFromLGUID q = new SelectGUIDFromLGUID(tsAccountID,lguid,type);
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
  public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountID, long lguid, int type) throws PersistenceException
  {
 		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 		SelectGUIDFromLGUID q = new SelectGUIDFromLGUID(tsAccountID,lguid,type);
  	try {
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
  	} finally {
    	StatementExecuter.resetThreadDefaultStatementExecuter();
  	}
		return q.getResults();
  }
  
  public SelectGUIDFromLGUID(long tsAccountID, long lguid, int type)
  {
    super() ;

    m_tsAccountID=tsAccountID;

    m_lguid=lguid;

    m_type=type;

  }
  
  /**
   * Fill prepared statement from input vars
   */
  protected void setParameters(PreparedStatement statement) throws SQLException 
  {
    // Binding order must match the three placeholders: account id, CAF_GUID as a long, then type
    // as an int.
    statement.setLong(1,m_tsAccountID);
    statement.setLong( 2,m_lguid);
    statement.setInt( 3,m_type);
  }
  
  /**
   * Returns the next row of the results on each call, or null when
   * there are no more rows.
   */
  public ResultRow nextRow() 
  {
    // The iterator is made once; later calls continue from where the previous one stopped.
    if (s_it==null) s_it = getResults().iterator();
    
    if (!s_it.hasNext()) return null;
    
    return (ResultRow)s_it.next();
  }
  

}
