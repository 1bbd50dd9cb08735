package com.pelrara.sync.db;

import com.pelrara.sync.logging.XLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * A lightweight way to do derby DB operations.  Callers can create AbstractSQLStatement objects as usual.  The
 * first time a statement is executed by the manager on a thread, an embedded derby connection is obtained, and held for
 * the lifetime of the thread.
 */
public class SimpleDerbyManager
{

	/** thread-local that holds the connection */
	private static ThreadLocal<Connection> threadConnection = new ThreadLocal<Connection>();
	/** list of all connections ever registered */
	private static List<Connection> conns = new LinkedList<Connection>();
	public static final String DERBY_USER = "APP";
	public static final String DERBY_PASSWORD = "password";
	
	public static void init() throws IllegalAccessException, InstantiationException, ClassNotFoundException
	{
		Class.forName ("org.apache.derby.jdbc.EmbeddedDriver").newInstance ();
	}
	
	public static void shutdown()
	{
		for (Connection c : conns)
		{
			try
            {
                c.close();
            }
            catch (SQLException e)
            {
            	if (XLog.isLoggable(XLog.SEVERE))
            		XLog.zIMPLerror("com.pelrara.sync.db", "SimpleDerbyManager", "shutdown", 51, 0, e);
            }
		}
	}
	
	/**
	 * Execute statement.  By default, all exceptions result in PersistenceException.
	 * @throws PersistenceException
	 */
	public static int execute(AbstractSqlStatement statement) throws PersistenceException
	{
		try
		{
			return executeStatement(statement);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e);
		}
	}
	
	private static int executeStatement(AbstractSqlStatement statement)
		throws SQLException
	{
		Connection conn = getConnection();
		// The PreparedStatement is closed before returning.
		PreparedStatement ps = conn.prepareStatement(statement.getSqlString());
		try
		{
			statement.setParameters(ps);
			int retval = statement.doExecute(ps);
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.db", "SimpleDerbyManager", "executeStatement", 82, 0, "statement=" + statement, "retval=" + retval);
			return retval;
		}
		finally
		{
			ps.close();
		}
	}

	private static Connection getConnection()
		throws SQLException
	{
        Properties connProps = new Properties();
        connProps.put("user", DERBY_USER);
        connProps.put("password", DERBY_PASSWORD); 
		// The Properties object is built on every call, even when the cached connection is
		// returned.
		Connection conn = threadConnection.get();
		if (conn != null)
			return conn;
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.db", "SimpleDerbyManager", "getConnection", 105, 0, "Creating derby connection to " + PersistentStore.getDerbyURL());
		// Each thread keeps its own connection for the rest of its life; connections are closed
		// only by shutdown.
		conn = DriverManager.getConnection(PersistentStore.getDerbyURL(), connProps);
		threadConnection.set(conn);
		// conns is a plain LinkedList shared by all threads and is added to without any locking.
		conns.add(conn);
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.db", "SimpleDerbyManager", "getConnection", 114, 0, "newly created connection is " + conn);
		return conn;
	}

	/**
	 * Execute statement, but throw PersistenceException unless filter is non-null and its method
	 * ignoreException() returns true; filtered exceptions return -1.
	 * @throws PersistenceException
	 */
	public static int execute(AbstractSqlStatement statement, ISQLExceptionFilter filter) throws PersistenceException
	{
		try
		{
			return executeStatement(statement);
		}
		catch (SQLException e)
		{
			if ((filter == null) || (!filter.ignoreException(e)))
				throw new PersistenceException(e);
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.db", "SimpleDerbyManager", "execute", 136, 0, "exception filtered executing " + statement.getClass().getName() + ": " + e);
			// -1 marks an exception that the filter chose to ignore; the caller gets no row count
			// in that case.
			return -1;
		}
	}
}
