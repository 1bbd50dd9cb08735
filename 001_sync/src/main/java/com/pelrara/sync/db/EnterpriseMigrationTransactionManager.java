package com.pelrara.sync.db;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.addin.SystemDump;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Stats;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * TransactionManager for connector in enterprise migration phase.
 * 
 */
public final class EnterpriseMigrationTransactionManager {
    /** database type DB2 */
    public static final int DB2 = 1;

    /** database type ORACLE */
    public static final int ORACLE = 2;

    /** database type CLOUDSCAPE/DERBY */
    public static final int CLOUDSCAPE = 3;

    /** database type SQLSERVER */
    public static final int SQLSERVER = 4;

    /** database type DB2 for AS/400 */
    public static final int AS400DB2 = 5;

    /** database type MYSQL */
    public static final int MYSQL = 6;

    // Last time that a system dump was taken for an impending deadlock
    static long lastDbImpendingDeadLockedDumpTime = 0;

    /**
     * One alarm name is shared by startAlarm and the callback's re-arm, so the check stays a
     * single repeating alarm.
     */
    private static final String ALARM_NAME = "TransTime";

    /** transaction cache. */
    static final Map<Long, Transaction> outstandingTransactions = new HashMap<Long, Transaction>();

    private static final ThreadLocal<Transaction> threadTransaction =
            new ThreadLocal<Transaction>();

    private static IConnectionFactory factory = null;

    /**
     * Defaults to CLOUDSCAPE before init and again after shutdown, so the type checks never fail
     * while uninitialised.
     */
    private static int type = CLOUDSCAPE;

    private static final Object LOCK_INITED = new Object();

    private static boolean isInited = false;

    private static final NumberFormat numberFormat = NumberFormat.getInstance();

    static {
        numberFormat.setMaximumFractionDigits(0);
        // Caps formatted numbers at whole values of at most 8 integer digits.
        numberFormat.setMaximumIntegerDigits(8);
    }

    static final WallClock.Alarmable alarmAction = new WallClock.Alarmable() {
        public void alarmCallback() {
            // No re-arm on quit, so the alarm chain stops for good at shutdown.
            if (Dispatch.isQuitRequested()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest(
                                     "com.pelrara.sync.db", //$NON-NLS-1$
                                     "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                     "alarmCallback", //$NON-NLS-1$
                                     81,
                                     0,
                                     "Quit has been requested, so this alarm is being aborted"); //$NON-NLS-1$
                }
                return;
            }

            try {
                if (Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_CHECK_ENABLED.getBoolean()) {
                    // The setting is in seconds; 30 gives a 30000 ms threshold.
                    long threshold = Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_TRANS_TIME_THRESHOLD
                            .getInt() * 1000L;

                    boolean isDumpNeeded = false;

                    // The map lock is held only for the scan, and the dump runs after it is
                    // released, so transactions can still start and finish during the dump.
                    synchronized (outstandingTransactions) {
                        Iterator<Map.Entry<Long, Transaction>> it = outstandingTransactions.entrySet()
                                .iterator();
                        while (it.hasNext()) {
                            Map.Entry<Long, Transaction> entry = it.next();
                            Transaction t = entry.getValue();

                            long runTime = System.currentTimeMillis() - t.getCreateTime();

                            if (runTime > threshold) {
                                isDumpNeeded = true;

                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo(
                                                   "com.pelrara.sync.db", //$NON-NLS-1$
                                                   "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                                   "alarmCallback", //$NON-NLS-1$
                                                   105,
                                                   0,
                                                   t
                                                           + " has been running more than "
                                                           + Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_TRANS_TIME_THRESHOLD
                                                                   .getInt()
                                                           + " seconds based on "
                                                           + Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_TRANS_TIME_THRESHOLD
                                                                   .getNotesIniName()
                                                           + " indicating an " +
                                                           "impending deadlock.");
                                }
                                // One long transaction is enough to ask for a dump, so the scan
                                // stops at the first one.
                                break;
                            }
                        }
                    }

                    if (isDumpNeeded) {
                        long now = System.currentTimeMillis();
                        // The limit is in minutes; 10 allows at most one dump every 600000 ms,
                        // however often the alarm finds a long transaction.
                        if (now - lastDbImpendingDeadLockedDumpTime > Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_FREQ_LIMIT
                                .getInt() * 1000L * 60L) {

                            lastDbImpendingDeadLockedDumpTime = now;

                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo(
                                               "com.pelrara.sync.db", //$NON-NLS-1$
                                               "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                               "alarmCallback", //$NON-NLS-1$
                                               124,
                                               0,
                                               "Impending deadlock detected, so taking a system dump now."); //$NON-NLS-1$
                            }

                            // Generate a dump
                            SystemDump.createSystemDump(Configuration.NTS_CONSTRAINT_DB_CONNECTION_DUMP_COMMANDS_EXT);
                        } else {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest(
                                                 "com.pelrara.sync.db", //$NON-NLS-1$
                                                 "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                                 "alarmCallback", //$NON-NLS-1$
                                                 129,
                                                 0,
                                                 String
                                                         .format(
                                                                 "Not creating a new system dump because an impending deadlock was detected "
                                                                         + "because one was already performed %d seconds ago and %s is set to %d minutes", //$NON-NLS-1$
                                                                 ((now - lastDbImpendingDeadLockedDumpTime) / 1000L),
                                                                 Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_FREQ_LIMIT
                                                                         .getNotesIniName(),
                                                                 Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_FREQ_LIMIT
                                                                         .getInt()));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror(
                                    "com.pelrara.sync.db", //$NON-NLS-1$
                                    "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                    "alarmCallback", //$NON-NLS-1$
                                    139,
                                    0,
                                    e);
                }
            } finally {
                // Re-armed in finally, so a failed check or a skipped dump still leads to the next
                // check.
                WallClock.getInstance()
                        .addAlarm(ALARM_NAME,
                                  Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_CHECK_INTERVAL
                                          .getInt(), alarmAction);
            }

        }

        public void alarmShutdown() {
        }
    };

    /**
     * Private constructor. All methods are static.
     */
    private EnterpriseMigrationTransactionManager() {
    }

    /**
     * Initialize the transaction manager. Later calls are ignored until shutdown.
     * 
     * @param connectionFactory
     *            the factory for all connections
     * @param dbType
     *            the database type
     */
    public static void init(IConnectionFactory connectionFactory,
                            int dbType) {
        synchronized (LOCK_INITED) {
            // A second init keeps the first factory and type; the stack trace is logged to find
            // the repeated caller.
            if (isInited) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest(
                                     "com.pelrara.sync.db", //$NON-NLS-1$
                                     "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                     "init", //$NON-NLS-1$
                                     176,
                                     0,
                                     "already been inited, so ignoring this init request", new Exception("2nd init call")); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else {
                EnterpriseMigrationTransactionManager.factory = connectionFactory;
                EnterpriseMigrationTransactionManager.type = dbType;

                isInited = true;
            }
        }
    }

    /**
     * Initializes the transactionManager based on the driver name. it determines which is the
     * driver type.
     * 
     * @param _factory
     * @param driverName
     */
    public static void init(IConnectionFactory _factory,
                            String driverName) {
        // Any name not matched becomes ORACLE, and a null name throws NullPointerException.
        int dbType = getDriverTypeFromName(driverName);
        init(_factory, dbType);
    }

    public static void startAlarm() {
        WallClock.getInstance()
                .addAlarm(ALARM_NAME,
                          Configuration.NTS_DB_TRANS_DUMP_ON_IMPENDING_DEADLOCK_CHECK_INTERVAL
                                  .getInt(), alarmAction);
    }

    /**
         * Shut down the transaction manager.
         * 
         */
    public static void shutdown() {
        synchronized (LOCK_INITED) {
            if (!isInited) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest(
                                     "com.pelrara.sync.db", //$NON-NLS-1$
                                     "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                     "shutdown", //$NON-NLS-1$
                                     213,
                                     0,
                                     "not been inited yet, so ignoring this shutdown request"); //$NON-NLS-1$
                }
            } else {
                isInited = false;

                // Clears only the calling thread's transaction; other threads keep theirs in the
                // ThreadLocal.
                threadTransaction.remove();

                EnterpriseMigrationTransactionManager.factory = null;
                EnterpriseMigrationTransactionManager.type = CLOUDSCAPE;

            }
        }
    }

    /**
     * Ensures that a connection factory has been set. if one has not been, a
     * PersistenceException is thrown.
     * 
     * @exception PersistenceException
     *                thrown when no IConnectionFactory has been set yet.
     */
    private static void checkConnectionFactory() throws PersistenceException {
        if (factory == null) {
            throw new PersistenceException("No IConnectionFactory set.");//$NON-NLS-1$
        }
    }

    /**
         * Test to see if the current database is Cloudscape.
         * 
         */
    public static boolean isCloudscape() {
        return type == CLOUDSCAPE;
    }

    public static boolean isAS400() {
        return type == AS400DB2;
    }

    /**
         * Test to see if the current database is DB2.
         * 
         */
    public static boolean isDB2() {
        // True for AS400 too, so the DB2 error codes also apply to AS400.
        return type == DB2 || type == AS400DB2;
    }

    /**
         * Test to see if the current database is DB2 or Cloudscape.
         * 
         */
    public static boolean isDB2orCloudscape() {
        return isDB2() || type == CLOUDSCAPE;
    }

    /**
         * Test to see if the current database is Oracle.
         * 
         */
    public static boolean isOracle() {
        return type == ORACLE;
    }

    /**
     * Test to see if the current database is SQL Server.
     * 
     */
    public static boolean isSqlServer() {
        return type == SQLSERVER;
    }
    
    public static boolean isMySQL()
    {
    	return type == MYSQL;
    }

    /**
         * Start a transaction in normal priority.
         * 
         * @exception PersistenceException
         *                if an error occurs trying to start a transaction.
         */
    public static void startTransaction() throws PersistenceException {
        startTransaction(false, false);
    }

    /**
         * Start a transaction.
         * 
         * @param highpri
         *            whether the transaction should be high priority.
         * @param autoCommit
         *            whether to perform autocommit on the transaction.
         * @exception PersistenceException
         *                if an error occurs trying to start a transaction.
         */
    public static void startTransaction(boolean highpri,
                                        boolean autoCommit) throws PersistenceException {
        // see if a transaction was already opened on this thread.
        Transaction transaction = getThreadTransaction();
        // Transactions do not nest on one thread; runInTransaction sets the outer one aside first.
        if (transaction != null) {
            throw new PersistenceException(
                                           "Transaction already started for this thread"); //$NON-NLS-1$
        }

        // BVT: retry when SQL Server returns an incomplete response
        int BVTRetryCount = 0;
        while (true)
        {
            try {
                transaction = createTransaction(highpri, autoCommit);
            } catch (DBConnectionsAllUsedException e) {
                // Caught before SQLException so that running out of connections is never retried
                // and keeps its own type.
                throw e;
            } catch (SQLException e) {
                // Retries only in BVT mode on SQL Server for this message, up to the configured
                // count, then falls through to the error.
                if (   Configuration.NTS_BVT.getBoolean()
                    && EnterpriseMigrationTransactionManager.isSqlServer()
                    && e.getMessage().contains("SQL Server returned an incomplete response.")
                    && BVTRetryCount< Configuration.NTS_DEBUG_SQLSERVER_CONNECTION_RETRY_COUNT.getInt())
                { // retry
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo(
                                        "com.pelrara.sync.db", //$NON-NLS-1$
                                        "EnterpriseMigrationTransactionManager",
                                        "startTransaction", 359, 0,
                                        "BVT: Error starting a Transaction, will retry.", e); //$NON-NLS-1$
                    }
                    BVTRetryCount++;
                    try {
                        // sleep a little bit for the next retry
                        Thread.sleep(Configuration.NTS_DEBUG_SQLSERVER_CONNECTION_RETRY_DELAY.getLong());
                    } catch (InterruptedException ex) {
                        // The interrupt is logged but not restored, and the retry goes on.
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo(
                                            "com.pelrara.sync.db", //$NON-NLS-1$
                                            "EnterpriseMigrationTransactionManager",
                                            "startTransaction", 368, 0,
                                            "BVT: Database connection retry sleep interrupted."); //$NON-NLS-1$
                        }
                    }                    
                    continue; //retry
                }
                
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror(
                                    "com.pelrara.sync.db", //$NON-NLS-1$
                                    "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                    "startTransaction", //$NON-NLS-1$
                                    373,
                                    0,
                                    "Error starting a Transaction", e); //$NON-NLS-1$
                }
                throw new PersistenceException(e);
            }
            break;
        }

        // Stored only after creation succeeds, so a failure leaves the thread with no transaction.
        setThreadTransaction(transaction);

        if (Configuration.NTS_DB_LOG.getBoolean()) {
            if (Configuration.NTS_DEBUG_LOG_DB.getBoolean()) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo(
                                   "com.pelrara.sync.db", //$NON-NLS-1$
                                   "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                   "startTransaction", //$NON-NLS-1$
                                   384,
                                   0,
                                   transaction
                                           + (highpri ? " (high priority)" : ""));//$NON-NLS-1$ //$NON-NLS-2$
                }
            } else if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest(
                                 "com.pelrara.sync.db", //$NON-NLS-1$
                                 "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                 "startTransaction", //$NON-NLS-1$
                                 388,
                                 0,
                                 transaction
                                         + (highpri ? " (high priority)" : ""));//$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    public static boolean isTransactionStarted() {
        return getThreadTransaction() != null;
    }

    /**
         * Creates a transaction.
         * 
         * @param highpri
         *            whether it is high priority.
         * @param autoCommit
         *            whether it will be performing autocommit.
         * @exception SQLException
         *                if an error occurs trying to start a transaction.
         */
    private static Transaction createTransaction(boolean highpri,
                                                 boolean autoCommit) throws SQLException {
        Connection conn = null;
        Transaction transaction = null;
        try {
            // Both transaction and connection come from the factory, so execute checks it first;
            // startTransaction does not, and a null factory throws NullPointerException here.
            conn = factory.getConnection(highpri);
            transaction = factory.getTransaction(conn, autoCommit);
            transaction.addListener(factory.getTransactionListener(conn));
            // add to cache
            synchronized (outstandingTransactions) {
                // Setting conn to null hands the connection to the transaction; otherwise finally
                // frees it because creation failed partway.
                outstandingTransactions.put(Long.valueOf(transaction.getId()), transaction);
                // no longer need to free connection
                conn = null;
            }

            return transaction;
        } finally {
            if (conn != null) {
                transaction = null;
                factory.freeConnection(conn);
            }
        }
    }

    /**
         * Commit the active transaction. A no-op if there is no active transaction.
         * 
         * @exception PersistenceException
         *                if an error occurred committing the transaction.
         */
    public static void commitTransaction() throws PersistenceException {
        // Does nothing when the thread has no transaction.
        completeThreadTransaction(true);
    }

    /**
         * Rollback the active transaction. If no transaction was active, this is a no-op. This method
         * ensure that no exception is rethrown back to the calling application. Therefore this
         * method will not be able to be used by clients to detect a failed rollback.
         * 
         */
    public static void rollbackTransaction() {
        try {
            // Swallows every exception, so it can run in finally blocks even after a commit has
            // already cleared the transaction.
            completeThreadTransaction(false);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest(
                                 "com.pelrara.sync.db", //$NON-NLS-1$
                                 "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                 "rollbackTransaction", //$NON-NLS-1$
                                 465,
                                 0,
                                 "exception thrown when attempting to roll back transaction", e); //$NON-NLS-1$
            }
        }
    }

    /**
         * Execute the statement.
         * 
         * @param statement
         *            the statement to execute.
         * @param autoCommit
         *            whether to perform autocommit on the statement.
         * @param highpri
         *            whether to use a high priority connection
         * @return number of rows affected (-1 means no row count available)
         * @throws PersistenceException
         *             if the statement could not be executed.
         * 
         */
    public static int execute(IStatement statement,
                              boolean autoCommit,
                              boolean highpri) throws PersistenceException {
        return execute(statement, null, autoCommit, highpri);
    }

    /**
         * Execute the statement.
         * 
         * @param statement
         *            the statement to execute.
         * @param filter
         *            exceptions that should be ignored and not rethrown.
         * @param autoCommit
         *            whether to perform autocommit on the statement.
         * @param highpri
         *            whether to use a high priority connection
         * @return number of rows affected (-1 means no row count available)
         * @throws PersistenceException
         *             if the statement could not be executed.
         * 
         */
    public static int execute(IStatement statement,
                              ISQLExceptionFilter filter,
                              boolean autoCommit,
                              boolean highpri) throws PersistenceException {
        checkConnectionFactory();

        Transaction transaction = null;
        boolean createTransaction = false;
        try {
            // get the current transaction, if there is one.
            transaction = getThreadTransaction();
            // An existing thread transaction is joined and left open, so the caller still owns its
            // commit or rollback.
            if (transaction != null) {
                return statement.execute(transaction);
            }

            startTransaction(highpri, autoCommit);
            transaction = getThreadTransaction();
            createTransaction = true;
            int count = statement.execute(transaction);
            // Always true here; commit clears the thread transaction, so the rollback in finally
            // does nothing after success.
            if (createTransaction) {
                commitTransaction();
            }
            return count;
        } catch (DBConnectionsAllUsedException e) {
            if ((filter != null) && filter.ignoreException(e)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest(
                                     "com.pelrara.sync.db", //$NON-NLS-1$
                                     "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                     "execute", //$NON-NLS-1$
                                     555,
                                     0,
                                     transaction + " exception filtered " + e); //$NON-NLS-1$
                }
                if (createTransaction) {
                    commitTransaction();
                }
                return -1;
            }
            // Wrapped in the same exception type, so callers can still tell a shortage of
            // connections apart from other SQL errors.
            throw new DBConnectionsAllUsedException(e);
        } catch (SQLException e) {
            if ((filter != null) && filter.ignoreException(e)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest(
                                     "com.pelrara.sync.db", //$NON-NLS-1$
                                     "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                     "execute", //$NON-NLS-1$
                                     570,
                                     0,
                                     transaction + " exception filtered " + e); //$NON-NLS-1$
                }
                if (createTransaction) {
                    commitTransaction();
                }
                // A filtered error returns -1 and still commits the transaction made here, so
                // earlier work is kept.
                return -1;
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest(
                                 "com.pelrara.sync.db", //$NON-NLS-1$
                                 "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                 "execute", //$NON-NLS-1$
                                 579,
                                 0,
                                 "Exception executing statement (possibly expected): SQLState: "
                                         + e.getSQLState() + " Code: " + e.getErrorCode()
                                         + " message: " + e.getMessage()); //$NON-NLS-1$
            }
            throw new PersistenceException(e);
        } finally {
            if (createTransaction) {
                // Rolls back only a transaction made by this call and still open, such as after an
                // error or a failed commit.
                rollbackTransaction();
            }
        }
    }

    /**
         * Complete the transaction.
         * 
         * @param transaction
         *            the transaction to complete
         * @param commit
         *            true if it should be committed, false if it should be rolledback.
         * @exception PersistenceException
         *                if an error occurs trying to complete the transaction.
         */
    private static void completeTransaction(Transaction transaction,
                                            boolean commit) throws PersistenceException {
        try {
            transaction.complete(commit);
        } catch (SQLException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(
                                "com.pelrara.sync.db", //$NON-NLS-1$
                                "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                "completeTransaction", //$NON-NLS-1$
                                601,
                                0,
                                "Error " //$NON-NLS-1$
                                        + (commit ? "committing" : "rollingback") //$NON-NLS-1$ //$NON-NLS-2$
                                        + " " //$NON-NLS-1$
                                        + transaction
                                        + " Error State: " //$NON-NLS-1$
                                        + e.getSQLState()
                                        + "    Error Code: " + e.getErrorCode(), e); //$NON-NLS-1$
            }
            throw new PersistenceException(e);
        } finally {
            // complete and clean up on success or failure
            synchronized (outstandingTransactions) {
                // Removed from the map in finally, so the deadlock alarm stops seeing it whether
                // completion worked or failed.
                outstandingTransactions.remove(Long.valueOf(transaction.getId()));
            }
        }
    }

    /**
         * Complete the transaction for this thread. After completion, the transaction for this
         * thread is removed. A no-op if there is no transaction for this thread.
         * 
         * @param commit
         *            true if it should be committed, false if it should be rolledback.
         * @exception PersistenceException
         *                if an error occurs trying to complete the transaction.
         */
    private static void completeThreadTransaction(boolean commit) throws PersistenceException {

        Transaction transaction = getThreadTransaction();
        if (transaction == null) {
            return;
        }

        long startCommitTime = System.currentTimeMillis();

        try {
            completeTransaction(transaction, commit);
        } finally {
            // remove from the thread
            setThreadTransaction(null);

            long deltaCommitTime = System.currentTimeMillis() - startCommitTime;
            String completeType = ".Successful."; //$NON-NLS-1$
            if (!commit) {
                completeType = ".Rollback."; //$NON-NLS-1$
            }

            Stats.addToHistogram(
                                 "Database.Commit.Histogram" + completeType, //$NON-NLS-1$
                                 Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES,
                                 Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES,
                                 (int) (deltaCommitTime / 1000L));

            if (Configuration.NTS_DB_LOG.getBoolean()) {
                if (Configuration.NTS_DEBUG_LOG_DB.getBoolean()) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo(
                                       "com.pelrara.sync.db", //$NON-NLS-1$
                                       "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                       "completeThreadTransaction", //$NON-NLS-1$
                                       647,
                                       0,
                                       transaction
                                               + (commit ? " committed" : " rolledback"));//$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest(
                                     "com.pelrara.sync.db", //$NON-NLS-1$
                                     "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                     "completeThreadTransaction", //$NON-NLS-1$
                                     651,
                                     0,
                                     transaction
                                             + (commit ? " committed" : " rolledback"));//$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    /**
         * Complete the given transaction and clear this thread's transaction. Errors while
         * completing are logged, not thrown. A no-op if the transaction is null.
         * 
         * @param commit
         *            true if it should be committed, false if it should be rolledback.
         * @param transaction
         *            the transaction to complete
         */
    public static void completeThreadTransaction(boolean commit,
                                                 Transaction transaction) {
        // Takes the transaction as an argument yet clears the calling thread's slot, so it should
        // be called on the thread that owns it.
        if (transaction == null) {
            return;
        }

        long startCommitTime = System.currentTimeMillis();

        try {
            completeTransaction(transaction, commit);
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(
                                "com.pelrara.sync.db", //$NON-NLS-1$
                                "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                "completeThreadTransaction", //$NON-NLS-1$
                                676,
                                0,
                                "Exception caught rolling back transaction " + transaction.getId() + ".", //$NON-NLS-1$ //$NON-NLS-2$
                                e);
            }
        } finally {
            // remove from the thread
            setThreadTransaction(null);

            long deltaCommitTime = System.currentTimeMillis() - startCommitTime;
            String completeType = ".Successful."; //$NON-NLS-1$
            if (!commit) {
                completeType = ".Rollback."; //$NON-NLS-1$
            }

            Stats.addToHistogram(
                                 "Database.Commit.Histogram" + completeType, //$NON-NLS-1$
                                 Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES,
                                 Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES,
                                 (int) (deltaCommitTime / 1000L));

            if (Configuration.NTS_DB_LOG.getBoolean()) {
                if (Configuration.NTS_DEBUG_LOG_DB.getBoolean()) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo(
                                       "com.pelrara.sync.db", //$NON-NLS-1$
                                       "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                       "completeThreadTransaction", //$NON-NLS-1$
                                       693,
                                       0,
                                       transaction
                                               + (commit ? " committed" : " rolledback"));//$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                // Independent of the debug flag, so with both on, INFO and FINEST can log the same
                // line.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest(
                                     "com.pelrara.sync.db", //$NON-NLS-1$
                                     "EnterpriseMigrationTransactionManager", //$NON-NLS-1$
                                     "completeThreadTransaction", //$NON-NLS-1$
                                     696,
                                     0,
                                     transaction
                                             + (commit ? " committed" : " rolledback"));//$NON-NLS-1$ //$NON-NLS-2$
                }

            }
        }
    }

    /**
         * Run the code in a separate high priority transaction. This will handle commit and
         * rollback if an error occurs.
         * 
         * @param runnable
         *            the code to execute
         * @param autoCommit
         *            whether to perform autocommit on the code.
         * @exception PersistenceException
         *                if an error occurs when trying to run the code.
         */
    public static void runInTransaction(Runnable runnable,
                                        boolean autoCommit) throws PersistenceException {
        Transaction currentTransaction = getThreadTransaction();
        // Setting the outer transaction aside lets startTransaction open a new high priority one
        // on this thread without the nesting error.
        setThreadTransaction(null);
        try {
            startTransaction(true, autoCommit);
            runnable.run();
            commitTransaction();
        } finally {
            // Rollback does nothing after a successful commit; after a failure it ends the inner
            // transaction before the outer one is restored.
            rollbackTransaction(); // should be done by commit, but just in case.
            setThreadTransaction(currentTransaction);
        }
    }

    /**
     * set the current thread's transaction.
     * 
     * @param transaction
     */
    static void setThreadTransaction(Transaction transaction) {
        threadTransaction.set(transaction);
    }

    /**
     * get this thread's current transaction.
     * 
     * @return Transaction the thread local transaction object.
     */
    static Transaction getThreadTransaction() {
        return threadTransaction.get();
    }

    /**
     * Close all cached connections.
     */
    public static void closeAllCachedConnections() {
        if (factory != null) {
            factory.closeAllCachedConnections();
        }
    }

    /**
     * Return the driver type based on the drivername.
     * 
     * @param driverName
     * @return int the database type
     */
    private static int getDriverTypeFromName(String driverName) {
        int dbType = CLOUDSCAPE;

        // Order matters: the AS400 driver name does not end in DB2Driver, and names are matched
        // case-sensitively.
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
        } else {
            dbType = ORACLE;
        }

        return dbType;
    }
}
