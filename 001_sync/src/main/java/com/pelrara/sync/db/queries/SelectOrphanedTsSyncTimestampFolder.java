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
 * Selects the account ids in ts_sync_timestamp_folder that have no matching account.
 */


public final class SelectOrphanedTsSyncTimestampFolder extends AbstractListSelectStatement<SelectOrphanedTsSyncTimestampFolder.ResultRow>
{
    /**
     * This selects account ids missing from account, each once because of DISTINCT. In standard
     * SQL, a NULL ACCOUNT_ID anywhere in account makes NOT IN never true, and then nothing is
     * returned.
     */
    private static final String s_SQL =
    "SELECT DISTINCT TS_ACCOUNT_ID FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DISTINCT TS_ACCOUNT_ID from @tab(TS_SYNC_TIMESTAMP_FOLDER)where TS_ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");


    @Override
	public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Created on the first nextRow call and never cleared, so the rows of one execution are walked
     * once.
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
         * The only field is a primitive long, so this shallow clone is a complete copy.
         * Implementing Cloneable keeps clone from throwing.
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
     * an result object of type SelectOrphanedTsSyncTimestampFolder.ResultRow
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

        // Column 1 is TS_ACCOUNT_ID, the only column in the select list.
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
        // The query runs in full, but only the first row is returned. The result is null if no ids
        // are orphaned.
        SelectOrphanedTsSyncTimestampFolder q = new SelectOrphanedTsSyncTimestampFolder();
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
        // This default is per thread. Restoring it in finally prevents a thrown exception from
        // leaving the migration executor in place for later statements on this thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedTsSyncTimestampFolder q = new SelectOrphanedTsSyncTimestampFolder();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // This reads results gathered during execution, after the thread default has been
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
        // When there are no orphaned ids, this returns a zero-length array, not null.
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
        SelectOrphanedTsSyncTimestampFolder q = new SelectOrphanedTsSyncTimestampFolder();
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
        SelectOrphanedTsSyncTimestampFolder q = new SelectOrphanedTsSyncTimestampFolder();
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
        // getResults is read only once; executing this instance again will not restart the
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
