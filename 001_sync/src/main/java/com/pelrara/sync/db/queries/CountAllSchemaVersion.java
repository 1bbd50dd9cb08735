/*
 * Counts the rows in the schemaversion table and returns the result as a ResultRow whose only
 * field is the count. The public static methods each construct an instance, execute it using
 * Configuration's auto-commit value, and read back either the first row through nextRow or the
 * complete list through getResults. For migration runs, the EnterpriseMigration methods install a
 * special executer as the thread default before running and restore the default in finally.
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

public final class CountAllSchemaVersion
    extends AbstractListSelectStatement<CountAllSchemaVersion.ResultRow>
{
	
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * No filter and no parameters, so the database returns a single row, for example count=1 when
	 * one version row is stored.
	 */
	private static final String s_SQL
            = "SELECT COUNT(*)FROM schemaversion ";
    private static final String tableName
            = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(SCHEMAVERSION)");

    /**
     * Result holder for the count; copy relies on Cloneable so that Object.clone can duplicate the
     * int.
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
     * Reads the count from column 1; JDBC maps a SQL NULL there to 0.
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
     * Iterator over getResults, set on the first nextRow call so that later calls continue from
     * the same place.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    /**
     * Executes a fresh query and returns its first row, or null if no row was read.
     */
    public static ResultRow getOneRow()
        throws PersistenceException
    {
        CountAllSchemaVersion q = new CountAllSchemaVersion();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
       	// Setting the executer comes first so that this query runs through it; the finally reset
       	// puts the thread back on its default executer even if execution throws.
       	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
       	CountAllSchemaVersion q = new CountAllSchemaVersion();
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
     * Turns the list from getArrayList into an array allocated to its exact size.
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
        CountAllSchemaVersion q = new CountAllSchemaVersion();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Instance-level run for callers that hold the query object and read the rows from it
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
    	// Uses the same order as getOneRowEnterpriseMigration: set the executer, execute, reset in
    	// finally, then return the list.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
       	CountAllSchemaVersion q = new CountAllSchemaVersion();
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
     * There are no placeholders to fill.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * Returns the next row or null at the end; the single count row comes first, then null.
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
