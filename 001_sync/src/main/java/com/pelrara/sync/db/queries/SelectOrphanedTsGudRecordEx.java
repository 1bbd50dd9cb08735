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
 * Selects the account ids in ts_gud_record_ex that have no matching account.
 */


public final class SelectOrphanedTsGudRecordEx extends AbstractListSelectStatement<SelectOrphanedTsGudRecordEx.ResultRow>
{
    /**
     * Only account ids with no row in account are listed, and DISTINCT reports each one once
     * however many rows share it. In standard SQL, if any ACCOUNT_ID in account is NULL, NOT IN is
     * never true, so the query returns no rows.
     */
    private static final String s_SQL =
    "SELECT DISTINCT TS_ACCOUNT_ID FROM ts_gud_record_ex WHERE TS_ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DISTINCT TS_ACCOUNT_ID from @tab(TS_GUD_RECORD_EX)where TS_ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");


    @Override
	public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * This is per instance and created on the first nextRow call. It is never reset, so nextRow
     * walks the results of one execution only once.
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
         * The only field is a primitive long, so the shallow clone is a complete, independent
         * copy. Implementing Cloneable keeps clone from throwing.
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
     * an result object of type SelectOrphanedTsGudRecordEx.ResultRow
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

        // Column 1 is TS_ACCOUNT_ID, the only column selected.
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
        // This runs the full query and returns only the first row. It returns null when there are
        // no orphaned ids.
        SelectOrphanedTsGudRecordEx q = new SelectOrphanedTsGudRecordEx();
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
        // The executor is set for the current thread only. The reset in finally keeps a failed
        // execution from leaving later statements on this thread on the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedTsGudRecordEx q = new SelectOrphanedTsGudRecordEx();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // This reads results gathered during execution, after the thread default has already been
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
        // When no ids are orphaned, this gives a zero-length array, not null.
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
        SelectOrphanedTsGudRecordEx q = new SelectOrphanedTsGudRecordEx();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }


    /**
     * execute will simply prepare and run the database query.
     @throws PersistenceException if there is a Database Access Error
     */
    public void execute() throws PersistenceException
    {
        // Instance form: call this before nextRow or getResults on the same object.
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
        SelectOrphanedTsGudRecordEx q = new SelectOrphanedTsGudRecordEx();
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
        // getResults is read only once per instance; running execute again later does not restart
        // this iteration.
        if (s_it == null) {
             s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}
