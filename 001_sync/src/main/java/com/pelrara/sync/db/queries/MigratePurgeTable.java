/*
 * Runs Derby's in-place table compression on one table of the APP schema, with the table name
 * bound as the only parameter. Static entry points construct an instance for that name and call
 * executeStatement(false, false). Filter overloads pass an ISQLExceptionFilter along. The
 * enterprise-migration overloads set the thread's default statement executor before the call and
 * reset it in finally afterwards.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SimpleDerbyStatementExecuter;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

final public class MigratePurgeTable extends AbstractUpdateStatement
{

	/**
	 * SYSCS_INPLACE_COMPRESS_TABLE takes the schema, the table, then purge, defragment and
	 * truncate flags. Here 1,0,1 purges deleted rows and truncates free space at the end without
	 * defragmenting. The schema is fixed to 'APP', so tables in other schemas cannot be reached
	 * through this statement.
	 */
	private final static String s_SQL = "CALL SYSCS_UTIL.SYSCS_INPLACE_COMPRESS_TABLE('APP',?,1,0,1)";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("CALL SYSCS_UTIL.SYSCS_INPLACE_COMPRESS_TABLE('APP',?,1,0,1)");
	private final String m_tableName;

 	public String getSqlString()
 	{
		return s_SQL;
	}

	static public int execute(String tableName) throws PersistenceException
	{
		MigratePurgeTable q = new MigratePurgeTable(tableName);
		return(q.executeStatement(false, false));
	}

	static public int executeEnterpriseMigration(String tableName) throws PersistenceException
	{
	    // set the statement executor
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MigratePurgeTable q = new MigratePurgeTable(tableName);

		int ret;
		try
		{
			ret = q.executeStatement(false, false);
		}
    	finally
    	{
    	    // reset to normal statement executor
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
    	return ret;
	}

	static public int execute(String tableName, ISQLExceptionFilter filter) throws PersistenceException
    {
		MigratePurgeTable q = new MigratePurgeTable(tableName);
		return(q.executeStatement(filter, false, false));
	}
    
    static public int executeEnterpriseMigration(String tableName, ISQLExceptionFilter filter) throws PersistenceException
    {
        // set the statement executor
    		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MigratePurgeTable q = new MigratePurgeTable(tableName);

        int ret;
        try
        {
        	ret = q.executeStatement(filter, false, false);
        }
    	finally
    	{
    	    // reset to normal statement executor
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
    	return ret;
    }
	
	public MigratePurgeTable(String tableName)
	{
		super( SimpleDerbyStatementExecuter.getExecuter() );
		m_tableName = tableName;
	}
			
	/**
	 * The name is bound as a string argument to the procedure rather than spliced into the SQL.
	 * Derby compares it with the stored table name, so its case must match how the table was
	 * created.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		statement.setString	(1, m_tableName);
	}
	
}
