/*
 * Deletes every ts_gud_timestamp row whose TS_ACCOUNT_ID equals a given account id, as a
 * one-parameter update run through AbstractUpdateStatement. Each static entry point builds a new
 * instance holding the id, and the base class takes the SQL from getSqlString and binds the id
 * through setParameters. The executeMoveManager and executeEnterpriseMigration variants first
 * install another thread default StatementExecuter, then restore the default in a finally block,
 * so that executor applies only while that one call runs on the current thread.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DeleteTsGudTimestampMove extends AbstractUpdateStatement {
    protected String getSqlString() {
        return s_SQL;
    }

    /**
     * Runs on whatever executor is currently the thread default, passing false for both flags, the
     * positions the username delete labels cachePrep and commitTransaction.
     */
    public static int execute(long tsAccountId) throws PersistenceException {
        DeleteTsGudTimestampMove q = new DeleteTsGudTimestampMove(tsAccountId);
        return q.executeStatement(false, false);
    }

    /**
     * Identical to the one-argument form except that the caller's filter is passed through to
     * executeStatement unchanged.
     */
    public static int execute(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteTsGudTimestampMove q = new DeleteTsGudTimestampMove(tsAccountId);
        return q.executeStatement(filter, false, false);
    }

    public static int executeMoveManager(long tsAccountId) throws PersistenceException {
        int ret;
        // The executor is set before the try, with construction in between; this is sound only
        // because the constructor just stores a long and cannot throw, so the finally below always
        // pairs with this set.
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
        DeleteTsGudTimestampMove q = new DeleteTsGudTimestampMove(tsAccountId);
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Resetting in finally keeps the move manager executor from remaining the thread
            // default after executeStatement throws a PersistenceException.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeMoveManager(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
        int ret;
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
        DeleteTsGudTimestampMove q = new DeleteTsGudTimestampMove(tsAccountId);
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeEnterpriseMigration(long tsAccountId) throws PersistenceException {
        int ret;
        // A new EnterpriseMigrationStatementExecutor is created on every call, whereas the move
        // manager path obtains its executor from getExecuter.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        DeleteTsGudTimestampMove q = new DeleteTsGudTimestampMove(tsAccountId);
        try {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeEnterpriseMigration(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
        int ret;
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        DeleteTsGudTimestampMove q = new DeleteTsGudTimestampMove(tsAccountId);
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public DeleteTsGudTimestampMove(long tsAccountId) {
        m_tsAccountId = tsAccountId;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
        // JDBC parameter indexes start at 1, and the SQL has a single placeholder, so account 42
        // gives DELETE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=42.
        statement.setLong(1, m_tsAccountId);
    }

    /**
     * Fixed at construction, so one instance always deletes for the same account.
     */
    private final long m_tsAccountId;


    private static final String s_SQL =
        "DELETE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=?";
}
