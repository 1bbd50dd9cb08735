/*
 * Adds a PROTOCOL_VERSION small-integer column to the push table with one fixed ALTER statement
 * that has no parameters to bind. The four static entry points differ only in whether an
 * ISQLExceptionFilter is passed and whether an EnterpriseMigrationStatementExecutor is set as this
 * thread's default while the statement runs.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class PushAddProtocolVersion extends AbstractUpdateStatement
{
    /**
     * DEFAULT 1 is required alongside NOT NULL so rows already in the table receive 1 when the
     * column appears.
     */
    private static final String s_SQL = "ALTER TABLE push ADD PROTOCOL_VERSION SMALLINT NOT NULL DEFAULT 1";

    protected void setParameters( PreparedStatement statement ) throws SQLException
    {
    }

    public String getSqlString()
    {
        return s_SQL;
    }
    
    public static int execute() throws PersistenceException
    {
        PushAddProtocolVersion stmt = new PushAddProtocolVersion();
        return stmt.executeStatement(false,true );
    }

    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // Set before the try and reset in finally, so the thread's default executor is restored
        // whether executeStatement returns or throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddProtocolVersion stmt = new PushAddProtocolVersion();
        try
        {
            return stmt.executeStatement(false,false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * The filter is handed to executeStatement together with the same two flags that execute()
     * passes.
     */
    public static int execute( ISQLExceptionFilter filter ) throws PersistenceException
    {
        PushAddProtocolVersion stmt = new PushAddProtocolVersion();
        return stmt.executeStatement(filter,false,true );
    }

    public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddProtocolVersion stmt = new PushAddProtocolVersion();
        try
        {
            return stmt.executeStatement(filter,false,true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

}
