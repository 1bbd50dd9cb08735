/*
 * Runs every statement on the calling thread's embedded Derby connection through
 * SimpleDerbyManager and ignores the autoCommit and highpri flags; getExecuter hands out one
 * shared instance, and of the type checks only isCloudscape and isDB2orCloudscape answer true.
 */
package com.pelrara.sync.db;

/**
 * A subclass of StatementExecuter that does nothing but delegate to SimpleDerbyManager.
 */
public class SimpleDerbyStatementExecuter extends StatementExecuter
{
	private static SimpleDerbyStatementExecuter singletonSimpleDerbyStatementExecuter = new SimpleDerbyStatementExecuter();
	
	public int executeStatement(AbstractSqlStatement statement, boolean autoCommit, boolean highpri) throws PersistenceException
		{
			return SimpleDerbyManager.execute(statement);
		}
	
	/**
	 * A SQLException that the filter chooses to ignore yields -1 instead of a
	 * PersistenceException.
	 */
	public int executeStatement(AbstractSqlStatement statement, ISQLExceptionFilter filter, boolean autoCommit, boolean highpri) throws PersistenceException
		{
			return SimpleDerbyManager.execute(statement, filter);
		}
	
	public static SimpleDerbyStatementExecuter getExecuter()
	{
		return singletonSimpleDerbyStatementExecuter;
	}

	public boolean isCloudscape()
	{
		return true;
	}

	public boolean isDB2()
	{
		return false;
	}

	public boolean isAS400DB2()
	{
		return false;
	}

	public boolean isSQLServer()
	{
		return false;
	}

	/**
	 * True here because this executer counts as Cloudscape.
	 */
	public boolean isDB2orCloudscape()
	{
		return true;
	}

	public boolean isOracle()
	{
		return false;
	}

	public boolean isMySQL()
	{
		return false;
	}
}
