/*
 * Changes the VERSION column of approvedapps to VARCHAR(1024), emitting the ALTER syntax each
 * database type expects. The static helpers build the parameterless statement and run it,
 * optionally passing an ISQLExceptionFilter. For enterprise migration they wrap execution in a
 * thread-wide executor override that is reset in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class ApprovedAppsVersionUpdate extends AbstractUpdateStatement
{
    private static final String s_SQLDB2 = "ALTER TABLE approvedapps ALTER VERSION SET DATA TYPE VARCHAR(1024)";
    private static final String s_SQLServer = "ALTER TABLE approvedapps ALTER COLUMN VERSION VARCHAR(1024)";
    private static final String s_SQLCloudscape = "ALTER TABLE approvedapps ALTER VERSION VARCHAR(1024)";
    private static final String s_MySQL = "ALTER TABLE approvedapps ALTER VERSION VARCHAR(1024)";
    private static final String tableName;

    static
    {
        // Table name derived once, at class load, from a template form of the ALTER, through
        // SqlCalendarUtils.
        tableName = SqlCalendarUtils.getTableNameFromSQL("ALTER TABLE " + "@tab" + "("
                + "APPROVEDAPPS" + ")" + "ALTER " + "@sql" + "(" + "COLUMN"
                + ")" + "VERSION " + "@db2" + "(" + "SET DATA TYPE" + ")"
                + "VARCHAR(1024)");
    }

    public final String getSqlString()
    {
        // SQL Server needs ALTER COLUMN, while MySQL and Cloudscape take ALTER VERSION followed by
        // the type. Any database not matched, DB2 included, falls through to the SET DATA TYPE
        // form, which equals s_SQLDB2.
        if (isSQLServer())
        {
            return "ALTER TABLE approvedapps ALTER COLUMN VERSION VARCHAR(1024)";
        }
        else if (isMySQL())
        {
            return "ALTER TABLE approvedapps ALTER VERSION VARCHAR(1024)";
        }
        else if (isCloudscape())
        {
            return "ALTER TABLE approvedapps ALTER VERSION VARCHAR(1024)";
        }
        else
        {
            return "ALTER TABLE approvedapps ALTER VERSION SET DATA TYPE VARCHAR(1024)";
        }
    }

    public static int execute() throws PersistenceException
    {
        ApprovedAppsVersionUpdate q = new ApprovedAppsVersionUpdate();
        // Returns the int from executeStatement unchanged.
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // Use EnterpriseMigrationStatementExecutor when running in EnterpriseMigration
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        // Built and run while the migration executor is this thread's default; the finally block
        // restores the default whether or not the ALTER succeeds.
        ApprovedAppsVersionUpdate q = new ApprovedAppsVersionUpdate();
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
        ApprovedAppsVersionUpdate q = new ApprovedAppsVersionUpdate();
        // The filter is passed straight through to executeStatement; the other arguments match the
        // unfiltered execute.
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(com.pelrara.sync.db.ISQLExceptionFilter filter)
            throws PersistenceException
    {
        // Use EnterpriseMigrationStatementExecutor when running in EnterpriseMigration
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ApprovedAppsVersionUpdate q = new ApprovedAppsVersionUpdate();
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

    /**
     * The ALTER text has no placeholders, so there is nothing to bind.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }

}
