/*
 * Counts all rows of the device table with a COUNT(*) query that takes no parameters and wraps the
 * result in a ResultRow. The static helpers each create a new instance, call executeStatement with
 * the configured auto-commit flag and true, and then hand back either the first row through
 * nextRow or every row through getResults. The migration helpers make an
 * EnterpriseMigrationStatementExecutor the thread's default only for the run and reset it in
 * finally. nextRow holds a per-instance iterator, so repeated calls step through one shared result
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

public final class CountAllDevice extends AbstractListSelectStatement<CountAllDevice.ResultRow>
{
    /**
     * No WHERE, GROUP BY or placeholders, so standard SQL yields exactly one row and nothing needs
     * binding.
     */
    private static final String s_SQL = "SELECT COUNT(*)FROM device ";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(DEVICE)");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Created by the first nextRow call from getResults and kept afterwards, so each later call
     * moves further through the same list.
     */
    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        /**
         * The COUNT(*) value from column 1, printed by toString as, for example, "count=7".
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
         * Object.clone performs a field-by-field copy, a full copy here since the field is a
         * primitive; the class is Cloneable, so the catch branch is not reached in practice.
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
     * Takes column 1, the only one COUNT(*) returns; getInt gives 0 for SQL NULL, and a null
     * result set returns null instead of a row.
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
     * Executes on a new instance and returns the first row, for example count=7 when the table has
     * seven rows, or null if there is none.
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        CountAllDevice q = new CountAllDevice();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        // Set before construction and execution so that both take place under the migration
        // default.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllDevice q = new CountAllDevice();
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

        // The row is read from q only after the thread default has been reset.
        return q.nextRow();
    }

    /**
     * Builds on getArrayList and copies into a presized array; an empty list produces a
     * zero-length array.
     */
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        return (ResultRow[])v.toArray( new ResultRow[v.size()]);
    }

    /**
     * Returns the full result list of a new instance, which for this count query is one row.
     */
    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        CountAllDevice q = new CountAllDevice();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

        return q.getResults();
    }

    /**
     * Executes on this instance with the same arguments as the static helpers; callers then read
     * through nextRow or getResults.
     */
    public void execute() throws PersistenceException
    {
        executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }


    /**
     * Same as getArrayList but under the migration executor; finally removes the override even if
     * executeStatement throws.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllDevice q = new CountAllDevice();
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
     * Nothing to bind, since the SQL has no placeholders.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }


    /**
     * Hands out rows in order from the lazily created iterator and returns null once it is
     * exhausted, so the second call after a one-row count returns null.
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
