/*
 * Inserts one row into the bind table, linking an account id, a device id and a server id with a
 * lock timestamp and a server version. Each static execute method wraps the values in an instance
 * with final fields and runs it through the inherited executeStatement with both flags false, with
 * or without an ISQLExceptionFilter. The getSqlString and setParameters overrides supply the SQL
 * and the bound values. The executeEnterpriseMigration variants swap in an
 * EnterpriseMigrationStatementExecutor as the thread default for the single call and reset it in a
 * finally block.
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

public final class InsertBinding extends AbstractUpdateStatement {
	/**
	 * Five placeholders in column order, with LOCKED at ?4 and SERVER_VERSION at ?5.
	 */
	static private final String s_SQL =
		"INSERT INTO bind (ACCOUNT_ID,DEVICE_ID,SERVER_ID,LOCKED,SERVER_VERSION)VALUES(?,?,?,?,?)";

	static private final String tableName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(bind)(ACCOUNT_ID,DEVICE_ID,SERVER_ID,LOCKED,SERVER_VERSION)VALUES(?,?,?,?,?)");

	private final long m_accountId;
	private final long m_deviceId;
	private final long m_serverId;
	private final Timestamp m_locked;
	private final long m_version;

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute(long accountId, long deviceId, long serverId, Timestamp locked, long version) throws PersistenceException {
		final InsertBinding q =
			new InsertBinding(accountId, deviceId, serverId, locked, version);

		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(long accountId, long deviceId, long serverId, Timestamp locked, long version) throws PersistenceException {
		// The new executor lasts only for this call, because the finally below resets the thread
		// default whether the insert succeeds or throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final InsertBinding q =
				new InsertBinding(accountId, deviceId, serverId, locked, version);
		final int ret;
		try {
			ret = q.executeStatement(false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(long accountId, long deviceId, long serverId, Timestamp locked, long version, ISQLExceptionFilter filter) throws PersistenceException {
		final InsertBinding q =
			new InsertBinding(accountId, deviceId, serverId, locked, version);

		// Passes the caller's filter through, with the same false, false flags as the unfiltered
		// overload.
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long accountId, long deviceId, long serverId, Timestamp locked, long version, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final InsertBinding q =
				new InsertBinding(accountId, deviceId, serverId, locked, version);
		final int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public InsertBinding(long accountId, long deviceId, long serverId, Timestamp locked, long version) {
		this.m_accountId = accountId;
		this.m_deviceId = deviceId;
		this.m_serverId = serverId;
		this.m_locked = locked;
		this.m_version = version;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_accountId);
		statement.setLong(2, m_deviceId);
		statement.setLong(3, m_serverId);
		// The lock Timestamp fills ?4, between the three ids and the version, matching the column
		// order in s_SQL.
		statement.setTimestamp(4, m_locked);
		statement.setLong(5, m_version);
	}
}
