/*
 * Adds a one-character DEVPANDROIDBANCAMERA column, defaulting to '0', to the defaultsettings
 * table, with getSqlString choosing the ALTER TABLE text for the connected database. The static
 * entry points create a new instance per call and pass it to the inherited executeStatement,
 * optionally with an exception filter. The migration variants swap in an
 * EnterpriseMigrationStatementExecutor as the thread's default executor and reset it in a finally
 * block.
 */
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
 * DEVPANDROIDBANCAMERA
**/
public final class AdminDefaultSettings34 extends AbstractUpdateStatement {
    /**
     * The DB2, SQL Server, MySQL and Cloudscape strings are identical.
     */
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPANDROIDBANCAMERA VARCHAR(1)DEFAULT'0'";

    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPANDROIDBANCAMERA VARCHAR(1)DEFAULT'0'";
    
    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDBANCAMERA VARCHAR(1)DEFAULT'0'";

    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPANDROIDBANCAMERA VARCHAR(1)DEFAULT'0'";

    /**
     * Only the AS/400 text differs, adding a CCSID 1208 clause before the default.
     */
    private static final String s_SQLDB2AS400 =
            "ALTER TABLE defaultsettings ADD DEVPANDROIDBANCAMERA VARCHAR(1)  CCSID 1208 DEFAULT'0'";
    
    @Override
    public String getSqlString() {
        // The AS/400 test comes first so its CCSID form is chosen even if isDB2 would also be
        // true.
        if (isAS400DB2()) {
            return s_SQLDB2AS400;
        }
        if (isDB2()) {
            return s_SQLDB2;
        }
        if (isCloudscape()) {
            return s_SQLCloudscape;
        }
        if (isMySQL()) {
            return s_MySQL;
        }
        
        // Every database not matched above gets this text.
        return s_SQLServer;
    }
    
    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute() throws PersistenceException {
        AdminDefaultSettings34 stmt = new AdminDefaultSettings34();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Set on the calling thread only, before the statement runs.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings34 stmt = new AdminDefaultSettings34();
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            // The reset sits in finally so a failing executeStatement still leaves the thread's
            // default executor restored.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute(ISQLExceptionFilter exFilter) throws PersistenceException {
        AdminDefaultSettings34 stmt = new AdminDefaultSettings34();
        return stmt.executeStatement(exFilter, false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter exFilter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings34 stmt = new AdminDefaultSettings34();
        try {
            // Same as the no-filter migration apart from passing exFilter to executeStatement.
            ret = stmt.executeStatement(exFilter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * Nothing to bind: the statement has no placeholders.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
