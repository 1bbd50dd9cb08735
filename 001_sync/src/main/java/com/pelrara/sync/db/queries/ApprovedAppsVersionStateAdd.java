/*
 * Adds a VERSIONSTATE column of type VARCHAR(2), with an empty-string default, to the approvedapps
 * table, choosing the statement text by database type. The static execute helpers construct the
 * statement and run it with no parameters, optionally forwarding an ISQLExceptionFilter. The
 * EnterpriseMigration versions set a thread-wide statement executor around the execution and reset
 * it in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class ApprovedAppsVersionStateAdd extends AbstractUpdateStatement
{
    private static final String s_SQLDB2 = "ALTER TABLE approvedapps ADD VERSIONSTATE VARCHAR(2)DEFAULT''";
    private static final String s_SQLServer = "ALTER TABLE approvedapps ADD VERSIONSTATE VARCHAR(2)DEFAULT''";
    private static final String s_SQLCloudscape = "ALTER TABLE approvedapps ADD VERSIONSTATE VARCHAR(2)DEFAULT''";
    private static final String s_MySQL = "ALTER TABLE approvedapps ADD VERSIONSTATE VARCHAR(2)DEFAULT''";
    private static final String s_SQLDB2AS400 = "ALTER TABLE approvedapps ADD VERSIONSTATE VARCHAR(2)  CCSID 1208 DEFAULT''";
    private static final String tableName;

    static
    {
        // Table name derived at class load from a template form of the statement, through
        // SqlCalendarUtils.
        tableName = SqlCalendarUtils.getTableNameFromSQL("ALTER TABLE " + "@tab" + "("
                + "APPROVEDAPPS" + ")" + "ADD VERSIONSTATE " + "@VARCHAR(2)" + "DEFAULT''");
    }

    public final String getSqlString()
    {
        // Checks run in this order: SQL Server, MySQL, AS/400 DB2, Cloudscape. Only the AS/400 DB2
        // branch differs, adding CCSID 1208 to the column. Every other database, including one
        // that matches none of the checks, gets the plain form.
        if (isSQLServer())
        {
            return "ALTER TABLE approvedapps ADD VERSIONSTATE VARCHAR(2)DEFAULT''";
        }
        else if (isMySQL())
        {
            return "ALTER TABLE approvedapps ADD VERSIONSTATE VARCHAR(2)DEFAULT''";
        }
        else if (isAS400DB2())
        {
            return "ALTER TABLE approvedapps ADD VERSIONSTATE VARCHAR(2)  CCSID 1208 DEFAULT''";
        }
        else if (isCloudscape())
        {
            return "ALTER TABLE approvedapps ADD VERSIONSTATE VARCHAR(2)DEFAULT''";
        }
        else
        {
            return "ALTER TABLE approvedapps ADD VERSIONSTATE VARCHAR(2)DEFAULT''";
        }
    }

    public static int execute() throws PersistenceException
    {
        ApprovedAppsVersionStateAdd q = new ApprovedAppsVersionStateAdd();
        // Returns the int result of executeStatement. The flags passed are false then true,
        // whereas the select classes pass the configured auto-commit value first.
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // Use EnterpriseMigrationStatementExecutor when running in EnterpriseMigration
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        // The executor override is already in place when the statement is constructed. ret is
        // returned only when executeStatement completes; an exception propagates after the finally
        // reset.
        ApprovedAppsVersionStateAdd q = new ApprovedAppsVersionStateAdd();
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

    public static int execute(com.pelrara.sync.db.ISQLExceptionFilter filter)
            throws PersistenceException
    {
        ApprovedAppsVersionStateAdd q = new ApprovedAppsVersionStateAdd();
        // Same as execute(), but hands the filter to executeStatement along with the same flags.
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(com.pelrara.sync.db.ISQLExceptionFilter filter)
            throws PersistenceException
    {
        // Use EnterpriseMigrationStatementExecutor when running in EnterpriseMigration
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ApprovedAppsVersionStateAdd q = new ApprovedAppsVersionStateAdd();
        int ret = 0;
        try
        {
            // Both the construction and the filtered execution happen under the migration
            // executor, which the finally block clears even on failure.
            ret = q.executeStatement(filter, false, true);
        }
        finally
        {
            // Reset to default
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * No dialect's text has placeholders, so nothing is bound.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }

}
