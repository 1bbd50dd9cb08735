package com.pelrara.sync.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This interface defines methods useful for object the access database
 * connections for various needs
 */
public interface IConnectionFactory
{
	/** This method gets a connection to the current server database */
	public Connection  getConnection(boolean autocommit)
			throws SQLException;

	/** This method gets the transaction listener for a connection */
	public ITransactionListener getTransactionListener(Connection conn);

	/** This method gets a transaction on the current server database */
	public Transaction getTransaction(Connection conn, boolean autocommit)
			throws SQLException;

	/** This method shuts down the connection pool **/
	public void shutdown();

	/** This method release a pooled connection */
	public void freeConnection(Connection con);

	/** This method can close all cached connections */
	public void closeAllCachedConnections();
}
