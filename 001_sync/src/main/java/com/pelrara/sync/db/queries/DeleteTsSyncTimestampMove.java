/*
 * Deletes the account-level sync timestamp rows of one account from ts_sync_timestamp by
 * TS_ACCOUNT_ID. A new instance is made per call and holds the id, and AbstractUpdateStatement
 * drives it by calling getSqlString and setParameters. Two of the three groups of static methods
 * temporarily replace the thread default StatementExecuter and restore it in finally. This keeps
 * the chosen executor tied to this one delete.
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

public final class DeleteTsSyncTimestampMove extends AbstractUpdateStatement {
    protected String getSqlString() {
        return s_SQL;
    }

    /**
     * Plain path: no executor switch, both flags false, and the result of executeStatement is
     * returned as is.
     */
    public static int execute(long tsAccountId) throws PersistenceException {
        DeleteTsSyncTimestampMove q = new DeleteTsSyncTimestampMove(tsAccountId);
        return q.executeStatement(false, false);
    }

    /**
     * Passes the filter into executeStatement; the delete and parameter are the same as in the
     * plain path.
     */
    public static int execute(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteTsSyncTimestampMove q = new DeleteTsSyncTimestampMove(tsAccountId);
        return q.executeStatement(filter, false, false);
    }

    public static int executeMoveManager(long tsAccountId) throws PersistenceException {
        int ret;
        // Chosen before the statement object is built; the constructor cannot throw, so nothing
        // can slip between this set and the try.
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
        DeleteTsSyncTimestampMove q = new DeleteTsSyncTimestampMove(tsAccountId);
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Runs on both success and failure, so a thrown PersistenceException still leaves the
            // thread on its normal executor.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeMoveManager(long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException {
        int ret;
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
        DeleteTsSyncTimestampMove q = new DeleteTsSyncTimestampMove(tsAccountId);
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeEnterpriseMigration(long tsAccountId) throws PersistenceException {
        int ret;
        // A new EnterpriseMigrationStatementExecutor is made per call and becomes the thread
        // default only until the finally below.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        DeleteTsSyncTimestampMove q = new DeleteTsSyncTimestampMove(tsAccountId);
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
        DeleteTsSyncTimestampMove q = new DeleteTsSyncTimestampMove(tsAccountId);
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public DeleteTsSyncTimestampMove(long tsAccountId) {
        m_tsAccountId = tsAccountId;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Only the one placeholder is bound, so account 99 deletes exactly the ts_sync_timestamp
        // rows where TS_ACCOUNT_ID=99.
        statement.setLong(1, m_tsAccountId);
    }

    private final long m_tsAccountId;


    /**
     * Keyed on the account alone, with no folder column, unlike the per-folder table cleared by
     * the folder variant.
     */
    private static final String s_SQL =
        "DELETE FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID=?"; 
}
