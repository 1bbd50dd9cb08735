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
 * Counts ts_gud_timestamp rows per account for one type field id, with the largest count first.
 */
public final class CountTsGudTimestampByTypeOrdered
        extends AbstractListSelectStatement<CountTsGudTimestampByTypeOrdered.ResultRow> {
    /**
     * The SQL text is kept per database dialect, and getSqlString picks one of them. There is no
     * space between COUNT(*) and FROM, so the closing parenthesis is what separates the two
     * tokens.
     */
    private static final String s_SQLDB2 = "SELECT TS_ACCOUNT_ID,COUNT(*)"
            + "FROM ts_gud_timestamp WHERE TS_TYPE_FIELD_ID=? " + "GROUP BY TS_ACCOUNT_ID "
            + "ORDER BY 2 DESC " + "WITH UR ";

    /**
     * This SQL Server variant puts the NOLOCK table hint where the DB2 and Cloudscape variants put
     * a trailing WITH UR. Both read without waiting on locks, so counts can include uncommitted
     * rows.
     */
    private static final String s_SQLServer = "SELECT TS_ACCOUNT_ID,COUNT(*)"
            + "FROM ts_gud_timestamp WITH (NOLOCK) WHERE TS_TYPE_FIELD_ID=? "
            + "GROUP BY TS_ACCOUNT_ID " + "ORDER BY 2 DESC ";

    private static final String s_SQLCloudscape = "SELECT TS_ACCOUNT_ID,COUNT(*)"
            + "FROM ts_gud_timestamp WHERE TS_TYPE_FIELD_ID=? " + "GROUP BY TS_ACCOUNT_ID "
            + "ORDER BY 2 DESC " + "WITH UR ";

    private static final String s_MySQL = "SELECT TS_ACCOUNT_ID,COUNT(*)"
            + "FROM ts_gud_timestamp WHERE TS_TYPE_FIELD_ID=? " + "GROUP BY TS_ACCOUNT_ID "
            + "ORDER BY 2 DESC ";

    /** The name of the database table used by this SQL. */
    private static final String tableName = SqlCalendarUtils
            .getTableNameFromSQL("select ts_account_id,count(*)from "
                    + "@tab(ts_gud_timestamp)@sql(WITH)@sql((NOLOCK))"
                    + "where ts_type_field_id=? " + "group by ts_account_id "
                    + "order by 2 desc @notsql(WITH UR)");

    /**
     * The order of the checks matters. Any database that is not SQL Server, MySQL or Cloudscape
     * gets the DB2 text.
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
            // ResultRow implements Cloneable, so clone does not throw here and the null branch is
            // not reached in practice.
            try {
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
        // The row is allocated before the null check, so a null result set simply drops it and
        // returns null.
        ResultRow rrow = new ResultRow();

        if (null == rs) {
            return null;
        }

        // Column 1 is TS_ACCOUNT_ID and column 2 is COUNT(*), matching the SELECT list order.
        rrow.accountId = rs.getLong(1);
        rrow.count = rs.getLong(2);

        return rrow;
    }

    /**
     * All operations with database are performed in this method.
     * 
     * @param typeFieldId
     *            type field identifier
     * @return result row
     * @throws PersistenceException
     *             if database operation failed
     */
    public static ResultRow getOneRow(long typeFieldId) throws PersistenceException {
        // Because of ORDER BY 2 DESC, the single row returned here is the account with the most
        // rows for this type. Ties are broken in an order the database chooses. The result is null
        // when no rows match.
        CountTsGudTimestampByTypeOrdered q = new CountTsGudTimestampByTypeOrdered(typeFieldId);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return q.nextRow();
    }

    /**
     * All operations with database are performed in this method, using the enterprise
     * migration statement executor.
     * 
     * @param typeFieldId
     *            type field identifier
     * @return result row
     * @throws PersistenceException
     *             if database operation failed
     */
    public static ResultRow getOneRowEnterpriseMigration(long typeFieldId)
            throws PersistenceException {
        // The executor is set per thread. The finally block resets it even if execution throws, so
        // later statements on this thread fall back to the default executor.
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        CountTsGudTimestampByTypeOrdered q = new CountTsGudTimestampByTypeOrdered(typeFieldId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // nextRow reads results already held in q, so it runs after the executor reset.
        return q.nextRow();
    }

    /**
     * All operations with database are performed in this method.
     * 
     * @param typeFieldId
     *            type field identifier
     * @return result rows
     * @throws PersistenceException
     *             if database operation failed
     */
    public static ResultRow[] getArray(long typeFieldId) throws PersistenceException {
        List<ResultRow> v = getArrayList(typeFieldId);

        // Passing a presized array lets toArray fill it in place. An empty list yields a
        // zero-length array, not null.
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * All operations with database are performed in this method.
     * 
     * @param typeFieldId
     *            type field identifier
     * @return result rows
     * @throws PersistenceException
     *             if database operation failed
     */
    public static List<ResultRow> getArrayList(long typeFieldId) throws PersistenceException {
        CountTsGudTimestampByTypeOrdered q = new CountTsGudTimestampByTypeOrdered(typeFieldId);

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
     * @param typeFieldId
     *            type field identifier
     * @return result rows
     * @throws PersistenceException
     *             if database operation failed
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long typeFieldId)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        CountTsGudTimestampByTypeOrdered q = new CountTsGudTimestampByTypeOrdered(typeFieldId);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    public CountTsGudTimestampByTypeOrdered(long typeFieldId) {
        super();

        m_typeFieldId = typeFieldId;
    }

    /**
     * Sets up parameters for statement.
     * 
     * @param statement
     *            statement
     * @throws SQLException
     *             if database operation failed
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_typeFieldId);
    }

    /**
     * The iterator is created lazily on the first nextRow call and is never reset. Each instance
     * can therefore walk its results only once.
     */
    private Iterator<ResultRow> s_it = null; /* Iterator used by nextRow() method */

    /**
     * Type field identifier.
     */
    private final long m_typeFieldId;

    /**
     * Returns rows in query order, one per call, and returns null once they are used up. It must
     * be called only after the statement has run.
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
