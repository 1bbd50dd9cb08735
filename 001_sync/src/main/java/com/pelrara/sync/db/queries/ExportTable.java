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
 * Calls the SYSCS_UTIL.SYSCS_EXPORT_TABLE procedure. The two bound parameters are the table name
 * and the file name; the NULL arguments are passed as literals.
 */
public final class ExportTable extends AbstractUpdateStatement
{
    private static final String  s_SQL  = "CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(NULL,?,?,NULL,NULL,NULL)";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null,?,?,null,null,null)");

    public String getSqlString() {
       return  s_SQL; 
    }
    
    /**
     * Creates an <code>ExportTable</code> object and executes it with the default statement executer.
     * @param tableName 
     * @param fileName 
     * @return the result of executing the statement.
     * @throws PersistenceException if a database error occurs.
     */
    public static int execute(String tableName, String fileName) throws PersistenceException
    {
        ExportTable q = new ExportTable(tableName, fileName);
        // The return value is the update count that executeStatement reports for this CALL.
        return q.executeStatement(false, false);
    }

    /**
     * Creates an <code>ExportTable</code> object and executes it with the
     * EnterpriseMigrationStatementExecutor instead of the default statement executer.
     * @param tableName 
     * @param fileName 
     * @return the result of executing the statement.
     * @throws PersistenceException if a database error occurs.
     */
    public static int executeEnterpriseMigration(String tableName, String fileName) throws PersistenceException
    {
        // use the enterprise migration executer for this thread until the statement is done
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        int ret = 0;
        ExportTable q = new ExportTable(tableName, fileName);
        try
        {
             ret = q.executeStatement(false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * Creates an <code>ExportTable</code> object and executes it with the default statement executer.
     * @param tableName 
     * @param fileName 
     * @param filter An optional <code>ISQLExceptionFilter</code> guides the exception handling.
     * @return the result of executing the statement.
     * @throws PersistenceException if a database error occurs.
     */
    public static int execute(String tableName, String fileName, ISQLExceptionFilter filter) throws PersistenceException
    {
        ExportTable q = new ExportTable(tableName, fileName);
        return q.executeStatement(filter,false,false);
    }

    /**
     * Creates an <code>ExportTable</code> object and executes it with the
     * EnterpriseMigrationStatementExecutor instead of the default statement executer.
     * @param tableName 
     * @param fileName 
     * @param filter An optional <code>ISQLExceptionFilter</code> guides the exception handling.     
     * @return the result of executing the statement.
     * @throws PersistenceException if a database error occurs.
     */
    public static int executeEnterpriseMigration(String tableName, String fileName, ISQLExceptionFilter filter) throws PersistenceException
    {
        // use the enterprise migration executer for this thread until the statement is done
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        int ret = 0;
        ExportTable q = new ExportTable(tableName, fileName);
        try
        {
             ret = q.executeStatement(filter, false, false);
        }
        finally
        {
            // Runs in finally so that a failed export still restores this thread's default
            // executer.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    

    // args list for ExportTable
    private final String m_tableName;
    private final String m_fileName;

    /**
     * Creates a new <code>ExportTable</code> object.
     */
    public ExportTable(String tableName, String fileName)
    {
        m_tableName = tableName;
        m_fileName = fileName;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // The order must match the ? positions: parameter 1 is the table name and parameter 2 is
        // the file name. Swapping them would export the wrong table or write to the wrong path.
        statement.setString(1, m_tableName);
        statement.setString(2, m_fileName);
    }

}
