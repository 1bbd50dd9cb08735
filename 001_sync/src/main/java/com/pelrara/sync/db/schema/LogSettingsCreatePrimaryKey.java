package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * SQL statement class used to initialize the database by
 * adding a primary key to the logsettings table.
 */
public final class LogSettingsCreatePrimaryKey extends AbstractUpdateStatement
{
    /**
     * DB2 leaves 10% of each index page free with PCTFREE 10, and SQL Server does the same with
     * fillfactor 90.
     */
    private static final String s_SQLDB2 = "ALTER TABLE logsettings ADD CONSTRAINT PK_LOGSETTINGS PRIMARY KEY(PNAME) PCTFREE 10 ";
    private static final String s_SQLServer = "ALTER TABLE logsettings ADD CONSTRAINT PK_LOGSETTINGS PRIMARY KEY(PNAME) with fillfactor = 90";
    private static final String s_MySQL = "ALTER TABLE logsettings ADD CONSTRAINT PK_LOGSETTINGS PRIMARY KEY(PNAME)";
    private static final String s_SQLCloudscape = "ALTER TABLE logsettings ADD CONSTRAINT PK_LOGSETTINGS PRIMARY KEY(PNAME)";
    /**
     * AS/400, MySQL and Cloudscape use the plain constraint with no free-space option.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE logsettings ADD CONSTRAINT PK_LOGSETTINGS PRIMARY KEY(PNAME)";

    public String getSqlString()
    {
        // Checks AS/400 before DB2 and falls back to the SQL Server text for any dialect not
        // matched.
        if (isAS400DB2())
            return s_SQLDB2AS400;
        else if (isDB2())
            return s_SQLDB2;
        else if (isCloudscape())
            return s_SQLCloudscape;
        else if (isMySQL())
            return s_MySQL;
        else 
            return s_SQLServer;
    }

    /**
     * The constraint DDL has no parameters.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }

   /**
    * Execute the SQL string.
    *
    * @return the number of rows updated.
    * @throws PersistenceException
    */
    public static int execute() throws PersistenceException
    {
        LogSettingsCreatePrimaryKey stmt = new LogSettingsCreatePrimaryKey();
        return stmt.executeStatement(false,true);
    }

   /**
    * Execute the SQL string with an enterprise migration connection object.
    *
    * @return the number of rows updated.
    * @throws PersistenceException
    */
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // The executor is thread-scoped, so it must be reset before this thread runs other
        // statements.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        LogSettingsCreatePrimaryKey stmt = new LogSettingsCreatePrimaryKey();
        int ret = 0;
        try
        {
            // Passes false as the second flag, unlike the filtered migration overload.
            ret = stmt.executeStatement(false,false);
        }
        finally
        {
            // The finally block restores the default executor even when adding the key fails.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /**
    * Execute the SQL string.
    *
    * @param filter custom exception filter
    * @return the number of rows updated.
    * @throws PersistenceException
    */
    public static int execute( ISQLExceptionFilter filter ) throws PersistenceException
    {
        LogSettingsCreatePrimaryKey stmt = new LogSettingsCreatePrimaryKey();
        return stmt.executeStatement(filter,false,true);
    }

   /**
    * Execute the SQL string with an enterprise migration connection object.
    *
    * @param filter custom exception filter
    * @return the number of rows updated.
    * @throws PersistenceException
    */
    public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        LogSettingsCreatePrimaryKey stmt = new LogSettingsCreatePrimaryKey();
        int ret = 0;
        try
        {
            // The filter decides which SQL errors raised by this statement it handles.
            ret = stmt.executeStatement(filter,false,true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

}
