/*
 * Counts all rows of the guidmap table with a COUNT(*) query that takes no parameters, keeping the
 * result as a long. Each static helper builds a new instance, calls executeStatement with the
 * configured auto-commit flag and true, then returns the first row through nextRow or all rows
 * through getResults. The migration variants make an EnterpriseMigrationStatementExecutor the
 * thread default only while the statement runs and reset it in finally. nextRow keeps a
 * per-instance iterator over the result list.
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

public final class CountAllGuidmap extends AbstractListSelectStatement<CountAllGuidmap.ResultRow>
{
    /**
     * No WHERE, GROUP BY or placeholders, so standard SQL gives exactly one row and nothing is
     * bound.
     */
    private static final String s_SQL = "SELECT COUNT(*)FROM guidmap ";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(GUIDMAP)");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Set on the first nextRow call from getResults and reused afterwards, so successive calls
     * advance through that same list.
     */
    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        /**
         * Declared long, unlike the int counts of the sibling queries, so values above
         * Integer.MAX_VALUE still fit; toString prints, for example, "count=3000000000".
         */
        public long count;

        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("count=").append( count);
            return sb.toString();
        }

        /**
         * Object.clone copies fields one by one, a full copy since the field is a primitive; the
         * class is Cloneable, so the null path is not reached in practice.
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
     * Reads column 1 with getLong to match the long field; SQL NULL becomes 0, and a null result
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
        rrow.count = rs.getLong(1);
        return rrow;
    }

    /**
     * Runs on a new instance and returns the first row, or null when there is none.
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        CountAllGuidmap q = new CountAllGuidmap();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        // The executor is set before construction and execution, so both run under the migration
        // default.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllGuidmap q = new CountAllGuidmap();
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

        // nextRow reads from q after the thread default has already been reset.
        return q.nextRow();
    }

    /**
     * Wraps getArrayList and copies into a presized array; an empty list yields a zero-length
     * array.
     */
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        return (ResultRow[])v.toArray( new ResultRow[v.size()]);
    }

    /**
     * The result list of a new instance, containing the one count row.
     */
    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        CountAllGuidmap q = new CountAllGuidmap();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

        return q.getResults();
    }

    /**
     * Executes on this instance with the static helpers' arguments, for callers that then use
     * nextRow or getResults.
     */
    public void execute() throws PersistenceException
    {
        executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }


    /**
     * getArrayList run under the migration executor; finally guarantees the override is removed
     * even if execution throws.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllGuidmap q = new CountAllGuidmap();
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
     * The SQL has no placeholders, so there is nothing to set.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }


    /**
     * Returns rows in order from the lazily built iterator and returns null after the last one, so
     * the second call returns null for this single-row count.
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
