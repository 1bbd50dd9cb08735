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
 * Statement that drops the CK_TS_GUD_TIMESTAMP check constraint from ts_gud_timestamp; it takes no
 * parameters, so every execute variant runs the same fixed SQL text.
 */
public final class DropTsGudTimestampCheckConstraint extends AbstractUpdateStatement
{
    private static final String  s_SQL  = "ALTER TABLE ts_gud_timestamp DROP CHECK CK_TS_GUD_TIMESTAMP";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "ALTER TABLE @tab(TS_GUD_TIMESTAMP)DROP CHECK ck_ts_gud_timestamp");

    public String getSqlString() {
       return  s_SQL; 
    }
    
    /**
     * Creates a <code>DropTsGudTimestampCheckConstraint</code> object and executes it with the default statement executer.
     * @return the result of executing the statement.
     * @throws PersistenceException if a database error occurs.
     */
    public static int execute() throws PersistenceException
    {
        DropTsGudTimestampCheckConstraint q = new DropTsGudTimestampCheckConstraint();
        // Both flags are false here, the same as in every other variant in this class, so a change
        // to them should be made in all four places.
        return q.executeStatement(false, false);
    }

    /**
     * Creates a <code>DropTsGudTimestampCheckConstraint</code> object and executes it with the
     * EnterpriseMigrationStatementExecutor instead of the default statement executer.
     * @return the result of executing the statement.
     * @throws PersistenceException if a database error occurs.
     */
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // use the enterprise migration executer for this thread until the statement is done
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        // Starts at zero so a value is defined before the try, but it is only returned if
        // executeStatement completes; an exception skips the return.
        int ret = 0;
        DropTsGudTimestampCheckConstraint q = new DropTsGudTimestampCheckConstraint();
        try
        {
             ret = q.executeStatement(false, false);
        }
        finally
        {
            // Runs even when the statement throws, so the thread does not keep the enterprise
            // migration executer for later statements.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * Creates a <code>DropTsGudTimestampCheckConstraint</code> object and executes it with the default statement executer.
     * @param filter An optional <code>ISQLExceptionFilter</code> guides the exception handling.
     * @return the result of executing the statement.
     * @throws PersistenceException if a database error occurs.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException
    {
        DropTsGudTimestampCheckConstraint q = new DropTsGudTimestampCheckConstraint();
        // The filter is passed straight through; this method adds no handling of its own for a
        // null filter.
        return q.executeStatement(filter,false,false);
    }

    /**
     * Creates a <code>DropTsGudTimestampCheckConstraint</code> object and executes it with the
     * EnterpriseMigrationStatementExecutor instead of the default statement executer.
     * @param filter An optional <code>ISQLExceptionFilter</code> guides the exception handling.     
     * @return the result of executing the statement.
     * @throws PersistenceException if a database error occurs.
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
    {
        // use the enterprise migration executer for this thread until the statement is done
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        int ret = 0;
        DropTsGudTimestampCheckConstraint q = new DropTsGudTimestampCheckConstraint();
        try
        {
             ret = q.executeStatement(filter, false, false);
        }
        finally
        {
            // Same reset as in the filterless variant; it must stay in finally so that a filtered
            // failure still restores the thread default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    

    /**
     * Creates a new <code>DropTsGudTimestampCheckConstraint</code> object.
     */
    public DropTsGudTimestampCheckConstraint()
    {
    }

    /**
     * The statement has no parameters.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }

}
