/*
 * Counts the ts_record_mapping rows whose TS_TIME_SYNC_IN_DEVICE is non-zero and returns the total
 * as a long in a ResultRow. getSqlString picks a dialect-specific text of the same query. Each
 * static helper creates a new instance, executes it with the configured auto-commit flag and no
 * distributed transaction, then reads the first row with nextRow or all rows with getResults. The
 * enterprise-migration helpers run the execution with an EnterpriseMigrationStatementExecutor set
 * as the thread default and restore the default in a finally block.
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

public final class CountSyncedTsRecordMapping extends AbstractListSelectStatement<CountSyncedTsRecordMapping.ResultRow> {
    private static final String s_SQLDB2 = "SELECT COUNT(*)FROM ts_record_mapping WHERE TS_TIME_SYNC_IN_DEVICE!=0 WITH UR ";
    /**
     * The SQL Server form uses the WITH (NOLOCK) table hint and the DB2 and Cloudscape forms end
     * with WITH UR; both read without waiting on writers' locks, so the count can include
     * uncommitted changes. The MySQL form has no hint.
     */
    private static final String s_SQLServer = "SELECT COUNT(*)FROM ts_record_mapping WITH (NOLOCK) WHERE TS_TIME_SYNC_IN_DEVICE!=0 ";
    private static final String s_SQLCloudscape = "SELECT COUNT(*)FROM ts_record_mapping WHERE TS_TIME_SYNC_IN_DEVICE!=0 WITH UR ";
    private static final String s_MySQL = "SELECT COUNT(*)FROM ts_record_mapping WHERE TS_TIME_SYNC_IN_DEVICE!=0 ";

    static private final String tableName =
	SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(ts_record_mapping)@sql(WITH)@sql((NOLOCK))where TS_TIME_SYNC_IN_DEVICE!=0 @notsql(WITH UR)");

    /**
     * SQL Server is checked first, then MySQL; anything else gets the Cloudscape text if
     * isCloudscape holds and otherwise the DB2 text, so an unrecognised dialect receives the DB2
     * syntax.
     */
    public String getSqlString() {
       if(isSQLServer()) return s_SQLServer;
       else if(isMySQL()) return s_MySQL;
       else return (isCloudscape()?s_SQLCloudscape:s_SQLDB2);
    }

    public static final class ResultRow implements Cloneable {
	/**
	 * A long, read with getLong, so counts above the int range are kept whole.
	 */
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
	rrow.count  = rs.getLong( 1);
	return rrow;
    }

    static public ResultRow getOneRow()
	throws PersistenceException {
	CountSyncedTsRecordMapping q = new CountSyncedTsRecordMapping();
	q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
				false /* no associated distributed transaction */);
	// A new instance, so nextRow starts at the first row; COUNT(*) with no GROUP BY gives exactly
	// one row, and null comes back only if none was collected.
	return q.nextRow();
    }

    /**
     * Only for use in enterprise-migration.
     *
     * Runs the query with an EnterpriseMigrationStatementExecutor as the
     * thread's default statement executer, and resets it afterwards.
     */
    static public ResultRow getOneRowEnterpriseMigration()
	throws PersistenceException {
	StatementExecuter.setThreadDefaultStatementExecuter(
	      new EnterpriseMigrationStatementExecutor());
	CountSyncedTsRecordMapping q = new CountSyncedTsRecordMapping();
	try {
	    q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
				false /* no associated distributed transaction */);
	} finally {
	    StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	// Read after the executer reset, which the finally block performs even if executeStatement
	// throws.
	return q.nextRow();
    }

    static public ResultRow[] getArray()
	throws PersistenceException {
	List<ResultRow> v = getArrayList();
	// The array is sized exactly to the list, so an empty list yields an empty array.
	return v.toArray( new ResultRow[v.size()]);
    }

    static public List<ResultRow> getArrayList()
	throws PersistenceException {
	CountSyncedTsRecordMapping q = new CountSyncedTsRecordMapping();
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
    static public List<ResultRow> getArrayListEnterpriseMigration()
    	throws PersistenceException {
    	StatementExecuter.setThreadDefaultStatementExecuter(
    	      new EnterpriseMigrationStatementExecutor());
    	CountSyncedTsRecordMapping q = new CountSyncedTsRecordMapping();
    	try {
    		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
    				false /* no associated distributed transaction */);
    	} finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	return q.getResults();
    }

    // no parameters in this case
    protected void setParameters( PreparedStatement statement)
	throws SQLException {
    }
    private Iterator<ResultRow> s_it = null;;
    /**
     * Wraps getResults in an iterator on the first call; later calls advance it and return null
     * once every row has been returned.
     */
    public ResultRow nextRow() {
	if( s_it == null)
	    s_it = getResults().iterator();
	if( !s_it.hasNext())
	    return null;
	return s_it.next();
    }
}
