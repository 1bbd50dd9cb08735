/*
 * Deletes every banneddoc row whose TS_ACCOUNT_ID equals a given account id. Each static helper
 * builds the statement with that id, which setParameters binds, and returns the int from
 * executeStatement. The filter overloads forward an ISQLExceptionFilter. The EnterpriseMigration
 * overloads set the thread's default executor first and reset it in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class BannedDocDeleteUserSql extends AbstractUpdateStatement
{
    private static final String s_SQL = "DELETE FROM banneddoc WHERE TS_ACCOUNT_ID=?";
    private static final String tableName;

    static
    {
        // Table name derived at class load from a template form of the same DELETE.
        tableName = SqlCalendarUtils.getTableNameFromSQL("delete from " + "@tab"
                + "(" + "BANNEDDOC" + ")" + "where TS_ACCOUNT_ID" + "=?");
    }

    public final String getSqlString()
    {
        // The single placeholder is the account id. There is no other condition, so all rows for
        // that account match.
        return "DELETE FROM banneddoc WHERE TS_ACCOUNT_ID=?";
    }

    public static int execute(long accountId) throws PersistenceException
    {
        BannedDocDeleteUserSql q = new BannedDocDeleteUserSql(accountId);
        // For example, execute(42) binds 42 and removes each banneddoc row with TS_ACCOUNT_ID 42.
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(long accountId)
            throws PersistenceException
    {
        // Use EnterpriseMigrationStatementExecutor when running in EnterpriseMigration
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        BannedDocDeleteUserSql q = new BannedDocDeleteUserSql(accountId);
        int ret = 0;
        try
        {
            ret = q.executeStatement(false, true);
        }
        finally
        {
            // Reset to default
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(long accountId, com.pelrara.sync.db.ISQLExceptionFilter filter)
            throws PersistenceException
    {
        BannedDocDeleteUserSql q = new BannedDocDeleteUserSql(accountId);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(long accountId,
        com.pelrara.sync.db.ISQLExceptionFilter filter) throws PersistenceException
    {
        // Use EnterpriseMigrationStatementExecutor when running in EnterpriseMigration
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        // The override covers both construction and execution. If an exception is thrown, the
        // reset still runs before it propagates.
        BannedDocDeleteUserSql q = new BannedDocDeleteUserSql(accountId);
        int ret = 0;
        try
        {
            ret = q.executeStatement(filter, false, true);
        }
        finally
        {
            // Reset to default
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public BannedDocDeleteUserSql(long accountId)
    {
        m_accountId = accountId;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // The id, fixed at construction, is bound with setLong as the only parameter.
        statement.setLong(1, m_accountId);
    }

    private final long m_accountId;
}
