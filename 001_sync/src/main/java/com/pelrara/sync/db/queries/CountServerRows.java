/*
 * Counts every row of the ts_global_id table with one unparameterised SELECT COUNT(*) and returns
 * the total in a ResultRow. Each static helper builds a new query object, runs executeStatement
 * with the auto-commit flag from Configuration and no distributed transaction, then reads the
 * first row through nextRow or the whole list through getResults. The enterprise-migration
 * variants install an EnterpriseMigrationStatementExecutor as the thread's default executer only
 * while the statement runs. A caller that builds an instance itself calls execute before reading
 * rows.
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

public final class CountServerRows extends AbstractListSelectStatement<CountServerRows.ResultRow> {
    /**
     * The same text serves every database dialect, since no table hint or isolation clause is
     * added.
     */
    private static final String s_SQL = "SELECT COUNT(*)FROM ts_global_id ";
    static private final String tableName =
	SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(TS_GLOBAL_ID)");

    public String getSqlString() { return s_SQL; }

    public static final class ResultRow implements Cloneable {
	public int count;
	public String toString() {
	    return
	    "count=" + count;
	}
	/**
	 * Shallow clone; the only field is a primitive, so the copy is independent. The class
	 * implements Cloneable, so the null branch is not taken.
	 */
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
	// COUNT(*) yields a single column, so index 1 holds the count; reading it with getInt means
	// the value must fit in an int.
	rrow.count  = rs.getInt( 1);
	return rrow;
    }

    static public ResultRow getOneRow()
	throws PersistenceException {

	CountServerRows q = new CountServerRows();
	q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
				false /* no associated distributed transaction */);
	// COUNT(*) with no GROUP BY yields one row, so the first row is the count; nextRow returns
	// null only if no row was collected.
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
	// The executer override is already in place when the query object is created; the finally
	// block restores the thread default even when executeStatement throws, and the row is read
	// only after the reset.
	CountServerRows q = new CountServerRows();
	try {
	    q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
				false /* no associated distributed transaction */);
	} finally {
	    StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	return q.nextRow();
    }

    static public ResultRow[] getArray()
	throws PersistenceException {
	List<ResultRow> v = getArrayList();
	return v.toArray( new ResultRow[v.size()]);
    }

    static public List<ResultRow> getArrayList()
	throws PersistenceException {
	CountServerRows q = new CountServerRows();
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
    	CountServerRows q = new CountServerRows();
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
     * Builds the iterator from getResults on the first call and then advances it, returning null
     * once all rows are read; each static helper uses a new instance, so reading starts at the
     * first row.
     */
    public ResultRow nextRow() {
	if( s_it == null)
	    s_it = getResults().iterator();
	if( !s_it.hasNext())
	    return null;
	return s_it.next();
    }
}
