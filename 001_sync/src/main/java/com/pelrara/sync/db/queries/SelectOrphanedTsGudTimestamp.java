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

/**
 * Selects the account ids in ts_gud_timestamp that have no matching account.
 */


public final class SelectOrphanedTsGudTimestamp extends AbstractListSelectStatement<SelectOrphanedTsGudTimestamp.ResultRow>
{
    /**
     * Only account ids with no row in account are listed, once each because of DISTINCT. In
     * standard SQL, a NULL ACCOUNT_ID in account makes NOT IN never true, so no rows come back.
     */
    private static final String s_SQL =
    "SELECT DISTINCT TS_ACCOUNT_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DISTINCT TS_ACCOUNT_ID from @tab(TS_GUD_TIMESTAMP)where TS_ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");


    @Override
	public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Created lazily on the first nextRow call and never reset, so one instance iterates its
     * results only once.
     */
    private Iterator<ResultRow> s_it = null;


    /**
     * Static class for RowBean
     */
    public static final class ResultRow implements Cloneable
    {
        public long tsAccountId;

        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();

            sb.append("tsAccountId=" + tsAccountId);

            return sb.toString();
        }


        /**
         * With a single primitive long field, the shallow clone is a full independent copy.
         * Cloneable is implemented so clone does not throw.
         */
        public ResultRow copy()
        {
            try {
                return (ResultRow)clone();
            } catch (CloneNotSupportedException e) {
                // this exception should not occur
            }
            return null;
        }
    } // end ResultRow

    /**
     * This method will get called by the API in order to store a ResultSet row into
     * an result object of type SelectOrphanedTsGudTimestamp.ResultRow
     * @param rs  reference to the ResultSet object
     * @return the row object, or null if rs is null
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs)
            throws SQLException
    {
        ResultRow rrow = new ResultRow();

        if (null == rs)
            return null;

        // Column 1 is TS_ACCOUNT_ID, the only selected column.
        rrow.tsAccountId = rs.getLong(1);

        return rrow;
    }

    /**
     * This method will get one row only for the query
     *
     * @param - no parameters
     * @return - Object containing the selected data
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        // The whole query runs, but only the first row is returned. The result is null when
        // nothing is orphaned.
        SelectOrphanedTsGudTimestamp q = new SelectOrphanedTsGudTimestamp();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * This method will get one row only for the query using EnterpriseMigrationStatementExecutor
     *
     * @param - no parameters
     * @return - Object containing the selected data
     */
    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        // This applies only to the current thread. Resetting in finally means an exception cannot
        // leave the migration executor as this thread's default.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedTsGudTimestamp q = new SelectOrphanedTsGudTimestamp();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // This reads results already gathered during execution, after the default executor is
        // restored.
        return q.nextRow();
    }

    /**
     * This method will get all rows returned by the query
     *
     * @param - no parameters
     * @return - Array containing the selected data
     */
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        // An empty result gives a zero-length array, never null.
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * This method will get all rows returned by the query in the form of a List
     *
     * @param - no parameters
     * @return - List containing the selected data
     */
    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        SelectOrphanedTsGudTimestamp q = new SelectOrphanedTsGudTimestamp();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }


    /**
     * execute will simply prepare and run the database query.
     @throws PersistenceException if there is a Database Access Error
     */
    public void execute() throws PersistenceException
    {
        // Instance form: run this before nextRow or getResults on the same object.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * This method will get all rows returned by the query in the form of a List
     * using EnterpriseMigrationStatementExecutor
     *
     * @param - no parameters
     * @return - List containing the selected data
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedTsGudTimestamp q = new SelectOrphanedTsGudTimestamp();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * setParameters will take any parameters supplied to the Query and will place
     *    them in the Query.
     */
    @Override
	protected void setParameters(PreparedStatement s) throws SQLException
    {
        // Do nothing since there are no parameters
    }



    /**
     * nextRow returns the next result row, or null when there are no more
     */
    public ResultRow nextRow() {
        // getResults is captured once; a later execute on this instance does not restart
        // iteration.
        if (s_it == null) {
             s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}
