/*
 * Runs one SQL statement through a subclass-supplied SQL string, parameter binder and execution
 * step, and wraps that run with row-limit rewriting, query timeouts, lock-conflict retries, a
 * rate-limited system dump, connection throttling and timing statistics. Subclasses supply
 * getSqlString, setParameters and doExecute. execute(Transaction) calls them in that order on one
 * PreparedStatement, and it always closes that statement and records its elapsed time, whether the
 * run succeeds or fails. The executeStatement overloads hand this object to the StatementExecuter
 * held in a field, and the database-type checks read their answers from that same executer. The
 * only state shared across instances is the static time of the last deadlock dump.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.admin.addin.SystemDump;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Locale;

/**
 * Abstract database statement executer
 * <p>
 * NOTE: Derived classes MUST call setParameter index values starting
 * at one (1) since that is the starting index for the parameters
 * in the prepared statement.
 */
public abstract class AbstractSqlStatement implements IStatement
{
	/**
	 * Static, so one timestamp limits dumps across every statement instance. Its start value of 0
	 * lets the first qualifying deadlock always take a dump.
	 */
	private static long lastDbDeadLockedDumpTime = 0;

    /** Returns the SQL for the statement */
    protected abstract String getSqlString();

    /**
     * Called once on the freshly prepared statement, before the row limit and timeout are set.
     * Deadlock retries reuse these bindings without calling it again.
     */
    protected abstract void setParameters(PreparedStatement preparedStatement) throws SQLException;

    /**
     * Package-private, so only subclasses in this package can define how the statement runs. Its
     * int result is what execute returns, and it may be called several times on the same statement
     * when retrying.
     */
    abstract int doExecute(PreparedStatement preparedStatement) throws SQLException;

    /**
     * Defaults to the executer bound to the constructing thread. The one-argument constructor and
     * setStatementExecuter replace it.
     */
    protected StatementExecuter statementExecuter = StatementExecuter.getThreadDefaultStatementExecuter();

    public AbstractSqlStatement(StatementExecuter executer)
    {
        statementExecuter = executer;
    }

    public AbstractSqlStatement()
    {
    }

    /**
     * Passes this statement and both flags to the held executer unchanged, and returns the
     * executer's count.
     */
    public int executeStatement(boolean autoCommit, boolean highpri) throws PersistenceException {
        return statementExecuter.executeStatement(this, autoCommit, highpri);
    }

    /**
     * Same as the two-flag overload, but also hands the caller's exception filter to the executer.
     */
    public int executeStatement(ISQLExceptionFilter filter, boolean autoCommit, boolean highpri) throws PersistenceException {
        return statementExecuter.executeStatement(this, filter, autoCommit, highpri);
    }
	
    //
    // Execute sql statement
    //
    @Override
    public int execute(Transaction transaction) throws SQLException
    {
        // Checked before any SQL work, so no statement is prepared against a missing transaction.
        if (transaction == null)
        {
            throw new PersistenceException("Transaction is null"); //$NON-NLS-1$
        }

        long sTime = System.currentTimeMillis();
        
        // handle a " setmaxrows N" marker in the SQL string

        String sqlStr = getSqlString();
        // The marker is matched case-insensitively with its leading space. The offset +12 skips
        // the 11 characters of " setmaxrows" plus the one space before the number.
        int indexSetMaxRows = sqlStr.toLowerCase(Locale.ENGLISH).indexOf(" setmaxrows"); //$NON-NLS-1$
        int maxRowCount = -1;
        if (-1 != indexSetMaxRows)
        {
        	// The number ends at the next space or at the end of the string, so "... setmaxrows
        	// 50" yields "50".
        	int indexAfterNumber = sqlStr.indexOf(' ', indexSetMaxRows + 12);
        	if (-1 == indexAfterNumber) indexAfterNumber = sqlStr.length();
        	try
        	{
	            //strip off setmaxrows and its following number, then add the maxRowCount
	            String rowLimitStr = sqlStr.substring(indexSetMaxRows + 12, indexAfterNumber);
	            // If the text is not a number, parseInt throws before assigning. maxRowCount then
	            // stays -1 and the SQL keeps the marker unchanged.
	            maxRowCount = Integer.parseInt(rowLimitStr);
	            int indexForUpdate = sqlStr.toLowerCase(Locale.ENGLISH).indexOf(" for update"); //$NON-NLS-1$
	            // With FOR UPDATE, only the marker is cut out and the limit is applied later
	            // through setMaxRows. "SELECT X FROM T setmaxrows 5 for update" becomes "SELECT X
	            // FROM T for update" with max rows 5.
	            if (-1 != indexForUpdate)
	            {
	                //leave off "fetch first ..." when dealing with for update clause
	                sqlStr = sqlStr.substring(0, indexSetMaxRows)
	                       + sqlStr.substring(indexAfterNumber);
	            }
	            else
	            {
	                //add fetch first rowLimit rows only to cut down the number of rows at DB2

	                sqlStr = sqlStr.substring(0, indexSetMaxRows)
	                       + " fetch first " //$NON-NLS-1$ 
				           + rowLimitStr 
				           + " rows only" //$NON-NLS-1$
	                       + sqlStr.substring(indexAfterNumber);
	                // Reset because the limit now lives in the SQL text. "SELECT X FROM T
	                // setmaxrows 50" becomes "SELECT X FROM T fetch first 50 rows only", and
	                // setMaxRows is not called.
	                maxRowCount = -1;
	            }
        	}
        	catch(Exception exc)
        	{
        		// ignore, leave string unchanged
        	}
        }

        // Used as the key in the timing histogram and as the label in log lines.
        String simpleName = getClass().getSimpleName();

        if (null == transaction.getConnection()) {
            throw new PersistenceException("Transaction's connection is null"); //$NON-NLS-1$
        }
        // Prepared before the try, so the finally block below only ever closes a statement that
        // was actually created.
        PreparedStatement statement = transaction.prepareStatement(sqlStr);
        // Stays -1 in the finally log when execution fails.
        int count = -1;

        try {

            setParameters(statement);

            // Only the FOR UPDATE case reaches here with a non-negative limit.
            if (-1 < maxRowCount) statement.setMaxRows(maxRowCount);

            transaction.logTransactionStatementStart(simpleName,sqlStr);

            // A value of zero or less means no timeout. If setting the timeout fails, the failure
            // is only logged and the statement still runs.
            int executionTimer = Configuration.NTS_DB_QUERY_EXECUTION_TIMEOUT.getInt();
            if (executionTimer > 0) {
                try {
                    statement.setQueryTimeout(executionTimer);
                } catch(Exception ex) {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 169, 0, ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
            }

            // The first attempt. Any SQLException from it goes to the state checks below.
            count = doExecute(statement);

            return count;
            
		} catch (SQLException e) { 
			// Both SQL states are handled as a lock timeout or deadlock, as the log text states.
			// Which retry count applies depends on the "Initialized.State" statistic: non-zero
			// uses the initialization count, zero uses the runtime count.
			if ("40001".equals(e.getSQLState()) || "40XL1".equals(e.getSQLState())){
				if (0 != Stats.getStat("Initialized.State").getLongValue()) { //$NON-NLS-1$
					//Deadlock Retry logic
					if (0 < Configuration.NTS_DB_INITIALIZATION_DEADLOCK_RETRIES.getInt())
					{
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 187, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									"Lock timeout or deadlock detected during server initialization, but up to " +  //$NON-NLS-1$ 
									Configuration.NTS_DB_INITIALIZATION_DEADLOCK_RETRIES.getInt() +
									" retries are allowed so retrying", e); //$NON-NLS-1$
						// Each retry re-runs the same prepared statement with its existing
						// bindings and returns on the first success. Retry failures are only
						// logged, and once the retries run out control falls through to the dump
						// check and the original exception is rethrown.
						for (int retries = 0; retries< Configuration.NTS_DB_INITIALIZATION_DEADLOCK_RETRIES.getInt(); retries++ ) 
						{							
							try
							{
								count = doExecute(statement);
								return count;
							} 
							catch (SQLException  e2)
							{
								if (XLog.isLoggable(XLog.FINE)){
									XLog.zIMPLfine("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 199, 0, "Deadlock detected during initialization retry " +  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									(retries+1) + " of " +  //$NON-NLS-1$ 
									Configuration.NTS_DB_INITIALIZATION_DEADLOCK_RETRIES.getInt() +
									" also encountered an exception", e2); //$NON-NLS-1$
								}
							}
						}
					}
				} else {
					//Deadlock Retry logic
					if (0 < Configuration.NTS_DB_RUNTIME_DEADLOCK_RETRIES.getInt())
					{
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 210, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									"Lock timeout or deadlock detected during runtime, but up to " +  //$NON-NLS-1$ 
									Configuration.NTS_DB_RUNTIME_DEADLOCK_RETRIES.getInt() +
									" retries are allowed so retrying", e); //$NON-NLS-1$
						// Same retry loop as the initialization case, bounded by the runtime retry
						// setting, for example 3 re-executions when that setting is 3.
						for (int retries = 0; retries< Configuration.NTS_DB_RUNTIME_DEADLOCK_RETRIES.getInt(); retries++ ) 
						{							
							try
							{
								count = doExecute(statement);
								return count;
							} 
							catch (SQLException  e2)
							{
								if (XLog.isLoggable(XLog.FINE)){
									XLog.zIMPLfine("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 222, 0, "Deadlock detected during runtime retry " +  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									(retries+1) + " of " +  //$NON-NLS-1$ 
									Configuration.NTS_DB_RUNTIME_DEADLOCK_RETRIES.getInt() +
									" also encountered an exception", e2); //$NON-NLS-1$
								}
							}
						}
					}
				}
				//Dynamic Server Dump logic
				if (Configuration.NTS_DB_TRANS_DUMP_ON_DEADLOCK_EXCEPTION.getBoolean()) {
					// The limit is read in minutes and converted to milliseconds. A limit of 10
					// means another dump is taken only after more than 600000 ms since the last
					// one.
					long now = System.currentTimeMillis();
					if ((now - AbstractSqlStatement.lastDbDeadLockedDumpTime) > 
							(((long)Configuration.NTS_DB_TRANS_DUMP_ON_DEADLOCK_EXCEPTION_FREQ_LIMIT.getInt()) * 1000 * 60) ) {
						// The timestamp is updated before the dump is taken, so later deadlocks
						// inside the window are only logged at FINEST.
						AbstractSqlStatement.lastDbDeadLockedDumpTime = now;
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 244, 0, "Lock timeout or deadlock detected, so taking a system dump now.", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						com.pelrara.sync.admin.addin.SystemDump.createSystemDump(Configuration.NTS_CONSTRAINT_DB_CONNECTION_DUMP_COMMANDS_EXT);
					} else {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 249, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									String.format("Not creating a new system dump because a lock timeout or deadlock was detected because one was already performed %d seconds ago and %s is set to %d minutes", (now - AbstractSqlStatement.lastDbDeadLockedDumpTime) / 1000, //$NON-NLS-1$
												  Configuration.NTS_DB_TRANS_DUMP_ON_DEADLOCK_EXCEPTION_FREQ_LIMIT.getNotesIniName(), Configuration.NTS_DB_TRANS_DUMP_ON_DEADLOCK_EXCEPTION_FREQ_LIMIT.getInt()));
					}
				}
			} else 
				if ("57011".equals(e.getSQLState()) && e.getErrorCode() == -964) { //$NON-NLS-1$
					// Trans log is full
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 259, 0, "DB Transaction log is full, the transaction log size should be increased", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					// For the transaction-log-full state with error -964, long-running
					// transactions are completed first and connection use is then throttled.
					TransactionManager.completeLongRunningTransactions();
					//Throttle the users of transactions
					TransactionManager.throttleConnections(true);
				} else if ("S0002".equalsIgnoreCase(e.getSQLState()) && e.getErrorCode()==6005){ //$NON-NLS-1$
					// SQL Server is shutting down
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 265, 0, "Traveler has detected the SQL Server as shutting down. Traveler will now throttle DB connections for a period of time."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					//Throttle the users of transactions
					TransactionManager.throttleConnections(true);					
				} else if ("08S01".equalsIgnoreCase(e.getSQLState())) { //$NON-NLS-1$
					// The communication link has failed
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 271, 0, "Traveler has detected a communication link failure with the SQL Server and will now throttle DB connections for a period of time."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					//Throttle the users of transactions
					TransactionManager.throttleConnections(true);					
				}
            // Each rethrow keeps the SQL state, error code and cause, and appends the statement's
            // text form to the message. The constraint and authorization subtypes are recreated so
            // that callers catching those types still see them.
            if (e instanceof java.sql.SQLIntegrityConstraintViolationException) {
                throw new java.sql.SQLIntegrityConstraintViolationException(e.getMessage() + " " + statement, e.getSQLState(), e.getErrorCode(), e); //$NON-NLS-1$
            }
            if (e instanceof java.sql.SQLInvalidAuthorizationSpecException) {
                throw new java.sql.SQLInvalidAuthorizationSpecException(e.getMessage() + " " + statement, e.getSQLState(), e.getErrorCode(), e); //$NON-NLS-1$
            }
            throw new SQLException(e.getMessage() + " " + statement, e.getSQLState(), e.getErrorCode(), e); //$NON-NLS-1$
        } finally {
            // log statement
            transaction.logTransactionStatementEnd();
            // Runs on both success and failure, after the transaction logs the statement end. The
            // elapsed time recorded below therefore includes any retries and dump work.
            statement.close();

            // record the query time in the histogram
            long deltaTimeMSec = System.currentTimeMillis() - sTime;
            // Each statement class gets its own histogram, keyed by its simple class name.
            Stats.addToHistogram("Database.Query.Histogram." + simpleName + ".", Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES, Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES, (int) deltaTimeMSec);

            // Logging happens only when execution logging is enabled and either FINEST logging or
            // the database debug flag is on. The debug flag sends the line at INFO, otherwise it
            // goes out at FINEST.
            if ((XLog.isLoggable(XLog.FINEST) ||
					Configuration.NTS_DEBUG_LOG_DB.getBoolean()) &&
				Configuration.NTS_DB_LOG_EXECUTION.getBoolean())
			{
				if (Configuration.NTS_DEBUG_LOG_DB.getBoolean()) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 306, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							simpleName+ "[" + transaction + ",cnt=" + count + ",ms=" + deltaTimeMSec + "] "+ statement); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
					 }
				} else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.db", "AbstractSqlStatement", "execute", 310, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							simpleName + "[" + transaction + ",cnt=" + count + ",ms=" + deltaTimeMSec + "] " + statement); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
					 }
				}
			}
        }
    }

    protected boolean isCloudscape()
    {
        return statementExecuter.isCloudscape();
    }

    protected boolean isDB2()
    {
        return statementExecuter.isDB2();
    }
    
    protected boolean isAS400DB2()
    {
        return statementExecuter.isAS400DB2();
    }
    
    protected boolean isSQLServer()
    {
        return statementExecuter.isSQLServer();
    }
    
    protected boolean isDB2orCloudscape()
    {
        return statementExecuter.isDB2orCloudscape();
    }
    
    protected boolean isOracle() {
    	return statementExecuter.isOracle();
    }

    protected boolean isMySQL() {
    	return statementExecuter.isMySQL();
    }
    
    /**
     * Checks run in a fixed order: isCloudscape first, and isAS400DB2 before isDB2, so the earlier
     * check wins when more than one reports true. An executer that matches no type makes this
     * throw IllegalArgumentException.
     */
    protected int getSqlManglerDbType()
    {
        if (isCloudscape()) return 3;
        else if (isAS400DB2()) return 12;
        else if (isDB2()) return 1;
        else if (isSQLServer()) return 7;
        else if (isOracle()) return 2;
        else if (isMySQL()) return 4;
        else throw new IllegalArgumentException("Unknown DB type"); //$NON-NLS-1$
    }

    public StatementExecuter getStatementExecuter()
    {
        return statementExecuter;
    }

    /**
     * Replaces the executer that both executeStatement overloads and all the database-type checks
     * use.
     */
    public void setStatementExecuter(StatementExecuter statementExecuter)
    {
        this.statementExecuter = statementExecuter;
    }

}
