/*
 * Updates a bind row's server id, version, lock timestamp and lock type only if the row still has
 * the expected server id and lock type, whatever its current version. The static helpers build a
 * single-use instance holding the new values, the key and the two expected values, then call the
 * inherited executeStatement. That method gets the SQL from getSqlString and the eight bindings
 * from setParameters. The migration variants install a migration executor as the thread default
 * for the call and reset it in finally.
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

public final class UpdateBindingIfUnchangedIgnoreVersion extends AbstractUpdateStatement {

	/**
	 * Identical to the fully guarded statement except that SERVER_VERSION is missing from the
	 * WHERE clause. A concurrent version bump therefore does not block this update, and the
	 * version written here replaces it.
	 */
	private final static String s_SQL = "UPDATE bind" + " SET SERVER_ID=?,SERVER_VERSION=?,LOCKED=?,LOCK_TYPE=?" + " WHERE"
					+ " ACCOUNT_ID=? AND DEVICE_ID=? AND SERVER_ID=? AND LOCK_TYPE=?"; // $NON-NLS-1$

	/**
	 * Evaluated once at class initialisation from a placeholder template of the same update.
	 */
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(bind)" + "set SERVER_ID=?,SERVER_VERSION=?," + "LOCKED=?,LOCK_TYPE=?"
					+ " where ACCOUNT_ID=? and DEVICE_ID=? AND SERVER_ID=? AND LOCK_TYPE=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * Takes no old version argument. The two old values guard only the server id and lock type.
	 */
	public static int execute(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType) throws PersistenceException {
		final UpdateBindingIfUnchangedIgnoreVersion q = new UpdateBindingIfUnchangedIgnoreVersion(serverId, version, locked, lockType, accountId, deviceId, oldServerId, oldLockType);
		return q.executeStatement(false, false);
	}

	/**
	 * couple of methods for enterprise migration; they run with a different StatementExecutor
	 */
	public static int executeEnterpriseMigration(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType) throws PersistenceException {
		// setup the StatementExecutor
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// The thread default executor is swapped before execution and restored in finally, so a
		// failure cannot leave later statements on this thread running through the migration
		// executor.
		final UpdateBindingIfUnchangedIgnoreVersion q = new UpdateBindingIfUnchangedIgnoreVersion(serverId, version, locked, lockType, accountId, deviceId, oldServerId, oldLockType);
		try {
			return q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Filtered form; the filter is only forwarded to executeStatement.
	 */
	public static int execute(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType, ISQLExceptionFilter filter) throws PersistenceException {
		final UpdateBindingIfUnchangedIgnoreVersion q = new UpdateBindingIfUnchangedIgnoreVersion(serverId, version, locked, lockType, accountId, deviceId, oldServerId, oldLockType);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType, ISQLExceptionFilter filter)
					throws PersistenceException {
		// setup the StatementExecutor
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final UpdateBindingIfUnchangedIgnoreVersion q = new UpdateBindingIfUnchangedIgnoreVersion(serverId, version, locked, lockType, accountId, deviceId, oldServerId, oldLockType);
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
	private final long m_oldLockType;

	/**
	 * The two trailing arguments are the expected current server id and lock type, not new values.
	 */
	public UpdateBindingIfUnchangedIgnoreVersion(long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType) {
		m_serverId = serverId;
		m_version = version;
		m_locked = locked;
		m_lockType = lockType;
		m_accountId = accountId;
		m_deviceId = deviceId;
		m_oldServerId = oldServerId;
		m_oldLockType = oldLockType;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Binds eight values. Indexes 1 to 4 fill SET, 5 and 6 the key, and 7 and 8 the expected
		// SERVER_ID and LOCK_TYPE.
		statement.setLong(1, m_serverId);
		statement.setLong(2, m_version);
		statement.setTimestamp(3, m_locked);
		statement.setInt(4, m_lockType);
		statement.setLong(5, m_accountId);
		statement.setLong(6, m_deviceId);
		statement.setLong(7, m_oldServerId);
		statement.setLong(8, m_oldLockType);
	}

}
