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
 * Counts all rows in ts_record_mapping.
 */
public final class CountTsRecordMapping
        extends AbstractListSelectStatement<CountTsRecordMapping.ResultRow> {
    /**
     * With no WHERE clause and no GROUP BY, exactly one row is always returned, holding 0 for an
     * empty table.
     */
    private static final String s_SQLDB2 = "SELECT COUNT(*)" + "FROM ts_record_mapping " + "WITH UR ";

    /**
     * The NOLOCK hint stands in for WITH UR on SQL Server.
     */
    private static final String s_SQLServer = "SELECT COUNT(*)"
            + "FROM ts_record_mapping WITH (NOLOCK) ";

    private static final String s_SQLCloudscape = "SELECT COUNT(*)" + "FROM ts_record_mapping " + "WITH UR ";

    private static final String s_MySQL = "SELECT COUNT(*)" + "FROM ts_record_mapping ";

    /** The name of the database table used by this SQL. */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)"
            + "from @tab(ts_record_mapping)@sql(WITH)@sql((NOLOCK))@notsql(WITH UR)");

    /**
     * Dialects are checked in order, and any unrecognised database uses the DB2 text.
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
         * The number of records in ts_record_mapping table.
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
                // The class is Cloneable, so the catch branch does not run.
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
        // A null result set gives null instead of a row with a zero count.
        ResultRow rrow = new ResultRow();

        if (null == rs) {
            return null;
        }

        rrow.count = rs.getLong(1);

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
        // This returns the single count row. It is non-null whenever execution succeeds, because
        // an aggregate always yields one row.
        CountTsRecordMapping q = new CountTsRecordMapping();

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
        // The thread-local executor is installed for this execution only and reset in finally,
        // even if the query throws.
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        CountTsRecordMapping q = new CountTsRecordMapping();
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

        // The result always holds one element, because an ungrouped aggregate returns one row.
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
        CountTsRecordMapping q = new CountTsRecordMapping();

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
        // The same per-thread executor swap and guaranteed reset as in
        // getOneRowEnterpriseMigration apply here.
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        CountTsRecordMapping q = new CountTsRecordMapping();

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
     * The iterator is lazily built and never rewound, so rows are handed out once per instance.
     */
    private Iterator<ResultRow> s_it = null; /* Iterator used by nextRow() method */

    /**
     * Returns the single count row on the first call after execution, then null.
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
