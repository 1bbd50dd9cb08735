/*
 * Counts all rows of the inv_map table with a COUNT(*) query that takes no parameters and returns
 * the number as a ResultRow. Every static helper creates a new instance, calls executeStatement
 * with the configured auto-commit flag and false, which several sibling count queries set to true,
 * then reads the first row through nextRow or all rows through getResults. The migration variants
 * make an EnterpriseMigrationStatementExecutor the thread's default only for the run and reset it
 * in finally. nextRow keeps a per-instance iterator.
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

public final class CountAllInvMap extends AbstractListSelectStatement<CountAllInvMap.ResultRow>
{
    /**
     * No WHERE, GROUP BY or placeholders, so standard SQL produces exactly one row and nothing is
     * bound.
     */
    private static final String s_SQL = "SELECT COUNT(*)FROM inv_map ";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(INV_MAP)");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Initialised from getResults by the first nextRow call and kept from then on, so further
     * calls walk the same list.
     */
    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        /**
         * Holds the COUNT(*) value from column 1; toString shows it as, for example, "count=12".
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
         * Object.clone copies field by field, a full copy as the field is a primitive; because of
         * Cloneable, the null branch is not reached in practice.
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
     * Reads column 1, the only column COUNT(*) returns; getInt gives 0 for SQL NULL, and a null
     * result set returns null.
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
     * Passes false as the second argument, like each call here, and returns the first row, for
     * example count=12 for twelve rows, or null if there is none.
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        CountAllInvMap q = new CountAllInvMap();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        // Installed before construction and execution, so the query is built and run under the
        // migration default.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllInvMap q = new CountAllInvMap();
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

        // The row is read after the thread default has been reset.
        return q.nextRow();
    }

    /**
     * Built on getArrayList and copied into a presized array; an empty list gives a zero-length
     * array.
     */
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        return (ResultRow[])v.toArray( new ResultRow[v.size()]);
    }

    /**
     * Returns the result list of a new instance, which is the one count row.
     */
    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        CountAllInvMap q = new CountAllInvMap();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return q.getResults();
    }

    /**
     * Executes on this instance with the helpers' arguments, false included, for callers that then
     * use nextRow or getResults.
     */
    public void execute() throws PersistenceException
    {
        executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }


    /**
     * getArrayList under the migration executor; the finally block ends the override even if
     * execution throws.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllInvMap q = new CountAllInvMap();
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
     * Nothing to bind, since the SQL has no placeholders.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }


    /**
     * Returns rows in turn from the iterator it builds lazily and returns null once it is
     * exhausted; after the single count row, the next call returns null.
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
