/*
 * Adds the one-character column DEVPWPWIPEENABLE, with default '0', to defaultsettings. The SQL
 * text is chosen by database type and run through the inherited executeStatement. Every static
 * entry point creates a fresh instance per call. The enterprise-migration ones wrap that call by
 * setting a thread-default migration executor and resetting it afterward.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminWPDefaultSettings10 extends AbstractUpdateStatement {

    /**
     * The DB2, SQL Server, MySQL and Cloudscape texts are identical; only the AS/400 text differs.
     */
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPWPWIPEENABLE VARCHAR(1)DEFAULT'0'";

    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPWPWIPEENABLE VARCHAR(1)DEFAULT'0'";

    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPWPWIPEENABLE VARCHAR(1)DEFAULT'0'";

    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPWPWIPEENABLE VARCHAR(1)DEFAULT'0'";

    /**
     * On AS/400 the CCSID clause sits between the type and DEFAULT, which sets the column's
     * encoding explicitly on that platform only.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPWPWIPEENABLE VARCHAR(1)  CCSID 1208 DEFAULT'0'";

    @Override
    public String getSqlString() {
        // AS/400 is checked ahead of DB2 so that its CCSID form is chosen there. Any database none
        // of the checks recognise falls through to the SQL Server string.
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
        AdminWPDefaultSettings10 stmt = new AdminWPDefaultSettings10();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // The executor is installed before construction so that the statement runs through it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminWPDefaultSettings10 stmt = new AdminWPDefaultSettings10();

        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            // Resetting in finally restores the thread default even if the ALTER throws, so later
            // statements on this thread are unaffected.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminWPDefaultSettings10 stmt = new AdminWPDefaultSettings10();
        // The filter is forwarded to executeStatement to deal with errors from the ALTER.
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminWPDefaultSettings10 stmt = new AdminWPDefaultSettings10();

        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
}
