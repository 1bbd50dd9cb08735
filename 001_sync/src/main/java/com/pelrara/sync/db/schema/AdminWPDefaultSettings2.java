/*
 * Adds the one-character column DEVPWPPWACTION, with default '3', to defaultsettings. It selects
 * per-database SQL text and runs it through the inherited executeStatement. Static entry points
 * build one instance per call. The enterprise-migration ones wrap execution in a thread-default
 * migration executor that is reset in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminWPDefaultSettings2 extends AbstractUpdateStatement {

    /**
     * The four non-AS/400 variants are the same text. The default '3' is a one-character string,
     * which matches the VARCHAR(1) width.
     */
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPWPPWACTION VARCHAR(1)DEFAULT'3'";

    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPWPPWACTION VARCHAR(1)DEFAULT'3'";

    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPWPPWACTION VARCHAR(1)DEFAULT'3'";

    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPWPPWACTION VARCHAR(1)DEFAULT'3'";

    /**
     * This form differs from the rest only by the CCSID clause on the column.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPWPPWACTION VARCHAR(1)  CCSID 1208 DEFAULT'3'";

    @Override
    public String getSqlString() {
        // Checking AS/400 before DB2 keeps AS/400 on its own text. The final else sends any other
        // database, not only SQL Server, to the SQL Server string.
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
        AdminWPDefaultSettings2 stmt = new AdminWPDefaultSettings2();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // The migration executor becomes the thread default before the statement is built and run.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminWPDefaultSettings2 stmt = new AdminWPDefaultSettings2();

        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            // Restoring in finally means an exception from the ALTER cannot leave the migration
            // executor set for later work on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminWPDefaultSettings2 stmt = new AdminWPDefaultSettings2();
        // The filter goes to executeStatement, which applies it to errors from this ALTER.
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminWPDefaultSettings2 stmt = new AdminWPDefaultSettings2();

        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
}
