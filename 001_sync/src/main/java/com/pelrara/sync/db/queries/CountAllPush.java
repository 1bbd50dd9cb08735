/*
 * Returns the number of rows in the push table as a single ResultRow holding an int. Callers
 * either use the static helpers, which each build, execute and read a fresh instance, or construct
 * the query and call execute followed by nextRow or getResults. Unlike the other count queries in
 * this package, every executeStatement call here passes true as its second argument. The
 * EnterpriseMigration helpers run the statement under a temporarily installed thread default
 * executer.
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

public final class CountAllPush
    extends AbstractListSelectStatement<CountAllPush.ResultRow>
{
	
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Unfiltered COUNT(*) with no placeholders, giving exactly one row, for example count=3 for
	 * three push rows.
	 */
	private static final String s_SQL
            = "SELECT COUNT(*)FROM push ";
    private static final String tableName
            = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(PUSH)");

    /**
     * Value holder for the count; Cloneable allows copy to delegate to Object.clone.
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
     * Column 1 of the row is the count, read with getInt, so a SQL NULL would become 0.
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
     * Holds the position in this instance's results between nextRow calls.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    /**
     * The second argument true matches the other run paths in this class; the method returns the
     * first row or null.
     */
    public static ResultRow getOneRow()
        throws PersistenceException
    {
        CountAllPush q = new CountAllPush();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
    	// The executer is installed before the query object exists, and the finally block restores
    	// the default even if executeStatement fails, so the switch stays confined to this one
    	// call.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	CountAllPush q = new CountAllPush();
       	try
        {
	        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
           	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Wraps getArrayList, returning an array sized to the list.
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
        CountAllPush q = new CountAllPush();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }

    /**
     * Runs this instance with the same flags as the static helpers, so a later nextRow or
     * getResults reads its rows.
     */
    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	CountAllPush q = new CountAllPush();
       	try
        {
	    	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
           	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    	return q.getResults();
    }

    /**
     * The SQL has no placeholders, so no parameters are bound.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * The first call builds an iterator from getResults; after the single count row it returns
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
