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
 * DEVPANDROIDPWEXPIRATION
**/
public final class AdminDefaultSettings33 extends AbstractUpdateStatement {
    /**
     * This single statement is used for every dialect, including AS/400 DB2, because no CCSID
     * clause applies to INTEGER. Existing rows get 0.
     */
    private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDPWEXPIRATION INTEGER DEFAULT 0";

    @Override
    public String getSqlString() {
        return s_SQL;
    }
    
    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute() throws PersistenceException {
        // This uses the same flag pair as the filter overload but without a filter.
        AdminDefaultSettings33 stmt = new AdminDefaultSettings33();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // The executor is bound to the current thread and must be reset below.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings33 stmt = new AdminDefaultSettings33();
        try {
            // The second flag is false here, unlike the filter overload, which passes true.
            ret = stmt.executeStatement(false, false);
        } finally {
            // The reset runs in finally so an exception cannot leave the migration executor
            // installed on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute(ISQLExceptionFilter exFilter) throws PersistenceException {
        AdminDefaultSettings33 stmt = new AdminDefaultSettings33();
        return stmt.executeStatement(exFilter, false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter exFilter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings33 stmt = new AdminDefaultSettings33();
        try {
            ret = stmt.executeStatement(exFilter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * There are no bind parameters in this DDL, so nothing is set.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
