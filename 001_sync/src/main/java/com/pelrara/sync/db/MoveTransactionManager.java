/*
 * Opens JDBC connections to one destination database through DriverManager and keeps, for each
 * thread, a normal and a high-priority connection plus the thread's current Transaction in
 * ThreadLocals. execute runs a statement in the thread's transaction, starting and committing a
 * temporary one when none is open. executeAndCommit and runInTransaction use the high-priority
 * connection. Every opened connection is counted and added to a shared synchronized list, so
 * closeConnection can close one thread's connections and shutdown can close all of them and
 * compare opened against closed counts.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoveTransactionManager
{
    public static final int DB2 = 1;
    public static final int ORACLE = 2;
    public static final int CLOUDSCAPE = 3;
    public static final int SQLSERVER = 4;
    public static final int AS400DB2 = 5;

    public static final String DRIVER_NAME = "com.ibm.db2.jcc.DB2Driver";
    /**
     * Used with userid and password by createConnection for every new connection.
     */
    String destination_url = "";
    /**
     * Derived from destination_url whenever the URL is set.
     */
    Configuration.JDBCDriverInfo dbinfo = null;
    String userid = "";
    String password = "";

    /**
     * Holds the thread's current transaction, which execute joins instead of starting its own. The
     * value is null when no transaction is open.
     */
    private final ThreadLocal<Transaction> threadTransaction = new ThreadLocal<Transaction> ();
    /**
     * Reused by getConnection for every normal-priority transaction of the thread until
     * closeConnection or shutdown removes it.
     */
    private final ThreadLocal<Connection> threadConnection = new ThreadLocal<Connection> ();
    private final ThreadLocal<Connection> highPrThreadConnection = new ThreadLocal<Connection> ();

    /**
     * Holds every connection opened and not yet closed, across all threads. Compound steps still
     * lock it explicitly, because iterating a synchronized list needs the caller to hold its lock.
     */
    private final List<Connection> connectionPool = Collections.synchronizedList(new ArrayList<Connection>());
    /**
     * Both counters are changed only inside synchronized(connectionPool) blocks. shutdown compares
     * them to report connections that were opened but never closed.
     */
    private int connectionsOpened = 0; // opened connections
    private int connectionsClosed = 0; // closed connections

    /**
     * Loading the driver class registers it with DriverManager. The credentials and URL are
     * assigned only after that succeeds. If loading fails, the error is only logged, the fields
     * keep their empty defaults, and later connection attempts use an empty URL.
     */
    public MoveTransactionManager(String username, String pass, String dest_url)
    {
        super();
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.db", "MoveTransactionManager", "<init>", 73, 0, DRIVER_NAME,
                    dest_url);
        }
        try
        {
            Class.forName(DRIVER_NAME).newInstance();
            userid = username;
            password = pass;
            destination_url = dest_url;
            dbinfo = Configuration.JDBCDriverInfo.getForUrl(destination_url);

        }
        catch (IllegalAccessException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", "<init>",
                        87, 0, e);
            }
        }
        catch (InstantiationException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", "<init>",
                        91, 0, e);
            }
        }
        catch (ClassNotFoundException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", "<init>",
                        95, 0, e);
            }
        }
    }

	/**
	 * Reconfigures this manager for any driver class and then proves the settings work. It returns
	 * false if the driver cannot be loaded, because inited is still false, or if testConnection
	 * fails. The settings stay assigned whenever the driver loaded, even when the test fails.
	 */
	public boolean init(String username, String pass, String driverName, String dest_url)
    {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.db", "MoveTransactionManager", "init", 101, 0, driverName, dest_url);
        
        boolean inited = false;
        try
        {
           Class.forName(driverName).newInstance();
           userid = username;
           password = pass;
           destination_url = dest_url;
           dbinfo = Configuration.JDBCDriverInfo.getForUrl(destination_url);
           inited = testConnection();
        }
        catch (IllegalAccessException e)
        {
        	if (XLog.isLoggable(XLog.SEVERE))
          {
        		XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", "init", 118, 0, e);
          }
        }
        catch (InstantiationException e)
        {
        	if (XLog.isLoggable(XLog.SEVERE))
          {
        		XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", "init", 122, 0, e);
          }
        }
        catch (ClassNotFoundException e)
        {
          if (XLog.isLoggable(XLog.SEVERE))
          {
            XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", "init", 126, 0, e);
          }
        }
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.db", "MoveTransactionManager", "init", 129, 0, inited);
        
        return inited;
    }

    /**
     * Opens and closes a connection to check that the destination database can be reached.
     *
     * @return true if a connection could be obtained
     */
    public boolean testConnection()
    {
        boolean isSuccess = false;
        try
        {
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.db", "MoveTransactionManager", "testConnection", 138, 0);
            
            //Get connection to destination database
            Connection conn = getConnection(true);
            if(null != conn)
            {
                isSuccess = true;
                
                // Closes both of this thread's connections and also drops its current transaction.
                // Calling this while a transaction is open on the same thread discards that
                // transaction.
                closeConnection();
            }
        }
        catch(Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", "testConnection",
                        148, 0, e);
            }
            
            isSuccess = false;
        }
        
        return isSuccess;
    }

    /**
     * Closes every pooled connection, whatever thread opened it. For example, with 3 connections
     * opened, if one close throws, connectionsClosed reaches 2 and a mismatch warning is logged.
     * If a thread already called closeConnection for its 2 connections, those were counted and
     * removed earlier, so the counts still match.
     */
    public void shutdown()
    {
        synchronized(connectionPool)
        {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.db", "MoveTransactionManager","shutdown", 
                        161, 0, connectionPool.size() 
                         + " connection(s) found to be closed");
            }
            for(Connection conn: connectionPool)
            {
                try
                {
                    conn.close();
                    connectionsClosed += 1;
                }
                catch(SQLException e)
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager",
                                "shutdown", 172, 0, 
                                e);
                    }

                }
            }
            
            // The pool is emptied even for connections whose close failed.
            connectionPool.clear();
        }       
        if (connectionsClosed != connectionsOpened )
        {
            if (XLog.isLoggable(XLog.WARNING))
            {
                XLog.zIMPLwarning("com.pelrara.sync.db", "MoveTransactionManager","shutdown", 
                         181, 0, "connections opened = " + connectionsOpened +
                                        " ;connections closed = " +  connectionsClosed + " doesn't match");
            }
           
        }
        else
        {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.db", "MoveTransactionManager","shutdown", 
                         186, 0, "connections opened = " + connectionsOpened + 
                                            " ;connections closed = " +  connectionsClosed);
            }
        }
        // ThreadLocal.remove only clears the calling thread's values. Other threads keep
        // references to connections closed above.
        threadTransaction.remove();
        highPrThreadConnection.remove();
        threadConnection.remove();
        // Counters restart at zero so the next run's balance check starts fresh.
        connectionsClosed=0;
        connectionsOpened=0;
    } 
    
    /**
     * getThreadTransaction
     * 
     * @return Transaction
     */
    private Transaction getThreadTransaction()
    {
        return threadTransaction.get();
    }

    /**
     * setThreadTransaction
     */
    private void setThreadTransaction(Transaction transaction)
    {
        threadTransaction.set(transaction);
    }

    /**
     * - execute SQL statement.
     * 
     * @param statement AbstractSqlStatement
     * @return int
     * @exception PersistenceException
     */
    public int execute(AbstractSqlStatement statement) throws PersistenceException
    {
        return execute(statement, null);
    }

    /**
     * - execute SQL statement.
     * 
     * @param statement AbstractSqlStatement
     * @return int
     * @exception PersistenceException
     */
    public int execute(AbstractSqlStatement statement, ISQLExceptionFilter filter)
            throws PersistenceException
    {
        Transaction transaction = null;
        boolean tempTransaction = false;
        try
        {
            transaction = getThreadTransaction();
            
            //obtain a transaction
            if (transaction == null)
            {
                startTransaction();
                transaction = getThreadTransaction();
                // startTransaction stores the new transaction in the ThreadLocal, so it is read
                // back here.
                tempTransaction = true; //we need to commit and roll back transactions as necessary
            }
            
            if (XLog.isLoggable(XLog.FINER))
            {
                XLog.zIMPLfiner("com.pelrara.sync.db", "MoveTransactionManager", "execute", 
                                 251, 0, "MoveTransactionManager: Executing "+statement.getSqlString());
            }
            
            int count =statement.execute(transaction);
            
            if (tempTransaction)
            {
                commitTransaction();
            }
            
            return count;
        }
        catch (SQLException e)
        {
            // An ignored exception still commits the temporary transaction, keeping any earlier
            // work it did before returning -1.
            if ((filter != null) && filter.ignoreException(e))
            {
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest("com.pelrara.sync.db", "MoveTransactionManager",
                            "execute", 263, 0,
                            transaction + " exception filtered " + e);
                }
                
                //exception is ignored, we need to commit any temporary transaction
                if (tempTransaction)
                {
                    commitTransaction();
                }
                
                return -1;
            }
            else if (e.getErrorCode() == 20000 && TransactionManager.isCloudscape())
            {
                if (e.getSQLState().equals("42X05"))
                {
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.db",
                                "MoveTransactionManager", "execute",
                                276, 0,
                                "Database Schema does not exist.");
                    }
                    throw new PersistenceException(e);
                }
                else if (PersistenceException.isDuplicateKeyException(
                        e.getSQLState(), e.getErrorCode()))
                {
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.db",
                                "MoveTransactionManager", "execute",
                                282, 0,
                                "Error caused by a duplicate key value", e);
                    }
                    throw new PersistenceException(e);
                }
                else
                {

                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.db",
                                "MoveTransactionManager", "execute",
                                287, 0,
                                "Miscellaneous Error:   Error State: "
                                        + e.getSQLState() + "    Error Code: "
                                        + e.getErrorCode(), e);
                    }
                    throw new PersistenceException(e);
                }
            }
            else
            {
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog
                            .zIMPLfinest("com.pelrara.sync.db",
                                    "MoveTransactionManager", "execute",
                                    294, 0,
                                    "Error executing statement:   Error State: "
                                            + e.getSQLState()
                                            + "    Error Code: "
                                            + e.getErrorCode(), e);
                }
                throw new PersistenceException(e);
            }
        }
        finally
        {
            // After a successful commit, completeThreadTransaction has already cleared the thread
            // transaction, so this rollback finds none and does nothing. It only rolls back when
            // the commit above was never reached.
            if (tempTransaction)
            {
                rollbackTransaction();
            }
        }
    }

    /**
     * getConnection
     * @param highPr boolean - if a connection with high priority needs to be returned
     * @return Connection
     * @exception SQLException
     */
    private Connection getConnection(boolean highPr) throws SQLException
    {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.db", "MoveTransactionManager", "getConnection", 
                 310, 0, highPr);
        
        Connection conn = null;
        if(highPr) //highpriority
        {
            conn = highPrThreadConnection.get();
        }
        else
        {
            conn = threadConnection.get();
        }
        
        if(null == conn)
        {
            conn = createConnection(highPr);
        }
        
        return conn;
    }
    
    /**
     * createConnection
     * 
     * @param highPr boolean - if a connection with high priority needs to be returned
     * @return        Connection
     * @exception SQLException
     */
    private Connection createConnection(boolean highPr) throws SQLException
    {
        if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveTransactionManager", "createConnection", 
                 330, 0, destination_url, highPr);
        
        Connection conn = null;
        synchronized(connectionPool)
        {
            conn = DriverManager.getConnection(destination_url, userid, password);
            
            if(highPr) //highpriority
            {
                highPrThreadConnection.set(conn);
            }
            else
            {
                threadConnection.set(conn);
            }
            
            connectionsOpened += 1;
            connectionPool.add(conn);
            
            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.db", "MoveTransactionManager", "createConnection", 
                    345, 0, "Opened Connections = " + connectionsOpened +
                    " ; Available Connections = " + connectionPool.size());
        }
        
        return conn;
    }

    /**
     * createTransaction
     * 
     * @return Transaction
     * @exception SQLException
     */
    private Transaction createTransaction(boolean highPr) throws SQLException
    {
        Connection conn = getConnection(highPr);
        return new NonClosingTransaction(conn, false);
    }

    /**
     * startTransaction
     * 
     * @throws PersistenceException
     */
    public void startTransaction() throws PersistenceException
    {
        Transaction transaction = getThreadTransaction();
        if (transaction != null)
        {
            throw new PersistenceException("Transaction already started for this thread");
        }
        
        try
        {
            transaction = createTransaction(false);
        }
        catch (SQLException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", 
                                 "startTransaction", 370, 0,
                                 "Error starting a Transaction", e);
            }
            throw new PersistenceException(e);
        }
        
        setThreadTransaction(transaction);
        
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.db", "MoveTransactionManager",
                              "startTransaction", 374, 0,
                              "Move transaction started " + transaction);
        }
    }
    
    /**
     * Indicates if there is an open transaction for this thread
     * @return true if a transaction is already started
     */
    public boolean isTransactionStarted()
    {
        return getThreadTransaction() != null;
    }

    /**
     * completeTransaction
     * complete a given transaction
     * @param commit boolean - if true will try to commit the transaction; otherwise
     * will roll it back
     * @throws PersistenceException 
     */
    private void completeTransaction(Transaction transaction, boolean commit) 
            throws PersistenceException
    {
        try
        {
            transaction.complete(commit);
        }
        catch (SQLException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", 
                     "completeTransaction", 395, 0,
                     "Error " + (commit ? "committing" : "rollingback") + " " + 
                     transaction + " Error State: " + e.getSQLState() + 
                     "    Error Code: " + e.getErrorCode(), e);
            }
            throw new PersistenceException(e);
        }
    }


    /**
     * completeThreadTransaction
     * complete a transaction related to the current thread
     * @param commit boolean - if true will try to commit the transaction; otherwise
     * will roll it back
     * @throws PersistenceException if the transaction failed to complete
     */
    public void completeThreadTransaction(boolean commit) throws PersistenceException
    {
        // Returns quietly when no transaction is open, which lets rollbackTransaction run
        // unconditionally in finally blocks.
        Transaction transaction = getThreadTransaction();
        if (transaction == null) return;
        
        try
        {
            transaction.complete(commit);
        }
        catch (SQLException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", 
                                 "completeThreadTransaction", 
                                 420, 0, "Error committing " + 
                                 transaction + " Error State: " + e.getSQLState() + 
                                 "    Error Code: " + e.getErrorCode(), e);
            }
            throw new PersistenceException(e);
        }
        finally
        {
            // Cleared even when complete throws, so a failed commit or rollback still leaves the
            // thread free to start a new transaction.
            setThreadTransaction(null);
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog
                        .zIMPLfinest("com.pelrara.sync.db",
                                "MoveTransactionManager",
                                "completeThreadTransaction",
                                427, 0,
                                transaction + " "
                                        + (commit ? "committed"
                                                : "rolledback")
                                        + " for thread="
                                        + Thread.currentThread().getName());
            }
        }
    }

    /**
     * - commit Transaction.
     * 
     * @exception PersistenceException
     */
    public void commitTransaction() throws PersistenceException
    {
        completeThreadTransaction(true);
    }

    /**
     * 
     * rollback Transaction; failures are only logged.
     */
    public void rollbackTransaction()
    {
        try
        {
            completeThreadTransaction(false);
        }
        catch(Exception e)
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.db",
                        "MoveTransactionManager", "rollbackTransaction",
                        458, 0, 
                        "exception thrown when attempting to roll back transaction", e);
            }
        }
    }
    
    /**
     * Runs the statement in its own transaction on the high-priority connection. That transaction
     * is never stored in the ThreadLocal, so it neither joins nor disturbs a transaction the
     * thread has open, and its commit happens at once. It returns -1 if the filter ignores the
     * SQLException, after committing whatever the transaction did.
     */
    public int executeAndCommit(AbstractSqlStatement statement, ISQLExceptionFilter filter)
            throws PersistenceException
    {
        Transaction transaction = null;
        try
        {
            transaction = createTransaction(true);
            int count = statement.execute(transaction);
            
            completeTransaction(transaction, true);

            return count;
        }
        catch (SQLException e)
        {
            if ((filter != null) && filter.ignoreException(e))
            {
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest("com.pelrara.sync.db", "MoveTransactionManager", "executeAndCommit", 486, 0, transaction
                            + " exception filtered " + e);
                }
                // transaction is still null when creating it threw, and then there is nothing to
                // commit.
                if (null != transaction)
                {
                    try
                    {
                        completeTransaction(transaction, true);
                    }
                    catch (PersistenceException e1)
                    {
                        if (XLog.isLoggable(XLog.SEVERE))
                        {
                            XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", "executeAndCommit", 
                                         495, 0, "Commit of Ignored Exception Failed ", e1);
                        }
                    }
                }
                return -1;
            }
            else
            {
                // A failed rollback is only logged, so the caller always receives the original
                // SQLException wrapped.
                try
                {
                    //roll back a transaction that was not completed
                    if (null != transaction && !transaction.isComplete())
                    {
                        completeTransaction(transaction, false);
                    }
                }
                catch (PersistenceException PE)
                {
                    //in case a rollback fails
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.db", "MoveTransactionManager", 
                         "executeAndCommit", 511, 0, 
                         "Rollback failed", PE);
                    }
                }

                if (XLog.isLoggable(XLog.FINEST)){
                    XLog.zIMPLfinest("com.pelrara.sync.db", "MoveTransactionManager","executeAndCommit", 514, 0, 
                                     "Error executing statement:   Error State: " + e.getSQLState() + "    Error Code: " + e.getErrorCode(), e);
                }
                throw new PersistenceException(e);
            }
        }
    }
    
    /**
     * executeAndCommit
     * executes a SQL statement and commits if it succeeds
     * @param statement AbstractSqlStatement
     * @return int
     * @exception PersistenceException
     */
    public int executeAndCommit(AbstractSqlStatement statement) throws PersistenceException
    {
        return executeAndCommit(statement, null);
    }
    
    /**
     * runInTransaction
     * @param runnable Runnable the code to run in the transaction
     * @throws PersistenceException
     */
    public void runInTransaction(Runnable runnable) throws PersistenceException
    {
        Transaction currentTransaction = getThreadTransaction();
        // Cleared first so that, if creating the new transaction fails, the rollback in finally
        // cannot complete the caller's outer transaction.
        setThreadTransaction(null);
        try
        {
            Transaction transaction = createTransaction(true);
            setThreadTransaction(transaction);
            runnable.run();
            commitTransaction();
        }
        catch (SQLException e)
        {
            throw new PersistenceException(e);            
        }
        finally
        {
            // After a successful commit there is no thread transaction left, so this does nothing.
            // If the runnable throws a runtime exception, this rolls back the inner transaction
            // before the outer one is restored.
            rollbackTransaction();
            setThreadTransaction(currentTransaction);
        }
    }
    
    /**
     * closeConnection - close the connections of the current thread;
     * failures are only logged
     */
    public void closeConnection()
    {
        synchronized(connectionPool)
        {
            Connection conn = threadConnection.get();
            Connection highPrconn = highPrThreadConnection.get();
            
            try
            {
                // If a close throws, the remaining steps are skipped, so the high-priority
                // connection and the ThreadLocal values can stay in place. Only the error is
                // logged.
                if (null != conn)
                {
                    conn.close();
                    connectionPool.remove(conn);
                    connectionsClosed += 1;
                }                
                if (null != highPrconn)
                {
                    highPrconn.close();
                    connectionPool.remove(highPrconn);
                    connectionsClosed += 1;
                }
                // Drops the thread's transaction too, because it was built on a connection closed
                // above.
                threadTransaction.remove();
                highPrThreadConnection.remove();
                threadConnection.remove();
                if (XLog.isLoggable(XLog.INFO))
                {
                    XLog.zIMPLinfo("com.pelrara.sync.db", "MoveTransactionManager", 
                            "closeConnection", 601, 0, 
                            "Opened Connections = " + connectionsOpened +
                            " ;Closed Connections = " +  connectionsClosed +
                            " ;Available Connections = " + connectionPool.size()); 
                }
            }
            catch(SQLException e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.db", "MoveTransactionManager", 
                            "closeConnection", 606, 0, 
                            "Failed to close connection ", e);
                }
            }
        }
    }
    
    /**
     * returns a string representing the status of the transaction manager
     */
    @Override
	public String toString()
    {
        StringBuilder sb = new StringBuilder(128);
        sb.append("Connections Opened=").append(connectionsOpened);
        sb.append("\nConnections Closed=").append(connectionsClosed);
        sb.append("\nDB Connection URL=").append(destination_url);
        return sb.toString();
    }
}
