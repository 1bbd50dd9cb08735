/*
 * Creates the users table with USERNAME, ACCOUNT_ID, ORGID (which defaults to 0), FULLNAME, an
 * integer USTATE, and the FMAILSERVER and FMAILFILE text columns. getSqlString chooses the DDL for
 * the detected database, and the static methods run it through the inherited executeStatement. The
 * migration variants first install an EnterpriseMigrationStatementExecutor on the current thread.
 * The index statements in UserCreateFMailServerIdx and UserCreateUStateIdx name columns of this
 * table, so it must exist before they run.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UserCreateSql extends AbstractUpdateStatement {

    /**
     * Only the DB2 text places the table in a named tablespace, TRAVELERADMINTS; the other
     * dialects name none.
     */
    private static final String s_SQLDB2   = "CREATE TABLE users (USERNAME VARCHAR(514)NOT NULL,ACCOUNT_ID BIGINT NOT NULL,ORGID BIGINT NOT NULL DEFAULT 0,FULLNAME VARCHAR(754),USTATE INTEGER,FMAILSERVER VARCHAR(257),FMAILFILE VARCHAR(257)) IN TRAVELERADMINTS ";

    /**
     * SQL Server uses NVARCHAR, so the character columns hold Unicode text at the same lengths as
     * the VARCHAR columns elsewhere.
     */
    private static final String s_SQLServer   = "CREATE TABLE users (USERNAME NVARCHAR(514)NOT NULL,ACCOUNT_ID BIGINT NOT NULL,ORGID BIGINT NOT NULL DEFAULT 0,FULLNAME NVARCHAR(754),USTATE INTEGER,FMAILSERVER NVARCHAR(257),FMAILFILE NVARCHAR(257))";

    private static final String s_MySQL = "CREATE TABLE users (USERNAME VARCHAR(514)NOT NULL,ACCOUNT_ID BIGINT NOT NULL,ORGID BIGINT NOT NULL DEFAULT 0,FULLNAME VARCHAR(754),USTATE INTEGER,FMAILSERVER VARCHAR(257),FMAILFILE VARCHAR(257))";

    private static final String s_SQLCloudscape = "CREATE TABLE users (USERNAME VARCHAR(514)NOT NULL,ACCOUNT_ID BIGINT NOT NULL,ORGID BIGINT NOT NULL DEFAULT 0,FULLNAME VARCHAR(754),USTATE INTEGER,FMAILSERVER VARCHAR(257),FMAILFILE VARCHAR(257))";

    /**
     * On AS/400 each character column carries an explicit CCSID 1208 clause, while the BIGINT and
     * INTEGER columns have none.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE users (USERNAME VARCHAR(514)  CCSID 1208 NOT NULL,ACCOUNT_ID BIGINT NOT NULL,ORGID BIGINT NOT NULL DEFAULT 0,FULLNAME VARCHAR(754)  CCSID 1208 ,USTATE INTEGER,FMAILSERVER VARCHAR(257)  CCSID 1208 ,FMAILFILE VARCHAR(257)  CCSID 1208 )";


    public String getSqlString () {
        // The order of tests matters: AS/400 is checked before plain DB2, and anything that is not
        // AS/400, DB2, Cloudscape or MySQL falls through to the SQL Server DDL.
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
        UserCreateSql stmt  = new UserCreateSql();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UserCreateSql stmt  = new UserCreateSql();
        try {
        // This no-filter migration variant passes false as the second flag, while the filtered
        // migration variant below passes true.
        return stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static int execute(ISQLExceptionFilter exceptionFilter)
    throws PersistenceException {
        UserCreateSql stmt  = new UserCreateSql();
        return stmt.executeStatement(exceptionFilter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter exceptionFilter)
    throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UserCreateSql stmt  = new UserCreateSql();
        try {
        // The finally block restores the thread's default executer whether or not the filtered
        // statement throws.
        return stmt.executeStatement(exceptionFilter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * The DDL has no ? placeholders, so no parameters are bound.
     */
    protected void setParameters (PreparedStatement statement) throws SQLException {
    }

}
