/*
 * Removes all ts_record_mapping rows belonging to one TS_ACCOUNT_ID. Callers use only the static
 * methods, each of which wraps the id in a new instance and lets AbstractUpdateStatement run s_SQL
 * with the id bound at parameter 1. Three pairs of methods differ only in which StatementExecuter
 * is the thread default during the call: the current default, the move manager executor, or a new
 * enterprise migration executor. Each pair offers a form with and without an ISQLExceptionFilter.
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

public final class DeleteTsRecordMappingMove extends AbstractUpdateStatement {
    protected String getSqlString() {
        return s_SQL;
    }

    /**
     * Both flags are false, and the int that executeStatement produces is returned unchanged.
     */
    public static int execute(long tsAcccountId) throws PersistenceException {
        DeleteTsRecordMappingMove q = new DeleteTsRecordMappingMove(tsAcccountId);
        return q.executeStatement(false, false);
    }

    /**
     * The filter goes straight to executeStatement, and this class adds no handling of its own.
     */
    public static int execute(long tsAcccountId, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteTsRecordMappingMove q = new DeleteTsRecordMappingMove(tsAcccountId);
        return q.executeStatement(filter, false, false);
    }

    public static int executeMoveManager(long tsAcccountId) throws PersistenceException {
        int ret;
        // Must come before executeStatement, since the statement is run by the thread default
        // executor in place at the time of the call.
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
        DeleteTsRecordMappingMove q = new DeleteTsRecordMappingMove(tsAcccountId);
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Restores the default even when the delete fails, so later statements on this thread
            // do not silently run through the move manager executor.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeMoveManager(long tsAcccountId, ISQLExceptionFilter filter) throws PersistenceException {
        int ret;
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
        DeleteTsRecordMappingMove q = new DeleteTsRecordMappingMove(tsAcccountId);
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeEnterpriseMigration(long tsAcccountId) throws PersistenceException {
        int ret;
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        DeleteTsRecordMappingMove q = new DeleteTsRecordMappingMove(tsAcccountId);
        try {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeEnterpriseMigration(long tsAcccountId, ISQLExceptionFilter filter) throws PersistenceException {
        int ret;
        // Each call builds its own enterprise migration executor, so no executor state is shared
        // between calls.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        DeleteTsRecordMappingMove q = new DeleteTsRecordMappingMove(tsAcccountId);
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public DeleteTsRecordMappingMove(long tsAcccountId) {
        m_tsAcccountId = tsAcccountId;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Binds the account id to the sole placeholder; an id of 7 deletes only the mapping rows
        // with TS_ACCOUNT_ID=7.
        statement.setLong(1, m_tsAcccountId);
    }

    private final long m_tsAcccountId;


    /**
     * The whole WHERE clause is the account id, so every mapping row of that account is removed in
     * a single statement.
     */
    private static final String s_SQL =
        "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=?"; 
}
