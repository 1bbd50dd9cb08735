/*
 * Adds the primary key PK_MOVE_USER on ACCOUNT_ID of the move_user table. That table, built by
 * MoveUserCreateSql, must already exist. The ALTER can only succeed while its ACCOUNT_ID values
 * are unique. getSqlString chooses a dialect string, and each static method runs a new instance
 * through executeStatement. The migration variants make an EnterpriseMigrationStatementExecutor
 * the thread default and reset it in a finally block. The filter overloads hand their
 * ISQLExceptionFilter to executeStatement.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class MoveUserConstraintSql extends AbstractUpdateStatement
{
    /**
     * PCTFREE 10 leaves 10 percent of each DB2 index page free, the same amount SQL Server's
     * fillfactor = 90 leaves by filling pages to 90 percent. The MySQL, Cloudscape and AS/400
     * strings set no fill option.
     */
    private static final String s_SQLDB2 = "ALTER TABLE move_user ADD CONSTRAINT PK_MOVE_USER PRIMARY KEY(ACCOUNT_ID) PCTFREE 10 ";

    private static final String s_SQLServer = "ALTER TABLE move_user ADD CONSTRAINT PK_MOVE_USER PRIMARY KEY(ACCOUNT_ID) with fillfactor = 90";

    private static final String s_MySQL = "ALTER TABLE move_user ADD CONSTRAINT PK_MOVE_USER PRIMARY KEY(ACCOUNT_ID)";

    private static final String s_SQLCloudscape = "ALTER TABLE move_user ADD CONSTRAINT PK_MOVE_USER PRIMARY KEY(ACCOUNT_ID)";
    
    private static final String s_SQLDB2AS400 = "ALTER TABLE move_user ADD CONSTRAINT PK_MOVE_USER PRIMARY KEY(ACCOUNT_ID)";

    public String getSqlString()
    {
        // AS/400 is tested before generic DB2, so it gets the string without PCTFREE if isDB2 also
        // holds there. An unmatched database falls through to the SQL Server form.
        if ( isAS400DB2() )
        {
            return s_SQLDB2AS400;
        }        
        else if( isDB2() )
            return s_SQLDB2;
        else if( isCloudscape() )
            return s_SQLCloudscape;
        else if ( isMySQL() )
            return s_MySQL;
        else
            return s_SQLServer;
    }

    /**
     * No placeholders appear in any of the strings, so nothing is bound.
     */
    protected void setParameters( PreparedStatement statement )
            throws SQLException
    {}
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute() throws PersistenceException
    {
        MoveUserConstraintSql stmt  = new MoveUserConstraintSql();
        return stmt.executeStatement(false, true);
    }


    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // Set before the statement is created and run, so this execution on this thread uses the
        // migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveUserConstraintSql stmt  = new MoveUserConstraintSql();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            // Always clears the thread default, including when executeStatement throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute(ISQLExceptionFilter f) throws PersistenceException
    {
        MoveUserConstraintSql stmt  = new MoveUserConstraintSql();
        // Same as execute(), with the caller's filter passed through to executeStatement.
        return stmt.executeStatement(f, false, true);
    }

    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration(ISQLExceptionFilter f) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveUserConstraintSql stmt  = new MoveUserConstraintSql();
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
