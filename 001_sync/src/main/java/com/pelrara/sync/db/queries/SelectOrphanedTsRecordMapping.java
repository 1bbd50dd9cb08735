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
 * Selects the account ids in ts_record_mapping that have no matching account.
 */


public final class SelectOrphanedTsRecordMapping extends AbstractListSelectStatement<SelectOrphanedTsRecordMapping.ResultRow>
{
    /**
     * This lists account ids with no row in account, each once because of DISTINCT. In standard
     * SQL, a single NULL ACCOUNT_ID in account makes NOT IN never true, and the query returns
     * nothing.
     */
    private static final String s_SQL =
    "SELECT DISTINCT TS_ACCOUNT_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DISTINCT TS_ACCOUNT_ID from @tab(TS_RECORD_MAPPING)where TS_ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");


    @Override
	public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Built on the first nextRow call and never reset, so results are walked only once per
     * instance.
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
         * The one field is a primitive long, so this shallow clone shares nothing with the source.
         * Cloneable keeps clone from throwing.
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
     * an result object of type SelectOrphanedTsRecordMapping.ResultRow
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

        // TS_ACCOUNT_ID is column 1 and the only selected column.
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
        // This executes the full query but hands back only the first row. It returns null if no
        // ids are orphaned.
        SelectOrphanedTsRecordMapping q = new SelectOrphanedTsRecordMapping();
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
        // The executor is a per-thread default. The finally block restores it even when execution
        // throws, so other statements on this thread are unaffected.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedTsRecordMapping q = new SelectOrphanedTsRecordMapping();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // This reads results gathered during execution, after the default is restored.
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
        // With no orphaned ids, the result is a zero-length array, not null.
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
        SelectOrphanedTsRecordMapping q = new SelectOrphanedTsRecordMapping();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }


    /**
     * execute will simply prepare and run the database query.
     @throws PersistenceException if there is a Database Access Error
     */
    public void execute() throws PersistenceException
    {
        // Instance form: must run before nextRow or getResults on this object.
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
        SelectOrphanedTsRecordMapping q = new SelectOrphanedTsRecordMapping();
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
        // The iterator is taken once; executing this instance again does not restart it.
        if (s_it == null) {
             s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}
