/*
 * Wraps a pluggable connection factory so that each thread holds at most one database transaction,
 * kept in a thread-local slot, and runs single statements, metadata lookups and status reports
 * against the configured database. init records the factory and a database type code, and only the
 * first call takes effect. startTransaction gets a connection and transaction from the factory,
 * registers the transaction in a shared map of outstanding transactions and stores it for the
 * calling thread. commitTransaction or rollbackTransaction then completes it, removes it from the
 * map and clears the slot. The status check, the long-running reaper and a self-rescheduling
 * wall-clock alarm all scan that map to flag, roll back or dump on transactions that have run too
 * long. The pooling, failover and URL helpers cast the factory to
 * DriverManagerPoolingConnectionFactory, so they rely on that concrete type.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.SystemDump;
import com.pelrara.sync.admin.status.StatusID;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.admin.status.provider.DatabaseStatus;
import com.pelrara.sync.db.queries.DerbyTableSpaceInfo2;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Database regular API and transaction manager.
 */
public final class TransactionManager {
    /** DB2 type */
    public static final int DB2 = 1;
    /** Oracle type */
    public static final int ORACLE = 2;
    /** Cloudscape type */
    public static final int CLOUDSCAPE = 3;
    /** Sql Server type */
    public static final int SQLSERVER = 4;
    /** AS400 type */
    public static final int AS400DB2 = 5;
    /** MySQL type */
    public static final int MYSQL = 6;

    /**
     * Derby shuts down the whole embedded system when asked for a connection with an empty
     * database name and shutdown=true, which is why shutdown uses this exact URL.
     */
    private static final String SHUTDOWN_URL_DERBY_VALUE = "jdbc:derby:;shutdown=true"; // DO NOT CHANGE

    private static final String ALARM_NAME = "TransTime";
    /**
     * Holds the wall-clock time in milliseconds of the last dump taken by the alarm. Only the
     * alarm callback reads and writes it. It starts at zero, so the first detected case passes the
     * frequency check unless the configured limit is enormous.
     */
    static long lastDbImpendingDeadLockedDumpTime = 0L;
    /**
     * Maps transaction id to every transaction created through createTransaction and not yet
     * completed. Every read and write synchronizes on the map itself, so any new code that
     * iterates it must do the same.
     */
    static final Map<Long, Transaction> outstandingTransactions = new HashMap<Long, Transaction>();

    /**
     * Holds the calling thread's current transaction. startTransaction refuses to run while it is
     * set, and both completion paths clear it.
     */
    private static final ThreadLocal<Transaction> threadTransaction = new ThreadLocal<Transaction>();

    /**
     * Stays null until init and is reset to null by shutdown. Methods that call
     * checkConnectionFactory fail cleanly without it, while the casting helpers do not check for
     * null.
     */
    private static IConnectionFactory factory = null;
    /**
     * Holds one of the type constants above. It defaults to CLOUDSCAPE and returns to that value
     * on shutdown, so the isXxx checks report Cloudscape before init.
     */
    private static int type = CLOUDSCAPE;

    private static final long MILLISECONDS_PER_MINUTE = 60000;

    /**
     * Guards isInited, factory and type during init and shutdown so that a concurrent init and
     * shutdown cannot interleave.
     */
    private static final Object LOCK_INITED = new Object();
    private static boolean isInited = false;

    /**
     * Set only by the three-argument init and the JUnit setter, and reported unchanged by
     * getPoolSize. This class does not use it to size anything.
     */
    private static int m_poolSize = 0;

    private TransactionManager() {}

    /**
     * @return the size of the connection pool
     */
    public static int getPoolSize() {
        return m_poolSize;
    }

    /**
     * Used only for setting the poolsize in JUnit Tests.
     *
     * @param newPoolSize the new pool size
     */
    public static void setPoolSizeJUnit(int newPoolSize) {
        m_poolSize = newPoolSize;
    }

    /**
     * Used only for getting the type in JUnit Tests.
     *
     * @return the DB type (1 = DB2...)
     */
    public static int getTypeJUnit() {
        return type;
    }

    /**
     * Used only for setting the type in JUnit Tests.
     */
    public static void setTypeJUnit(int newType) {
        type = newType;
    }

    /**
     * @return true if a DB fail over is in progress
     */
    public static boolean isFailoverInProgress() {
        // Reports no failover before init or after shutdown, rather than failing on the cast.
        if (null == factory) {
            return false;
        }
        return ((DriverManagerPoolingConnectionFactory) factory).isFailoverInProgress();
    }

    public static long getFailoverTimer() {
            // Unlike the neighbouring checks, this has no null guard, so it needs a factory set by
            // init and of the pooling type.
            return ((DriverManagerPoolingConnectionFactory) factory).getFailoverTimer();
    }

    /**
     * @return false if DB connections should not be made
     */
    public static boolean areConnectionsSuspended() {
        if (null == factory) {
            return false;
        }
        return ((DriverManagerPoolingConnectionFactory) factory).areConnectionsSuspended();
    }

    /**
     * Used to switch the DB URL to point to the new location
     *
     * @param newURL - the new JDBC URL
     */
    public static void performFailover(String newURL) {
        ((DriverManagerPoolingConnectionFactory) factory).performFailover(newURL);
    }

    /**
     * Must be called before any other calls are made on TransactionManager except startAlarm()
     *
     * @param connectionFactory the connection factory
     * @param dbType the database type
     */
    public static void init(IConnectionFactory connectionFactory, int dbType) {
        // First caller wins: once isInited is true, later calls return without replacing the
        // factory or type until shutdown clears the flag.
        synchronized (LOCK_INITED) {
            if (isInited) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    // The exception is created only so that the log records the stack of the
                    // redundant caller. It is not thrown.
                    XLog.zIMPLfinest("com.pelrara.sync.db", "TransactionManager", "init", 278, 0,
                            "already been inited, so ignoring this init request", new Exception("2nd init call"));
                }
                return;
            }

            // The factory, type and flag are set together under the lock, so a reader that sees
            // isInited true after taking LOCK_INITED also sees the new factory.
            factory = connectionFactory;
            TransactionManager.type = dbType;
            isInited = true;
        }
    }

    /**
     * Must be called before any other calls are made on TransactionManager except startAlarm()
     *
     * @param factory the connection factory
     * @param driverName the name of the JDBC driver used
     * @param poolSize the size of the connection pool
     */
    public static void init(IConnectionFactory factory, String driverName, int poolSize) {
        // The type comes from the driver class name, for example
        // "org.apache.derby.jdbc.EmbeddedDriver" gives CLOUDSCAPE and "com.mysql.jdbc.Driver"
        // gives MYSQL.
        int dbType = getDriverTypeFromName(driverName);
        // The pool size is stored before the two-argument init runs, so it is overwritten even
        // when init then ignores the call because the manager is already initialised.
        TransactionManager.m_poolSize = poolSize;
        init(factory, dbType);
    }

    public static void startAlarm() {
        // Schedules the first run of alarmAction. After that, the callback re-adds itself on every
        // firing, so this call is needed only once.
        WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_CHECK_INTERVAL.getInt(), alarmAction);
    }

    /**
     * Given the driver class name determine the database engine type
     */
    private static int getDriverTypeFromName(String driverName) {
        // The checks are case-sensitive and run in order, and the first match wins. A name ending
        // in "AS400JDBCDriver" reaches its own branch only because it does not end in "DB2Driver".
        int dbType = CLOUDSCAPE;

        if (driverName.endsWith("DB2Driver")) {
            dbType = DB2;
        } else if (driverName.indexOf("derby") != -1) {
            dbType = CLOUDSCAPE;
        } else if (driverName.indexOf("sqlserver") != -1) {
            dbType = SQLSERVER;
        } else if (driverName.endsWith("AS400JDBCDriver")) {
            dbType = AS400DB2;
        } else if (driverName.indexOf("mysql") != -1) {
            dbType = MYSQL;
        }  else {
            // Any driver name that matches none of the patterns is treated as Oracle, for example
            // "oracle.jdbc.OracleDriver" or any unknown vendor.
            dbType = ORACLE;
        }

        return dbType;
    }

    /**
     * TransactionManager cannot be used until init or shutdown is called again
     */
    public static void shutdown() {
        // Shutdown cloudscape.
        Properties connProps = new Properties();
        // Used only for the Derby shutdown connection below. Other database types never use these
        // properties.
        connProps.put("user", "APP");
        connProps.put("password", "password");

        synchronized (LOCK_INITED) {
            if (!isInited) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.db", "TransactionManager", "shutdown", 356, 0,
                            "not been inited yet, so ignoring this shutdown request");
                }
                return;
            }
            // Only the embedded Derby engine needs an explicit shutdown. For other types this
            // method just clears the manager state.
            if (isCloudscape()) {
                Connection shutdownConn = null;
                try {
                    // On success Derby reports the shutdown by throwing an SQLException rather
                    // than returning a connection, so shutdownConn normally stays null.
                    shutdownConn = DriverManager.getConnection(SHUTDOWN_URL_DERBY_VALUE, connProps);
                } catch (final SQLException sqle) {
                    // SQLState XJ015 is the state Derby uses for a completed system shutdown, so
                    // it is the expected outcome and is not logged as an error.
                    if (!"XJ015".equals(sqle.getSQLState())) { // Do not log if already shutdown
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.db", "TransactionManager", "shutdown", 373, 0, "SQL State: " + sqle.getSQLState(), sqle);
                        }
                    }
                } catch (final Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.db", "TransactionManager", "shutdown", 378, 0, e);
                    }
                } finally {
                    if (null != shutdownConn) {
                        try {
                            shutdownConn.close();
                        } catch (Exception e) { } // shouldn't happen
                    }
                }
            }
            // Clearing the flag lets a later init call take effect again. The factory and type are
            // reset under the same lock.
            TransactionManager.isInited = false;
            // This clears only the shutting-down thread's slot. Other threads keep whatever
            // ThreadLocal value they hold.
            TransactionManager.threadTransaction.remove();
            TransactionManager.factory = null;
            TransactionManager.type = CLOUDSCAPE;
        }
    }

    private static void checkConnectionFactory() throws PersistenceException {
        // Lets execute fail with a PersistenceException instead of a NullPointerException when
        // init has not run or shutdown has cleared the factory.
        if (factory == null) {
            throw new PersistenceException("No IConnectionFactory set.");
        }
    }

    public static boolean isConnectionFactory() {
        return (factory != null);
    }

    public static boolean isCloudscape() {
        return (type == CLOUDSCAPE);
    }

    public static boolean isAS400() {
        return (type == AS400DB2);
    }

    public static boolean isDB2() {
        // AS400 DB2 counts as DB2 here, so callers that branch on isDB2 treat both the same, while
        // isAS400 can still tell them apart.
        return (type == DB2 || type == AS400DB2);
    }

    /**
     * Cloudscape is compared directly on the type code rather than through isCloudscape, with the
     * same result.
     */
    public static boolean isDB2orCloudscape() {
        return (isDB2() || (type == CLOUDSCAPE));
    }

    public static boolean isOracle() {
        return (type == ORACLE);
    }

    public static boolean isSqlServer() {
        return (type == SQLSERVER);
    }

    public static boolean isMySQL() {
        return (type == MYSQL);
    }

    public static void startTransaction() throws PersistenceException {
        startTransaction(false, false);
    }

    public static void startTransaction(boolean highpri, boolean autoCommit) throws PersistenceException {
        // A thread may hold only one transaction at a time. Nested work must go through
        // runInTransaction, which saves and restores the slot.
        Transaction transaction = getThreadTransaction();
        if (transaction != null) {
            throw new PersistenceException("Transaction already started for this thread");
        }

        /*
         * Retry creating the transaction in case of BVT.
         * Error will be like this:
         * SQLERROR: SQLState: 08S01    Error Code: 20 Message: dispatchThdProc,
         * jdbcEHandleCommErr, stdErrStates: 08S01  Reason: SQL Server returned an incomplete response.
         * The connection has been closed.
         */
        int BVTRetryCount = 0;
        // The loop exits only by break on success or by a throw. The continue path is the only way
        // to repeat an attempt.
        do {
            try {
                transaction = createTransaction(highpri, autoCommit);
                break; // Success the transaction is started
            } catch (DBConnectionsAllUsedException e) {

                // The pool-exhausted case is rethrown unchanged, so it is never retried or wrapped
                // and callers can catch it separately.
                throw e;
            } catch (SQLException e) {
                // Retries happen only in BVT mode, on SQL Server, for the incomplete-response
                // message, and while the count is below the configured limit. For example, with a
                // limit of 3 there can be up to three retries and four attempts in all, and the
                // fourth failure is logged and thrown.
                if (Configuration.NTS_BVT.getBoolean()) {
                    if (TransactionManager.isSqlServer() &&
                            (e.getMessage().contains("SQL Server returned an incomplete response.")) &&
                            (BVTRetryCount < Configuration.NTS_DEBUG_SQLSERVER_CONNECTION_RETRY_COUNT.getInt())) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "startTransaction",
                                    548, 0,"BVT: Error starting a Transaction, will retry.", e);
                        }
                        BVTRetryCount++;
                        try {
                            // An interrupted sleep is logged and the retry still goes ahead. The
                            // thread's interrupt flag is not restored.
                            Thread.sleep(Configuration.NTS_DEBUG_SQLSERVER_CONNECTION_RETRY_DELAY.getLong());
                        } catch (InterruptedException ex) {
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "startTransaction",
                                        557, 0,"BVT: Database connection retry sleep interrupted.");
                            }
                        }
                        continue;
                    }
                }
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.db", "TransactionManager", "startTransaction",
                            562, 0,"Error starting a Transaction", e);
                }
                throw new PersistenceException(e);
            }
        } while (true);

        // The transaction is placed in the slot only after createTransaction has registered it in
        // outstandingTransactions, so a thread never holds an unregistered transaction.
        setThreadTransaction(transaction);

        // NTS_DB_LOG enables the trace, and NTS_DEBUG_LOG_DB raises it from FINEST to INFO.
        if (Configuration.NTS_DB_LOG.getBoolean()) {
            if (Configuration.NTS_DEBUG_LOG_DB.getBoolean()) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "startTransaction", 573, 0,
                            transaction + (highpri ? " (high priority)" : ""));
                }
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.db", "TransactionManager", "startTransaction", 577, 0,
                            transaction + (highpri ? " (high priority)" : ""));
                }
            }
        }

        return;
    }

    public static boolean isTransactionStarted() {
        return (getThreadTransaction() != null);
    }

    /**
     * Builds a registered transaction without touching the thread slot, which is why
     * tableHasColumn can use it directly.
     */
    private static Transaction createTransaction(boolean highpri, boolean autoCommit) throws SQLException {
        Connection conn = null;
        Transaction transaction = null;
        try {
            // Asks the factory for a connection, passing highpri through; what the flag changes is
            // up to the factory.
            conn = factory.getConnection(highpri);
            transaction = factory.getTransaction(conn, autoCommit);
            // Attaches the factory's listener for this connection, which is how the factory learns
            // when the transaction completes.
            transaction.addListener(factory.getTransactionListener(conn));
            synchronized (outstandingTransactions) {
                outstandingTransactions.put(transaction.getId(), transaction);
                // Clearing conn after registration is the hand-off point. From here the
                // transaction owns the connection and the finally block will not free it.
                conn = null;
            }
        } finally {
            // Reached with conn still set only when getTransaction, addListener or registration
            // threw. The connection goes back to the factory and the exception propagates.
            if (conn != null) {
                transaction = null;

                factory.freeConnection(conn);
            }
        }
        return transaction;
    }

    public static void commitTransaction() throws PersistenceException {
        completeThreadTransaction(true);
    }

    /**
     * A rollback never throws to the caller: failures are logged at FINEST, so it is safe in
     * finally blocks. With no thread transaction it does nothing.
     */
    public static void rollbackTransaction() {
        try {
            completeThreadTransaction(false);
        } catch (final Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.db", "TransactionManager", "rollbackTransaction", 654, 0, "exception thrown when attempting to roll back transaction", e);
            }
        }
    }

    public static int execute(IStatement statement, boolean autoCommit, boolean highpri) throws PersistenceException {
        return execute(statement, null, autoCommit, highpri);
    }

    public static int execute(IStatement statement, ISQLExceptionFilter filter, boolean autoCommit, boolean highpri) throws PersistenceException {
        // Fails fast before any transaction or retry logic when no factory is set.
        checkConnectionFactory();
        Transaction transaction = null;
        boolean createTransaction = false;
        try {
            transaction = getThreadTransaction();
            // Joins the caller's existing thread transaction when there is one, so the statement
            // then commits or rolls back with the caller's work. Only a transaction created here
            // is committed here.
            if (transaction == null) {
                startTransaction(highpri, autoCommit);
                transaction = getThreadTransaction();
                createTransaction = true;
            }
            int count = statement.execute(transaction);
            // Commit clears the thread slot, so the rollbackTransaction in finally finds nothing
            // and does nothing after a successful commit.
            if (createTransaction) {
                commitTransaction();
            }
            return count;
        } catch (DBConnectionsAllUsedException e) {
            // A filter that accepts the exception turns it into a return of -1. A transaction
            // created here is still committed, while one the caller owns is left open for the
            // caller.
            if ((filter != null) && (filter.ignoreException(e))) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.db", "TransactionManager", "execute", 744, 0, transaction + " exception filtered " + e);
                }
                if (createTransaction) {
                    commitTransaction();
                }
                return -1;
            }
            // The pool-exhausted exception is wrapped in a new one of the same type rather than a
            // PersistenceException, so callers can still catch it by type.
            throw new DBConnectionsAllUsedException(e);
        } catch (SQLException e) {
            if ((filter != null) && (filter.ignoreException(e))) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.db", "TransactionManager", "execute", 759, 0, transaction + " exception filtered " + e);
                }
                if (createTransaction) {
                    commitTransaction();
                }
                return -1;
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.db", "TransactionManager", "execute", 768, 0,
                        "Exception executing statement"
                        +" (possibly expected): SQLState: " + e.getSQLState()
                        + " Code: " + e.getErrorCode() + " message: " + e.getMessage()
                        );
            }
            // Before throwing, the failure is logged only at FINEST with the SQLState, error code
            // and message, since some callers expect such errors.
            throw new PersistenceException(e);
        } finally {
            // This covers every failure after startTransaction: a transaction created here is
            // rolled back and the slot cleared. If the commit already happened, the slot is empty
            // and this does nothing.
            if (createTransaction) {
                rollbackTransaction();
            }
        }
    }

    /**
     * Commits or rolls back the given transaction and always deregisters it. A failure is logged
     * and rethrown as PersistenceException, but the map entry is still removed.
     */
    private static void completeTransaction(Transaction transaction, boolean commit) throws PersistenceException {
        try {
            transaction.complete(commit);
        } catch (SQLException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "TransactionManager", "completeTransaction", 790, 0,
                        "Error " + (commit ? "committing" : "rollingback") + " " + transaction
                        + " Error State: " + e.getSQLState() + "    Error Code: " + e.getErrorCode(), e);
            }

            throw new PersistenceException(e);
        } finally {
            // Removing an id that is already gone does nothing, which lets the reapers remove
            // entries first and complete them afterwards.
            synchronized (outstandingTransactions) {
                outstandingTransactions.remove(transaction.getId());
            }
        }
    }

    private static void completeThreadTransaction(boolean commit) throws PersistenceException {
        Transaction transaction = getThreadTransaction();
        // With no thread transaction, commit and rollback quietly do nothing instead of failing.
        if (transaction==null) return;
        final long startCommitTime = System.currentTimeMillis();
        try {
            completeTransaction(transaction, commit);
        } finally {
            // The slot is cleared even when completion throws, so the thread can start a new
            // transaction afterwards.
            setThreadTransaction(null);
            final long deltaCommitTime = System.currentTimeMillis() - startCommitTime;
            String completeType = ".Successful.";
            if (commit == false)
                completeType = ".Rollback.";
            // Records the elapsed time in whole seconds, rounded down: for example, 2500 ms is
            // recorded as 2. The histogram name ends in ".Successful." for a commit and
            // ".Rollback." for a rollback.
            Stats.addToHistogram("Database.Commit.Histogram" + completeType,
                    Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaCommitTime / 1000));

            if (Configuration.NTS_DB_LOG.getBoolean()) {
                if (Configuration.NTS_DEBUG_LOG_DB.getBoolean()) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "completeThreadTransaction", 836, 0,
                            transaction + (commit ? " committed" : " rolledback"));
                    }
                } else {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.db", "TransactionManager", "completeThreadTransaction", 840, 0,
                            transaction + (commit ? " committed" : " rolledback"));
                    }
                }
            }
        }
    }

    /**
     * Completes a transaction being performed on a Transaction Thread.
     * Persistence exceptions are not thrown, they are only logged.
     */
    public static void completeThreadTransaction(boolean commit, Transaction transaction) {
        // Used by the reapers on transactions taken from the map rather than from the caller's
        // slot. A null transaction is ignored.
        if (transaction == null) {
            return;
        }
        final long startCommitTime = System.currentTimeMillis();
        try {
            try {
                completeTransaction(transaction, commit);
            } catch (final PersistenceException e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.db", "TransactionManager", "completeThreadTransaction", 865, 0, "Exception caught rolling back transaction " + transaction.getId()
                        + ".", e);
                }
            }
        } finally {
            // This clears the slot of the thread running this method, not of the thread that
            // started the transaction.
            setThreadTransaction(null);
            final long deltaCommitTime = System.currentTimeMillis() - startCommitTime;
            String completeType = ".Successful.";
            if (commit == false) {
                completeType = ".Rollback.";
            }
            Stats.addToHistogram("Database.Commit.Histogram" + completeType,
                    Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaCommitTime / 1000));

            if (Configuration.NTS_DB_LOG.getBoolean()) {
                if (Configuration.NTS_DEBUG_LOG_DB.getBoolean()) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "completeThreadTransaction", 882, 0,
                            transaction + (commit ? " committed" : " rolledback"));
                    }
                }
                // The FINEST trace is written whenever NTS_DB_LOG is on, in addition to the INFO
                // line when NTS_DEBUG_LOG_DB is also on.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.db", "TransactionManager", "completeThreadTransaction", 885, 0,
                        transaction + (commit ? " committed" : " rolledback"));
                }
            }
        }
    }

    /**
     * Runs the runnable in its own high-priority transaction, separate from any transaction the
     * caller already holds, and commits it unless the runnable throws.
     */
    public static void runInTransaction(Runnable runnable, boolean autoCommit) throws PersistenceException {
        Transaction currentTransaction = getThreadTransaction();
        // The slot is cleared first so that startTransaction does not reject the call because of
        // the outer transaction.
        setThreadTransaction(null);
        try {
            startTransaction(true, autoCommit);
            runnable.run();
            commitTransaction();
        } finally {
            // After a successful commit the slot is empty, so this rollback does nothing. If
            // start, run or commit threw, it rolls back the inner transaction.
            rollbackTransaction();
            // The outer transaction goes back into the slot, including when the runnable threw, so
            // the caller's work carries on unaffected.
            setThreadTransaction(currentTransaction);
        }
    }

    /**
     * Listeners attach only to the calling thread's current transaction. Calling this outside a
     * transaction is an error, not a no-op.
     */
    public static void addTransactionListener(ITransactionListener listener) throws PersistenceException {
        Transaction transaction = getThreadTransaction();
        if (transaction != null) {
            transaction.addListener(listener);
        } else {
            throw new PersistenceException("no transaction started");
        }
    }

    /* package */
    static void setThreadTransaction(Transaction transaction) {
        // This and the getter are package-private so that classes in this package can read and
        // replace the calling thread's slot directly.
        threadTransaction.set(transaction);
    }

    /* package */
    static Transaction getThreadTransaction() {
        return threadTransaction.get();
    }

    /**
     * Checks a column through JDBC metadata on a separate transaction of its own, so it works
     * whether or not the calling thread already has one. The column name is compared ignoring
     * case.
     */
    public static boolean tableHasColumn(String tableName, String columnName) throws PersistenceException {
        boolean retval = false;
        Transaction transaction = null;

        try {
            transaction = createTransaction(false, false);
            final DatabaseMetaData data = transaction.getConnection().getMetaData();
            final ResultSet rs = data.getColumns(null, null, tableName, null);
            while(rs.next()) {
                // Index 4 of the getColumns result is COLUMN_NAME in the JDBC metadata layout.
                String column =  rs.getString(4); // correct value for DB2;
                if (columnName.equalsIgnoreCase(column)) {
                    retval = true;
                    break;
                }
            }
            rs.close();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } finally {
            if (transaction != null) {
                // Committing the metadata-only transaction releases it and removes it from the
                // outstanding map.
                completeTransaction(transaction, true);
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.db", "TransactionManager", "tableHasColumn", 996, 0, tableName, columnName, retval);
        }
        return (retval);
    }

    /**
     * Returns the DatabaseMetaData for the database we are running on
     *
     * @return the DatabaseMetaData for the db that we are running on
     */
    public static DatabaseMetaData getDbMetaData() throws PersistenceException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.db", "TransactionManager", "getDbMetaData", 1009, 0);
        }
        DatabaseMetaData data = null;
        Connection conn = null;
        try {
            // Borrows a normal-priority connection only to read the metadata object, and returns
            // the connection in finally before the object is handed back.
            conn = factory.getConnection(false);
            data = conn.getMetaData();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } finally {
            if (conn != null) {
                factory.freeConnection(conn);
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.db", "TransactionManager", "getDbMetaData", 1030, 0);
        }
        return data;


    }

    /**
     * Writes the database type and the outstanding transactions, joining each transaction's own
     * JSON with a comma and newline. With none open, the output is "{ type: 3,
     * numOutstandingTransactions: 0, }" for Cloudscape.
     */
    private static void toJson(PrintStream stream) {
        stream.append("{ ");

        stream.append("type: ");
        stream.append(String.valueOf(type));
        stream.append(", ");

        // The count and the listing are taken under the map lock, so the number printed matches
        // the entries that follow.
        synchronized (outstandingTransactions) {
            stream.append("numOutstandingTransactions: ");
            final int numOutstandingTransactions = outstandingTransactions.size();
            stream.append(String.valueOf(numOutstandingTransactions));
            stream.append(',');

            if (numOutstandingTransactions > 0) {
                stream.append(" outstandingTransactions: [");
                Iterator<Transaction> iterator = outstandingTransactions.values().iterator();
                while (iterator.hasNext()) {
                    Transaction transaction = iterator.next();
                    transaction.toJson(stream);
                    if (iterator.hasNext()) {
                        stream.append(",\n");
                    }
                }
                stream.append(']');
            }
        }

        stream.println(" }");
    }

    /**
     * With no factory, for example before init or after shutdown, there is nothing cached and the
     * call does nothing.
     */
    public static void closeAllCachedConnections() {
        if(factory!=null) {
            factory.closeAllCachedConnections();
        }
    }

    /**
     * Like the other pooling helpers, this needs a factory set by init and of the pooling type, or
     * the call throws.
     */
    public static void throttleConnections(boolean bool) {
        ((DriverManagerPoolingConnectionFactory) factory).throttleConnections(bool);
    }

    /**
     * Rolls back every outstanding transaction older than the yellow status threshold, whichever
     * thread owns it. Any exception is logged rather than thrown.
     */
    public static void completeLongRunningTransactions() {
        List<Transaction> longRunningTransactions = new ArrayList<Transaction>();

        // The setting is in minutes and is converted to milliseconds: for example, 10 becomes
        // 600000 ms.
        long yellowLevelTime = Configuration.NTS_STATUS_DB_TRANS_LONG_RUNNING_YELLOW.getInt() * MILLISECONDS_PER_MINUTE;

        try {
            synchronized (outstandingTransactions) {
                final Iterator<Map.Entry<Long, Transaction>> it = TransactionManager.outstandingTransactions.entrySet().iterator();
                while ( it.hasNext() ) {
                    final Transaction t = it.next().getValue();
                    final long runTime = System.currentTimeMillis() - t.getCreateTime();

                    if (runTime>yellowLevelTime) {
                        longRunningTransactions.add(t);
                        // Entries are removed from the map under the lock and collected. The
                        // rollbacks then run outside the lock, so slow database calls do not block
                        // other threads that register or complete transactions.
                        it.remove();
                    }
                }
            }

            if (!longRunningTransactions.isEmpty()) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "completeLongRunningTransactions", 1113, 0,
                            "Completing " + longRunningTransactions.size() + " long running transactions.");
                }

                // Each rollback logs and swallows its own failure, so one bad transaction does not
                // stop the rest from being completed.
                for(Transaction t : longRunningTransactions) {

                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "completeLongRunningTransactions", 1116, 0,
                              t + " has been running for " + ((System.currentTimeMillis() - t.getCreateTime()) / 1000L) + " seconds. Attempting to rollback and complete the transaction.");
                    }
                    TransactionManager.completeThreadTransaction(false, t);
                }
            }
        } catch (final Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "TransactionManager", "completeLongRunningTransactions", 1124, 0, "Exception caught completing long running transactions.", e);
            }

        }
    }

    /**
     * Adds at most one long-running-transaction status, RED or YELLOW, to statusList. Transactions
     * older than the reaper threshold are handed to a pool thread to be rolled back.
     */
    public static void getStatus(List<StatusObject> statusList, boolean ignoreFilters) {
        boolean filtered = false;

        StatusLevel level = null;
        StatusObject status = null;
        List<Transaction> longRunningTransactions = new ArrayList<Transaction>();
        long longestTime = 0L;
        int numbLongTransactions = 0;

        // All three thresholds are minutes converted to milliseconds. For example, yellow 5 and
        // red 15 give 300000 and 900000 ms, so a 20-minute transaction gives RED and a 10-minute
        // one gives YELLOW.
        long yellowLevelTime = Configuration.NTS_STATUS_DB_TRANS_LONG_RUNNING_YELLOW.getInt() * MILLISECONDS_PER_MINUTE;
        long redLevelTime = Configuration.NTS_STATUS_DB_TRANS_LONG_RUNNING_RED.getInt() * MILLISECONDS_PER_MINUTE;
        long reapTime = Configuration.NTS_DB_TRANS_LONG_RUNNING_REAPER_THRESHOLD.getInt() * MILLISECONDS_PER_MINUTE;


        try {
            synchronized (outstandingTransactions) {
                final Iterator<Map.Entry<Long, Transaction>> it = TransactionManager.outstandingTransactions.entrySet().iterator();
                while ( it.hasNext() ) {
                    final Transaction t = it.next().getValue();
                    final long runTime = System.currentTimeMillis() - t.getCreateTime();

                    // RED takes priority over YELLOW: once any transaction is past red, later
                    // yellow ones cannot lower the level. numbLongTransactions counts those past
                    // either threshold.
                    if (runTime>redLevelTime) {
                        level = StatusLevel.RED;
                        numbLongTransactions++;
                    }
                    else if(runTime>yellowLevelTime && runTime<redLevelTime) {
                        // keep the more severe level if one was already found
                        if (level != StatusLevel.RED) {
                            level = StatusLevel.YELLOW;
                        }
                        numbLongTransactions++;
                    }

                    // This check is independent of the status levels. A transaction can be reaped
                    // even when it is below yellow if the reaper threshold is set lower.
                    if (runTime>reapTime) {
                        longRunningTransactions.add(t);
                        it.remove();
                    }

                    // The longest run time is reported in milliseconds, as the second message
                    // argument.
                    if (runTime>longestTime) {
                        longestTime = runTime;
                    }
                }
            }

           // A null level means no transaction passed the yellow threshold, so nothing is added to
           // statusList.
           if (null != level) {
            String[] msgArgs = new String[] { String.valueOf(numbLongTransactions), String.valueOf(longestTime)};

            status = new StatusObject(StatusID.NTS_STATUS_SERVER_DB_LONG_RUNNING_TRANSACTION, level, false,
                  DatabaseStatus.class.getName(), "LongRunningTransactions", msgArgs);
             statusList.add(status);
           }


            // Reaped transactions are already out of the map. Their rollback runs on a pool thread
            // so that the status call returns without waiting on the database.
            if (!longRunningTransactions.isEmpty()) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {

                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "run", 1197, 0,
                                    "Completing " + longRunningTransactions.size() + " long running transactions.");
                        }

                       for(Transaction t : longRunningTransactions) {

                           if (XLog.isLoggable(XLog.INFO)) {
                               XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "run", 1200, 0,
                                       t + " has been running for " + ((System.currentTimeMillis() - t.getCreateTime()) / 1000L) + " seconds. Attempting to rollback and complete the transaction.");
                           }
                           TransactionManager.completeThreadTransaction(false, t);
                       }
                    }
                };

                ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, null, null, "Complete long running DB transactions", null, false, r, null, null);
            }
        } catch (final Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "TransactionManager", "getStatus", 1214, 0, e);
            }

        }
    }


    /**
     * Checks on each firing whether any outstanding transaction has run past the configured
     * seconds, and if so takes a system dump, limited by a minimum gap between dumps. Apart from
     * the quit case, every run re-adds the alarm in finally, so the check repeats.
     */
    static final WallClock.Alarmable alarmAction = new WallClock.Alarmable() {
        @Override
        public void alarmCallback() {
                // A quit request returns before the try, so the alarm is not re-added and the
                // chain stops.
                if (Dispatch.isQuitRequested()) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.db", "TransactionManager", "alarmCallback", 104, 0, "Quit has been requested, so this alarm is being aborted");
                    }
                    return;
                }
	            try {
					// When the check is disabled the method returns inside the try, and finally
					// still re-adds the alarm, so turning the setting back on takes effect at the
					// next firing.
					if (!Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_CHECK_ENABLED.getBoolean()) {
						return;
					}

					// The threshold is configured in seconds: for example, 120 becomes 120000 ms.
					final long threshold = Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_TRANS_TIME_THRESHOLD.getInt() * 1000L;
					boolean isDumpNeeded = false;

					synchronized (outstandingTransactions) {
						final Iterator<Map.Entry<Long, Transaction>> it = TransactionManager.outstandingTransactions.entrySet().iterator();
						while ( it.hasNext() ) {
							final Transaction t = it.next().getValue();
							final long runTime = System.currentTimeMillis() - t.getCreateTime();

							if (runTime > threshold) {
								isDumpNeeded = true;
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "alarmCallback", 128, 0,
										t + " has been running more than " + Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_TRANS_TIME_THRESHOLD.getInt() +
										" seconds based on " + Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_TRANS_TIME_THRESHOLD.getNotesIniName() +
										" indicating an impending deadlock.");
								}

								// One transaction over the threshold is enough to decide on a
								// dump, so the scan stops at the first one.
								break;
							}
						}
					}

					if (isDumpNeeded) {
						final long now = System.currentTimeMillis();
						// The limit is in minutes: for example, 30 needs more than 1800000 ms
						// since the last dump. Otherwise the dump is skipped and logged at FINEST.
						if (now - lastDbImpendingDeadLockedDumpTime >
							Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_FREQ_LIMIT.getInt() * 1000L * 60L) {

							lastDbImpendingDeadLockedDumpTime = now;
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "alarmCallback", 147, 0,
										  "Impending deadlock detected, so taking a system dump now.");
							}

							// The dump runs after the map lock has been released, so it does not
							// hold up transaction registration or completion.
							SystemDump.createSystemDump(Configuration.NTS_CONSTRAINT_DB_CONNECTION_DUMP_COMMANDS_EXT);
						} else {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.db", "TransactionManager", "alarmCallback", 152, 0,
										  String.format("Not creating a new system dump because an impending deadlock was detected because one was already performed %d seconds ago and %s is set to %d minutes",
												  (now - lastDbImpendingDeadLockedDumpTime) / 1000L,
												  Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_FREQ_LIMIT.getNotesIniName(),
												  Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_FREQ_LIMIT.getInt()));
							}
						}
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.db", "TransactionManager", "alarmCallback", 162, 0, e);
                    }
				} finally {
					// The alarm re-adds itself with the current interval setting, so a changed
					// interval applies from the next cycle.
					WallClock.getInstance().addAlarm(ALARM_NAME,
										    Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_CHECK_INTERVAL.getInt(),
										    alarmAction);
				}
        }

        @Override
        public void alarmShutdown() {

        }
    };

    // Status driven Derby functions.
    private static final String formatStr = "%-30s | %10s | %10s | %10s | %10s | %10s | %11s%n";
    /**
     * Formats the Derby usage figures with no decimals and at most eight integer digits.
     * NumberFormat keeps the low-order digits of larger values, so 123456789 prints as 23,456,789
     * in a comma-grouping locale.
     */
    private static final NumberFormat numberFormat;
    static {
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(0);
        numberFormat.setMaximumIntegerDigits(8);
    }

    /**
     * The status output is the same text that toJson writes.
     */
    public static void printStatus(PrintStream fileOut) {
        toJson(fileOut);
    }

    /**
     * Prints one row per Derby conglomerate under three header lines. It prints nothing when the
     * type is not Cloudscape or the query returns null. Pool exhaustion is logged at INFO and
     * other persistence errors at SEVERE.
     */
    public static void printDerbyUsage(PrintStream fileOut) {
        if (TransactionManager.isCloudscape()) {
            try {
                final List<DerbyTableSpaceInfo2.ResultRow> results = DerbyTableSpaceInfo2.getArrayList();
                if (null != results) {
                    final StringBuilder sbOut = new StringBuilder(2000);
                    sbOut.append(String.format(formatStr, "Conglomerate", "Allocated", "Free", "Unfilled", "Page", "Total", "Page"));
                    sbOut.append(String.format(formatStr, "Name", "Pages", "Pages", "Pages", "Size", "Bytes", "Savings"));
                    sbOut.append(String.format(formatStr, "------------------------------", "----------", "----------", "----------", "----------", "----------", "----------"));

                    for (DerbyTableSpaceInfo2.ResultRow resultRow : results) {
                        // Total bytes is page size times allocated pages: for example, 4096 * 250
                        // gives 1,024,000.
                        sbOut.append(String.format(formatStr,
                                resultRow.conglomerateName,
                                numberFormat.format(resultRow.numAllocatedPages),
                                numberFormat.format(resultRow.numFreePages),
                                numberFormat.format(resultRow.numUnfilledPages),
                                numberFormat.format(resultRow.pageSize),
                                numberFormat.format(resultRow.pageSize * resultRow.numAllocatedPages),
                                numberFormat.format(resultRow.estimatedSaving)));
                    }
                    fileOut.println(sbOut.toString());
                }
            } catch (DBConnectionsAllUsedException e) {
                if(XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.db", "TransactionManager", "printDerbyUsage", 1254, 0, e);
                }
            } catch (PersistenceException e) {
                if(XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.db", "TransactionManager", "printDerbyUsage", 1258, 0, e);
                }
            }
        }
    }

    /**
     * Delegates to the pooling factory, so it needs init to have set a factory of that type.
     */
    public static void printDBPoolStatus(AbstractAddinCommand tellCmd) {
        ((DriverManagerPoolingConnectionFactory) factory).printStatus(tellCmd);
    }
    /**
     * Fills the two caller-supplied builders rather than returning values. The pooling factory
     * decides what text goes into each.
     */
    public static void getDBPoolGetURLandConnectionProprerties(StringBuilder url,StringBuilder properties) {
        ((DriverManagerPoolingConnectionFactory) factory).getDBPoolGetURLandConnectionProprerties(url, properties);
    }

    /**
     * Returns the pooling factory's current URL. The cast fails if init has not set a factory of
     * that type.
     */
    public static String getDBUrl() {
        return ((DriverManagerPoolingConnectionFactory) factory).getUrl();
    }
}
