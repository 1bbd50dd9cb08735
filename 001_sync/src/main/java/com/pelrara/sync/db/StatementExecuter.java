package com.pelrara.sync.db;

import com.pelrara.sync.util.DBConnectionsAllUsedException;

/**
 * Abstract class intended to be used as a base class to implement the method of executing a SQLStatement in a given context.  This is provided to
 * allow for different client viewpoints.  These objects essentially are the workhorses of the persistence arena - they take statements and
 * execute them in contexts.
 *
 * <p>Each thread has a default StatementExecuter, which starts out as a <code>TransactionManagerStatementExecuter</code>.  It can be replaced for
 * the current thread with <code>setThreadDefaultStatementExecuter</code> and restored with <code>resetThreadDefaultStatementExecuter</code>.
 *
 * @see AbstractSqlStatement
 */
public abstract class StatementExecuter {
    /** Default StatementExecuter to be used when one hasn't been established for the user */
    static final StatementExecuter defaultStatementExecuter = new TransactionManagerStatementExecuter();

    /** ThreadLocal StatementExecuter that is initialized to the defaultStatementExecuter */
    private static ThreadLocal<StatementExecuter> threadDefaultStatementExecuter = new ThreadLocal<StatementExecuter>() {
        // initialValue method to establish the initial associated value for the ThreadLocal (in this case the defaultStatementExecuter)
        @Override
        protected StatementExecuter initialValue() {
            // Every thread starts with the shared defaultStatementExecuter instance, so all
            // threads that never call setThreadDefaultStatementExecuter share one object; an
            // implementation must tolerate concurrent use from many threads.
            return defaultStatementExecuter;
        }
    };

    /**
     * Abstract method that asks the StatementExecuter implementation to execute the specified SQLStatement in the context of the implementation.
     *
     * @param sqlStatement The SQLStatement to be executed
     * @param autoCommit Boolean value that indicates whether the execution should be done automatically or under the auspices of an ongoing
     *                   transaction context
     * @param retry Boolean value that indicates whether failures that qualify for a retry attempt should be retried
     * @return the result code of the execution
     * @throws DBConnectionsAllUsedException if all available database connections are in use
     * @throws PersistenceException generic persistence exceptions that are propagated to the caller
     */
    public abstract int executeStatement(AbstractSqlStatement sqlStatement, boolean autoCommit, boolean retry)
    throws DBConnectionsAllUsedException, PersistenceException;

    /**
     * Abstract method that asks the StatementExecuter implementation to execute the specified SQLStatement in the context of the implementation,
     * applying the given filter to SQL exceptions.
     *
     * @param sqlStatement The SQLStatement to be executed
     * @param filter Any customized filter that needs to be applied for errors
     * @param autoCommit Boolean value that indicates whether the execution should be done automatically or under the auspices of an ongoing
     *                   transaction context
     * @param retry Boolean value that indicates whether failures that qualify for a retry attempt should be retried
     * @return Int value being the result code of the execution
     * @throws DBConnectionsAllUsedException if all available database connections are in use
     * @throws PersistenceException generic persistence exceptions that are propagated to the caller
     */
    public abstract int executeStatement(AbstractSqlStatement sqlStatement, ISQLExceptionFilter filter, boolean autoCommit, boolean retry)
    throws DBConnectionsAllUsedException, PersistenceException;
    
    /**
     * Return a boolean status indicating as to whether this Executer is specific to DB2.
     *
     * @return <code>true</code> for DB2 based connections, <code>false</code> for all other cases
     */
    public abstract boolean isDB2();

    /**
     * Return a boolean status indicating as to whether this Executer is specific to the Cloudscape database.
     *
     * @return <code>true</code> for Cloudscape based connections, <code>false</code> for all other cases
     */
    public abstract boolean isCloudscape();
    
    /**
     * Return a boolean status indicating as to whether this Executer is specific to AS400 DB2.
     *
     * @return <code>true</code> for AS400 DB2 based connections, <code>false</code> for all other cases
     */
    public abstract boolean isAS400DB2();

    /**
     * Return a boolean status indicating as to whether this Executer is specific to Microsoft SQLServer.
     *
     * @return <code>true</code> for SQLServer based connections, <code>false</code> for all other cases
     */
    public abstract boolean isSQLServer();

    /**
     * Return a boolean status indicating as to whether this Executer is specific to DB2 or Cloudscape.
     *
     * @return <code>true</code> for DB2 or Cloudscape based connections, <code>false</code> for all other cases
     */
    public abstract boolean isDB2orCloudscape();
    
    /**
     * Return a boolean status indicating as to whether this Executer is specific to the Oracle database flavour.
     *
     * @return <code>true</code> for Oracle based connections, <code>false</code> for all other cases
     */
    public abstract boolean isOracle();
    
    /**
     * Return a boolean status indicating as to whether this Executer is specific to the MySQL database flavour.
     *
     * @return <code>true</code> for MySQL based connections, <code>false</code> for all other cases
     */    
    public abstract boolean isMySQL();
    
    /**
     * Get the default StatementExecuter for the current thread context.
     *
     * @return StatementExecuter object representing the default StatementExecuter for the current thread context
     */
    public static StatementExecuter getThreadDefaultStatementExecuter() {
        // The first call on a thread creates its entry through initialValue, so this never returns
        // null unless null was explicitly set for this thread.
        return threadDefaultStatementExecuter.get();
    }

    /**
     * Set the default StatementExecuter for the current thread context.
     *
     * @param statementExecuter StatementExecuter to be assigned as the default statement executer for the thread context
     */
    public static void setThreadDefaultStatementExecuter(StatementExecuter statementExecuter) {
        // The value sticks to the calling thread until reset or replaced; on pooled threads it
        // carries over into later, unrelated work, so callers should pair this with
        // resetThreadDefaultStatementExecuter, typically in a finally block.
        threadDefaultStatementExecuter.set(statementExecuter);
    }

    /** Method to reset the ThreadDefaultStatementExecuter back to the __original__ default */
    public static void resetThreadDefaultStatementExecuter() {
        // This sets the shared default rather than removing the entry, so the thread keeps a map
        // slot but sees the same executer a new thread would.
        threadDefaultStatementExecuter.set(defaultStatementExecuter);
    }
}
