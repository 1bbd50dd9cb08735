/*
 * Deletes the ts_record_mapping rows of one account across all its devices, with SQL text chosen
 * per database. Static entry points build an instance that AbstractUpdateStatement runs through
 * getSqlString and setParameters. The migration variants put an
 * EnterpriseMigrationStatementExecutor in place as the thread default around a single execution
 * and reset it in finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsRecordMappingDeleteUserSql extends AbstractUpdateStatement

{

    @Override
    public String getSqlString()
    {
        // Checked in the order SQL Server, MySQL, AS400, Cloudscape. An unmatched database falls
        // through to the DB2 text.
        if (isSQLServer())
            return s_SQLServer;
        if (isMySQL())
            return s_MySQL;
        if (isAS400DB2())
            return s_SQLDB2AS400;
        if (isCloudscape())
            return s_SQLCloudscape;
        else
            return s_SQLDB2;
    }

    /**
     * Returns the int from executeStatement directly, with no extra handling.
     */
    public static int execute(long accountid)
        throws PersistenceException
    {
        TsRecordMappingDeleteUserSql q = new TsRecordMappingDeleteUserSql(accountid);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(long accountid)
        throws PersistenceException
    {
        // Takes effect before the instance is built and executed, and is undone only by the reset
        // below.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TsRecordMappingDeleteUserSql q = new TsRecordMappingDeleteUserSql(accountid);
        int ret = 0;
        try
        {
            ret = q.executeStatement(false, true);
        }
        finally
        {
            // Placed in finally so a throwing executeStatement cannot leave the migration executer
            // on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Passes the caller's filter through to executeStatement with the same flags as the plain
     * call.
     */
    public static int execute(long accountid, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        TsRecordMappingDeleteUserSql q = new TsRecordMappingDeleteUserSql(accountid);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(long accountid, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TsRecordMappingDeleteUserSql q = new TsRecordMappingDeleteUserSql(accountid);
        int ret = 0;
        try
        {
            ret = q.executeStatement(filter, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public TsRecordMappingDeleteUserSql(long accountid)
    {
        m_accountid = accountid;
    }

    /**
     * Every dialect has only one placeholder, the account id at position 1.
     */
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        statement.setLong(1, m_accountid);
    }

    /**
     * Because of the 5000-row cap on the DB2, MySQL and SQL Server texts, an account with 7500
     * mapping rows needs two calls, removing 5000 and then 2500. The Cloudscape and AS400 texts
     * delete them all in one call.
     */
    private static final String s_SQLDB2 = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? limit 5000";
    private static final String s_SQLServer = "DELETE TOP(5000) FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? ";
    private static final String s_SQLCloudscape = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? ";
    private static final String s_MySQL = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? limit 5000";
    private static final String s_SQLDB2AS400 = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? ";
    private final long m_accountid;
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete @top(5000)from @tab(TS_RECORD_MAPPING)where ts_account_id=? @limit(5000)");
}
