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
 * Selects the account ids in ts_sync_timestamp that have no matching account.
 */


public final class SelectOrphanedTsSyncTimestamp extends AbstractListSelectStatement<SelectOrphanedTsSyncTimestamp.ResultRow>
{
    /**
     * This lists account ids absent from account, once each because of DISTINCT. In standard SQL,
     * if account holds a NULL ACCOUNT_ID, NOT IN is never true and no rows are returned.
     */
    private static final String s_SQL =
    "SELECT DISTINCT TS_ACCOUNT_ID FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DISTINCT TS_ACCOUNT_ID from @tab(TS_SYNC_TIMESTAMP)where TS_ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");


    @Override
	public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Lazily created by nextRow and never reset, so one instance yields its rows only once.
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
         * Because the sole field is a primitive long, the shallow clone is a full copy. Cloneable
         * prevents clone from throwing.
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
     * an result object of type SelectOrphanedTsSyncTimestamp.ResultRow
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
        // All matching rows are fetched, but only the first is returned. The result is null when
        // none exist.
        SelectOrphanedTsSyncTimestamp q = new SelectOrphanedTsSyncTimestamp();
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
        // Set for this thread only. The reset in finally guarantees the migration executor does
        // not stay the thread default after a failure.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedTsSyncTimestamp q = new SelectOrphanedTsSyncTimestamp();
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
        // An empty result produces a zero-length array rather than null.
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
        SelectOrphanedTsSyncTimestamp q = new SelectOrphanedTsSyncTimestamp();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }


    /**
     * execute will simply prepare and run the database query.
     @throws PersistenceException if there is a Database Access Error
     */
    public void execute() throws PersistenceException
    {
        // Instance form: call this before nextRow or getResults on this object.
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
        SelectOrphanedTsSyncTimestamp q = new SelectOrphanedTsSyncTimestamp();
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
        // getResults is taken once per instance, so repeated execution does not rewind this.
        if (s_it == null) {
             s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}
