/*
 * Counts the rows of the replicas table and exposes the figure as a ResultRow with one int field.
 * Static helpers create a new instance per call, execute it with the configured auto-commit flag,
 * and then take either its first row through nextRow or all rows through getResults. The
 * EnterpriseMigration versions set a thread-level default statement executer around execution and
 * reset it in finally, so the override lasts only for that call.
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

public final class CountAllReplicas
    extends AbstractListSelectStatement<CountAllReplicas.ResultRow>
{
	
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * An unfiltered aggregate with no bind markers, so it returns one row, for example count=0 if
	 * no replicas exist.
	 */
	private static final String s_SQL
            = "SELECT COUNT(*)FROM replicas ";
    private static final String tableName
            = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(REPLICAS)");

    /**
     * Carries the count; copy produces a field-by-field clone.
     */
    public static final class ResultRow
        implements Cloneable
    {
        public int count;
        public String toString()
        {
            return
                "count=" + count;
        }

        public ResultRow copy()
        {
            try
            {
                return (ResultRow) clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    /**
     * Takes the count from the first column; a SQL NULL would read as 0 through getInt.
     */
    protected ResultRow buildResultRowObject(ResultSet rs)
        throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if (null == rs)
            return null;
        rrow.count = rs.getInt(1);
        return rrow;
    }

    /**
     * Per-instance cursor, created lazily on the first nextRow call and reused afterwards.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    /**
     * Returns the one count row, or null when execution returned no rows.
     */
    public static ResultRow getOneRow()
        throws PersistenceException
    {
        CountAllReplicas q = new CountAllReplicas();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
    	// The override is placed before construction and execution; resetting it in finally
    	// ensures that a failure in executeStatement does not leave later statements on this
    	// thread routed through it.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	CountAllReplicas q = new CountAllReplicas();
       	try
        {
	        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
           	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Calls getArrayList and copies the result into an array of the same length.
     */
    public static ResultRow[] getArray()
        throws PersistenceException
    {
        java.util.List<ResultRow> v = getArrayList();
        return v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayList()
        throws PersistenceException

    {
        CountAllReplicas q = new CountAllReplicas();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Executes this instance directly, so its rows can then be read with nextRow or getResults.
     */
    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
    	// Follows the same set, execute and reset order as getOneRowEnterpriseMigration, then
    	// returns the list.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
       	CountAllReplicas q = new CountAllReplicas();
        try
        {
	        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
           	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Empty because the statement takes no parameters.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * Yields rows one by one and returns null when none remain; here that means one count row and
     * then null.
     */
    public ResultRow nextRow()
    {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        
        if (!s_it.hasNext())
            return null;
        return s_it.next();
    }
}
