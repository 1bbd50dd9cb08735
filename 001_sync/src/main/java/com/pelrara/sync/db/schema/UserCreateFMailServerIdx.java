/*
 * Creates the IDX_USERS_S index on the FMAILSERVER column of the users table, so it only succeeds
 * once that table exists. getSqlString picks one of five dialect-specific CREATE INDEX texts. Each
 * static entry point builds a fresh instance and runs it through the inherited executeStatement,
 * and the migration variants swap the thread's default statement executer around that call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UserCreateFMailServerIdx extends AbstractUpdateStatement {

    /**
     * PCTFREE 10 keeps ten percent of each index page free, which matches the fill factor of 90 in
     * the SQL Server text.
     */
    private static final String s_SQLDB2   = "CREATE INDEX IDX_USERS_S ON users (FMAILSERVER) PCTFREE 10 ";

    private static final String s_SQLServer   = "CREATE INDEX IDX_USERS_S ON users (FMAILSERVER) with fillfactor = 90";

    private static final String s_MySQL = "CREATE INDEX IDX_USERS_S ON users (FMAILSERVER)";

    private static final String s_SQLCloudscape = "CREATE INDEX IDX_USERS_S ON users (FMAILSERVER)";

    private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_USERS_S ON users (FMAILSERVER)";


    public String getSqlString () {
        // The AS/400 test runs before the general DB2 test, so it wins if both report true. Any
        // database that matches none of the four tests gets the SQL Server text.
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
        UserCreateFMailServerIdx stmt  = new UserCreateFMailServerIdx();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // The executer is set per thread. The finally block resets it, so the thread's default is
        // restored even when executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UserCreateFMailServerIdx stmt  = new UserCreateFMailServerIdx();
        try {
        return stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static int execute(ISQLExceptionFilter exceptionFilter)
    throws PersistenceException {
        UserCreateFMailServerIdx stmt  = new UserCreateFMailServerIdx();
        return stmt.executeStatement(exceptionFilter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter exceptionFilter)
    throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UserCreateFMailServerIdx stmt  = new UserCreateFMailServerIdx();
        try {
        return stmt.executeStatement(exceptionFilter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * The index text has no ? placeholders, so there is nothing to bind.
     */
    protected void setParameters (PreparedStatement statement) throws SQLException {
    }

}
