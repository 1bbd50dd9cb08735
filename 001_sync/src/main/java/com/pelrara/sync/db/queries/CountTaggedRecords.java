/*
 * Counts the ts_record_mapping rows that match one account id, one device id and one slow-sync tag
 * value, and returns the total as a long. The three values are fixed at construction and bound
 * into the prepared statement by setParameters in placeholder order, while getSqlString supplies a
 * dialect-specific text. Static helpers construct an instance from their arguments, execute it
 * with the configured auto-commit flag and no distributed transaction, then read one row with
 * nextRow or the whole list with getResults. The enterprise-migration variants wrap execution in a
 * temporary thread-default EnterpriseMigrationStatementExecutor.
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

public final class CountTaggedRecords extends AbstractListSelectStatement<CountTaggedRecords.ResultRow> {
    private static final String s_SQLDB2 = "SELECT COUNT(*)FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TAGGED_FOR_SLOW_SYNC=? WITH UR ";
    private static final String s_SQLServer = "SELECT COUNT(*)FROM ts_record_mapping WITH (NOLOCK) WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TAGGED_FOR_SLOW_SYNC=? ";
    /**
     * The Derby form embeds optimizer-override comments that fix the join order and force index
     * IDX_TS_RECORD_MAP_5. Each --DERBY-PROPERTIES comment runs to the end of its line, so the \r
     * characters end it before the rest of the query.
     */
    private static final String s_SQLCloudscape = "SELECT COUNT(*)FROM  --DERBY-PROPERTIES joinOrder=FIXED \r ts_record_mapping  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_5 \r WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TAGGED_FOR_SLOW_SYNC=? WITH UR ";
    private static final String s_MySQL = "SELECT COUNT(*)FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TAGGED_FOR_SLOW_SYNC=? ";

    static private final String tableName =
	SqlCalendarUtils.getTableNameFromSQL("select count(*)from @derbyfixed()@tab(ts_record_mapping)@derbyindex(IDX_TS_RECORD_MAP_5)@sql(WITH)@sql((NOLOCK))where ts_account_id=? and ts_device_id=? and ts_tagged_for_slow_sync=? @notsql(WITH UR)");

    /**
     * Branch order decides the dialect: SQL Server, then MySQL, then Cloudscape, with the DB2 text
     * as the fallback for anything else.
     */
    public String getSqlString() {
       if(isSQLServer()) return s_SQLServer;
       else if(isMySQL()) return s_MySQL;
       else return (isCloudscape()?s_SQLCloudscape:s_SQLDB2);
    }

    public static final class ResultRow implements Cloneable {
	public long count;
	public String toString() {
	    return
	    "count=" + count;
	}
	public ResultRow copy() {
	    try {
		return (ResultRow)this.clone();
	    } catch( CloneNotSupportedException e) {
		return null;
	    }
	}
    }

    protected ResultRow buildResultRowObject( ResultSet rs)
	throws SQLException{
	ResultRow rrow = new ResultRow();
	if( null == rs)
	    return null;
	rrow.count = rs.getLong( 1);
	return rrow;
    }

    static public ResultRow getOneRow(long accountId,long deviceID,int tsTaggedForSS)
	throws PersistenceException {
	// For example getOneRow(42, 7, 1) binds 42, 7 and 1 to the three placeholders and counts the
	// rows of account 42 and device 7 whose tag equals 1.
	CountTaggedRecords q = new CountTaggedRecords(accountId,deviceID,tsTaggedForSS);
	q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
				false /* no associated distributed transaction */);
	return q.nextRow();
    }

    /**
     * Only for use in enterprise-migration.
     *
     * Runs the query with an EnterpriseMigrationStatementExecutor as the
     * thread's default statement executer, and resets it afterwards.
     */
    static public ResultRow getOneRowEnterpriseMigration(long accountId,long deviceID,int tsTaggedForSS)
	throws PersistenceException {
	StatementExecuter.setThreadDefaultStatementExecuter(
	      new EnterpriseMigrationStatementExecutor());
	CountTaggedRecords q = new CountTaggedRecords(accountId,deviceID,tsTaggedForSS);
	try {
	    q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
				false /* no associated distributed transaction */);
	} finally {
	    StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	return q.nextRow();
    }

    static public ResultRow[] getArray(long accountId,long deviceID,int tsTaggedForSS)
	throws PersistenceException {
	// Delegates to getArrayList and copies the rows into an exactly sized array; an empty result
	// gives a zero-length array.
	List<ResultRow> v = getArrayList(accountId,deviceID,tsTaggedForSS);
	return v.toArray( new ResultRow[v.size()]);
    }

    static public List<ResultRow> getArrayList(long accountId,long deviceID,int tsTaggedForSS)
	throws PersistenceException {
	CountTaggedRecords q = new CountTaggedRecords(accountId,deviceID,tsTaggedForSS);
	q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
				false /* no associated distributed transaction */);
	return q.getResults();
    }

    public void execute()
    	throws PersistenceException {
    	executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
    				false /* no associated distributed transaction */);
    }

    /**
     * Only for use in enterprise-migration.
     *
     * Runs the query with an EnterpriseMigrationStatementExecutor as the
     * thread's default statement executer, and resets it afterwards.
     */
    static public List<ResultRow> getArrayListEnterpriseMigration(long accountId,long deviceID,int tsTaggedForSS)
    	throws PersistenceException {
    	StatementExecuter.setThreadDefaultStatementExecuter(
    	      new EnterpriseMigrationStatementExecutor());
    	CountTaggedRecords q = new CountTaggedRecords(accountId,deviceID,tsTaggedForSS);
    	try {
    		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
    				false /* no associated distributed transaction */);
    	} finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	return q.getResults();
    }

    /**
     * Final and set only by the constructor, so an instance always queries the same account,
     * device and tag; other values need a new instance.
     */
    private final long  m_accountId;
    private final long  m_deviceID;
    private final int  m_tsTaggedForSS;
    public CountTaggedRecords( long accountId,long deviceID,int tsTaggedForSS) {
	m_accountId = accountId;
	m_deviceID = deviceID;
	m_tsTaggedForSS = tsTaggedForSS;
    }
    /**
     * Indexes 1 to 3 must follow the placeholder order shared by all four SQL texts: account id,
     * device id, then tag. The tag is bound with setInt to match its int field.
     */
    protected void setParameters( PreparedStatement statement)
	throws SQLException {
	statement.setLong( 1, m_accountId);
	statement.setLong( 2, m_deviceID);
	statement.setInt( 3, m_tsTaggedForSS);
    }
    private Iterator<ResultRow> s_it = null;;
    /**
     * Turns getResults into an iterator on the first call; later calls advance it, returning null
     * once all rows are read.
     */
    public ResultRow nextRow() {
	if( s_it == null)
	    s_it = getResults().iterator();
	if( !s_it.hasNext())
	    return null;
	return s_it.next();
    }
}
