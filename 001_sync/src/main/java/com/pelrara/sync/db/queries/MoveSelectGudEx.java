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
 * Move (ts_gud_record_ex) Get information from the ts_gud_record_ex table
 * for an account
 */
public final class MoveSelectGudEx extends
        AbstractListSelectStatement<MoveSelectGudEx.ResultRow> {
    /**
     * The SQL statement executed
     */
    private final static String s_SQL =
        "SELECT TS_GUD_RECORD_ID,TS_SEQ,TS_VALUE FROM ts_gud_record_ex WHERE TS_ACCOUNT_ID=?";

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
     * Account ID for the query
     */
    private final long m_accountId;

    /**
     * Each row of the result set maps to an instance of this class.
     */
    public static final class ResultRow implements Cloneable {
        /** Guid Record ID */
        public long gudrecordid;

        /** Sequence */
        public int seq;

        /** BLOB value */
        public byte[] blob;

        /**
         * @return String representation of the result set row
         */
        public String toString() {
            // Concatenating a byte array prints its array identity, not its contents.
            return "gudrecordid=" + this.gudrecordid + "\n" +
                    "seq=" + this.seq + "\n" +
                    "blob=" + this.blob;
        }

        /**
         *
         * @return a copy of this instance
         */
        public ResultRow copy() {
            try {
                // The clone is shallow: the copy shares the same blob array, so changing the bytes
                // through one row also changes them in the other.
                return (ResultRow)this.clone();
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
        // A null ResultSet yields null instead of an empty row.
        if (null == rs) return null;

        rrow.gudrecordid = rs.getLong(1);
        rrow.seq = rs.getInt(2);
        // getBytes gives null for a SQL NULL value. The columns are read by position, so they must
        // stay in the order of the SELECT list.
        rrow.blob = rs.getBytes(3);

        return rrow;
    }

    /**
     * @param account - account for which to perform query
     * @return The first result row, or null if there are no results
     * @throws PersistenceException if there SQL error
     */
    public static ResultRow getOneRow(final long account) throws PersistenceException {
        // A fresh query object is built for each call, so only the first row is returned.
        MoveSelectGudEx q = new MoveSelectGudEx(account);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * @param account - account for which to perform query
     * @return The complete result, as an array, or empty length array for no
     *         result rows
     * @throws PersistenceException if there's a SQL error
     */
    public static ResultRow[] getArray(final long account) throws PersistenceException {
        List<ResultRow> v = getArrayList(account);
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * @param account - account for which to perform query
     * @return The complete result, as a list
     * @throws PersistenceException if there's an SQL error
     */
    public static List<ResultRow> getArrayList(final long account) throws PersistenceException {
        MoveSelectGudEx q = new MoveSelectGudEx(account);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Executes the query using the configured auto-commit setting
     * @throws PersistenceException if there's a database access error
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * execute for a move manager job
     * @throws PersistenceException if there's a database access error
     */
    public void executeMoveManager() throws PersistenceException {
        try {
            // The move manager executor is the thread default only while the statement runs. The
            // finally block restores the default even on failure.
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            // The first argument is fixed at true here, not taken from the configured auto-commit
            // setting.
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
            // getArrayList must run while the move manager executor is installed. The reset in
            // finally runs whether or not the query fails.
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
        // The executor is set before the try block, so the reset covers executeStatement only.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectGudEx q = new MoveSelectGudEx(account);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Results are read after the reset, since they were collected during executeStatement.
        return q.getResults();
    }

    /**
     * static method for executing query, using a move manager connection
     * @param account account id to be queried
     * @return The first result row, or null if there are no results
     * @throws PersistenceException if there SQL error
     */
    public static ResultRow getOneRowMoveManager(final long account) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectGudEx q = new MoveSelectGudEx(account);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * execute for a EnterpriseMigration job
     * @throws PersistenceException if there's a database access error
     */
    public void executeEnterpriseMigration() throws PersistenceException {
        try {
            // A new migration executor is created for each call and is removed from this thread in
            // finally.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            // The first argument is fixed at true on this path as well.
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
     * @throws PersistenceException if there's a SQL error
     */
    public static ResultRow[] getArrayEnterpriseMigration(final long account) throws PersistenceException {
        List<ResultRow> v = null;
        try {
            // The query runs under the migration executor, which is reset on both success and
            // failure.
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
     * @throws PersistenceException if there SQL error
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(final long account) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectGudEx q = new MoveSelectGudEx(account);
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
     * @throws PersistenceException if there SQL error
     */
    public static ResultRow getOneRowEnterpriseMigration(final long account) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectGudEx q = new MoveSelectGudEx(account);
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
    public MoveSelectGudEx(final long account) {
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
        // The iterator is created on the first call and then reused. Later calls move forward
        // through the rows, and once they are used up every call returns null.
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) return null;
        return s_it.next();
    }
}
