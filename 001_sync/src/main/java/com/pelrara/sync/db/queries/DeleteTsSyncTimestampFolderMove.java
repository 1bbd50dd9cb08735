/*
 * Clears the per-folder timestamp rows of one account from ts_sync_timestamp_folder with a single
 * parameterized DELETE keyed on TS_ACCOUNT_ID. The class plugs into AbstractUpdateStatement by
 * supplying the SQL text and binding the id, and its static methods are the intended entry points.
 * Move manager and enterprise migration callers get the same delete, but routed through a thread
 * default StatementExecuter that is swapped in for the call and reset in a finally block. The
 * return value is whatever executeStatement reports.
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

public final class DeleteTsSyncTimestampFolderMove extends AbstractUpdateStatement {
    protected String getSqlString() {
        return s_SQL;
    }

    /**
     * Uses the executor already set as the thread default; both flags are false.
     */
    public static int execute(long ts_account_id) throws PersistenceException {
        DeleteTsSyncTimestampFolderMove q = new DeleteTsSyncTimestampFolderMove(ts_account_id);
        return q.executeStatement(false, false);
    }

    /**
     * Adds only the exception filter, which is handed to executeStatement as given.
     */
    public static int execute(long ts_account_id, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteTsSyncTimestampFolderMove q = new DeleteTsSyncTimestampFolderMove(ts_account_id);
        return q.executeStatement(filter, false, false);
    }

    public static int executeMoveManager(long ts_account_id) throws PersistenceException {
        int ret;
        // The override is held per thread, so the set here and the reset in finally must run on
        // the same thread, which they do because both sit in this one method.
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
        DeleteTsSyncTimestampFolderMove q = new DeleteTsSyncTimestampFolderMove(ts_account_id);
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Without this reset the move manager executor would remain the default for every
            // later statement on the thread, including after an exception.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeMoveManager(long ts_account_id, ISQLExceptionFilter filter) throws PersistenceException {
        int ret;
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
        DeleteTsSyncTimestampFolderMove q = new DeleteTsSyncTimestampFolderMove(ts_account_id);
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeEnterpriseMigration(long ts_account_id) throws PersistenceException {
        int ret;
        // The enterprise path builds a new executor each time rather than taking one from a
        // getter.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        DeleteTsSyncTimestampFolderMove q = new DeleteTsSyncTimestampFolderMove(ts_account_id);
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Same pairing rule as the move manager variants: every set in this class is matched
            // by a reset in a finally block.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeEnterpriseMigration(long ts_account_id, ISQLExceptionFilter filter) throws PersistenceException {
        int ret;
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        DeleteTsSyncTimestampFolderMove q = new DeleteTsSyncTimestampFolderMove(ts_account_id);
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public DeleteTsSyncTimestampFolderMove(long ts_account_id) {
        m_ts_account_id = ts_account_id;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
        // The underscore name holds the same account id; with 15 the DELETE removes the folder
        // timestamp rows whose TS_ACCOUNT_ID=15.
        statement.setLong(1, m_ts_account_id);
    }

    private final long m_ts_account_id;


    /**
     * No folder column is in the WHERE clause, so all folders of the account are removed together.
     */
    private static final String s_SQL =
        "DELETE FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=?"; 
}
