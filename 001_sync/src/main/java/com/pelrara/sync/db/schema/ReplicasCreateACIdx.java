/*
 * Creates index IDX_REPLICAS_AC on the ACCOUNT_ID column of replicas. The CREATE INDEX text is
 * picked by dialect from the database type that the AbstractUpdateStatement base reports. Each
 * static entry point builds a new instance and delegates to executeStatement, with or without an
 * ISQLExceptionFilter. The enterprise migration entry points set the thread's default
 * StatementExecuter first and reset it in a finally block.
 */
package com.pelrara.sync.db.schema;

public final class ReplicasCreateACIdx extends com.pelrara.sync.db.AbstractUpdateStatement
{
    public ReplicasCreateACIdx()
    {
        super();
    }

    /**
     * The index DDL takes no parameters.
     */
    protected void setParameters(java.sql.PreparedStatement stmt) throws java.sql.SQLException
    {
    }

    public String getSqlString()
    {
        // AS400 is tested before plain DB2 so it takes precedence if both are true. Anything
        // unmatched falls through to the SQL Server text.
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

    public static int execute() throws com.pelrara.sync.db.PersistenceException
    {
        ReplicasCreateACIdx stmt = new ReplicasCreateACIdx();
        return stmt.executeStatement(false, true);
    }

    //runs with the enterprise migration executor as this thread's default
    public static int executeEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException
    {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        int ret;
        ReplicasCreateACIdx stmt = new ReplicasCreateACIdx();
        try
        {
            ret = stmt.executeStatement(false, false);
        }
        finally
        {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * The filter is handed to executeStatement unchanged; apart from that, this is execute().
     */
    public static int execute(com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
    {
        ReplicasCreateACIdx stmt = new ReplicasCreateACIdx();
        return stmt.executeStatement(filter, false, true);
    }

    //runs with the enterprise migration executor as this thread's default
    public static int executeEnterpriseMigration(com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
    {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        int ret;
        ReplicasCreateACIdx stmt = new ReplicasCreateACIdx();
        try
        {
            ret = stmt.executeStatement(filter, false, true);
        }
        finally
        {
            // Runs even when executeStatement throws, so the thread default never stays pointed at
            // the migration executor.
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * PCTFREE 10 here and fillfactor = 90 for SQL Server set the same target. Each index page is
     * built about 90% full, leaving 10% free for later inserts.
     */
    private static final String s_SQLDB2 = "CREATE INDEX IDX_REPLICAS_AC ON replicas (ACCOUNT_ID) PCTFREE 10 ";
    private static final String s_SQLServer = "CREATE INDEX IDX_REPLICAS_AC ON replicas (ACCOUNT_ID) with fillfactor = 90";
    /**
     * MySQL, Cloudscape and AS400 use the bare statement, leaving page fill at the database's
     * default.
     */
    private static final String s_MySQL = "CREATE INDEX IDX_REPLICAS_AC ON replicas (ACCOUNT_ID)";
    private static final String s_SQLCloudscape = "CREATE INDEX IDX_REPLICAS_AC ON replicas (ACCOUNT_ID)";
    private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_REPLICAS_AC ON replicas (ACCOUNT_ID)";
}
