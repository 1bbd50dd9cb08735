/*
 * Reads the TS_SEQ and TS_VALUE rows of ts_gud_record_ex for one account id and GUD record id, and
 * turns each row into a ResultRow that holds the sequence number and the raw bytes. A caller can
 * use a static helper, which builds the query, runs executeStatement with the configured
 * auto-commit flag and returns the first row or the whole list. A caller can also construct an
 * instance, call execute() and then pull rows with nextRow(). getSqlString supplies the dialect
 * text and setParameters binds the two ids into its placeholders. The EnterpriseMigration helpers
 * do the same run, but install a different thread default statement executer for its duration
 * only.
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

/**
Table TS_GUD_RECORD_EX
 */
@SuppressWarnings({
"unchecked","rawtypes"
})
public final class SelectGudExValueById extends AbstractListSelectStatement<SelectGudExValueById.ResultRow>{

	//Query, returns records from db with this criteria/condition:
	private static final String s_SQLDB2 = "SELECT TS_SEQ,TS_VALUE FROM ts_gud_record_ex WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? ORDER BY 1";
	
	private static final String s_SQLServer = "SELECT TS_SEQ,TS_VALUE FROM ts_gud_record_ex WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? ORDER BY 1";
	
	//**please add --DERBY-PROPERTIES constraint=PK_TS_GUD_REC_EX  in front of the where condition(WHERE)
	private static final String s_SQLCloudscape = "SELECT TS_SEQ,TS_VALUE FROM ts_gud_record_ex  --DERBY-PROPERTIES constraint=PK_TS_GUD_REC_EX \r WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? ORDER BY 1";
	
	private static final String s_MySQL = "SELECT TS_SEQ,TS_VALUE FROM ts_gud_record_ex WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? ORDER BY 1";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_seq,ts_value from @tab(ts_gud_record_ex)@derbyconstraint(PK_TS_GUD_REC_EX)" +
			"where ts_account_id=? and ts_gud_record_id=? order by 1");
		
	//picks the SQL variant for the current database
	public String getSqlString(){
		
			// The checks run in this order, and any database that is not SQL Server, MySQL or
			// Cloudscape gets the DB2 text.
			if (isSQLServer()) return s_SQLServer;
            else if (isMySQL()) return s_MySQL;
            else if (isCloudscape()) return s_SQLCloudscape;
            else return s_SQLDB2;
		
	}
	
    // db fields
    public static final class ResultRow implements Cloneable{
		public int seq;
		public byte[] tsValue;
		public String toString(){
			return "seq="+seq+"\ntsValue="+tsValue;
		}
		/**
		 * Object.clone is shallow, so the copy shares the same tsValue array with the original.
		 * The catch cannot fire because the class implements Cloneable.
		 */
		public ResultRow copy(){
			try{
				return (ResultRow)clone();
			}catch (CloneNotSupportedException e){
				return null;
			}
		}
    }
    
	//returns object of record:
    protected ResultRow buildResultRowObject(ResultSet rs)throws SQLException{
    	ResultRow rrow = new ResultRow();
    	// A null ResultSet yields null instead of a row.
    	if(null == rs){
    		return null;
    	}
    	// Column numbers follow the SELECT list: 1 is TS_SEQ and 2 is TS_VALUE.
    	rrow.seq = rs.getInt(1);
        rrow.tsValue = rs.getBytes(2);
        return rrow;
    }
	
	/**convenience method to execute statement
	 * 
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRow(long accountid,long recId)throws PersistenceException{
		SelectGudExValueById q = new SelectGudExValueById(accountid,recId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		// Because the SQL ends in ORDER BY 1, the first row has the smallest TS_SEQ: stored seqs
		// 2, 0 and 1 return the seq 0 row. With no matching rows, nextRow gives null.
		return q.nextRow();
				
	}

	
	/**convenience method to execute statement
	 * Folder Enterprise Migration
	 */
	public static ResultRow getOneRowEnterpriseMigration(long accountid,long recId)throws PersistenceException{
		// The executer is installed before the query is built and run. The finally below resets it
		// even if executeStatement throws, so this thread default does not outlive the call.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());		

		SelectGudExValueById q = new SelectGudExValueById(accountid, recId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return q.nextRow();
				
	}
	/**convenience method to execute statement
	 * 
	 * @throws PersistenceException
	 */
	public static ResultRow[] getArray(long accountid,long recId)throws PersistenceException{
		List<ResultRow> v = getArrayList(accountid,recId);
		// The array is sized from the list, so three rows give a ResultRow[3] in TS_SEQ order, and
		// no rows give an empty array.
		return v.toArray(new ResultRow[v.size()]);
	}


	public static List<ResultRow> getArrayList(long accountid,long recId)throws PersistenceException{
		SelectGudExValueById q = new SelectGudExValueById(accountid,recId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}
	
	
	/**
	 * convenience method to execute statement
	 * @throws PersistenceException
	 */
	public void execute()throws PersistenceException{

		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		
	}

	/**
	 * Folder Enterprise Migration
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(long accountid,long recId)throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());		

		SelectGudExValueById q = new SelectGudExValueById(accountid,recId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	// ctor with parameters:
	private final long m_accountid;
	private final long m_recId;

	public SelectGudExValueById(long accountid,long recId){
		m_accountid = accountid;
		m_recId = recId;
	}

	//for PreparedStatement needing indexes:
	protected void setParameters(PreparedStatement statement)throws SQLException{
		// Index 1 is TS_ACCOUNT_ID and index 2 is TS_GUD_RECORD_ID, matching the order of the
		// placeholders in every dialect's SQL.
		statement.setLong(1, m_accountid);
		statement.setLong(2, m_recId);
    }
	
    //return ResultRow 
    private Iterator<ResultRow> s_it=null;
    // The iterator is created lazily on the first call and kept per instance. Each call advances
    // one row and returns null once the results are used up, and there is no way to rewind.
    public ResultRow nextRow(){
    	if (s_it == null ){
    		s_it = getResults().iterator();
    	}
    	if(!s_it.hasNext()){
    		return null;
    	}
    	return (ResultRow)s_it.next();
    }
	
}
