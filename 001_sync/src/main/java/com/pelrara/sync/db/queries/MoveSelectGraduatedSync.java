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
 * Move (graduated_sync) Get graduated sync information for an account
 */
public final class MoveSelectGraduatedSync extends AbstractListSelectStatement<MoveSelectGraduatedSync.ResultRow> {
    /**
     * The SQL statement executed
     */
    private final static String s_SQL =
        "SELECT TS_ACCOUNT_ID,PIM_TYPE,GS_STATE,START_TIME FROM graduated_sync WHERE TS_ACCOUNT_ID=?";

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
    private final long m_accountID;

    /**
     * Each row of the result set maps to an instance of this class.
     */
    public static final class ResultRow implements Cloneable {

        /**
         * TS account id
         */
        public long tsAccountId;

        /**
         * pim type
         */
        public int pimType;

        /**
         * Graduated state
         */
        public int gsState;

        /**
         * start time
         */
        public long startTime;

        /**
         *
         * @return String representation of result row
         */
        public String toString() {
            return "tsAccountId=" + tsAccountId + "\n" +
                    "pimType=" + pimType + "\n" +
                    "gsState=" + gsState + "\n" +
                    "startTime=" + startTime;
        }

        /**
         *
         * @return a copy of the given instance
         */
        public ResultRow copy() {
            try {
                // Every field is primitive, so the shallow clone is fully independent of the
                // original.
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
        // A null ResultSet yields null rather than a zero-filled row.
        if (null == rs) return null;

        // Columns are read by position, 1 through 4, in the order of the SELECT list. Reordering
        // the SQL without changing these reads would put values into the wrong fields, and a SQL
        // NULL reads as 0.
        rrow.tsAccountId = rs.getLong(1);
        rrow.pimType = rs.getInt(2);
        rrow.gsState = rs.getInt(3);
        rrow.startTime = rs.getLong(4);

        return rrow;
    }

    /**
     * @param accountID - account for which to perform query
     * @return The first result row, or null if there are no results
     * @throws PersistenceException if there SQL error
     */
    public static ResultRow getOneRow(final long accountID) throws PersistenceException {
        // A fresh query object is built for each call, so only the first row is returned.
        MoveSelectGraduatedSync q = new MoveSelectGraduatedSync(accountID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * @param accountID - account for which to perform query
     * @return The complete result, as an array, or empty length array for no
     *         result rows
     * @throws PersistenceException if there's a SQL error
     */
    public static ResultRow[] getArray(final long accountID) throws PersistenceException {
        List<ResultRow> v = getArrayList(accountID);
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * @param accountID - account for which to perform query
     * @return The complete result, as a list
     * @throws PersistenceException if there's an SQL error
     */
    public static List<ResultRow> getArrayList(final long accountID) throws PersistenceException {
        MoveSelectGraduatedSync q = new MoveSelectGraduatedSync(accountID);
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
            // The move manager executor is the thread default only while executeStatement runs.
            // The finally block restores the previous default even when the statement throws.
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            // The first argument is fixed at true on this path, whereas execute() reads the
            // configured auto-commit setting.
            executeStatement(true, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Static method for executing query, using a MoveManager connection
     * @param accountID - account for which to perform query
     * @return The complete result, as an array, or empty length array for no
     *         result rows
     * @throws PersistenceException if there's a SQL error
     */
    public static ResultRow[] getArrayMoveManager(final long accountID) throws PersistenceException {
        List<ResultRow> v = null;
        try {
            // getArrayList picks up the thread default executor, so it must run between the set
            // and the reset. The reset in finally runs whether or not the query fails.
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            v = getArrayList(accountID);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * Static method for executing query, using a MoveManager connection
     * @param accountID - account for which to perform query
     * @return The complete result, as a list
     * @throws PersistenceException if there's an SQL error
     */
    public static List<ResultRow> getArrayListMoveManager(final long accountID) throws PersistenceException {
        // The executor is set before the try block, so the reset in finally covers
        // executeStatement only.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectGraduatedSync q = new MoveSelectGraduatedSync(accountID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // getResults is read after the reset. The rows were already gathered during
        // executeStatement, so the move manager executor is not needed here.
        return q.getResults();
    }

    /**
     * Static method for executing query, using a MoveManager connection
     * @param accountID - account for which to perform query
     * @return The first result row, or null if there are no results
     * @throws PersistenceException if there SQL error
     */
    public static ResultRow getOneRowMoveManager(final long accountID) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectGraduatedSync q = new MoveSelectGraduatedSync(accountID);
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
            // A new EnterpriseMigrationStatementExecutor is created for each call. It is the
            // thread default only until the finally block resets it.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            // The first argument is fixed at true, the same as in executeMoveManager.
            executeStatement(true, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Static method for executing query, using a EnterpriseMigration connection
     * @param accountID - account for which to perform query
     * @return The complete result, as an array, or empty length array for no
     *         result rows
     * @throws PersistenceException if there's a SQL error
     */
    public static ResultRow[] getArrayEnterpriseMigration(final long accountID) throws PersistenceException {
        List<ResultRow> v = null;
        try {
            // The query runs through getArrayList while the migration executor is installed. The
            // finally block resets it on both success and failure.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            v = getArrayList(accountID);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * Static method for executing query, using a EnterpriseMigration connection
     * @param accountID - account for which to perform query
     * @return The complete result, as a list
     * @throws PersistenceException if there's an SQL error
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(final long accountID) throws PersistenceException {
        // Set before the try block, so only executeStatement is covered by the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectGraduatedSync q = new MoveSelectGraduatedSync(accountID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Static method for executing query, using a EnterpriseMigration connection
     * @param accountID - account for which to perform query
     * @return The first result row, or null if there are no results
     * @throws PersistenceException if there SQL error
     */
    public static ResultRow getOneRowEnterpriseMigration(final long accountID) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectGraduatedSync q = new MoveSelectGraduatedSync(accountID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * @param accountID - account for which to perform query
     */
    public MoveSelectGraduatedSync(final long accountID) {
        m_accountID = accountID;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractListSelectStatement#setParameters(java.sql.PreparedStatement)
     */
    @Override
    protected void setParameters(final PreparedStatement statement)
            throws SQLException {
        statement.setLong(1, m_accountID);
    }

    /**
     * Helper method for returning the next result, or null if there's no
     * result set, or no more results
     * @return next result row, or null if no next result
     */
    public ResultRow nextRow() {
        // The iterator is created once, on the first call, and kept for the life of this object.
        // Each call returns the next row, and after the last row every call returns null.
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) return null;
        return s_it.next();
    }
}
