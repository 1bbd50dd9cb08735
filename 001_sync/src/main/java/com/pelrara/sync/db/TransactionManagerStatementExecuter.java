/*
 * Implements StatementExecuter by passing every call straight to the matching static method of
 * TransactionManager, so callers holding a StatementExecuter use the process-wide transaction
 * manager and its database type checks.
 */
package com.pelrara.sync.db;

public class TransactionManagerStatementExecuter extends StatementExecuter 
{
	public TransactionManagerStatementExecuter() {}
	/**
	 * The autoCommit and highpri flags and the optional exception filter are forwarded unchanged,
	 * and the returned count is whatever TransactionManager.execute yields.
	 */
	public int executeStatement(AbstractSqlStatement statement, boolean autoCommit, boolean highpri)
			throws PersistenceException 
	{
		return TransactionManager.execute(statement, autoCommit, highpri);
	}

	public int executeStatement(AbstractSqlStatement statement, ISQLExceptionFilter filter,
			boolean autoCommit, boolean highpri) throws PersistenceException 
	{
		return TransactionManager.execute(statement, filter, autoCommit, highpri);
	}
	
	public boolean isCloudscape() 
	{
		return TransactionManager.isCloudscape();
	}

	public boolean isDB2() 
	{
		return TransactionManager.isDB2();
	}

	public boolean isAS400DB2() 
    {
        return TransactionManager.isAS400();
    }

	public boolean isSQLServer() 
	{
		return TransactionManager.isSqlServer();
	}

	public boolean isDB2orCloudscape() 
	{
		return TransactionManager.isDB2orCloudscape();
	}
	
    public boolean isOracle() 
    {
        return TransactionManager.isOracle();
    }

	public boolean isMySQL() 
	{
		return TransactionManager.isMySQL();
	}
}
