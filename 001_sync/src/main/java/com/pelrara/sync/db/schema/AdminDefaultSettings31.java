/*
 * Adds a one-character DEVPANDROIDPWTYPE column, defaulting to '1', to the defaultsettings table,
 * with getSqlString choosing the ALTER TABLE text for the connected database. Each static entry
 * point builds a fresh instance and runs it through the inherited executeStatement, with or
 * without an exception filter. The migration variants install an
 * EnterpriseMigrationStatementExecutor as the calling thread's default executor for the run and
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
 * DEVPANDROIDPWTYPE
**/
public final class AdminDefaultSettings31 extends AbstractUpdateStatement {
    /**
     * DB2, SQL Server, MySQL and Cloudscape all use this same text; only the AS/400 form below
     * differs.
     */
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPANDROIDPWTYPE VARCHAR(1)DEFAULT'1'";

    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPANDROIDPWTYPE VARCHAR(1)DEFAULT'1'";
    
    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDPWTYPE VARCHAR(1)DEFAULT'1'";

    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPANDROIDPWTYPE VARCHAR(1)DEFAULT'1'";

    /**
     * Same statement with a CCSID 1208 clause added to the column definition, used for DB2 on
     * AS/400.
     */
    private static final String s_SQLDB2AS400 =
            "ALTER TABLE defaultsettings ADD DEVPANDROIDPWTYPE VARCHAR(1)  CCSID 1208 DEFAULT'1'";
    
    @Override
    public String getSqlString() {
        // Checked before isDB2 so that, if both tests hold, the AS/400 text with the CCSID clause
        // wins.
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
        
        // Any database not matched above gets this text.
        return s_SQLServer;
    }
    
    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute() throws PersistenceException {
        // A new instance per call, so nothing carries over between runs.
        AdminDefaultSettings31 stmt = new AdminDefaultSettings31();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // The executor is set per thread, so other threads keep their own default while this one
        // migrates.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings31 stmt = new AdminDefaultSettings31();
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            // Done in finally so the thread's default executor is reset even when executeStatement
            // throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute(ISQLExceptionFilter exFilter) throws PersistenceException {
        AdminDefaultSettings31 stmt = new AdminDefaultSettings31();
        return stmt.executeStatement(exFilter, false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter exFilter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings31 stmt = new AdminDefaultSettings31();
        try {
            // Same wrapping as the no-filter migration, with exFilter passed through to
            // executeStatement.
            ret = stmt.executeStatement(exFilter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * The SQL has no placeholders, so there is nothing to bind.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
