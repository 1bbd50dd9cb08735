/*
 * Runs an in-place compress of one table through a stored procedure call, with the table name
 * bound as the only parameter. Each static entry point builds a PurgeTable for the given name and
 * runs it once. The EnterpriseMigration variants first install an
 * EnterpriseMigrationStatementExecutor as the thread's default executor and remove it in a finally
 * block. The filter overloads hand an ISQLExceptionFilter to executeStatement as well.
 */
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
 * 
 * Run purge on a table
 *
 */
public final class PurgeTable extends AbstractUpdateStatement
{
    /**
     * This is the Derby system procedure SYSCS_INPLACE_COMPRESS_TABLE. The arguments are schema
     * APP, the bound table name, purge rows 1, defragment rows 0 and truncate end 1, so space is
     * purged and returned without moving rows.
     */
    private static final String s_SQL = 
        "CALL SYSCS_UTIL.SYSCS_INPLACE_COMPRESS_TABLE('APP',?,1,0,1)";
	
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(s_SQL);
    
    public String getSqlString() 
     {
	       return s_SQL; 
     }

	/**
	 * Execute
	 * @param tableName
	 * @throws PersistenceException
	 */
	public static int execute(String tableName) throws PersistenceException
	{
		PurgeTable  q = new  PurgeTable(tableName);
		return  q.executeStatement(false, false);
	}

	/**
	 * Execute for Enterprise Migration
	 * @param tableName
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String tableName) throws PersistenceException
	{
        // The executor is set before the statement is built so that executeStatement picks it up
        // as the thread default.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );        
		
        PurgeTable  q = new  PurgeTable(tableName);
		int ret;
		try
		{
	    	ret = q.executeStatement(false, false);
		} finally
		{
		    // Reset runs in finally so the migration executor does not stay on this thread when
		    // executeStatement throws.
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Execute
	 * @param tableName
	 * @param filter
	 * @throws PersistenceException
	 */
	public static int execute(String tableName,
			ISQLExceptionFilter filter) throws PersistenceException
	{
		PurgeTable  q = new  PurgeTable(tableName);
		return  q.executeStatement(filter, false, false);
	}

	/**
	 * Execute for Enterprise Migration
	 * @param tableName
	 * @param filter
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String tableName,
			ISQLExceptionFilter filter) throws PersistenceException
	{
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );        
		
        PurgeTable  q = new  PurgeTable(tableName);
		int ret;
		try
		{
		    ret = q.executeStatement(filter, false, false);
		} finally
		{
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    private final String m_tableName;
  
    public PurgeTable(String tableName)
    {
    	m_tableName = tableName;
    }
    
	@Override
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
		      // Binds the constructor's table name to the single placeholder, the second procedure
		      // argument.
		      statement.setString( 1,  m_tableName);
	}

}
