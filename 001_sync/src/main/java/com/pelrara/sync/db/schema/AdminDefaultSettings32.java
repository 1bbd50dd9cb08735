package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Upgrade statement for the default settings table, to add
 * DEVPANDROIDPWHISTORY
**/
public final class AdminDefaultSettings32 extends AbstractUpdateStatement {
    /**
     * One statement serves every dialect, because the INTEGER column needs no CCSID clause.
     * Existing rows get 0.
     */
    private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDPWHISTORY INTEGER DEFAULT 0";

    @Override
    public String getSqlString() {
        return s_SQL;
    }
    
    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute() throws PersistenceException {
        // The flags match the filter overload below, which also supplies an exception filter.
        AdminDefaultSettings32 stmt = new AdminDefaultSettings32();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // The executor is thread-scoped and stays in force until the reset in the finally block.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings32 stmt = new AdminDefaultSettings32();
        try {
            // The second flag is false here but true in the filter overload.
            ret = stmt.executeStatement(false, false);
        } finally {
            // This reset runs on success and on failure, so the thread's default executor is
            // always restored.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute(ISQLExceptionFilter exFilter) throws PersistenceException {
        AdminDefaultSettings32 stmt = new AdminDefaultSettings32();
        return stmt.executeStatement(exFilter, false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter exFilter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings32 stmt = new AdminDefaultSettings32();
        try {
            ret = stmt.executeStatement(exFilter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * The ALTER has no placeholders; the body is empty on purpose.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
