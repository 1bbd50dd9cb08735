/*
 * Wraps one JDBC connection as a single database transaction: the constructor sets isolation and
 * auto-commit and assigns a process-wide id, prepareStatement hands out traced statements on that
 * connection, and complete commits or rolls back. It then closes the connection and tells
 * registered listeners whether the commit went through. Closing nulls the connection, which is
 * what isComplete tests, so complete can succeed only once. Callers can record each SQL statement
 * with logTransactionStatementStart and logTransactionStatementEnd; those records feed toJson and
 * logTransactionInfo for diagnostics and are cleared when the transaction completes.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.logging.UserLoggingContext;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class Transaction 
{
    // source of transaction ids
	private static long idCounter = 0;
	private static final Object idLock = new Object();
	protected Connection connection;
	private final long id;
	private final List<SqlStatementInfo> sqlStatementInfos;
	
	// info about the context in which the transaction was started
	private final StackTraceElement[] createStackTrace = 
	    Configuration.NTS_DB_LOG_TRANSACTION_STACKS.getBoolean() 
	            ? Thread.currentThread().getStackTrace() : null;
    private final long createTime = System.currentTimeMillis();
    //name of the thread that created the transaction.
    private final String createThreadName = Thread.currentThread().getName(); 
	private final UserLoggingContext createContext = XLog.getLoggingContextCopy();
	//end time of the transaction.
	private long completeTime = 0; 

	/**
	 * Created lazily by addListener and set back to null after the listeners are notified, so each
	 * registered listener hears about at most one end.
	 */
	private List<ITransactionListener> listeners;

	private final boolean autoCommit;

	Transaction(Connection conn, boolean trAutoCommit) throws SQLException 
	{
		this.autoCommit = trAutoCommit;
		if (conn == null) 
		{
			throw new PersistenceException("connection is null");
		}
	    //we have 1 connection for each transaction.
		this.connection = conn;
		// Isolation is decided in two steps: READ_COMMITTED is set unless the store's configured
		// level already equals it, then MySQL auto-commit transactions are switched to
		// READ_UNCOMMITTED, overriding the first step.
		if (PersistentStore.SQL_TRANSACTION_ISOLATION_LEVEL != Connection.TRANSACTION_READ_COMMITTED) 
		{
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		}
		if (TransactionManager.isMySQL() && trAutoCommit) 
		{
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		conn.setAutoCommit(autoCommit);

		// Wrapped with synchronizedList; compound operations such as reading the last element or
		// iterating still lock on the list itself, as logTransactionStatementEnd and toJson do.
		this.sqlStatementInfos = Collections.synchronizedList(new ArrayList<SqlStatementInfo>());
		
        // assign id to this transaction.
		synchronized (idLock) 
		{
			this.id = idCounter++;
		}
		// Logged at INFO when DB debug logging is on, otherwise at FINEST; the same pattern
		// repeats in complete and logTransactionInfo.
		if (Configuration.NTS_DB_LOG.getBoolean()) {
		    if (Configuration.NTS_DEBUG_LOG_DB.getBoolean()) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.db", "Transaction", "<init>", 106, 0, toString() + " initialized");
                }
		    } else {
	            if (XLog.isLoggable(XLog.FINEST)) 
	            {
	                XLog.zIMPLfinest("com.pelrara.sync.db", "Transaction", "<init>", 110, 0, toString() + " initialized");
	            }
		    }
		}
	}

	public Connection getConnection() 
	{
		return this.connection; 
	}

	/**
	 * A second call throws PersistenceException from checkIfComplete because the connection is
	 * already null. For auto-commit transactions no commit or rollback is issued, only the close
	 * and the listener notification.
	 */
	void complete(boolean commit) throws SQLException 
	{
		checkIfComplete();
		completeTime = System.currentTimeMillis();
		boolean succeeded = false;
        try 
		{
    		if (!this.autoCommit) 
    		{
    			if (commit) 
    			{
    			    // On AS400 the commit is sent as an SQL COMMIT statement through the
    			    // connection instead of calling Connection.commit.
    			    if (TransactionManager.isAS400()) 
    			    {
    			        PreparedStatement stmt = null;
    			        String commitSQL = "COMMIT";
    			        stmt = connection.prepareStatement(commitSQL);
    			        stmt.executeUpdate();
    			        stmt.close();
    			    }
    			    else
    			    {
        				connection.commit();
	                    if (Configuration.NTS_DB_LOG.getBoolean()) 
	                    {
	                        if (Configuration.NTS_DEBUG_LOG_DB.getBoolean()) {
	                            if (XLog.isLoggable(XLog.INFO)) {
	                                XLog.zIMPLinfo("com.pelrara.sync.db", "Transaction", "complete", 161, 0, toString()
	                                        + " committed");
	                            }
	                        } else {
	                            if (XLog.isLoggable(XLog.FINEST)) 
	                            {
	                                XLog.zIMPLfinest("com.pelrara.sync.db", "Transaction", "complete", 165, 0, toString()
	                                        + " committed");
	                            }
	                        }
	                    }
    			    }
    			} 
    			else 
    			{
    				connection.rollback();
                    if (Configuration.NTS_DB_LOG.getBoolean()) 
                    {
                        if (Configuration.NTS_DEBUG_LOG_DB.getBoolean()) {
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.db", "Transaction", "complete", 177, 0, toString()
                                        + " rolled back");
                            }
                        } else {
                            if (XLog.isLoggable(XLog.FINEST)) 
                            {
                                XLog.zIMPLfinest("com.pelrara.sync.db", "Transaction", "complete", 181, 0, toString()
                                        + " rolled back");
                            }
                        }
    			    }
    			}
    		}
            // Reached only when commit or rollback did not throw; listeners receive commit &&
            // succeeded, so a rolled-back or failed commit is reported as false, while an
            // auto-commit transaction completed with commit=true reports true.
            succeeded = true;
        }
        finally 
		{
            // Runs even when commit throws: statement records are logged if enabled, then cleared,
            // and the connection is still closed.
            if (Configuration.NTS_DB_LOG_TRANSACTION_STATEMENTS.getBoolean()) 
            {
                 logTransactionInfo();
            }
            sqlStatementInfos.clear();
			closeConnectionAndNotifyListeners(commit && succeeded);
		}
	}

	/**
	 * Closes quietly, so a close failure is only logged, and the finally block makes sure
	 * listeners are notified even if closing throws.
	 */
	private void closeConnectionAndNotifyListeners(boolean commit) throws SQLException 
    {
	    try
	    {
	        closeConnection(true);
	    } finally {
			if (listeners != null) 
			{
				Iterator<ITransactionListener> iter = listeners.iterator();
				while (iter.hasNext()) 
				{
					ITransactionListener listener = iter.next();
					listener.onTransactionEnd(commit);
				}
				listeners = null;
			}
	    }
	}

	private void checkIfComplete() throws PersistenceException 
	{
		if (isComplete()) 
		{
			throw new PersistenceException("Transaction is already done");
		}
	}

	/**
	 * @param quietly
	 *            if true, then squash any errors
	 * @throws SQLException
	 */
	protected void closeConnection(boolean quietly) throws SQLException 
	{
		// With quietly false the close exception is rethrown; either way the finally block nulls
		// the connection, so the transaction counts as complete even after a failed close.
		try 
		{
			this.connection.close();
		}
		catch (SQLException sqle) 
		{
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "Transaction", "closeConnection", 248, 0,
                        "exception caught attempting to close a connection", sqle);
			}
			if (!quietly) {
				throw sqle;
			}
		} finally {
			this.connection = null;
		}  
	}

	/**
	 * Every statement is wrapped by TracePreparedStatement.get along with its SQL text. With the
	 * result-set-type option off, statements use the driver's default type; with it on, they are
	 * scroll-insensitive and read-only, except for certain DB2 selects.
	 */
	PreparedStatement prepareStatement(String sql) throws SQLException 
	{
		if (!Configuration.NTS_DB_CONNECTION_USE_RESULTSET_TYPE.getBoolean())
		{
			return TracePreparedStatement.get(sql, connection.prepareStatement(sql));
		}
		// On DB2 a select keeps the default type if it contains "for update" or if the text
		// between the first "from" and the next "where" names a listed table; for example "SELECT
		// * FROM push_queue WHERE id=?" yields " push_queue ", which contains "push", so it gets a
		// plain statement.
		if (TransactionManager.isDB2()) 
		{
		    String sqlLC = sql.toLowerCase(Locale.ENGLISH).trim();
			if (sqlLC.startsWith("select")) 
			{
				if ( -1 != sqlLC.indexOf("for update"))
				{
					return TracePreparedStatement.get(sql, connection.prepareStatement(sql));
				}
				int indexFrom = sqlLC.indexOf("from");
				if ( -1 != indexFrom)
				{
				    String from;
    				// The search for "where" starts after the four letters of "from"; without a
    				// "where", the rest of the statement is used.
    				int indexWhere = sqlLC.indexOf("where", indexFrom+4);
                    if (-1 == indexWhere) 
                    {
    				    from = sqlLC.substring(indexFrom + 4);
                    }
                    else
                    {
    				    from = sqlLC.substring(indexFrom + 4, indexWhere);
                    }
					if ((-1 != from.indexOf("ts_filters")) ||
					    (-1 != from.indexOf("ts_gud_record_ex")) ||
					    (-1 != from.indexOf("ts_record_mapping")) ||
					    (-1 != from.indexOf("push")) ||
					    (-1 != from.indexOf("client_versions")) ||
					    (-1 != from.indexOf("cal_instance_map")) ||
					    (-1 != from.indexOf("adminsettings")) ||
					    (-1 != from.indexOf("change_history")) ||
					    (-1 != from.indexOf("invitee_status"))
					   )
					{
						return TracePreparedStatement.get(sql, connection.prepareStatement(sql));
					}
				}
			}
		}
		return TracePreparedStatement.get(sql, connection.prepareStatement(sql, 
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
	}

	/**
	 * Completion is tracked only through the connection reference, which closeConnection nulls.
	 */
	boolean isComplete() 
	{
		return (null == connection);
	}

	/**
	 * @return the id
	 */
	long getId() 
	{
		return id;
	}

	public String toString() 
	{
		return "TransID=" + id;
	}

	/**
	 * Null listeners are ignored, and the list is created on first use.
	 */
	void addListener(ITransactionListener listener) 
	{
		if (null == listener) {
			return;
		}
		if (null == listeners) {
			listeners = new ArrayList<ITransactionListener>();
		}
		listeners.add(listener);
	}
	
    public void logTransactionStatementStart(String sqlStatementClassName, String sqlText)
    {
        sqlStatementInfos.add(new SqlStatementInfo(sqlStatementClassName, sqlText));
    }
    
    /**
     * Stamps the end time on the most recently started record only; holding the lock keeps size
     * and get on the same list state. An empty list is a no-op.
     */
    public void logTransactionStatementEnd()
    {
        if (sqlStatementInfos == null || sqlStatementInfos.isEmpty())
        {
            return;
        }
        synchronized (sqlStatementInfos)
        {
        	//so for each sqlstatement, we punch in a endTime.
            sqlStatementInfos.get(sqlStatementInfos.size() - 1).setEndTime();
        }
    }

    /**
     * Returns the live synchronized list, not a copy, so iterating it requires holding its lock.
     */
    List<SqlStatementInfo> getSqlStatementInfos()
    {
        return sqlStatementInfos;
    }

    public long getCreateTime()
    {
        return createTime;
    }
    
    /**
     * Writes a brace-delimited summary of the transaction and its statement records, newest
     * statement first.
     */
    public void toJson(PrintStream stream) 
    { 
        stream.append("{ createContext: \"");
        if (null == createContext)
        {
            stream.append("null");
        }
        else
        {
            stream.append(createContext.getLabel());
        }
        stream.append("\", createThreadName: \"");
        stream.append(createThreadName);
        stream.append("\", createTime: ");
        stream.print(createTime);
        stream.append(", completeTime: ");
        stream.print(completeTime);
        if (createStackTrace != null)
        {
            stream.append(", createStackTrace: \"");
            stream.append(Arrays.toString(createStackTrace));
            stream.append("\"");
        }
        synchronized (sqlStatementInfos)
        {
            int size = sqlStatementInfos.size();
            stream.append(", numStatements: " + size);
            stream.append(", statements: [");
            if (size > 0)
            {
                stream.append('\n');
            }
            // A negative configured maximum means no cap.
            int maxStatements = Configuration.NTS_DB_LOG_TRANSACTION_MAX_STATEMENTS.getInt();
            if (maxStatements < 0)
            {
                maxStatements = Integer.MAX_VALUE;
            }
            
            // Runs from the newest record backwards while size - i stays below the cap; with 5
            // records and a cap of 3, i takes 4 and 3, so two records are written. Each entry is
            // indented by its distance from the newest: 0 spaces for the newest, 1 for the next,
            // and so on.
            for (int i = size - 1; i >= 0 && ((size - i) < maxStatements); i--)
            { /* cap the number of statements we print */
                SqlStatementInfo sqlInfo = sqlStatementInfos.get(i);
                for (int j = i; j < size - 1; j++)
                {
                    stream.append(' ');
                }
                stream.print(sqlInfo);
                if (i > 0)
                {
                    stream.append(",\n");
                }
            }
        }
        stream.append("]}");
    }

	/**
	 * Renders toJson into an in-memory buffer and logs it as one message, at INFO or FINEST like
	 * the other transaction logging.
	 */
	public void logTransactionInfo() 
	{
        ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
        toJson(new PrintStream(stream));
        if (Configuration.NTS_DEBUG_LOG_DB.getBoolean()) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db", "Transaction", "logTransactionInfo", 465, 0, stream.toString());
            }
        } else {
		if (XLog.isLoggable(XLog.FINEST)) 
		{
		    XLog.zIMPLfinest("com.pelrara.sync.db", "Transaction", "logTransactionInfo", 469, 0, stream.toString());
		}
	    }
    }

    /**
     * Timing and SQL text of one statement run in the transaction, optionally with the stack at
     * which it started.
     */
    class SqlStatementInfo
    {
        private final String sqlStatementClassName;
        private final String sqlText;
        private final StackTraceElement[] stackTrace;
        private final long startTime;
        private long endTime;

        public SqlStatementInfo(String sqlStatementClassName, String sqlText)
        {
            this.sqlStatementClassName = sqlStatementClassName;
            this.sqlText = sqlText;
            if (Configuration.NTS_DB_LOG_TRANSACTION_STACKS.getBoolean())
            {
                stackTrace = Thread.currentThread().getStackTrace();
            }
            else
            {
                stackTrace = null;
            }
            startTime = System.currentTimeMillis();
            endTime = 0;
        }
        
        public void setEndTime()
        {
            endTime = System.currentTimeMillis();
        }

        public long getStartTime()
        {
            return startTime;
        }
        
        public long getEndTime()
        {
            return endTime;
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder(64);
            sb.append("{ class: \"");
            sb.append(sqlStatementClassName);
            sb.append("\", startTime: ");
            sb.append(startTime);
            // An unset end time of 0 is left out, and the reported time is then measured up to
            // now: a record started at 1000 and printed at 1250 shows time 250.
            if (endTime > 0) {
                sb.append(", endTime: ");
                sb.append(endTime);
            }
            sb.append(", time: ");
            long duration = 0;
            if (endTime == 0) {
                duration = System.currentTimeMillis() - startTime;
            }
            else {
                duration = endTime - startTime;
            }
            sb.append(duration);
            sb.append(", sqlText: \"");
            // Carriage returns and line feeds become spaces so each record stays on one printed
            // line.
            sb.append(sqlText != null ? sqlText.replaceAll("(\\r|\\n)", " ") : "null");
            sb.append("\", stack: \"");
            sb.append(Arrays.toString(stackTrace));
            sb.append("\"}");
            return sb.toString();
        }
    }
}
