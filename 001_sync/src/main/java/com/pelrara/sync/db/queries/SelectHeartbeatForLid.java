/*
 * Reads the ts_global rows whose LID equals a given value and maps the fifteen selected columns of
 * each into a ResultRow of host, port, heartbeat, version and count fields. One SQL text serves
 * every database. The two timestamp columns are read with a calendar that SqlCalendarUtils
 * supplies for the table name derived when the class loads. Static helpers build the query, run
 * executeStatement with the configured auto-commit flag, and return the first row or the whole
 * list. Alternatively, an instance is run with execute() and read through nextRow(). The
 * EnterpriseMigration variants install a thread default statement executer around the run and
 * reset it in a finally block.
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
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
To select, check, build db entry for TS_GLOBAL table
 */
@SuppressWarnings({
"unchecked","rawtypes"
})
public final class SelectHeartbeatForLid extends AbstractListSelectStatement<SelectHeartbeatForLid.ResultRow>{

	//Query, returns records from db with this criteria/condition:
	private static final String s_SQL = "SELECT DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,HEART_BEAT,START_UP_TIME,DBVERSION,AI,NUM_USERS,NUM_DEVICES,STATUS,BUILD_LEVEL,SITE FROM ts_global WHERE LID=?";
	
	// This is computed once when the class loads, from the template SQL, and is used only to fetch
	// the calendar for the timestamp columns.
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,HEART_BEAT,START_UP_TIME," +
			"DBVERSION,AI,NUM_USERS,NUM_DEVICES,STATUS,BUILD_LEVEL,SITE from @tab(TS_GLOBAL)where LID=?");
	
	// Unlike the dialect-switching queries, this returns the same text whatever the database.
	public String getSqlString(){
		return s_SQL;
	}
	
    // db fields
    public static final class ResultRow implements Cloneable{
		public String name;
		public String hostname;
		public String ip;
		public int port;
		public int servletPort;
		public long lid;
		/**
		 * heartBeat and startUp come from getTimestamp, so an SQL NULL leaves them null rather
		 * than a default value.
		 */
		public Timestamp heartBeat;
		public Timestamp startUp;
		public long version;
		public int ai;
		public long numberUsers;
		public long numberDevices;
		public long status;
		public String buildLevel;
		public int site;
		public String toString(){
			return 
			"name="+name+"\n"+
			"hostname="+hostname+"\n"+
			"ip="+ip+"\n"+
			"port="+port+"\n"+
			"servletPort="+servletPort+"\n"+
			"lid="+lid+"\n"+
			"heartBeat="+heartBeat+"\n"+
			"startUp="+startUp+"\n"+
			"version="+version+"\n"+
			"ai="+ai+"\n"+
			"numberUsers="+numberUsers+"\n"+
			"numberDevices="+numberDevices+"\n"+
			"status="+status+"\n"+
			"buildLevel="+buildLevel+"\n"+
			"site="+site;
			
		}
		/**
		 * The clone is shallow, so the copy shares the heartBeat and startUp Timestamp objects
		 * with the original. Timestamp is mutable, so changing one changes both. The catch cannot
		 * fire because the class implements Cloneable.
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
        rrow.name = rs.getString(1);
        rrow.hostname = rs.getString(2);
        rrow.ip = rs.getString(3);
        // getInt and getLong return 0 for SQL NULL, so an unset port or count reads as 0.
        rrow.port = rs.getInt(4);
        rrow.servletPort = rs.getInt(5);
        rrow.lid = rs.getLong(6);
        // The calendar gives the driver the time zone to apply when it builds the Timestamp. It is
        // fetched separately for each of the two columns on every row.
        rrow.heartBeat = rs.getTimestamp(7,SqlCalendarUtils.getCalendarInstanceForTable(tableName));
        rrow.startUp = rs.getTimestamp(8,SqlCalendarUtils.getCalendarInstanceForTable(tableName));
        rrow.version = rs.getLong(9);
        rrow.ai = rs.getInt(10);
        rrow.numberUsers = rs.getLong(11);
        rrow.numberDevices = rs.getLong(12);
        rrow.status = rs.getLong(13);
        rrow.buildLevel = rs.getString(14);
        rrow.site = rs.getInt(15);
        
        
        return rrow;
    }
	
	/**convenience method to execute statement
	 * 
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRow(long lid)throws PersistenceException{
		SelectHeartbeatForLid q = new SelectHeartbeatForLid(lid);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		// The SQL has no ORDER BY, so if several ts_global rows share this LID, the database
		// decides which comes first. No match gives null.
		return q.nextRow();
				
	}

	
	/**convenience method to execute statement
	 * Folder Enterprise Migration
	 */
	public static ResultRow getOneRowEnterpriseMigration(long lid)throws PersistenceException{
		// The executer is set before the query is built and run. The finally resets it even on
		// failure, so it does not stay on this thread after the call.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());		

		SelectHeartbeatForLid q = new SelectHeartbeatForLid(lid);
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
	public static ResultRow[] getArray(long lid)throws PersistenceException{
		List<ResultRow> v = getArrayList(lid);
		// The array is sized from the list, so one matching LID row gives a ResultRow[1], and none
		// gives an empty array.
		return v.toArray(new ResultRow[v.size()]);
	}


	public static List<ResultRow> getArrayList(long lid)throws PersistenceException{
		SelectHeartbeatForLid q = new SelectHeartbeatForLid(lid);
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
	public static List<ResultRow> getArrayListEnterpriseMigration(long lid)throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());		

		SelectHeartbeatForLid q = new SelectHeartbeatForLid(lid);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	// ctor with parameters:
	private final long m_lid;

	public SelectHeartbeatForLid(long lid){
		m_lid = lid;
	}

	//for PreparedStatement needing indexes:
	protected void setParameters(PreparedStatement statement)throws SQLException{
		 // LID is the only placeholder, so index 1 is the only one bound.
		 statement.setLong(1, m_lid);
    }
	
    //return ResultRow 
    private Iterator<ResultRow> s_it=null;
    // The iterator is created on the first call and kept per instance. Each call moves one row
    // forward and returns null at the end, and it cannot be rewound.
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
