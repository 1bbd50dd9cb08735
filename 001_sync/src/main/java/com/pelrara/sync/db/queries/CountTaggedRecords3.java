/*
 * Counts the ts_record_mapping rows for one account and device whose TS_TAGGED_FOR_SLOW_SYNC
 * equals any of three given values. The constructor stores the five bind values, setParameters
 * binds them, and getSqlString picks the SQL text for the detected database dialect. The static
 * helpers build a fresh instance, run it with the auto-commit setting from Configuration, and read
 * the COUNT(*) row through nextRow or the whole list through getResults. The enterprise-migration
 * variants install a thread-wide statement executor for the run and reset it in a finally block.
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

@SuppressWarnings({"unchecked", "serial"})
public final class CountTaggedRecords3 extends AbstractListSelectStatement<CountTaggedRecords3.ResultRow> {

	// DB2 text: the trailing WITH UR runs the count at uncommitted-read isolation, so it does not
	// wait on locks held by open transactions.
	private static final String s_SQLDB2=
"SELECT COUNT(*)" + 
"FROM ts_record_mapping " + 
"WHERE TS_ACCOUNT_ID=? "+
"AND TS_DEVICE_ID=? "+
"AND(TS_TAGGED_FOR_SLOW_SYNC=? "+
"OR TS_TAGGED_FOR_SLOW_SYNC=? "+
"OR TS_TAGGED_FOR_SLOW_SYNC=?)"+
"WITH UR "; 

	// SQL Server text: the NOLOCK table hint takes the place of the trailing WITH UR used in the
	// DB2 and Derby texts.
	private static final String s_SQLServer=
"SELECT COUNT(*)" + 
"FROM ts_record_mapping WITH (NOLOCK) " + 
"WHERE TS_ACCOUNT_ID=? "+
"AND TS_DEVICE_ID=? "+
"AND(TS_TAGGED_FOR_SLOW_SYNC=? "+
"OR TS_TAGGED_FOR_SLOW_SYNC=? "+
"OR TS_TAGGED_FOR_SLOW_SYNC=?)"; 

	// Derby hints are line comments, so each one is terminated by a carriage return
	private static final String s_SQLCloudscape=
"SELECT COUNT(*)" + 
"FROM  --DERBY-PROPERTIES joinOrder=FIXED \r" +
" ts_record_mapping  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_5 \r " +
"WHERE TS_ACCOUNT_ID=? "+
"AND TS_DEVICE_ID=? "+
"AND(TS_TAGGED_FOR_SLOW_SYNC=? "+
"OR TS_TAGGED_FOR_SLOW_SYNC=? "+
"OR TS_TAGGED_FOR_SLOW_SYNC=?)"+
"WITH UR "; 

	private static final String s_MySQL=
"SELECT COUNT(*)" + 
"FROM ts_record_mapping " + 
"WHERE TS_ACCOUNT_ID=? "+
"AND TS_DEVICE_ID=? "+
"AND(TS_TAGGED_FOR_SLOW_SYNC=? "+
"OR TS_TAGGED_FOR_SLOW_SYNC=? "+
"OR TS_TAGGED_FOR_SLOW_SYNC=?)"; 

	@Override
	public String getSqlString() {
		// SQL Server is tested before MySQL and Derby, and DB2 is the fallback whenever none of
		// the three checks matches.
		if (this.isSQLServer()) return s_SQLServer;
		else if(this.isMySQL()) return s_MySQL;
        else return (this.isCloudscape())?s_SQLCloudscape:s_SQLDB2;
	}

	// Cursor owned by this instance, not shared despite its s_ prefix; nextRow creates it on first
	// use, so successive calls advance through the rows instead of restarting.
	@SuppressWarnings("unchecked")
	private Iterator<ResultRow> s_it = null;
	// Computed once during class initialisation from an annotated template of the query, so an
	// exception from getTableNameFromSQL would fail class loading.
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @derbyfixed()@tab(ts_record_mapping)@derbyindex(IDX_TS_RECORD_MAP_5)@sql(WITH)@sql((NOLOCK))where ts_account_id=? and ts_device_id=? and(ts_tagged_for_slow_sync=? or ts_tagged_for_slow_sync=? or ts_tagged_for_slow_sync=?)@notsql(WITH UR)");
	private final long m_accountId;
	private final long m_deviceID;
	// Three accepted tag values: (1, 2, 3) counts rows tagged 1, 2 or 3, while repeating a value
	// such as (4, 4, 4) counts only rows tagged 4.
	private final int m_tsTaggedForSS1;
	private final int m_tsTaggedForSS2;
	private final int m_tsTaggedForSS3;
public static final class ResultRow implements Cloneable {
	public long count;

	public String toString() {
		return "count=" + count;
	  }
	  
	/**
	 * clone cannot throw here because the class implements Cloneable, and the copy is independent
	 * of the original since its only field is a primitive.
	 */
	public ResultRow copy() {
		try {
			return (ResultRow) clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	  }
}
	
// Reads the count from column 1 with getLong; a null result set yields null rather than a row with
// a zero count.
protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if(null == rs) {
			return null;
		}
		rrow.count = rs.getLong(1);
		return rrow;	    
	  }
// COUNT(*) without GROUP BY yields a single row, so this returns that row, holding 0 when no
// mapping matches.
public static ResultRow getOneRow(long accountId, long deviceID, int tsTaggedForSS1, int tsTaggedForSS2, int tsTaggedForSS3) throws PersistenceException {
		CountTaggedRecords3 q = new CountTaggedRecords3(accountId, deviceID, tsTaggedForSS1, tsTaggedForSS2, tsTaggedForSS3);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();	  
	  }
/**
   * Creates a query to be executed in db that functions as part of an enterprise migration.
   * Call this method instead of getOneRow() for enterprise migration.
   **/
public static ResultRow getOneRowEnterpriseMigration(long accountId, long deviceID, int tsTaggedForSS1, int tsTaggedForSS2, int tsTaggedForSS3) throws PersistenceException {
		// Installed before the try, and the finally below resets it even if executeStatement
		// throws, so it does not stay in place for later statements on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountTaggedRecords3 q = new CountTaggedRecords3(accountId, deviceID, tsTaggedForSS1, tsTaggedForSS2, tsTaggedForSS3);
	try {
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {		
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}		  
		return q.nextRow();
	  }
public static ResultRow[] getArray(long accountId, long deviceID, int tsTaggedForSS1, int tsTaggedForSS2, int tsTaggedForSS3) throws PersistenceException {
		List<ResultRow> v=getArrayList(accountId, deviceID, tsTaggedForSS1, tsTaggedForSS2, tsTaggedForSS3);
		return (ResultRow[])v.toArray(new ResultRow[v.size()]);
	  }
public static List<ResultRow> getArrayList(long accountId, long deviceID, int tsTaggedForSS1, int tsTaggedForSS2, int tsTaggedForSS3) throws PersistenceException {
		CountTaggedRecords3 q = new CountTaggedRecords3(accountId, deviceID, tsTaggedForSS1, tsTaggedForSS2, tsTaggedForSS3);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();	  
	  }
public void execute() throws PersistenceException{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
/**
	 * Creates a query to be executed in db that functions as part of an enterprise migration.
   * Call this method instead of getArrayList() for enterprise migration.
	*/
public static List<ResultRow> getArrayListEnterpriseMigration(long accountId, long deviceID, int tsTaggedForSS1, int tsTaggedForSS2, int tsTaggedForSS3) throws PersistenceException {
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	CountTaggedRecords3 q = new CountTaggedRecords3(accountId, deviceID, tsTaggedForSS1, tsTaggedForSS2, tsTaggedForSS3);
	try {
	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {		
	    StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	return q.getResults();		  
	  }
// Positions follow the placeholder order shared by all four texts: account, device, then the three
// tag values; the dialect hints add no placeholders.
protected void setParameters(PreparedStatement statement) throws SQLException {
	statement.setLong(1, m_accountId);
	statement.setLong(2, m_deviceID);
	statement.setInt(3, m_tsTaggedForSS1);
	statement.setInt(4, m_tsTaggedForSS2);
	statement.setInt(5, m_tsTaggedForSS3);
	  }

	@SuppressWarnings("unchecked")
	public CountTaggedRecords3.ResultRow nextRow() {
		if(s_it == null) {
			s_it=getResults().iterator();
	    }
		// Null once every row has been returned, and on each later call.
		if(!s_it.hasNext()) {
			return null;
	    }
		return (ResultRow) s_it.next();
	}
public CountTaggedRecords3(long accountId, long deviceID, int tsTaggedForSS1, int tsTaggedForSS2, int tsTaggedForSS3) {
		m_accountId = accountId;
		m_deviceID = deviceID;
		m_tsTaggedForSS1 = tsTaggedForSS1;
		m_tsTaggedForSS2 = tsTaggedForSS2;
		m_tsTaggedForSS3 = tsTaggedForSS3;
  }
}
