/*
 * Adds a one-character DEVPANDROIDLOCALPWSTORAGE column with no default to the defaultsettings
 * table, so rows already present get NULL in it. getSqlString picks the ALTER TABLE text for the
 * connected database. The static entry points run a fresh instance through the inherited
 * executeStatement, with or without an exception filter. The migration variants set an
 * EnterpriseMigrationStatementExecutor as the thread's default executor for the run and reset it
 * afterwards.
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
 * DEVPANDROIDLOCALPWSTORAGE
**/
public final class AdminDefaultSettings35 extends AbstractUpdateStatement {
    /**
     * DB2, SQL Server, MySQL and Cloudscape share this exact text.
     */
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPANDROIDLOCALPWSTORAGE VARCHAR(1)";

    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPANDROIDLOCALPWSTORAGE VARCHAR(1)";
    
    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDLOCALPWSTORAGE VARCHAR(1)";

    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPANDROIDLOCALPWSTORAGE VARCHAR(1)";

    /**
     * AS/400 DB2 gets the column with a CCSID 1208 clause; there is no DEFAULT in any variant.
     */
    private static final String s_SQLDB2AS400 =
            "ALTER TABLE defaultsettings ADD DEVPANDROIDLOCALPWSTORAGE VARCHAR(1)  CCSID 1208 ";
    
    @Override
    public String getSqlString() {
        // Checked ahead of isDB2 so the AS/400 form wins if both tests hold.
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
        
        // Fallback for any database not matched above.
        return s_SQLServer;
    }
    
    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute() throws PersistenceException {
        // Each call uses its own instance, so no state is shared between runs.
        AdminDefaultSettings35 stmt = new AdminDefaultSettings35();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Per-thread setting; it affects only statements run on this thread until reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings35 stmt = new AdminDefaultSettings35();
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            // In finally so the thread's default executor is restored even when the statement
            // fails with an exception.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int execute(ISQLExceptionFilter exFilter) throws PersistenceException {
        AdminDefaultSettings35 stmt = new AdminDefaultSettings35();
        return stmt.executeStatement(exFilter, false, true);
    }

    /**
     * Executes this statement and return the status of the execution
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter exFilter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        int ret;
        AdminDefaultSettings35 stmt = new AdminDefaultSettings35();
        try {
            // Same wrapping as the no-filter migration, with exFilter handed on to
            // executeStatement.
            ret = stmt.executeStatement(exFilter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * No placeholders in the SQL, so nothing is bound.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
