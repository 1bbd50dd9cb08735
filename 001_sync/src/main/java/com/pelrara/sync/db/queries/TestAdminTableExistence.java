package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class will execute a statement to determine if base tables exist.
 */
public final class TestAdminTableExistence extends AbstractUpdateStatement
{
    /**
     * The statement names the table but is only expected to run; it matches no row, so an error
     * means the table is missing.
     */
    private static final String s_SQL = "UPDATE device SET ACCOUNT_ID=ACCOUNT_ID WHERE 1=0";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET account_id=(SELECT account_id FROM DEVICE)");

    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * @return the number of records updated
     */
    public static int execute() throws PersistenceException
    {
        TestAdminTableExistence q = new TestAdminTableExistence();
        // No auto-commit is requested, so any rows the update touches remain subject to the
        // caller's transaction.
        return q.executeStatement(false, true);
    }

    /**
     * @return the number of records updated
     */
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TestAdminTableExistence q = new TestAdminTableExistence();
        int ret;
        try
        {
            ret = q.executeStatement(false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * @return the number of records updated
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException
    {
        TestAdminTableExistence q = new TestAdminTableExistence();
        // The filter decides which SQLExceptions are tolerated. This is how a missing-table error
        // can be turned into an answer instead of a failure.
        return q.executeStatement(filter,false, true);
    }

    /**
     * @return the number of records updated
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
    {
        // The executor is bound to the current thread and always reset in finally, even when the
        // statement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TestAdminTableExistence q = new TestAdminTableExistence();
        int ret;
        try
        {
            ret = q.executeStatement(filter,false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * The SQL has no placeholders, so nothing is bound.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }

}
