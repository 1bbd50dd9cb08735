/*
 * Counts all rows of the guidnext table with one COUNT(*) query that takes no parameters and
 * returns the count in a ResultRow. The static helpers each build a new instance and call
 * executeStatement with the configured auto-commit flag and false, unlike siblings that pass true,
 * then read one row through nextRow or the full list through getResults. The migration helpers set
 * an EnterpriseMigrationStatementExecutor as the thread default for the run and reset it in
 * finally. nextRow keeps one iterator per instance.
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

public final class CountAllGuidnext extends AbstractListSelectStatement<CountAllGuidnext.ResultRow>
{
    /**
     * Without WHERE, GROUP BY or placeholders, standard SQL returns exactly one row and nothing is
     * bound.
     */
    private static final String s_SQL = "SELECT COUNT(*)FROM guidnext ";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(GUIDNEXT)");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Made from getResults on the first nextRow call and never rebuilt, so later calls continue
     * through the same list.
     */
    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        /**
         * The COUNT(*) value read from column 1, which toString formats as, for example,
         * "count=1".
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
         * Object.clone copies fields one by one, fully here since the only field is a primitive;
         * as the class is Cloneable, null does not come back in practice.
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
     * Reads column 1, the only column of COUNT(*); getInt turns SQL NULL into 0, and a null result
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
     * Every call in this class passes false as the second argument; the returned first row is, for
     * example, count=1 for a one-row table, or null if no row comes back.
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        CountAllGuidnext q = new CountAllGuidnext();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        // Set before the query is built and executed, so both steps see the migration default.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllGuidnext q = new CountAllGuidnext();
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
     * Uses getArrayList and copies into a presized array; an empty list becomes a zero-length
     * array.
     */
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        return (ResultRow[])v.toArray( new ResultRow[v.size()]);
    }

    /**
     * Returns a new instance's result list, here the single count row.
     */
    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        CountAllGuidnext q = new CountAllGuidnext();

        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return q.getResults();
    }

    /**
     * Runs on this instance with the same arguments, false included, ahead of reading through
     * nextRow or getResults.
     */
    public void execute() throws PersistenceException
    {
        executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }


    /**
     * getArrayList under the migration executor; finally resets the thread default even when
     * executeStatement throws.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());

        CountAllGuidnext q = new CountAllGuidnext();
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
     * Empty: the SQL has no placeholders.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }


    /**
     * Gives out rows one by one from the lazily created iterator and returns null when none
     * remain, so the call after the single count row returns null.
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
