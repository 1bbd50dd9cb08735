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
 * Counts ts_gud_timestamp rows per account across all types, with the largest count first.
 */
public final class CountTsGudTimestampOrdered
        extends AbstractListSelectStatement<CountTsGudTimestampOrdered.ResultRow> {
    /**
     * ORDER BY 2 sorts on the second select column, COUNT(*), in descending order.
     */
    private static final String s_SQLDB2 = "SELECT TS_ACCOUNT_ID,COUNT(*)"
            + "FROM ts_gud_timestamp " + "GROUP BY TS_ACCOUNT_ID " + "ORDER BY 2 DESC " + "WITH UR ";

    /**
     * This variant is for SQL Server, which takes NOLOCK in place of the trailing WITH UR.
     */
    private static final String s_SQLServer = "SELECT TS_ACCOUNT_ID,COUNT(*)"
            + "FROM ts_gud_timestamp WITH (NOLOCK) " + "GROUP BY TS_ACCOUNT_ID " + "ORDER BY 2 DESC ";

    private static final String s_SQLCloudscape = "SELECT TS_ACCOUNT_ID,COUNT(*)"
            + "FROM ts_gud_timestamp " + "GROUP BY TS_ACCOUNT_ID " + "ORDER BY 2 DESC " + "WITH UR ";

    private static final String s_MySQL = "SELECT TS_ACCOUNT_ID,COUNT(*)"
            + "FROM ts_gud_timestamp " + "GROUP BY TS_ACCOUNT_ID " + "ORDER BY 2 DESC ";

    /** The name of the database table used by this SQL. */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_account_id,count(*)"
            + "from @tab(ts_gud_timestamp)@sql(WITH)@sql((NOLOCK))" + "group by ts_account_id "
            + "order by 2 desc @notsql(WITH UR)");

    /**
     * SQL Server is checked first, and anything not recognised gets the DB2 text.
     */
    @Override
    public String getSqlString() {
        if (isSQLServer()) {
            return s_SQLServer;
        }
        if (isMySQL()) {
            return s_MySQL;
        }
        if (isCloudscape()) {
            return s_SQLCloudscape;
        }
        return s_SQLDB2;
    }

    /**
     * Container for returned values
     */
    public final static class ResultRow implements Cloneable {
        /**
         * The account id.
         */
        public long accountId;

        /**
         * The number of TS_GUD_TIMESTAMP rows associated with this account.
         */
        public long count;

        /**
         * Create a String representation of an object
         * 
         * @return The String representation of an object
         */
        @Override
        public String toString() {
            return "accountId=" + accountId + "\n" + "count=" + count;
        }

        /**
         * Copies Cloneable object.
         * 
         * @return a copy of an object
         */
        public ResultRow copy() {
            try {
                // ResultRow implements Cloneable, so clone succeeds and the null return is not
                // reached.
                return (ResultRow) this.clone();
            } catch (CloneNotSupportedException cnse) {
                return null;
            }
        }
    }

    /**
     * Build a result row object.
     * 
     * @param rs
     *            result set
     * @return an object
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        // A null result set returns null and the allocated row is dropped.
        ResultRow rrow = new ResultRow();

        if (null == rs) {
            return null;
        }

        // The column positions follow the SELECT list: account id first, then count.
        rrow.accountId = rs.getLong(1);
        rrow.count = rs.getLong(2);

        return rrow;
    }

    /**
     * All operations with database are performed in this method.
     * 
     * @return result row
     * @throws PersistenceException
     *             if database operation failed
     */
    public static ResultRow getOneRow() throws PersistenceException {
        // Because of the descending sort, this returns the account holding the most timestamp rows
        // overall. It returns null if the table is empty.
        CountTsGudTimestampOrdered q = new CountTsGudTimestampOrdered();

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return q.nextRow();
    }

    /**
     * All operations with database are performed in this method, using the enterprise
     * migration statement executor.
     * 
     * @return result row
     * @throws PersistenceException
     *             if database operation failed
     */
    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
        // The executor is set per thread and reset in finally, so a failure does not leave the
        // migration executor installed on this thread.
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        CountTsGudTimestampOrdered q = new CountTsGudTimestampOrdered();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * All operations with database are performed in this method.
     * 
     * @return result rows
     * @throws PersistenceException
     *             if database operation failed
     */
    public static ResultRow[] getArray() throws PersistenceException {
        List<ResultRow> v = getArrayList();

        // An empty table gives a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * All operations with database are performed in this method.
     * 
     * @return result rows
     * @throws PersistenceException
     *             if database operation failed
     */
    public static List<ResultRow> getArrayList() throws PersistenceException {
        CountTsGudTimestampOrdered q = new CountTsGudTimestampOrdered();

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return q.getResults();
    }

    /**
     * Executes the statement with current parameter values.
     * 
     * @throws PersistenceException
     *             if database operation failed
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * All operations with database are performed in this method, using the enterprise
     * migration statement executor.
     * 
     * @return result rows
     * @throws PersistenceException
     *             if database operation failed
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        CountTsGudTimestampOrdered q = new CountTsGudTimestampOrdered();

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Sets up parameters for statement; this query has none.
     * 
     * @param statement
     *            statement
     * @throws SQLException
     *             if database operation failed
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * The iterator is created on the first nextRow call and is not reset afterwards.
     */
    private Iterator<ResultRow> s_it = null; /* Iterator used by nextRow() method */

    /**
     * Yields the cached rows in descending count order, then null.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}
