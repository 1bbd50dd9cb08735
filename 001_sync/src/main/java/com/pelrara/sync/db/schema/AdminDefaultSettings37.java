/*
 * Adds a one-character DEVPANDROIDEXPORTATTACHMENTS column with no default to the defaultsettings
 * table, so rows already present hold NULL in it. getSqlString chooses the ALTER TABLE text for
 * the connected database. The static entry points each run a fresh instance through the inherited
 * executeStatement, with or without an exception filter. The migration variants put an
 * EnterpriseMigrationStatementExecutor in place as the thread's default executor for the run and
 * reset it afterwards.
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
 * DEVPANDROIDEXPORTATTACHMENTS
**/
public final class AdminDefaultSettings37 extends AbstractUpdateStatement {
    /**
     * DB2, SQL Server, MySQL and Cloudscape all use this one text.
     */
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPANDROIDEXPORTATTACHMENTS VARCHAR(1)";

    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPANDROIDEXPORTATTACHMENTS VARCHAR(1)";
    
    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDEXPORTATTACHMENTS VARCHAR(1)";

    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPANDROIDEXPORTATTACHMENTS VARCHAR(1)";

    /**
     * AS/400 DB2 form, adding a CCSID 1208 clause to the column definition.
     */
    private static final String s_SQLDB2AS400 =
            "ALTER TABLE defaultsettings ADD DEVPANDROIDEXPORTATTACHMENTS VARCHAR(1)  CCSID 1208 ";
    
    @Override
    public String getSqlString() {
        // Checked before isDB2 so the AS/400 form wins if both tests are true.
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
        
        // Fallback for every database not matched above.
        return s_SQLServer;
    }
    
    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute() throws PersistenceException {
        // A new instance per call keeps runs independent of each other.
        AdminDefaultSettings37 stmt = new AdminDefaultSettings37();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Set for this thread only; other threads keep their own default executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings37 stmt = new AdminDefaultSettings37();
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            // Placed in finally so the thread's default executor is reset even if the statement
            // throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute(ISQLExceptionFilter exFilter) throws PersistenceException {
        AdminDefaultSettings37 stmt = new AdminDefaultSettings37();
        return stmt.executeStatement(exFilter, false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter exFilter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings37 stmt = new AdminDefaultSettings37();
        try {
            // Same as the no-filter migration, with exFilter passed through to executeStatement.
            ret = stmt.executeStatement(exFilter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * The statement has no placeholders, so this binds nothing.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
