/*
 * Reorganizes the adminsettings table by calling the DB2 SYSPROC.ADMIN_CMD procedure, using the
 * same AbstractUpdateStatement execution path as the schema statements. Unlike those, getSqlString
 * returns one string whatever the database type, so running this needs a database where that
 * procedure exists. The enterprise migration entry points install an
 * EnterpriseMigrationStatementExecutor as the thread default for the length of the call.
 */
package com.pelrara.sync.db.schema;

public final class ReorgAdminSettings extends com.pelrara.sync.db.AbstractUpdateStatement
{
    public ReorgAdminSettings()
    {
        super();
    }

    /**
     * The CALL text is fixed, so no parameters are bound.
     */
    protected void setParameters(java.sql.PreparedStatement stmt) throws java.sql.SQLException
    {
    }

    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute() throws com.pelrara.sync.db.PersistenceException
    {
        ReorgAdminSettings stmt = new ReorgAdminSettings();
        return stmt.executeStatement(false, true);
    }

    //runs with the enterprise migration executor as this thread's default
    public static int executeEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException
    {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        int ret;
        ReorgAdminSettings stmt = new ReorgAdminSettings();
        try
        {
            ret = stmt.executeStatement(false, false);
        }
        finally
        {
            // Restored in finally so that an exception from the reorg does not leave the migration
            // executor as this thread's default.
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
    {
        ReorgAdminSettings stmt = new ReorgAdminSettings();
        return stmt.executeStatement(filter, false, true);
    }

    //runs with the enterprise migration executor as this thread's default
    public static int executeEnterpriseMigration(com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
    {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        int ret;
        ReorgAdminSettings stmt = new ReorgAdminSettings();
        try
        {
            ret = stmt.executeStatement(filter, false, true);
        }
        finally
        {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * ALLOW READ ACCESS keeps adminsettings readable while the reorganization runs; writes are
     * held off until it finishes.
     */
    private static final String s_SQL = "CALL SYSPROC.ADMIN_CMD('REORG TABLE adminsettings ALLOW READ ACCESS')";
}
