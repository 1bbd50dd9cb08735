/*
 * Builds the push table by running one CREATE TABLE statement, picked from five SQL strings by the
 * database type that the AbstractUpdateStatement base reports. The statement is then run through
 * the base's executeStatement. Each static entry point makes a fresh instance, so no state carries
 * over between calls. The enterprise migration entry points make an
 * EnterpriseMigrationStatementExecutor the calling thread's default for the run and restore the
 * default afterwards. All five strings declare the same fifteen columns. They differ only in the
 * type of CHANGE_FLAGS, a tablespace clause and the CCSID tags on character columns.
 */
package com.pelrara.sync.db.schema;

public final class PushCreateSql extends com.pelrara.sync.db.AbstractUpdateStatement
{
    public PushCreateSql()
    {
        super();
    }

    /**
     * The DDL has no ? placeholders, so there is nothing to bind here.
     */
    protected void setParameters(java.sql.PreparedStatement stmt) throws java.sql.SQLException
    {
    }

    public String getSqlString()
    {
        // AS400 is tested before the general DB2 check so that it wins if both report true. Any
        // database that matches none of the four tests gets the SQL Server text.
        if (isAS400DB2())
            return s_SQLDB2AS400;
        else if (isDB2())
            return s_SQLDB2;
        else if(isCloudscape())
            return s_SQLCloudscape;
        else if (isMySQL())
            return s_MySQL;
        else
            return s_SQLServer;
    }

    /**
     * Uses a throwaway instance and returns whatever int executeStatement produces. Any
     * PersistenceException passes straight up to the caller.
     */
    public static int execute() throws com.pelrara.sync.db.PersistenceException
    {
        PushCreateSql stmt = new PushCreateSql();
        return stmt.executeStatement(false, true);
    }

    //runs with the enterprise migration executor as this thread's default
    public static int executeEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException
    {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        int ret;
        PushCreateSql stmt = new PushCreateSql();
        try
        {
            ret = stmt.executeStatement(false, false);
        }
        finally
        {
            // The reset sits in finally so the thread's default executor is restored even when
            // executeStatement throws. Without it, later statements on this thread would keep
            // running through the migration executor.
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Same as execute(), except the caller's ISQLExceptionFilter is passed along to
     * executeStatement.
     */
    public static int execute(com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
    {
        PushCreateSql stmt = new PushCreateSql();
        return stmt.executeStatement(filter, false, true);
    }

    //runs with the enterprise migration executor as this thread's default
    public static int executeEnterpriseMigration(com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
    {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        int ret;
        PushCreateSql stmt = new PushCreateSql();
        try
        {
            ret = stmt.executeStatement(filter, false, true);
        }
        finally
        {
            // As in the unfiltered variant, finally restores the thread default whether or not the
            // filtered run throws.
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * This is the DB2 form. The trailing IN TRAVELERTS places the table in that tablespace, and
     * CHANGE_FLAGS is a BLOB of up to 32672 bytes.
     */
    private static final String s_SQLDB2 = "CREATE TABLE push (SERVER_ID BIGINT NOT NULL DEFAULT 0,TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,SMS_ADDRESS VARCHAR(100),APPSTOSYNC VARCHAR(10)NOT NULL DEFAULT'',NOTIFICATION_TYPE SMALLINT,CHANGE_FLAGS BLOB(32672),MANUFACTURER_PROVIDER_ID SMALLINT NOT NULL DEFAULT 200,MANUFACTURER_ADDRESS VARCHAR(4096),OFFLINE_TIME BIGINT,LAST_OPTIMAL_INTERVAL INTEGER,SEQ BIGINT NOT NULL DEFAULT 0,FIRST_RUNS INTEGER NOT NULL DEFAULT 0,CLIENT_UUID VARCHAR(2048),PROTOCOL_VERSION SMALLINT NOT NULL DEFAULT 1) IN TRAVELERTS ";
    /**
     * This is the SQL Server form. It uses varbinary(MAX) for CHANGE_FLAGS in place of the BLOB
     * type and gives no tablespace clause.
     */
    private static final String s_SQLServer = "CREATE TABLE push (SERVER_ID BIGINT NOT NULL DEFAULT 0,TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,SMS_ADDRESS VARCHAR(100),APPSTOSYNC VARCHAR(10)NOT NULL DEFAULT'',NOTIFICATION_TYPE SMALLINT,CHANGE_FLAGS varbinary(MAX),MANUFACTURER_PROVIDER_ID SMALLINT NOT NULL DEFAULT 200,MANUFACTURER_ADDRESS VARCHAR(4096),OFFLINE_TIME BIGINT,LAST_OPTIMAL_INTERVAL INTEGER,SEQ BIGINT NOT NULL DEFAULT 0,FIRST_RUNS INTEGER NOT NULL DEFAULT 0,CLIENT_UUID VARCHAR(2048),PROTOCOL_VERSION SMALLINT NOT NULL DEFAULT 1)";
    /**
     * The MySQL and Cloudscape texts are identical to each other and match the DB2 text without
     * its tablespace clause.
     */
    private static final String s_MySQL = "CREATE TABLE push (SERVER_ID BIGINT NOT NULL DEFAULT 0,TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,SMS_ADDRESS VARCHAR(100),APPSTOSYNC VARCHAR(10)NOT NULL DEFAULT'',NOTIFICATION_TYPE SMALLINT,CHANGE_FLAGS BLOB(32672),MANUFACTURER_PROVIDER_ID SMALLINT NOT NULL DEFAULT 200,MANUFACTURER_ADDRESS VARCHAR(4096),OFFLINE_TIME BIGINT,LAST_OPTIMAL_INTERVAL INTEGER,SEQ BIGINT NOT NULL DEFAULT 0,FIRST_RUNS INTEGER NOT NULL DEFAULT 0,CLIENT_UUID VARCHAR(2048),PROTOCOL_VERSION SMALLINT NOT NULL DEFAULT 1)";
    private static final String s_SQLCloudscape = "CREATE TABLE push (SERVER_ID BIGINT NOT NULL DEFAULT 0,TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,SMS_ADDRESS VARCHAR(100),APPSTOSYNC VARCHAR(10)NOT NULL DEFAULT'',NOTIFICATION_TYPE SMALLINT,CHANGE_FLAGS BLOB(32672),MANUFACTURER_PROVIDER_ID SMALLINT NOT NULL DEFAULT 200,MANUFACTURER_ADDRESS VARCHAR(4096),OFFLINE_TIME BIGINT,LAST_OPTIMAL_INTERVAL INTEGER,SEQ BIGINT NOT NULL DEFAULT 0,FIRST_RUNS INTEGER NOT NULL DEFAULT 0,CLIENT_UUID VARCHAR(2048),PROTOCOL_VERSION SMALLINT NOT NULL DEFAULT 1)";
    /**
     * The AS400 form adds CCSID 1208 to SMS_ADDRESS, APPSTOSYNC, MANUFACTURER_ADDRESS and
     * CLIENT_UUID, and otherwise matches the MySQL and Cloudscape text.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE push (SERVER_ID BIGINT NOT NULL DEFAULT 0,TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,SMS_ADDRESS VARCHAR(100)  CCSID 1208 ,APPSTOSYNC VARCHAR(10)  CCSID 1208 NOT NULL DEFAULT'',NOTIFICATION_TYPE SMALLINT,CHANGE_FLAGS BLOB(32672),MANUFACTURER_PROVIDER_ID SMALLINT NOT NULL DEFAULT 200,MANUFACTURER_ADDRESS VARCHAR(4096)  CCSID 1208 ,OFFLINE_TIME BIGINT,LAST_OPTIMAL_INTERVAL INTEGER,SEQ BIGINT NOT NULL DEFAULT 0,FIRST_RUNS INTEGER NOT NULL DEFAULT 0,CLIENT_UUID VARCHAR(2048)  CCSID 1208 ,PROTOCOL_VERSION SMALLINT NOT NULL DEFAULT 1)";
}
