package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * ALTER TABLE ... VOLATILE is DB2 syntax; getSqlString has no per-database branch, so callers
 * should run this only against DB2. It needs ts_gud_timestamp to exist already.
 */
public final class TsGudTimestampDB2VolatileSql 
    extends AbstractUpdateStatement 
{
    /**
     * VOLATILE tells the DB2 optimizer that the table's size changes a lot, so it favours index
     * access over stale statistics.
     */
    private static final String s_SQL = "ALTER TABLE ts_gud_timestamp VOLATILE";

    /**
     * @see com.pelrara.sync.db.AbstractStatement#getSqlString()
     */
    public String getSqlString()
    {
        return s_SQL;
    }
    /**
     * @see com.pelrara.sync.db.AbstractStatement#setParameters(PreparedStatement)
     */
    protected void setParameters(PreparedStatement p_statement) throws SQLException
    {
    }
    /**
     * Convenience method to do most common execution of the statement.
     * @return int number of rows updated.
     * @exception PersistenceException
     */

    public static int execute() throws PersistenceException 
    {
        TsGudTimestampDB2VolatileSql stmt = new TsGudTimestampDB2VolatileSql();
        return stmt.executeStatement(false, true);
    } 

		/**
		 * Runs through the migration executor with the second flag false; the thread default
		 * executor is always reset in finally.
		 */
		public static int executeEnterpriseMigration() throws PersistenceException
		{
			StatementExecuter p_statementExecuter = new EnterpriseMigrationStatementExecutor();
			
			StatementExecuter.setThreadDefaultStatementExecuter(p_statementExecuter);
			
			TsGudTimestampDB2VolatileSql stmt = new TsGudTimestampDB2VolatileSql();
			
			int ret;
			
	    	try
	    	{
	    		ret = stmt.executeStatement(false, false);
	    	}
	    	finally
	    	{
	    		StatementExecuter.resetThreadDefaultStatementExecuter();
	    	}
	    	
	    	return ret;
		}

    /**
     * Convenience method to do most common execution of the statement with a filter of exceptions to ignore.
     * This intended to be used in cases where the statement should succeed but is expected to throw certain
     * SQL Exceptions that can be ignored.
     * @param p_filter filter deciding which SQL exceptions are ignored.
     * @return int number of rows updated.
     * @exception PersistenceException
     */

    public static int execute(com.pelrara.sync.db.ISQLExceptionFilter p_filter) throws PersistenceException 
    {
        TsGudTimestampDB2VolatileSql stmt = new TsGudTimestampDB2VolatileSql();
        return stmt.executeStatement(p_filter, false, true);
    } 

		/**
		 * Filtered migration variant: passes true as the second flag, matching execute(p_filter),
		 * and resets the thread executor in finally.
		 */
		public static int executeEnterpriseMigration(com.pelrara.sync.db.ISQLExceptionFilter p_filter) throws PersistenceException
		{
			StatementExecuter p_statementExecuter = new EnterpriseMigrationStatementExecutor();
			
			StatementExecuter.setThreadDefaultStatementExecuter(p_statementExecuter);
			
			TsGudTimestampDB2VolatileSql stmt = new TsGudTimestampDB2VolatileSql();
			
			int ret;
			
	    	try
	    	{
	    		ret = stmt.executeStatement(p_filter, false, true);
	    	}
	    	finally
	    	{
	    		StatementExecuter.resetThreadDefaultStatementExecuter();
	    	}
	    	
	    	return ret;
		}

}
