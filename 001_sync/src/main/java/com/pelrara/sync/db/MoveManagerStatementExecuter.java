/*
 * Routes SQL statements to the move transaction manager bound to the calling thread. Each execute
 * method looks up the object ThreadPool holds under the key "Move Transaction Manager" for the
 * current thread and passes it the statement, plus the filter where one is given. Database-type
 * checks go to the static TransactionManager instead.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.util.ThreadPool;

public class MoveManagerStatementExecuter extends StatementExecuter
{
    /**
     * Created eagerly when the class loads. getExecuter hands this one instance to all threads,
     * and the per-thread lookup picks each caller's manager.
     */
    private static MoveManagerStatementExecuter singletonMoveManagerStatementExecuter = new MoveManagerStatementExecuter();

    @Override
    public int executeStatement(AbstractSqlStatement statement,
                                boolean autoCommit, boolean highpri)
            throws PersistenceException
    {
        // If the lookup returns null for a thread with nothing stored under this key, this line
        // throws NullPointerException; a value of another type throws ClassCastException.
        return ((MoveTransactionManager)ThreadPool.getInstance().getCurrentThreadData("Move Transaction Manager")).execute(statement);
    }

    @Override
    public int executeStatement(AbstractSqlStatement statement,
                                ISQLExceptionFilter filter, 
                                boolean autoCommit,
                                boolean highpri)
            throws PersistenceException
    {
        return ((MoveTransactionManager)ThreadPool.getInstance().getCurrentThreadData("Move Transaction Manager")).execute(statement,  
                filter);

    }
    
    /**
     * Same route as the overriding method above, for callers that have no commit or priority flags
     * to pass.
     */
    public int executeStatement(AbstractSqlStatement statement, ISQLExceptionFilter filter)
    throws PersistenceException
    {
        return ((MoveTransactionManager)ThreadPool.getInstance().getCurrentThreadData("Move Transaction Manager")).execute(statement,  
                filter);

    }
    
    /**
     * These answers describe the database known to TransactionManager, not the destination URL of
     * the thread's MoveTransactionManager.
     */
    @Override
	public boolean isCloudscape()
    {
        return TransactionManager.isCloudscape();
    }

    @Override
	public boolean isDB2()
    {
        return TransactionManager.isDB2();
    }
    
    @Override
	public boolean isAS400DB2()
	{
		return TransactionManager.isAS400();
	}
	
    @Override
	public boolean isSQLServer()
    {
        return TransactionManager.isSqlServer();
    }
    
    @Override
	public boolean isDB2orCloudscape()
    {
        return TransactionManager.isDB2orCloudscape();
    }

    @Override
	public boolean isOracle()
    {
        return TransactionManager.isOracle();
    }
    
    public static StatementExecuter getExecuter()
    {
        return singletonMoveManagerStatementExecuter;
    }
    @Override
	public boolean isMySQL()
    {
    	return TransactionManager.isMySQL();
    }

}
