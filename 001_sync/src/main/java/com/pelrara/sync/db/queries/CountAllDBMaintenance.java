/*
 * Counts all rows of the dbmaintenance table with one COUNT(*) query that takes no parameters, and
 * returns the number in a ResultRow. Each static helper builds a new instance, calls
 * executeStatement with the configured auto-commit flag and true, then reads the result as one row
 * through nextRow or as a list or array through getResults. The migration variants set an
 * EnterpriseMigrationStatementExecutor as the thread's default for the run and reset it in a
 * finally block. nextRow keeps one iterator per instance, so repeated calls walk the same result
 * list.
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

public final class CountAllDBMaintenance extends AbstractListSelectStatement<CountAllDBMaintenance.ResultRow>
{
    /**
     * With no WHERE or GROUP BY clause, standard SQL returns exactly one row here, and there are
     * no placeholders to bind.
     */
    private static final String s_SQL = "SELECT COUNT(*)FROM dbmaintenance ";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(DBMAINTENANCE)");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Built from getResults by the first nextRow call and never reset, so later calls keep
     * advancing through that same list; a new instance is needed to start over.
     */
    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        /**
         * Holds the COUNT(*) value from column 1, which toString renders as, for example,
         * "count=42".
         */
        public int count;

        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("count=").append( count);
            return sb.toString();
        }

        /**
         * Object.clone copies field by field, which is a full copy here because the only field is
         * a primitive; since the class implements Cloneable, the null branch is not reached in
         * practice.
         */
        public ResultRow copy()
        {
            try
            {
                return (ResultRow)clone();
            }
            catch (CloneNotSupportedException cnse)
            {
                return null;
            }
        }
    }

    /**
     * Reads column 1, the only column COUNT(*) produces; JDBC getInt returns 0 for SQL NULL, and a
     * null result set yields null rather than a row.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if (null == rs)
        {
            return null;
        }
        rrow.count = rs.getInt(1);
        return rrow;
    }

    /**
     * Runs the count on a new instance and returns its first row, for example count=42 for a table
     * of 42 rows, or null if nextRow finds no rows.
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        CountAllDBMaintenance q = new CountAllDBMaintenance();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        // The executor is set before the query is built and run, so both steps happen under the
        // migration default.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllDBMaintenance q = new CountAllDBMaintenance();
        try
        {
            q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    true);
        }
        finally
        {
            // reset the thread default statement executer back to it's initial state
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        // nextRow is called after the thread default has already been reset.
        return q.nextRow();
    }

    /**
     * Delegates to getArrayList and copies the list into a presized array; an empty list gives a
     * zero-length array.
     */
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        return (ResultRow[])v.toArray( new ResultRow[v.size()]);
    }

    /**
     * Returns the result list of a new instance, which for this query holds the single count row.
     */
    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        CountAllDBMaintenance q = new CountAllDBMaintenance();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

        return q.getResults();
    }

    /**
     * Runs the query on this instance with the same arguments as the static helpers, for callers
     * that then read through nextRow or getResults.
     */
    public void execute() throws PersistenceException
    {
        executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }


    /**
     * Works like getArrayList under the migration executor; the finally block keeps the override
     * from outliving this call, even when executeStatement throws.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllDBMaintenance q = new CountAllDBMaintenance();
        try
        {
            q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    true);
        }
        finally
        {
            // reset the thread default statement executer back to it's initial state
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.getResults();
    }

    /**
     * Empty because the SQL has no placeholders.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }


    /**
     * Returns rows one at a time from the lazily built iterator and returns null once it runs out;
     * with the single count row, the second call returns null.
     */
    public ResultRow nextRow()
    {
        if ( null == s_it)
        {
            s_it = getResults().iterator();
        }

        if ( !s_it.hasNext()) return null;

        return s_it.next();
    }


}
