/*
 * Adds an integer FIRST_RUNS column to the push table, NOT NULL with default 0, using one SQL
 * string for every database. The class has no dialect branches, unlike the other schema
 * statements. The static methods run a fresh instance through executeStatement, and the migration
 * variants wrap that call in setting and resetting the thread's default executor.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class PushAddFirstRunsColumn extends AbstractUpdateStatement
{
    /**
     * DEFAULT 0 lets a NOT NULL column be added to a populated push table, since existing rows get
     * 0. The column is an INTEGER, so no character-set clause is needed.
     */
    private static final String s_SQL = "ALTER TABLE push ADD FIRST_RUNS INTEGER NOT NULL DEFAULT 0";

    public String getSqlString()
    {
        // Returned as is for every database, with no isAS400DB2 or isDB2 checks.
        return s_SQL;
    }

    /**
     * No ? parameters, so nothing is set.
     */
    protected void setParameters( PreparedStatement statement )
            throws SQLException
    {}
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute() throws PersistenceException
    {
        PushAddFirstRunsColumn stmt  = new PushAddFirstRunsColumn();
        return stmt.executeStatement(false, true);
    }


    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // Installed before the statement exists and runs, so the call on this thread uses the
        // migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddFirstRunsColumn stmt  = new PushAddFirstRunsColumn();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            // Resets whether or not executeStatement throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute(ISQLExceptionFilter f) throws PersistenceException
    {
        PushAddFirstRunsColumn stmt  = new PushAddFirstRunsColumn();
        // Passes the filter through to executeStatement, with the same flags as execute().
        return stmt.executeStatement(f, false, true);
    }

    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration(ISQLExceptionFilter f) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddFirstRunsColumn stmt  = new PushAddFirstRunsColumn();
        try
        {
            return stmt.executeStatement(f, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }


}
