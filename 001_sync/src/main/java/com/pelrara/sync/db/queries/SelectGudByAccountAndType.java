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
 * Reads live rows from ts_gud_timestamp for an account and type field; rows with TS_LOGICAL_DEL
 * other than 0 are excluded.
 */
public final class SelectGudByAccountAndType extends AbstractListSelectStatement<SelectGudByAccountAndType.ResultRow>
{
  
  /* SQL fragments defining the statement sql.... */ 
  
  
  private static final String s_SQLDB2 = 
	   "SELECT TS_GUD_RECORD_ID,TS_SHORT_VALUE,TS_FOLDER_FIELD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_LOGICAL_DEL=0" ;

  private static final String s_SQLServer = 
	   "SELECT TS_GUD_RECORD_ID,TS_SHORT_VALUE,TS_FOLDER_FIELD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_LOGICAL_DEL=0" ;
  
  /**
   * The Derby variant carries a properties comment naming the PK_TS_GUD_TSTAMP constraint; the
   * comment runs to the end of the line, so the \r before WHERE is needed or the rest of the query
   * would be commented out.
   */
  private static final String s_SQLCloudscape = 
	   "SELECT TS_GUD_RECORD_ID,TS_SHORT_VALUE,TS_FOLDER_FIELD_ID FROM ts_gud_timestamp  --DERBY-PROPERTIES constraint=PK_TS_GUD_TSTAMP \r WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_LOGICAL_DEL=0" ;
  
  private static final String s_MySQL = 
	   "SELECT TS_GUD_RECORD_ID,TS_SHORT_VALUE,TS_FOLDER_FIELD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_LOGICAL_DEL=0" ;
  
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(  "select ts_gud_record_id,ts_short_value,ts_folder_field_id from @tab(ts_gud_timestamp)"+
  	   "@derbyconstraint(PK_TS_GUD_TSTAMP)"+
       "where ts_account_id=? and ts_type_field_id=? and ts_logical_del=0") ;


  /* (non-Javadoc)
 * @see com.pelrara.sync.db.AbstractSqlStatement#getSqlString()
 */
  public String getSqlString() {
		// SQL Server is tested first, then MySQL, then Cloudscape; any other database falls
		// through to the DB2 text.
		if(isSQLServer()){
			return s_SQLServer ;				
		}else if(isMySQL()){
			return s_MySQL ;				
		}
		else if(isCloudscape()){
			return s_SQLCloudscape;				
		}
		else{
			return s_SQLDB2 ;	  
		}
  }
  
  /** Hold an iterator for the nextRow() method */
  private Iterator<ResultRow> s_it = null;
  
  /**  Statement input variables */
  
  private final long m_ACCOUNTID;

  
  private final long m_typeId;

  
  public static final class ResultRow implements Cloneable
  {
   
    
    public long folderId;    
        
    public long tsGudRecordID;    
        
    public byte[] shortValue;
    
	  public String toString() {
      return "tsGudRecordID="+tsGudRecordID+ "\n"
      		 +"shortValue="+shortValue+ "\n"
      		+"folderId="+folderId;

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
    if (null == rs) return null;

    // Indexes follow the select order record id, short value, folder id, which differs from the
    // field order in ResultRow.
    rrow.tsGudRecordID=rs.getLong(1);
    // TS_SHORT_VALUE is read as raw bytes; toString prints the array reference, not its content.
    rrow.shortValue=rs.getBytes(2);
    rrow.folderId=rs.getLong(3);
    
		return rrow ;
	}
  
  
  /**
   * Returns the first result row, or null if there is none.
   */
  public static ResultRow getOneRow(long ACCOUNTID, long typeId) throws PersistenceException
  {
		SelectGudByAccountAndType q = new SelectGudByAccountAndType(ACCOUNTID,typeId);
		// This query passes false as the second executeStatement argument, unlike the guidmap
		// queries, which pass true.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.nextRow();
  }

  /**
   * Returns the first result row, or null if there is none.
   * The statement runs with an EnterpriseMigrationStatementExecutor as the
   * thread's default statement executer.
   */
  public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long typeId) throws PersistenceException
  {
  	// The executer is set before the statement is created and always cleared in finally so it
  	// cannot stay attached to the thread.
  	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
  	SelectGudByAccountAndType q = new SelectGudByAccountAndType(ACCOUNTID,typeId);
  	try {
  		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
  	} finally {
    	StatementExecuter.resetThreadDefaultStatementExecuter();
  	}
  	return q.nextRow();
  }
  
  /**
   * Convenience function to return all the rows as an array
   * @throws PersistenceException 
   */
  public static ResultRow[] getArray(long ACCOUNTID, long typeId) throws PersistenceException
  {
		// delegate to the List version
		List<ResultRow> v = getArrayList(ACCOUNTID,typeId);
		// An empty result becomes a zero-length array.
		return v.toArray(new ResultRow[v.size()]);
  }
  
  /**
   * Convenience function to return a List of all the rows.
   * @throws PersistenceException 
   */
  public static List<ResultRow> getArrayList(long ACCOUNTID, long typeId) throws PersistenceException
  {
 		SelectGudByAccountAndType q = new SelectGudByAccountAndType(ACCOUNTID,typeId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
  }
  public void execute() throws PersistenceException {
 		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);   
  }
  /**
   * Convenience function to return a List of all the rows.
   * The statement runs with an EnterpriseMigrationStatementExecutor as the
   * thread's default statement executer.
   * @throws PersistenceException 
   */
  public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long typeId) throws PersistenceException
  {
 		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 		SelectGudByAccountAndType q = new SelectGudByAccountAndType(ACCOUNTID,typeId);
  	try {
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
  	} finally {
    	StatementExecuter.resetThreadDefaultStatementExecuter();
  	}
		return q.getResults();
  }
  
  public SelectGudByAccountAndType(long ACCOUNTID, long typeId)
  {
    super() ;

    m_ACCOUNTID=ACCOUNTID;

    m_typeId=typeId;

  }
  
  /**
   * Fill prepared statement from input vars
   */
  protected void setParameters(PreparedStatement statement) throws SQLException 
  {
    // Both placeholders are bound as longs: account id, then type field id.
    statement.setLong(1,m_ACCOUNTID);
    statement.setLong( 2,m_typeId);
  }
  
  /**
   * Returns the next row of the results on each call, or null when
   * there are no more rows.
   */
  public ResultRow nextRow() 
  {
    // Created once per instance, so rows are handed out in order across calls and null follows the
    // last one.
    if (s_it==null) s_it = getResults().iterator();
    
    if (!s_it.hasNext()) return null;
    
    return (ResultRow)s_it.next();
  }
  

}
