package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * SQL statement class used to upgrade the PNAME 
 * field in the logsettings table.
 */
public final class LogSettingsIncreaseNameLength extends AbstractUpdateStatement
{
    private static final String s_SQLDB2 = "ALTER TABLE logsettings ALTER COLUMN PNAME SET DATA TYPE VARCHAR(545)";
    /**
     * SQL Server's ALTER COLUMN replaces the whole column definition, so NOT NULL is repeated to
     * keep PNAME usable as the primary key.
     */
    private static final String s_SQLServer = "ALTER TABLE logsettings ALTER COLUMN PNAME VARCHAR(545)NOT NULL ";
    /**
     * MySQL's MODIFY also redefines the whole column, but this text does not repeat NOT NULL.
     */
    private static final String s_MySQL = "ALTER TABLE logsettings MODIFY PNAME VARCHAR(545)";
    private static final String s_SQLCloudscape = "ALTER TABLE logsettings ALTER COLUMN PNAME SET DATA TYPE VARCHAR(545)";
    /**
     * AS/400 repeats CCSID 1208 so the widened column stays UTF-8.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE logsettings ALTER COLUMN PNAME SET DATA TYPE VARCHAR(545)  CCSID 1208 ";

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
     * The ALTER statement has no placeholders.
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
        LogSettingsIncreaseNameLength stmt = new LogSettingsIncreaseNameLength();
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
        // Thread-local executor: only this thread uses the migration connection until the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        LogSettingsIncreaseNameLength stmt = new LogSettingsIncreaseNameLength();
        int ret = 0;
        try
        {
            // Passes false as the second flag; the filtered overload passes true.
            ret = stmt.executeStatement(false,false);
        }
        finally
        {
            // The reset runs even if widening the column fails.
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
        LogSettingsIncreaseNameLength stmt = new LogSettingsIncreaseNameLength();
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
        LogSettingsIncreaseNameLength stmt = new LogSettingsIncreaseNameLength();
        int ret = 0;
        try
        {
            // The filter is passed to executeStatement to handle this statement's SQL errors.
            ret = stmt.executeStatement(filter,false,true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

}
