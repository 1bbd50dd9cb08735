/*
 * Creates the IDX_USERS_U index on the USTATE column of the users table, so the table must already
 * exist. getSqlString selects the CREATE INDEX text for the detected database, and the static
 * methods run it through the inherited executeStatement. The migration variants swap in an
 * EnterpriseMigrationStatementExecutor for the current thread only during that call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UserCreateUStateIdx extends AbstractUpdateStatement {

    /**
     * PCTFREE 10 leaves ten percent of each index page free, the same headroom as the SQL Server
     * fill factor of 90.
     */
    private static final String s_SQLDB2   = "CREATE INDEX IDX_USERS_U ON users (USTATE) PCTFREE 10 ";

    private static final String s_SQLServer   = "CREATE INDEX IDX_USERS_U ON users (USTATE) with fillfactor = 90";

    private static final String s_MySQL = "CREATE INDEX IDX_USERS_U ON users (USTATE)";

    private static final String s_SQLCloudscape = "CREATE INDEX IDX_USERS_U ON users (USTATE)";

    private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_USERS_U ON users (USTATE)";


    public String getSqlString () {
        // AS/400 is tested before general DB2, and any database that is not AS/400, DB2,
        // Cloudscape or MySQL receives the SQL Server text.
        if (isAS400DB2()) {
            return s_SQLDB2AS400;
        } else if (isDB2()) {
            return s_SQLDB2;
        } else if (isCloudscape()) {
            return s_SQLCloudscape;
        } else if (isMySQL()) {
            return s_MySQL;
        } else {
            return s_SQLServer;
        }
    }

    public static int execute() throws PersistenceException {
        UserCreateUStateIdx stmt  = new UserCreateUStateIdx();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // The executer is installed before the try, and the finally block always resets it, so a
        // failing statement does not leave the thread on the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UserCreateUStateIdx stmt  = new UserCreateUStateIdx();
        try {
        return stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static int execute(ISQLExceptionFilter exceptionFilter)
    throws PersistenceException {
        UserCreateUStateIdx stmt  = new UserCreateUStateIdx();
        return stmt.executeStatement(exceptionFilter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter exceptionFilter)
    throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UserCreateUStateIdx stmt  = new UserCreateUStateIdx();
        try {
        // Unlike the no-filter migration variant, which passes false, this call passes true as the
        // second flag.
        return stmt.executeStatement(exceptionFilter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * There are no ? placeholders in the index text, so this has nothing to bind.
     */
    protected void setParameters (PreparedStatement statement) throws SQLException {
    }

}
