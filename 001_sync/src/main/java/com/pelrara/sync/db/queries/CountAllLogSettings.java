/*
 * Counts all rows in the logsettings table and wraps the number in a ResultRow. Every static entry
 * point creates a new instance, executes it with the auto-commit setting from Configuration, and
 * then returns either the first row through nextRow or the full list through getResults. The
 * EnterpriseMigration variants wrap that execution in a thread-wide executer switch, which is
 * undone in a finally block.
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

public final class CountAllLogSettings
    extends AbstractListSelectStatement<CountAllLogSettings.ResultRow>
{
	
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * A single aggregate with no filter and no parameters, so the result is always one row, for
	 * example count=12 when the table holds twelve rows.
	 */
	private static final String s_SQL
            = "SELECT COUNT(*)FROM logsettings ";
    private static final String tableName
            = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(LOGSETTINGS)");

    /**
     * A single count value; copy returns a shallow clone, which here duplicates just the int.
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
     * Maps result column 1 to count; JDBC getInt returns 0 for SQL NULL.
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
     * Created on the first nextRow call from getResults and kept so that repeated calls walk the
     * same list.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    /**
     * Runs a new query and hands back its first row, or null when no rows came back.
     */
    public static ResultRow getOneRow()
        throws PersistenceException
    {
        CountAllLogSettings q = new CountAllLogSettings();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
       	// This thread's default executer is replaced before the query object is created; the
       	// finally block resets it even if execution throws, so unrelated statements on this thread
       	// do not keep using it.
       	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
       	CountAllLogSettings q = new CountAllLogSettings();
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
     * Delegates to getArrayList and converts the list into a right-sized array.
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
        CountAllLogSettings q = new CountAllLogSettings();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Instance form of the run, for callers that construct the query themselves and read its rows
     * afterwards.
     */
    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
	   	// Same set, run and reset order as getOneRowEnterpriseMigration, but it returns the whole
	   	// list.
	   	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
       	CountAllLogSettings q = new CountAllLogSettings();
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
     * The SQL has no bind markers, so there is nothing to set here.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * Returns rows in order and returns null once they are exhausted; for this count that is one
     * row, then null.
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
