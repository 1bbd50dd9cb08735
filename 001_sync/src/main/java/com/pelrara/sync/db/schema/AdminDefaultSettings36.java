/*
 * Adds a one-character DEVPANDROIDCLIPBOARD column with no default to the defaultsettings table,
 * leaving existing rows with NULL there. getSqlString selects the ALTER TABLE text for the
 * connected database. Each static entry point creates its own instance and runs it through the
 * inherited executeStatement, optionally with an exception filter. The migration variants install
 * an EnterpriseMigrationStatementExecutor as the thread's default executor and reset it in
 * finally.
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
 * DEVPANDROIDCLIPBOARD
**/
public final class AdminDefaultSettings36 extends AbstractUpdateStatement {
    /**
     * The DB2, SQL Server, MySQL and Cloudscape strings are all the same.
     */
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPANDROIDCLIPBOARD VARCHAR(1)";

    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPANDROIDCLIPBOARD VARCHAR(1)";
    
    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDCLIPBOARD VARCHAR(1)";

    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPANDROIDCLIPBOARD VARCHAR(1)";

    /**
     * AS/400 DB2 text, which differs only by the CCSID 1208 clause on the column.
     */
    private static final String s_SQLDB2AS400 =
            "ALTER TABLE defaultsettings ADD DEVPANDROIDCLIPBOARD VARCHAR(1)  CCSID 1208 ";
    
    @Override
    public String getSqlString() {
        // Tested before isDB2 so that, when both hold, the CCSID form is returned.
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
        
        // Any database not matched above receives this text.
        return s_SQLServer;
    }
    
    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute() throws PersistenceException {
        AdminDefaultSettings36 stmt = new AdminDefaultSettings36();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Applies only to the calling thread, until the reset below.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings36 stmt = new AdminDefaultSettings36();
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            // In finally so an exception from executeStatement still restores the thread's default
            // executor.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute(ISQLExceptionFilter exFilter) throws PersistenceException {
        AdminDefaultSettings36 stmt = new AdminDefaultSettings36();
        return stmt.executeStatement(exFilter, false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter exFilter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings36 stmt = new AdminDefaultSettings36();
        try {
            // As in the no-filter migration, but exFilter is passed to executeStatement.
            ret = stmt.executeStatement(exFilter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * The SQL has no placeholders to bind.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
