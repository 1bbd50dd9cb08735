package com.pelrara.sync.db;

import com.pelrara.sync.logging.XLog;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A transaction that doesn't close its connection
 */
public class NonClosingTransaction extends Transaction {
	/**
	 * Creates a non closing transaction
	 * @param connection the JDBC connection to use
	 * @param autoCommit auto commit setting passed to the transaction
	 * @throws SQLException if we fail to enable or disable auto commit
	 */
	public NonClosingTransaction(Connection connection, boolean autoCommit) throws SQLException {
		// The auto-commit setting is applied by the parent constructor, which can throw.
		super(connection, autoCommit);
	}
	
	/**
	 * Clear warnings but don't close the connection
	 * @param quietly if true, a failure to clear warnings is only logged
	 * @throws SQLException if we fail to clear warnings and are told we must notice
	 */
	@Override
	protected void closeConnection(boolean quietly) throws SQLException {
		try {
			// The connection is handed back with its warnings cleared, so the next user of the
			// shared connection does not see this transaction's warnings.
			connection.clearWarnings();
		} catch (SQLException sqle) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db","NonClosingTransaction","closeConnection",45,0,"exception caught attempting to clear warnings",sqle);
			}
			if (!quietly) {
				throw sqle;
			} 
		}
		// Only this transaction's reference is dropped, and the connection stays open for its
		// owner.
		connection = null;
	}
}
