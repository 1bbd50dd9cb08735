/*
 * Adds the one-character column DEVPWPWIPELOCAL, with default '7', to defaultsettings, picks the
 * SQL text that fits the detected database, and executes it via the inherited executeStatement.
 * Each static entry point works on its own new instance. The enterprise-migration pair sets a
 * migration executor as the thread default around the single call and always resets it.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminWPDefaultSettings11 extends AbstractUpdateStatement {

    /**
     * The default is the string '7', not a number. VARCHAR(1) holds exactly one character, so '7'
     * fits, but a two-digit default such as '10' would not.
     */
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPWPWIPELOCAL VARCHAR(1)DEFAULT'7'";

    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPWPWIPELOCAL VARCHAR(1)DEFAULT'7'";

    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPWPWIPELOCAL VARCHAR(1)DEFAULT'7'";

    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPWPWIPELOCAL VARCHAR(1)DEFAULT'7'";

    /**
     * AS/400 alone gets a CCSID clause on the column, placed before DEFAULT.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPWPWIPELOCAL VARCHAR(1)  CCSID 1208 DEFAULT'7'";

    @Override
    public String getSqlString() {
        // The AS/400 test comes first so that platform never receives the plain DB2 text.
        // Unrecognised databases get the SQL Server string.
        if(isAS400DB2())
            return s_SQLDB2AS400;
        else if(isDB2())
            return s_SQLDB2;
        else if(isCloudscape())
            return s_SQLCloudscape;
        else if(isMySQL())
            return s_MySQL;
        else
            return s_SQLServer;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    public static int execute() throws PersistenceException {
        AdminWPDefaultSettings11 stmt = new AdminWPDefaultSettings11();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // This is set before the statement is created and executed, so the migration executor
        // handles this call.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminWPDefaultSettings11 stmt = new AdminWPDefaultSettings11();

        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            // The reset is in finally so that a failure in executeStatement cannot leave the
            // migration executor as the thread's default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminWPDefaultSettings11 stmt = new AdminWPDefaultSettings11();
        // This passes the caller's filter through to executeStatement for errors raised by the
        // ALTER.
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminWPDefaultSettings11 stmt = new AdminWPDefaultSettings11();

        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
}
