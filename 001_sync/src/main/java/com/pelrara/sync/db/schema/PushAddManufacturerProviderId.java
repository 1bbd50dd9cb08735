/*
 * Adds a MANUFACTURER_PROVIDER_ID small-integer column to the push table as a single schema step.
 * The ALTER text has no placeholders and is the same for every database, so setParameters binds
 * nothing and getSqlString returns the constant. Callers use one of four static entry points:
 * plain or enterprise migration, each with or without an ISQLExceptionFilter. The migration forms
 * install a thread-wide statement executor only for the duration of the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class PushAddManufacturerProviderId extends AbstractUpdateStatement
{
    /**
     * NOT NULL with DEFAULT 200 lets the column be added to a table that already holds rows, since
     * each existing row takes the value 200.
     */
    private static final String s_SQL = "ALTER TABLE push ADD MANUFACTURER_PROVIDER_ID SMALLINT NOT NULL DEFAULT 200";

    protected void setParameters( PreparedStatement statement ) throws SQLException
    {
    }

    public String getSqlString()
    {
        return s_SQL;
    }
    
    public static int execute() throws PersistenceException
    {
        PushAddManufacturerProviderId stmt = new PushAddManufacturerProviderId();
        return stmt.executeStatement(false,true );
    }

    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // The executor is set for this thread before the statement runs, and the finally block
        // below resets it, so a failing executeStatement cannot leave later statements on the
        // thread using the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddManufacturerProviderId stmt = new PushAddManufacturerProviderId();
        try
        {
            return stmt.executeStatement(false,false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static int execute( ISQLExceptionFilter filter ) throws PersistenceException
    {
        PushAddManufacturerProviderId stmt = new PushAddManufacturerProviderId();
        return stmt.executeStatement(filter,false,true );
    }

    public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddManufacturerProviderId stmt = new PushAddManufacturerProviderId();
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
