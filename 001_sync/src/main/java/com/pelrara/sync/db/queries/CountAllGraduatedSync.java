/*
 * Counts all rows of the graduated_sync table with a single COUNT(*) query that takes no
 * parameters and returns the number as a ResultRow. Each static helper makes a new instance and
 * calls executeStatement with the configured auto-commit flag and false, where several sibling
 * count queries pass true, then reads one row through nextRow or the whole list through
 * getResults. The migration variants install an EnterpriseMigrationStatementExecutor as the thread
 * default only for the run and reset it in finally. nextRow keeps one iterator per instance over
 * the result list.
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

public final class CountAllGraduatedSync extends AbstractListSelectStatement<CountAllGraduatedSync.ResultRow>
{
    /**
     * Lacking WHERE, GROUP BY and placeholders, this returns exactly one row under standard SQL
     * and binds nothing.
     */
    private static final String s_SQL = "SELECT COUNT(*)FROM graduated_sync ";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(GRADUATED_SYNC)");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Filled from getResults by the first nextRow call and never cleared, so later calls go on
     * through the same list; a new instance starts afresh.
     */
    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        /**
         * The COUNT(*) value from column 1, shown by toString as, for example, "count=3".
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
         * Object.clone copies fields one by one, a complete copy here because the only field is a
         * primitive; Cloneable is implemented, so null is not returned in practice.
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
     * Reads column 1, the sole column of COUNT(*); getInt maps SQL NULL to 0, and a null result
     * set returns null.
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
     * The second argument is false here, as in every call in this class; the first row returned
     * is, for example, count=3 for three rows, or null if there are none.
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        CountAllGraduatedSync q = new CountAllGraduatedSync();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        // Installed before the instance is created and run, so both happen under the migration
        // default.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllGraduatedSync q = new CountAllGraduatedSync();
        try
        {
            q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    false);
        }
        finally
        {
            // reset the thread default statement executer back to it's initial state
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        // Read from q after the thread default has been reset.
        return q.nextRow();
    }

    /**
     * Relies on getArrayList and fills a presized array; an empty list gives a zero-length array.
     */
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        return (ResultRow[])v.toArray( new ResultRow[v.size()]);
    }

    /**
     * Returns a new instance's result list, holding the one count row this query produces.
     */
    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        CountAllGraduatedSync q = new CountAllGraduatedSync();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return q.getResults();
    }

    /**
     * Runs on this instance with the same arguments the static helpers use, false included, before
     * reading through nextRow or getResults.
     */
    public void execute() throws PersistenceException
    {
        executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }


    /**
     * getArrayList under the migration executor; the finally block ensures the override ends with
     * this call, even on an exception.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllGraduatedSync q = new CountAllGraduatedSync();
        try
        {
            q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    false);
        }
        finally
        {
            // reset the thread default statement executer back to it's initial state
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.getResults();
    }

    /**
     * No placeholders in the SQL, so the body stays empty.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }


    /**
     * Returns each row in turn from the iterator it builds lazily, then returns null once the list
     * is exhausted; after the single count row, the next call returns null.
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
