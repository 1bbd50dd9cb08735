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
 * Looks up the guidmap row for an account and a CAF_GUID; each row carries the backend GUID
 * together with type, folder and count.
 */
public final class SelectGUIDFromAccountIdLGUID extends AbstractListSelectStatement<SelectGUIDFromAccountIdLGUID.ResultRow>
{
  
  /* SQL fragments defining the statement sql.... */ 
  
  
  private static final String s_SQL = 
	   "SELECT BACKEND_GUID,TS_ACCOUNT_ID,TYPE,FOLDER,FCOUNT FROM guidmap WHERE TS_ACCOUNT_ID=? AND CAF_GUID=?" ;

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(  "SELECT BACKEND_GUID,TS_ACCOUNT_ID,TYPE,FOLDER,FCOUNT FROM @tab(guidmap)"+
  	   "where TS_ACCOUNT_ID=? and CAF_GUID=?") ;


  /* (non-Javadoc)
 * @see com.pelrara.sync.db.AbstractSqlStatement#getSqlString()
 */
public String getSqlString() {
    return s_SQL ;
  }
  
  /** Hold an iterator for the nextRow() method */
  private Iterator<ResultRow> s_it = null;
  
  /**  Statement input variables */
  
  private final long m_accountId;

  
  private final long m_lguid;

  
  public static final class ResultRow implements Cloneable
  {
   
    
    public String guid;    
        
    public long tsAccountID;    
        
    public int infoType;    
        
    public String folder;    
        
    public int fcount;
    
	  public String toString() {
      return "guid="+guid+ "\n"
      		 +"tsAccountID="+tsAccountID+ "\n"
      		+"infoType="+infoType+ "\n"
      		+"folder="+folder+ "\n"
      		+"fcount="+fcount;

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
    // A null result set returns null, so callers of the base class must accept null rows.
    if (null == rs) return null;

    // Column indexes follow the select list: BACKEND_GUID, TS_ACCOUNT_ID, TYPE, FOLDER, FCOUNT;
    // reordering the SQL needs the same change here.
    rrow.guid=rs.getString(1);
    rrow.tsAccountID=rs.getLong(2);
    rrow.infoType=rs.getInt(3);
    rrow.folder=rs.getString(4);
    rrow.fcount=rs.getInt(5);
    
		return rrow ;
	}
  
  
  /**
   * Returns the first result row, or null if there is none.
   */
  public static ResultRow getOneRow(long accountId, long lguid) throws PersistenceException
  {
		SelectGUIDFromAccountIdLGUID q = new SelectGUIDFromAccountIdLGUID(accountId,lguid);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.nextRow();
  }

  /**
   * Returns the first result row, or null if there is none.
   * The statement runs with an EnterpriseMigrationStatementExecutor as the
   * thread's default statement executer.
   */
  public static ResultRow getOneRowEnterpriseMigration(long accountId, long lguid) throws PersistenceException
  {
  	// The thread default executer is set before the query object exists and reset in finally, so
  	// an exception cannot leak it to other statements on this thread.
  	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
  	SelectGUIDFromAccountIdLGUID q = new SelectGUIDFromAccountIdLGUID(accountId,lguid);
  	try {
  		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
  	} finally {
    	StatementExecuter.resetThreadDefaultStatementExecuter();
  	}
  	// nextRow runs after the reset and reads only the cached result list.
  	return q.nextRow();
  }
  
  /**
   * Convenience function to return all the rows as an array
   * @throws PersistenceException 
   */
  public static ResultRow[] getArray(long accountId, long lguid) throws PersistenceException
  {
		// delegate to the List version
		List<ResultRow> v = getArrayList(accountId,lguid);
		// An empty result gives a zero-length array rather than null.
		return v.toArray(new ResultRow[v.size()]);
  }
  
  /**
   * Convenience function to return a List of all the rows.
   * @throws PersistenceException 
   */
  public static List<ResultRow> getArrayList(long accountId, long lguid) throws PersistenceException
  {
 		SelectGUIDFromAccountIdLGUID q = new SelectGUIDFromAccountIdLGUID(accountId,lguid);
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
  public static List<ResultRow> getArrayListEnterpriseMigration(long accountId, long lguid) throws PersistenceException
  {
 		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 		SelectGUIDFromAccountIdLGUID q = new SelectGUIDFromAccountIdLGUID(accountId,lguid);
  	try {
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
  	} finally {
    	StatementExecuter.resetThreadDefaultStatementExecuter();
  	}
		return q.getResults();
  }
  
  public SelectGUIDFromAccountIdLGUID(long accountId, long lguid)
  {
    super() ;

    m_accountId=accountId;

    m_lguid=lguid;

  }
  
  /**
   * Fill prepared statement from input vars
   */
  protected void setParameters(PreparedStatement statement) throws SQLException 
  {
    // Placeholder order in s_SQL is TS_ACCOUNT_ID then CAF_GUID, both bound as longs.
    statement.setLong(1,m_accountId);
    statement.setLong( 2,m_lguid);
  }
  
  /**
   * Returns the next row of the results on each call, or null when
   * there are no more rows.
   */
  public ResultRow nextRow() 
  {
    // Lazily created once per instance; every call advances the same iterator until it is
    // exhausted and null is returned.
    if (s_it==null) s_it = getResults().iterator();
    
    if (!s_it.hasNext()) return null;
    
    return (ResultRow)s_it.next();
  }
  

}
