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
 * Drops index IDX_TS_GUD_TSTAMP_9 on ts_gud_timestamp, picking the DROP INDEX syntax that matches
 * the connected database.
 */
public final class DropTsGudTstampCreateIDXSql9 extends AbstractUpdateStatement
{
    private static final String  s_SQLDB2  = "DROP INDEX IDX_TS_GUD_TSTAMP_9";
    /**
     * In this SQL Server form the index name is qualified with its table, as table.index.
     */
    private static final String  s_SQLServer = "DROP INDEX ts_gud_timestamp.IDX_TS_GUD_TSTAMP_9";
    private static final String  s_SQLCloudscape = "DROP INDEX IDX_TS_GUD_TSTAMP_9";
    /**
     * In this MySQL form the table is named with an ON clause after the index name.
     */
    private static final String  s_MySQL = "DROP INDEX IDX_TS_GUD_TSTAMP_9 on ts_gud_timestamp";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "@dropindex(IDX_TS_GUD_TSTAMP_9;TS_GUD_TIMESTAMP)");

    public String getSqlString() {
	// Order matters: SQL Server, then MySQL, then Cloudscape are tested, and any other database
	// falls through to the DB2 form.
	if (isSQLServer() ) return s_SQLServer;
    else if (isMySQL() ) return s_MySQL;
	else if (isCloudscape() ) return s_SQLCloudscape;
	else return  s_SQLDB2; 
    }
    
    /**
     * Creates a <code>DropTsGudTstampCreateIDXSql9</code> object and executes it with the default statement executer.
     * @return the result of executing the statement.
     * @throws PersistenceException if a database error occurs.
     */
    public static int execute() throws PersistenceException
    {
        DropTsGudTstampCreateIDXSql9 q = new DropTsGudTstampCreateIDXSql9();
        return q.executeStatement(false, false);
    }

    /**
     * Creates a <code>DropTsGudTstampCreateIDXSql9</code> object and executes it with the
     * EnterpriseMigrationStatementExecutor instead of the default statement executer.
     * @return the result of executing the statement.
     * @throws PersistenceException if a database error occurs.
     */
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // use the enterprise migration executer for this thread until the statement is done
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        int ret = 0;
        DropTsGudTstampCreateIDXSql9 q = new DropTsGudTstampCreateIDXSql9();
        try
        {
             ret = q.executeStatement(false, false);
        }
        finally
        {
            // Resets the per-thread executer even when the drop fails, so later statements on this
            // thread go back to the default executer.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * Creates a <code>DropTsGudTstampCreateIDXSql9</code> object and executes it with the default statement executer.
     * @param filter An optional <code>ISQLExceptionFilter</code> guides the exception handling.
     * @return the result of executing the statement.
     * @throws PersistenceException if a database error occurs.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException
    {
        DropTsGudTstampCreateIDXSql9 q = new DropTsGudTstampCreateIDXSql9();
        return q.executeStatement(filter,false,false);
    }

    /**
     * Creates a <code>DropTsGudTstampCreateIDXSql9</code> object and executes it with the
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
        DropTsGudTstampCreateIDXSql9 q = new DropTsGudTstampCreateIDXSql9();
        try
        {
             // Uses the same flags as the unfiltered call; only the filter differs.
             ret = q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    

    /**
     * Creates a new <code>DropTsGudTstampCreateIDXSql9</code> object.
     */
    public DropTsGudTstampCreateIDXSql9()
    {
    }

    /**
     * The statement has no parameters.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }

}
