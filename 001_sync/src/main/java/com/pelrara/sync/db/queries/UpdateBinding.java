/*
 * Unconditionally overwrites a bind row's server id, server version, lock timestamp and lock type,
 * for the row identified by account id and device id. The static helpers wrap the six values in a
 * single-use instance and hand it to the inherited executeStatement, which reads the fixed SQL
 * from getSqlString and has setParameters bind the values. The migration variants temporarily
 * install a migration statement executor as the thread default and restore it afterwards. A
 * filtered overload of each forwards an ISQLExceptionFilter to executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class UpdateBinding extends AbstractUpdateStatement {

	/**
	 * One text serves every database, because the statement uses no dialect-specific function. The
	 * WHERE clause holds only the key columns, so the update is applied whatever values the row
	 * currently has.
	 */
	private final static String s_SQL = "UPDATE bind" + " SET SERVER_ID=?,SERVER_VERSION=?,LOCKED=?,LOCK_TYPE=?" + " WHERE"
					+ " ACCOUNT_ID=? AND DEVICE_ID=?"; // $NON-NLS-1$

	/**
	 * Evaluated once at class initialisation from a placeholder template naming the bind table.
	 */
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(bind)" + "set SERVER_ID=?,SERVER_VERSION=?," + "LOCKED=?,LOCK_TYPE=?"
					+ " where ACCOUNT_ID=? and DEVICE_ID=?"); // $NON-NLS-1$

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * Returns the int from executeStatement unchanged.
	 */
	public static int execute(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId) throws PersistenceException {
		final UpdateBinding q = new UpdateBinding(serverId, version, locked, lockType, accountId, deviceId);
		return q.executeStatement(false, false);
	}

	/**
	 * couple of methods for enterprise migration; they run with a different StatementExecutor
	 */
	public static int executeEnterpriseMigration(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId) throws PersistenceException {
		// setup the StatementExecutor
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// The constructor only copies fields, so building the query outside the try cannot leave
		// the migration executor installed. The finally block resets the thread default on both
		// success and failure.
		final UpdateBinding q = new UpdateBinding(serverId, version, locked, lockType, accountId, deviceId);
		try {
			return q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Filtered form of execute; only the executeStatement overload differs.
	 */
	public static int execute(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
		final UpdateBinding q = new UpdateBinding(serverId, version, locked, lockType, accountId, deviceId);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
		// setup the StatementExecutor
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final UpdateBinding q = new UpdateBinding(serverId, version, locked, lockType, accountId, deviceId);
		try {
			return q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	private final long m_serverId;
	private final long m_version;
	private final Timestamp m_locked;
	private final int m_lockType;
	private final long m_accountId;
	private final long m_deviceId;

	/**
	 * Arguments are stored in the order the SET and WHERE placeholders expect them.
	 */
	public UpdateBinding(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId) {
		m_serverId = serverId;
		m_version = version;
		m_locked = locked;
		m_lockType = lockType;
		m_accountId = accountId;
		m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Six bindings in placeholder order. Indexes 1 to 4 fill SET SERVER_ID, SERVER_VERSION,
		// LOCKED and LOCK_TYPE; 5 and 6 fill ACCOUNT_ID and DEVICE_ID. Swapping any two would
		// silently write values into the wrong columns.
		statement.setLong(1, m_serverId);
		statement.setLong(2, m_version);
		statement.setTimestamp(3, m_locked);
		statement.setInt(4, m_lockType);
		statement.setLong(5, m_accountId);
		statement.setLong(6, m_deviceId);
	}

}
