/*
 * Inserts one row into the bind table like the plain binding insert, but also writes LOCK_TYPE as
 * an int between LOCKED and SERVER_VERSION. Each static execute method builds an instance with
 * final fields and runs it through the inherited executeStatement with both flags false, with or
 * without an ISQLExceptionFilter. The executeEnterpriseMigration overloads route that single call
 * through a fresh EnterpriseMigrationStatementExecutor set as the thread default, then reset the
 * default in a finally block.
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

public final class InsertBindingLockType extends AbstractUpdateStatement {
	/**
	 * Six placeholders: the three ids take ?1 to ?3, LOCKED is ?4, LOCK_TYPE is ?5 and
	 * SERVER_VERSION is ?6.
	 */
	static private final String s_SQL =
		"INSERT INTO bind (ACCOUNT_ID,DEVICE_ID,SERVER_ID,LOCKED,LOCK_TYPE,SERVER_VERSION)VALUES(?,?,?,?,?,?)";

	static private final String tableName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(bind)(ACCOUNT_ID,DEVICE_ID,SERVER_ID,LOCKED,LOCK_TYPE,SERVER_VERSION)VALUES(?,?,?,?,?,?)");

	private final long m_accountId;
	private final long m_deviceId;
	private final long m_serverId;
	private final Timestamp m_locked;
	private final int m_lockType;
	private final long m_version;

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute(long accountId, long deviceId, long serverId, Timestamp locked, int lockType, long version) throws PersistenceException {
		final InsertBindingLockType q =
			new InsertBindingLockType(accountId, deviceId, serverId, locked, lockType, version);

		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(long accountId, long deviceId, long serverId, Timestamp locked, int lockType, long version) throws PersistenceException {
		// The executor is installed before construction and reset in the finally, so the migration
		// executor does not stay on the thread after this call, even when executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final InsertBindingLockType q =
				new InsertBindingLockType(accountId, deviceId, serverId, locked, lockType, version);
		final int ret;
		try {
			ret = q.executeStatement(false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(long accountId, long deviceId, long serverId, Timestamp locked, int lockType, long version, ISQLExceptionFilter filter) throws PersistenceException {
		final InsertBindingLockType q =
			new InsertBindingLockType(accountId, deviceId, serverId, locked, lockType, version);

		return q.executeStatement(filter, false, false);
	}

	/**
	 * This is the filtered migration path. It is the same as the overload above except that it
	 * passes the filter into executeStatement.
	 */
	public static int executeEnterpriseMigration(long accountId, long deviceId, long serverId, Timestamp locked, int lockType, long version, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final InsertBindingLockType q =
				new InsertBindingLockType(accountId, deviceId, serverId, locked, lockType, version);
		final int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public InsertBindingLockType(long accountId, long deviceId, long serverId, Timestamp locked, int lockType, long version) {
		this.m_accountId = accountId;
		this.m_deviceId = deviceId;
		this.m_serverId = serverId;
		this.m_locked = locked;
		this.m_lockType = lockType;
		this.m_version = version;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_accountId);
		statement.setLong(2, m_deviceId);
		statement.setLong(3, m_serverId);
		statement.setTimestamp(4, m_locked);
		// lockType is bound with setInt at ?5, which moves the version to ?6. Using the
		// five-column indexes from the plain binding insert here would put both values in the
		// wrong columns.
		statement.setInt(5, m_lockType);
		statement.setLong(6, m_version);
	}
}
