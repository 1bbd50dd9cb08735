package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Move (dupGuid) Get list of duplicate CAF GUIDs for this account
 */
public final class MoveSelectDupGuidMap extends
        AbstractListSelectStatement<MoveSelectDupGuidMap.ResultRow> {
    /**
     * The SQL statement executed
     */
    private final static String s_SQL =
        "SELECT CAF_GUID FROM guidmap WHERE TS_ACCOUNT_ID=? GROUP BY CAF_GUID HAVING COUNT(*)>1";

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractListSelectStatement#getSqlString()
     */
    @Override
    protected String getSqlString() {
        return s_SQL;
    }

    /**
     * iterator for nextRow()
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Account ID
     */
    private final long m_accountId;

    /**
     * Each row of the result set maps to an instance of this class.
     */
    public static final class ResultRow implements Cloneable {
        /** Guid Value */
        public long guid;

        /** @return String conversion of instance */
        public String toString() {
            return "guid=" + this.guid;
        }

        /** @return a copy of this instance */
        public ResultRow copy() {
            try {
                // ResultRow holds a single primitive field, so the shallow clone is an independent
                // copy. Returns null only if cloning is refused.
                return (ResultRow) this.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractListSelectStatement#buildResultRowObject(java.sql.ResultSet)
     */
    @Override
    protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        // A null ResultSet yields null rather than a row with guid 0.
        if (null == rs) return null;

        // Reads the only selected column by position, so the SELECT list must keep CAF_GUID first.
        // A SQL NULL reads as 0 through getLong.
        rrow.guid = rs.getLong(1);

        return rrow;
    }

    /**
     * @param account - account for which to perform query
     * @return The first result row, or null if there are no results
     * @throws PersistenceException if there SQL error
     */
    public static ResultRow getOneRow(final long account) throws PersistenceException {
        // Each call builds a fresh query object, so nextRow starts at the first row and only that
        // one row is returned.
        MoveSelectDupGuidMap q = new MoveSelectDupGuidMap(account);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * @param account - account for which to perform query
     * @return The complete result, as an array, or empty length array for no
     *         result rows
     * @throws PersistenceException if there's an sql error
     */
    public static ResultRow[] getArray(final long account) throws PersistenceException {
        List<ResultRow> v = getArrayList(account);
        // Sizing the target array to the list length lets toArray fill it directly. An empty
        // result gives a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * @param account - account for which to perform query
     * @return The complete result, as a list
     * @throws PersistenceException if there's an SQL error
     */
    public static List<ResultRow> getArrayList(final long account) throws PersistenceException {
        MoveSelectDupGuidMap q = new MoveSelectDupGuidMap(account);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Executes the query using the configured auto-commit setting
     * @throws PersistenceException if there is a database access error
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * execute for a move manager job
     * @throws PersistenceException if there is a database access error
     */
    public void executeMoveManager() throws PersistenceException {
        try {
            // Installs the move manager executor for this thread only while the statement runs.
            // The finally block restores the thread default, so later statements on this thread do
            // not keep using it, even when execution throws.
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            // Unlike execute(), this path always passes true for the first argument instead of the
            // configured auto-commit setting.
            executeStatement(true, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * static method for executing query, using a move manager connection
     * @param account account id to be queried
     * @return The complete result, as an array, or empty length array for no
     *         result rows
     * @throws PersistenceException if there SQL error
     */
    public static ResultRow[] getArrayMoveManager(final long account) throws PersistenceException {
        List<ResultRow> v = null;
        try {
            // The executor is switched before getArrayList runs, so that call's executeStatement
            // goes through the move manager executor. The finally block resets it whether or not
            // the query succeeds.
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            v = getArrayList(account);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * static method for executing query, using a move manager connection
     * @param account account id to be queried
     * @return The complete result, as a list
     * @throws PersistenceException if there SQL error
     */
    public static List<ResultRow> getArrayListMoveManager(final long account) throws PersistenceException {
        // Here the executor is installed before the try, so only executeStatement is covered by
        // the reset in finally.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectDupGuidMap q = new MoveSelectDupGuidMap(account);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Results are read after the executor has been reset. They were gathered during
        // executeStatement, so this call does not need the move manager executor.
        return q.getResults();
    }

    /**
     * static method for executing query, using a move manager connection
     * @param account account id to be queried
     * @return one row of the result set
     * @throws PersistenceException if there SQL error
     */
    public static ResultRow getOneRowMoveManager(final long account) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectDupGuidMap q = new MoveSelectDupGuidMap(account);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * execute for a Enterprise migration job
     * @throws PersistenceException if there's a database access error
     */
    public void executeEnterpriseMigration() throws PersistenceException {
        try {
            // Each call builds a new EnterpriseMigrationStatementExecutor rather than sharing one,
            // and it stays active for this thread only until the finally block resets the default.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            // As with the move manager path, the first argument is fixed at true here.
            executeStatement(true, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Static method for executing query, using a EnterpriseMigration connection
     * @param account - account for which to perform query
     * @return The complete result, as an array, or empty length array for no
     *         result rows
     * @throws PersistenceException if there's an SQL error
     */
    public static ResultRow[] getArrayEnterpriseMigration(final long account) throws PersistenceException {
        List<ResultRow> v = null;
        try {
            // getArrayList executes while the migration executor is the thread default. The reset
            // in finally runs even if the query fails.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            v = getArrayList(account);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * Static method for executing query, using a EnterpriseMigration connection
     * @param account - account for which to perform query
     * @return The complete result, as a list
     * @throws PersistenceException if there's an SQL error
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(final long account) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectDupGuidMap q = new MoveSelectDupGuidMap(account);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Static method for executing query, using a EnterpriseMigration connection
     * @param account - account for which to perform query
     * @return The first result row, or null if there are no results
     * @throws PersistenceException if there's an SQL error
     */
    public static ResultRow getOneRowEnterpriseMigration(final long account) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectDupGuidMap q = new MoveSelectDupGuidMap(account);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * @param account - account for which to perform query
     */
    public MoveSelectDupGuidMap(final long account) {
        m_accountId = account;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractListSelectStatement#setParameters(java.sql.PreparedStatement)
     */
    @Override
    protected void setParameters(final PreparedStatement statement)
            throws SQLException {
        statement.setLong(1, m_accountId);
    }

    /**
     * Helper method for returning the next result, or null if there's no
     * result set, or no more results
     * @return next result row, or null if no next result
     */
    public ResultRow nextRow() {
        // The iterator over getResults() is created on the first call and then kept. Later calls
        // continue from where the previous call stopped, and once the rows are used up every call
        // returns null.
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) return null;
        return s_it.next();
    }
}
