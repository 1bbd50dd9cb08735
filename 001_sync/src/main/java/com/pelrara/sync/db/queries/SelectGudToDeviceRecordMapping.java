/*
 * Looks up the ts_record_mapping rows that tie one record, given by account id and GUD record id,
 * to one device id. Each match becomes a ResultRow with the device-side record id,
 * TS_TIME_SYNC_IN_DEVICE and TS_FOLDER_GUD_RECORD_ID. Static helpers build the query with the
 * three ids, run executeStatement with the configured auto-commit flag, and return either the
 * first row or every row. An instance can instead be run through execute() and read with
 * nextRow(). getSqlString chooses the dialect text, and setParameters must bind the ids in the
 * same order as the placeholders. The EnterpriseMigration variants swap the thread default
 * statement executer in for one run and always restore it.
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

//************************************
//Table TS_RECORD_MAPPING
//*************************************
@SuppressWarnings({
"unchecked","rawtypes"
})
public final class SelectGudToDeviceRecordMapping extends AbstractListSelectStatement<SelectGudToDeviceRecordMapping.ResultRow>{

	
	//Query, returns records from db with this criteria/condition:
	private static final String s_SQLDB2 = "SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_FOLDER_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

	private static final String s_SQLServer = "SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_FOLDER_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	
	//**please add --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP in front of the where condition(WHERE)
	private static final String s_SQLCloudscape =
		"SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_FOLDER_GUD_RECORD_ID FROM ts_record_mapping  --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r" +
		" WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	private static final String s_MySQL = "SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_FOLDER_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_device_record_id,ts_time_sync_in_device,ts_folder_gud_record_id from @tab(ts_record_mapping)@derbyconstraint(PK_TS_RECORD_MAP)" +
				"where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");
    
	//picks the SQL variant for the current database
	public String getSqlString(){
		
			// The checks run in this order; any database other than SQL Server, MySQL or
			// Cloudscape falls through to the DB2 text.
			if (isSQLServer()) return s_SQLServer;
            else if (isMySQL()) return s_MySQL;
            else if (isCloudscape()) return s_SQLCloudscape;
            else return s_SQLDB2;
		
	}
	
    // db fields
    public static final class ResultRow implements Cloneable{
		/**
		 * This is the only text column. It is read with getString, so an SQL NULL stays null here,
		 * unlike the two long fields.
		 */
		public String deviceRecId;
		public long time_sync_in_device;
		public long tsFolderGudRecordId;
		
		public String toString(){
			return "deviceRecId="+deviceRecId+"\n"+
		       "time_sync_in_device="+time_sync_in_device+"\n"+
			   "tsFolderGudRecordId="+tsFolderGudRecordId;
		}
		/**
		 * The clone is shallow, but every field is a String or a primitive long, so changing one
		 * copy's fields leaves the other untouched. The catch cannot fire because the class
		 * implements Cloneable.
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
        rrow.deviceRecId = rs.getString(1);
        
        // getLong returns 0 for SQL NULL, so a missing sync time or folder id shows up as 0 and
        // cannot be told apart from a stored 0.
        rrow.time_sync_in_device = rs.getLong(2);
        
        rrow.tsFolderGudRecordId = rs.getLong(3);

        return rrow;
    }
	
	/**convenience method to execute statement
	 * 
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRow(long ACCOUNTID,long gudRecId,long devId)throws PersistenceException{
		SelectGudToDeviceRecordMapping q = new SelectGudToDeviceRecordMapping(ACCOUNTID,gudRecId,devId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		// The SQL has no ORDER BY, so when several rows match, the database decides which one
		// comes first. When none match, the result is null.
		return q.nextRow();
	}
			
	/**
	 * Folder Enterprise Migration
	 */
	public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID,long gudRecId,long devId)throws PersistenceException{
		// The executer is set before the query is built and run. The finally resets it whether or
		// not executeStatement throws, so later work on this thread does not keep it.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());		

		SelectGudToDeviceRecordMapping q = new SelectGudToDeviceRecordMapping(ACCOUNTID,gudRecId,devId);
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
	public static ResultRow[] getArray(long ACCOUNTID,long gudRecId,long devId)throws PersistenceException{
		List<ResultRow> v = getArrayList(ACCOUNTID,gudRecId,devId);
		// The array is sized from the list, so two mappings give a ResultRow[2], and no mappings
		// give an empty array.
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(long ACCOUNTID,long gudRecId,long devId)throws PersistenceException{

		SelectGudToDeviceRecordMapping q = new SelectGudToDeviceRecordMapping(ACCOUNTID,gudRecId,devId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}
	
	/**
	 * convenience method to execute statement
	 * @throws PersistenceException
	 */
	public void execute()throws PersistenceException{

		// The caller then reads rows through nextRow or getResults on this same instance.
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		
	}
	
	/**
	 * Folder Enterprise Migration
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID,long gudRecId,long devId)throws PersistenceException{

		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());		
		
		SelectGudToDeviceRecordMapping q = new SelectGudToDeviceRecordMapping(ACCOUNTID,gudRecId,devId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return q.getResults();
	}
	
	// ctor with parameters:
	private final long m_ACCOUNTID;
	private final long m_gudRecId;
	private final long m_devId;
	
	public SelectGudToDeviceRecordMapping(long ACCOUNTID,long gudRecId,long devId){
		m_ACCOUNTID = ACCOUNTID;
		m_gudRecId = gudRecId;
		m_devId = devId;
	}
	
	//for PreparedStatement needing indexes:
	protected void setParameters(PreparedStatement statement)throws SQLException{
		                          
		// The binding order is account, GUD record, device, matching the placeholders. All three
		// are longs, so swapping two would not fail and would silently query the wrong ids.
		statement.setLong(1, m_ACCOUNTID);
		statement.setLong(2, m_gudRecId);
		statement.setLong(3, m_devId);
	}
	
    //return ResultRow 
    private Iterator<ResultRow> s_it=null;
    // The iterator is built on the first call and stays with this instance. Each call returns the
    // next row, or null once the rows are used up, and it cannot be rewound.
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
