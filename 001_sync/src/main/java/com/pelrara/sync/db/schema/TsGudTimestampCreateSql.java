/*
 * Builds the CREATE TABLE statement for ts_gud_timestamp in five database dialects and runs it as
 * an update statement that binds no parameters. getSqlString picks one dialect string using the
 * database checks inherited from AbstractUpdateStatement. The static entry points each create a
 * fresh instance and pass it to executeStatement, with or without an exception filter. The
 * enterprise-migration variants install an EnterpriseMigrationStatementExecutor as the current
 * thread's default before running, and clear it in a finally block, so the override is removed
 * even when execution throws.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Provides an implementation of SQL action to create table <b> ts_gud_timestamp </b>.
 * Keeps track of last modification time for each sync sourceType field of each GUD item.
 *
 */
public final class TsGudTimestampCreateSql
    extends AbstractUpdateStatement
{

    /**
     * DB2 variant. Its column list matches the other dialects, and it stores TS_SHORT_VALUE as
     * varchar for bit data. Only this variant ends with an IN clause that places the table in the
     * TRAVELER8KTS tablespace.
     */
    private static final String s_SQLDB2 = "CREATE TABLE ts_gud_timestamp "
        + "(TS_GUD_RECORD_ID BIGINT NOT NULL,TS_ACCOUNT_ID BIGINT NOT NULL,TS_TYPE_FIELD_ID BIGINT NOT NULL,"
        + "TS_FOLDER_FIELD_ID BIGINT NOT NULL,TS_MOD_TIME_IN_GUD BIGINT NOT NULL,TS_MOD_TIME_IN_DEVICE BIGINT NOT NULL,"
        + "TS_MOD_TIME_IN_BE BIGINT NOT NULL DEFAULT 0,TS_LOGICAL_DEL BIGINT,TS_HASHCODE BIGINT,"
        + "TS_SHORT_VALUE varchar(2000) for bit data ,"
        + "TS_CACHE1 BIGINT DEFAULT -1 NOT NULL,TS_CACHE2 BIGINT DEFAULT -1 NOT NULL,"
        + "TS_CACHE3 BIGINT DEFAULT -1 NOT NULL,TS_FOLDER_GUD_RECORD_ID BIGINT) IN TRAVELER8KTS ";

    /**
     * SQL Server variant, using varbinary(2000) for TS_SHORT_VALUE. The three cache columns
     * default to -1 and TS_MOD_TIME_IN_BE defaults to 0, so an insert that omits them still meets
     * their NOT NULL constraints.
     */
    private static final String s_SQLServer = "CREATE TABLE ts_gud_timestamp "
                                                  + "("
                                                  + "TS_GUD_RECORD_ID BIGINT NOT NULL,"
                                                  + "TS_ACCOUNT_ID BIGINT NOT NULL,"
                                                  + "TS_TYPE_FIELD_ID BIGINT NOT NULL,"
                                                  + "TS_FOLDER_FIELD_ID BIGINT NOT NULL,"
                                                  + "TS_MOD_TIME_IN_GUD BIGINT NOT NULL,"
                                                  + "TS_MOD_TIME_IN_DEVICE BIGINT NOT NULL,"
                                                  + "TS_MOD_TIME_IN_BE BIGINT NOT NULL DEFAULT 0,"
                                                  + "TS_LOGICAL_DEL BIGINT,"
                                                  + "TS_HASHCODE BIGINT,"
                                                  + "TS_SHORT_VALUE varbinary(2000),"
                                                  + "TS_CACHE1 BIGINT DEFAULT -1 NOT NULL,"
                                                  + "TS_CACHE2 BIGINT DEFAULT -1 NOT NULL,"
                                                  + "TS_CACHE3 BIGINT DEFAULT -1 NOT NULL,"
                                                  + "TS_FOLDER_GUD_RECORD_ID BIGINT" + ")";
    /**
     * MySQL variant. Its text is identical to the SQL Server string but is kept as a separate
     * constant, so either dialect can change without affecting the other.
     */
    private static final String s_MySQL = "CREATE TABLE ts_gud_timestamp "
                                                  + "("
                                                  + "TS_GUD_RECORD_ID BIGINT NOT NULL,"
                                                  + "TS_ACCOUNT_ID BIGINT NOT NULL,"
                                                  + "TS_TYPE_FIELD_ID BIGINT NOT NULL,"
                                                  + "TS_FOLDER_FIELD_ID BIGINT NOT NULL,"
                                                  + "TS_MOD_TIME_IN_GUD BIGINT NOT NULL,"
                                                  + "TS_MOD_TIME_IN_DEVICE BIGINT NOT NULL,"
                                                  + "TS_MOD_TIME_IN_BE BIGINT NOT NULL DEFAULT 0,"
                                                  + "TS_LOGICAL_DEL BIGINT,"
                                                  + "TS_HASHCODE BIGINT,"
                                                  + "TS_SHORT_VALUE varbinary(2000),"
                                                  + "TS_CACHE1 BIGINT DEFAULT -1 NOT NULL,"
                                                  + "TS_CACHE2 BIGINT DEFAULT -1 NOT NULL,"
                                                  + "TS_CACHE3 BIGINT DEFAULT -1 NOT NULL,"
                                                  + "TS_FOLDER_GUD_RECORD_ID BIGINT" + ")";

    /**
     * Cloudscape variant. It uses the same binary varchar type as DB2 but has no tablespace
     * clause.
     */
    private static final String s_SQLCloudscape = "CREATE TABLE ts_gud_timestamp "
            + "("
            + "TS_GUD_RECORD_ID BIGINT NOT NULL,"
            + "TS_ACCOUNT_ID BIGINT NOT NULL,"
            + "TS_TYPE_FIELD_ID BIGINT NOT NULL,"
            + "TS_FOLDER_FIELD_ID BIGINT NOT NULL,"
            + "TS_MOD_TIME_IN_GUD BIGINT NOT NULL,"
            + "TS_MOD_TIME_IN_DEVICE BIGINT NOT NULL,"
            + "TS_MOD_TIME_IN_BE BIGINT NOT NULL DEFAULT 0,"
            + "TS_LOGICAL_DEL BIGINT,"
            + "TS_HASHCODE BIGINT,"
            + "TS_SHORT_VALUE varchar(2000) for bit data ,"
            + "TS_CACHE1 BIGINT DEFAULT -1 NOT NULL,"
            + "TS_CACHE2 BIGINT DEFAULT -1 NOT NULL,"
            + "TS_CACHE3 BIGINT DEFAULT -1 NOT NULL,"
            + "TS_FOLDER_GUD_RECORD_ID BIGINT" + ")";

    /**
     * AS400 DB2 variant. It is the DB2 string without the trailing IN TRAVELER8KTS clause.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE ts_gud_timestamp "
        + "(TS_GUD_RECORD_ID BIGINT NOT NULL,TS_ACCOUNT_ID BIGINT NOT NULL,TS_TYPE_FIELD_ID BIGINT NOT NULL,"
        + "TS_FOLDER_FIELD_ID BIGINT NOT NULL,TS_MOD_TIME_IN_GUD BIGINT NOT NULL,TS_MOD_TIME_IN_DEVICE BIGINT NOT NULL,"
        + "TS_MOD_TIME_IN_BE BIGINT NOT NULL DEFAULT 0,TS_LOGICAL_DEL BIGINT,TS_HASHCODE BIGINT,"
        + "TS_SHORT_VALUE varchar(2000) for bit data ,"
        + "TS_CACHE1 BIGINT DEFAULT -1 NOT NULL,TS_CACHE2 BIGINT DEFAULT -1 NOT NULL,"
        + "TS_CACHE3 BIGINT DEFAULT -1 NOT NULL,TS_FOLDER_GUD_RECORD_ID BIGINT)";

    /**
     * @see com.pelrara.sync.db.AbstractStatement#getSqlString()
     */
    public String getSqlString()
    {
        // The tests run in a fixed order: AS400 first, then DB2, Cloudscape and MySQL, and
        // anything else gets the SQL Server text. Because AS400 is checked before general DB2, a
        // connection that satisfies both checks gets the AS400 text. For example, a MySQL
        // connection fails the first three tests and gets s_MySQL.
        return isAS400DB2() ? s_SQLDB2AS400 : (isDB2() ? s_SQLDB2 : (isCloudscape() ? s_SQLCloudscape : (isMySQL() ? s_MySQL : s_SQLServer) ));
    }

    /**
     * @see com.pelrara.sync.db.AbstractStatement#setParameters(PreparedStatement)
     */
    protected void setParameters(PreparedStatement p_statement) throws SQLException
    {
    }

    /**
     * Convenience method to do most common execution of the statement.
     * @return int number of rows updated.
     * @exception PersistenceException
     */
    public static int execute() throws PersistenceException
    {
        // A new instance is built on every call, so no statement object is shared between callers.
        TsGudTimestampCreateSql stmt = new TsGudTimestampCreateSql();

        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // The executor is created per call and is set only as this thread's default, which leaves
        // other threads unaffected.
        StatementExecuter p_statementExecuter = new EnterpriseMigrationStatementExecutor();

        // The executor is installed before the statement runs, and it stays in place until the
        // finally block below resets it.
        StatementExecuter.setThreadDefaultStatementExecuter(p_statementExecuter);

        TsGudTimestampCreateSql stmt = new TsGudTimestampCreateSql();

        int ret;

        try
        {
            // This passes false as the second flag, while execute() passes true.
            ret = stmt.executeStatement(false, false);
        }
        finally
        {
            // This reset runs even if executeStatement throws, so the migration executor does not
            // remain the default for later statements on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        // ret is assigned only when the try block completes normally; if executeStatement throws,
        // the exception propagates and this line is never reached.
        return ret;
    }

    /**
     * Convenience method to do most common execution of the statement with a filter of exceptions to ignore.
     * This intended to be used in cases where the statement should succeed but is expected to throw certain
     * SQL Exceptions that can be ignored.
     * @param p_filter filter deciding which SQL exceptions are ignored.
     * @return int number of rows updated.
     * @exception PersistenceException
     */
    public static int execute(com.pelrara.sync.db.ISQLExceptionFilter p_filter) throws PersistenceException
    {
        TsGudTimestampCreateSql stmt = new TsGudTimestampCreateSql();

        // Same as execute(), except that the filter decides which SQL exceptions are ignored
        // rather than raised as PersistenceException.
        return stmt.executeStatement(p_filter, false, true);
    }

    /**
     * Follows the same install, run and reset sequence as the parameterless migration method, but
     * passes the filter on to executeStatement.
     */
    public static int executeEnterpriseMigration(com.pelrara.sync.db.ISQLExceptionFilter p_filter) throws PersistenceException
    {
        StatementExecuter p_statementExecuter = new EnterpriseMigrationStatementExecutor();

        StatementExecuter.setThreadDefaultStatementExecuter(p_statementExecuter);

        TsGudTimestampCreateSql stmt = new TsGudTimestampCreateSql();

        int ret;

        try
        {
            // Unlike the parameterless migration method, this passes true as the second flag, as
            // execute(p_filter) does.
            ret = stmt.executeStatement(p_filter, false, true);
        }
        finally
        {
            // Clearing the thread default here matches the parameterless migration variant, so an
            // exception the filter does not ignore still leaves the thread's default reset.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

}
