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
 * Counts ts_gud_timestamp rows for one account and one type field id.
 */
public final class CountTsGudTimestampByUserType
        extends AbstractListSelectStatement<CountTsGudTimestampByUserType.ResultRow> {
    /**
     * An aggregate without GROUP BY always returns exactly one row, so the count is 0 when nothing
     * matches.
     */
    private static final String s_SQLDB2 = "SELECT COUNT(*)"
            + "FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? " + "AND TS_TYPE_FIELD_ID=? "
            + "WITH UR ";

    /**
     * The NOLOCK hint here plays the part that WITH UR plays in the DB2 and Cloudscape texts:
     * reading without waiting on locks.
     */
    private static final String s_SQLServer = "SELECT COUNT(*)"
            + "FROM ts_gud_timestamp WITH (NOLOCK) WHERE TS_ACCOUNT_ID=? "
            + "AND TS_TYPE_FIELD_ID=? ";

    private static final String s_SQLCloudscape = "SELECT COUNT(*)"
            + "FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? " + "AND TS_TYPE_FIELD_ID=? "
            + "WITH UR ";

    private static final String s_MySQL = "SELECT COUNT(*)"
            + "FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? " + "AND TS_TYPE_FIELD_ID=? ";

    /** The name of the database table used by this SQL. */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)"
            + "from @tab(ts_gud_timestamp)@sql(WITH)@sql((NOLOCK))"
            + "where ts_account_id=? and ts_type_field_id=? " + "@notsql(WITH UR)");

    /**
     * SQL Server, MySQL and Cloudscape each get their own text. Every other database falls through
     * to the DB2 text.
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
         * The number of TS_GUD_TIMESTAMP rows associated with this account and type.
         */
        public long count;

        /**
         * Create a String representation of an object
         * 
         * @return The String representation of an object
         */
        @Override
        public String toString() {
            return "count=" + count;
        }

        /**
         * Copies Cloneable object.
         * 
         * @return a copy of an object
         */
        public ResultRow copy() {
            try {
                // The class is Cloneable, so this catch is not hit, and the shallow copy holds
                // only a primitive.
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
        // A null result set yields null rather than an empty row with a zero count.
        ResultRow rrow = new ResultRow();

        if (null == rs) {
            return null;
        }

        // The only column is COUNT(*), read as a long.
        rrow.count = rs.getLong(1);

        return rrow;
    }

    /**
     * All operations with database are performed in this method.
     * 
     * @param accountId
     *            account identifier
     * @param typeFieldId
     *            type field identifier
     * @return result row
     * @throws PersistenceException
     *             if database operation failed
     */
    public static ResultRow getOneRow(long accountId, long typeFieldId) throws PersistenceException {
        // Since the query returns a single aggregate row, this is the usual entry point. It gives
        // a row whose count is 0 when no timestamps match.
        CountTsGudTimestampByUserType q = new CountTsGudTimestampByUserType(accountId, typeFieldId);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return q.nextRow();
    }

    /**
     * All operations with database are performed in this method, using the enterprise
     * migration statement executor.
     * 
     * @param accountId
     *            account identifier
     * @param typeFieldId
     *            type field identifier
     * @return result row
     * @throws PersistenceException
     *             if database operation failed
     */
    public static ResultRow getOneRowEnterpriseMigration(long accountId, long typeFieldId)
            throws PersistenceException {
        // The executor choice is thread-local, so it is installed just for this execution and
        // reset in finally, even if execution fails.
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        CountTsGudTimestampByUserType q = new CountTsGudTimestampByUserType(accountId, typeFieldId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // The result is read after the reset because it is already cached in q.
        return q.nextRow();
    }

    /**
     * All operations with database are performed in this method.
     * 
     * @param accountId
     *            account identifier
     * @param typeFieldId
     *            type field identifier
     * @return result rows
     * @throws PersistenceException
     *             if database operation failed
     */
    public static ResultRow[] getArray(long accountId, long typeFieldId)
            throws PersistenceException {
        // The array always has one element, because an aggregate query without grouping returns
        // one row.
        List<ResultRow> v = getArrayList(accountId, typeFieldId);

        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * All operations with database are performed in this method.
     * 
     * @param accountId
     *            account identifier
     * @param typeFieldId
     *            type field identifier
     * @return result rows
     * @throws PersistenceException
     *             if database operation failed
     */
    public static List<ResultRow> getArrayList(long accountId, long typeFieldId)
            throws PersistenceException {
        CountTsGudTimestampByUserType q = new CountTsGudTimestampByUserType(accountId, typeFieldId);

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
     * @param accountId
     *            account identifier
     * @param typeFieldId
     *            type field identifier
     * @return result rows
     * @throws PersistenceException
     *             if database operation failed
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long accountId, long typeFieldId)
            throws PersistenceException {
        // The same thread-local executor swap as in getOneRowEnterpriseMigration applies here. The
        // reset runs whether or not execution succeeds.
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        CountTsGudTimestampByUserType q = new CountTsGudTimestampByUserType(accountId, typeFieldId);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    public CountTsGudTimestampByUserType(long accountId, long typeFieldId) {
        super();

        m_accountId = accountId;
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
        // The parameter order must follow the placeholders: account id first, then type field id.
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_typeFieldId);
    }

    /**
     * The iterator is lazily created and never rewound, so nextRow walks the results once per
     * instance.
     */
    private Iterator<ResultRow> s_it = null; /* Iterator used by nextRow() method */

    /**
     * Account identifier.
     */
    private final long m_accountId;

    /**
     * Type field identifier.
     */
    private final long m_typeFieldId;

    /**
     * Returns the next cached row, or null when exhausted. It relies on executeStatement having
     * run first.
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
