/*
 * A debug admin command that either opens an explicit transaction on the calling thread or puts
 * load on the database connection pool. The "OpenTransaction" subcommand calls startTransaction(),
 * which starts a transaction and then runs one Heartbeat pass. Otherwise process() starts one
 * CallThread per pool connection. Each thread runs a count query through TransactionManager, adds
 * itself to a shared counter under LOCK_NUM_CURRENT_TRANSACTIONS, and polls once a second for up
 * to 30 seconds until the counter reaches the pool size; it rolls back in finally. process() then
 * waits up to five minutes on the last thread it started and prints completion.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SelectSqlRunner;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.logging.XLog;

/**
 * Exercises DB connections.
 *
 *
 */
public class ExerciseDB extends AbstractAddinCommand {

    /**
     * Default Constructor
     */
    public ExerciseDB() {
        super("ExerciseDB", "NTS_HELP_930");
        setDebugCommand(true);
    }

    /**
     * Guards numCurrentTransactions, which every CallThread of this command instance reads and
     * writes.
     */
    final Object           LOCK_NUM_CURRENT_TRANSACTIONS = new Object();
    /**
     * Counts threads whose query succeeded; it is only ever incremented, so once it reaches the
     * pool size every waiting thread leaves its loop.
     */
    int                    numCurrentTransactions = 0;

    /**
     *
     * This thread hogs a single connection for up to 30 seconds, or until all
     * pool connections are in use, then finishes.
     */
    private class CallThread extends Thread {
        /**
         * Only used to report an interrupted sleep through the command's printException; m_i
         * appears only in trace messages.
         */
        private final AbstractAddinCommand m_tellCommand;
        private final int m_i;

        public CallThread(AbstractAddinCommand tellCommand, int i) {
            m_tellCommand = tellCommand;
            m_i = i;
        }

        @Override
        public void run() {
            if(XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.admin.addin", "ExerciseDB$CallThread", "run",
                        49, 0, m_i+" starting");
            }
            try {
                SelectSqlRunner ss = new SelectSqlRunner(
                        "select count(*) from ts_gud_timestamp");
                // If the query throws PersistenceException, the thread skips the increment and
                // goes straight to rollback, so the other threads cannot reach the pool size and
                // wait the full 30 seconds.
                TransactionManager.execute(ss, false, false);
                // 30000 ms spent in 1000 ms sleeps gives at most 30 polls per thread.
                long timeRemaining = 30000L;
                synchronized (LOCK_NUM_CURRENT_TRANSACTIONS) {
                    numCurrentTransactions++;
                }
                try {
                    while(0L < timeRemaining) {
                        synchronized (LOCK_NUM_CURRENT_TRANSACTIONS) {
                            // With a pool of 10, the tenth successful increment lets every thread
                            // break at its next poll.
                            if(numCurrentTransactions >= TransactionManager.getPoolSize()) {
                                break;
                            }
                        }
                        // The sleep happens outside the lock so that other threads can still
                        // increment the counter.
                        sleep(1000L);
                        timeRemaining -= 1000L;
                    }
                } catch (InterruptedException interruptedEx) {
                    m_tellCommand.printException(interruptedEx);
                }
            } catch (PersistenceException e) {
                if(XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "ExerciseDB$CallThread",
                            "run", 84, 0, e);
                }
            } finally {
                // The rollback runs on every path, including after a failed query or an interrupt.
                TransactionManager.rollbackTransaction();
            }
            if(XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "ExerciseDB$CallThread", "run",
                        90, 0, m_i+" completed");
            }
        }
    }

    /**
     * Start a new transaction
     */
    public void startTransaction(){
        try {
            // A PersistenceException from starting the transaction or from the heartbeat is only
            // logged at INFO, with no message to the console.
            TransactionManager.startTransaction();
            printMessage("Explicit transaction has successfully been started.");
            Heartbeat.getInstance().process(false);
        } catch (PersistenceException e) {
            if(XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "ExerciseDB", "startTransaction",
                        108, 0,
                        "Exception is expected to have been committed from underneath this thread by TransactionManager.getStatus().",
                        e.getMessage());
            }
        }
    }

    /**
     * Processes this command.
     *
     * @return   int
     */
    @Override
    int process() {
        int rc = 0;
        try {
            String subCommand = nextParameter();
            // The subcommand is optional and matched ignoring case; any other value, or none, runs
            // the pool exercise.
            if (null != subCommand && !subCommand.isEmpty() &&
                    subCommand.equalsIgnoreCase("OpenTransaction")){
                startTransaction();
            } else {
                if(XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLentering("com.pelrara.sync.admin.addin", "ExerciseDB", "process",
                            129, 0, TransactionManager.getPoolSize());
                }

                printMessage(TransactionManager.getPoolSize()+
                        " connections being exercised.");

                Thread t = null;
                // getPoolSize() is read again on each iteration, so the thread count follows the
                // pool size seen during the loop.
                for(int i = 0; i< TransactionManager.getPoolSize(); i++) {
                    t = new CallThread(this, i);
                    t.start();
                }

                // Looks like this only waits for the last thread created above, for 5 minutes.
                try {
                    if(t != null) {
                        t.join(60L * 5 * 1000);
                    }
                } catch (InterruptedException interruptedEx) {
                    // An interrupt while joining is reported, and "Exercise completed" is still
                    // printed.
                    printException(
                            "Timeout, waiting for all the connections to finish! " +
                                    interruptedEx.toString(),
                                    interruptedEx);
                }
                printMessage("Exercise completed");
            }
        } catch (Exception e) {
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "ExerciseDB", "process",
                        156, 0, e);
            }
            // Any other exception is logged as an error and the command returns 4.
            rc = 4;
        }
        return rc;
    }

    /**
     *
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#getRemoteability()
     */
    @Override
    protected Remoteability getRemoteability() {
        // Runs on a single chosen server.
        return Remoteability.IndividualServer;
    }
}
