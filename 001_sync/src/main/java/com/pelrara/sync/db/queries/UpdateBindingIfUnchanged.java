/*
 * Updates a bind row's server id, version, lock timestamp and lock type only if the row still
 * holds the expected previous server id, lock type and server version, which makes it a
 * compare-and-set. The static helpers build a single-use instance carrying both the new and the
 * old values, and run it through the inherited executeStatement. That method takes the SQL from
 * getSqlString and has setParameters bind nine values. The migration variants swap in a migration
 * executor as the thread default for the call and restore it in a finally block.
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

public final class UpdateBindingIfUnchanged extends AbstractUpdateStatement {

	/**
	 * The WHERE clause adds the old SERVER_ID, LOCK_TYPE and SERVER_VERSION to the key columns. If
	 * another writer has changed any of the three since they were read, no row matches and nothing
	 * is written.
	 */
	private final static String s_SQL = "UPDATE bind" + " SET SERVER_ID=?,SERVER_VERSION=?,LOCKED=?,LOCK_TYPE=?" + " WHERE"
					+ " ACCOUNT_ID=? AND DEVICE_ID=? AND SERVER_ID=? AND LOCK_TYPE=? AND SERVER_VERSION=?"; // $NON-NLS-1$

	/**
	 * Computed once at class initialisation from a placeholder template of the same statement.
	 */
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(bind)" + "set SERVER_ID=?,SERVER_VERSION=?," + "LOCKED=?,LOCK_TYPE=?"
					+ " where ACCOUNT_ID=? and DEVICE_ID=? AND SERVER_ID=? AND LOCK_TYPE=? AND SERVER_VERSION=?"); // $NON-NLS-1$

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * The first six arguments are the new values and the key, as in UpdateBinding. The last three
	 * are the values the caller expects to find in the row.
	 */
	public static int execute(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType, long oldServerVersion) throws PersistenceException {
		final UpdateBindingIfUnchanged q = new UpdateBindingIfUnchanged(serverId, version, locked, lockType, accountId, deviceId, oldServerId, oldLockType, oldServerVersion);
		return q.executeStatement(false, false);
	}

	/**
	 * couple of methods for enterprise migration; they run with a different StatementExecutor
	 */
	public static int executeEnterpriseMigration(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType, long oldServerVersion) throws PersistenceException {
		// setup the StatementExecutor
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// Because the executor is swapped before the statement runs and reset in finally, an
		// exception from executeStatement still restores the thread's normal executor.
		final UpdateBindingIfUnchanged q = new UpdateBindingIfUnchanged(serverId, version, locked, lockType, accountId, deviceId, oldServerId, oldLockType, oldServerVersion);
		try {
			return q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Same as the nine-argument execute, with the filter passed through to executeStatement.
	 */
	public static int execute(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType, long oldServerVersion, ISQLExceptionFilter filter) throws PersistenceException {
		final UpdateBindingIfUnchanged q = new UpdateBindingIfUnchanged(serverId, version, locked, lockType, accountId, deviceId, oldServerId, oldLockType, oldServerVersion);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType, long oldServerVersion,
					ISQLExceptionFilter filter) throws PersistenceException {
		// setup the StatementExecutor
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final UpdateBindingIfUnchanged q = new UpdateBindingIfUnchanged(serverId, version, locked, lockType, accountId, deviceId, oldServerId, oldLockType, oldServerVersion);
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
	private final long m_oldServerId;
	/**
	 * Held as a long, unlike the int m_lockType, and bound with setLong against the LOCK_TYPE
	 * column.
	 */
	private final long m_oldLockType;
	private final long m_oldServerVersion;

	/**
	 * The new and old values come through separate parameters. For example, passing serverId 7
	 * with oldServerId 5 moves the row from server 5 to 7 only if it still shows 5.
	 */
	public UpdateBindingIfUnchanged(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType, long oldServerVersion) {
		m_serverId = serverId;
		m_version = version;
		m_locked = locked;
		m_lockType = lockType;
		m_accountId = accountId;
		m_deviceId = deviceId;
		m_oldServerId = oldServerId;
		m_oldLockType = oldLockType;
		m_oldServerVersion = oldServerVersion;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Indexes 1 to 4 are the new SET values and 5 and 6 the key. Indexes 7 to 9 are the old
		// SERVER_ID, LOCK_TYPE and SERVER_VERSION, in the order they appear in the WHERE clause.
		statement.setLong(1, m_serverId);
		statement.setLong(2, m_version);
		statement.setTimestamp(3, m_locked);
		statement.setInt(4, m_lockType);
		statement.setLong(5, m_accountId);
		statement.setLong(6, m_deviceId);
		statement.setLong(7, m_oldServerId);
		statement.setLong(8, m_oldLockType);
		statement.setLong(9, m_oldServerVersion);
	}

}
