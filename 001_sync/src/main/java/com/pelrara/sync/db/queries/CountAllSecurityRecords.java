/*
 * Counts every row of the sec_records table and returns that total in a one-field ResultRow. Each
 * static helper creates a fresh query, executes it with the auto-commit flag taken from
 * Configuration, and returns the first row through nextRow or the whole list through getResults.
 * The EnterpriseMigration helpers run the same steps while a migration statement executer is the
 * thread's default, and they reset that default in a finally block.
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

public final class CountAllSecurityRecords
    extends AbstractListSelectStatement<CountAllSecurityRecords.ResultRow>
{
	
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * No WHERE clause and no bind markers, so exactly one row comes back, for example count=250
	 * for 250 records.
	 */
	private static final String s_SQL
            = "SELECT COUNT(*)FROM sec_records ";
    private static final String tableName
            = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(SEC_RECORDS)");

    /**
     * Wraps the integer count; copy returns a clone made by Object.clone, which is permitted
     * because the class is Cloneable.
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
     * Fills count from the first column; getInt yields 0 if that value is SQL NULL.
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
     * Lazily built iterator that lets successive nextRow calls step through this instance's
     * results.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    /**
     * Returns the sole count row, or null when execution returned nothing.
     */
    public static ResultRow getOneRow()
        throws PersistenceException
    {
        CountAllSecurityRecords q = new CountAllSecurityRecords();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
    	// The thread default is switched before the query is built and run, and the finally block
    	// guarantees the reset even when executeStatement throws, so the switch does not leak to
    	// other work on this thread.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	CountAllSecurityRecords q = new CountAllSecurityRecords();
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
     * Builds an array from getArrayList, sized to match the list.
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
        CountAllSecurityRecords q = new CountAllSecurityRecords();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Runs this already constructed instance, after which nextRow or getResults can read its rows.
     */
    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
    	// Same set, run and reset sequence as getOneRowEnterpriseMigration, returning all rows
    	// instead of the first.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CountAllSecurityRecords q = new CountAllSecurityRecords();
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
     * The count statement has no parameters to bind.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * Each call returns the next result or null at the end; for this count that is one row, then
     * null.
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
