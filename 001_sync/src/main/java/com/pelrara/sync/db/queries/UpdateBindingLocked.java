/*
 * Writes a new LOCKED timestamp into the bind row(s) that match one account and one device. Each
 * static entry point builds an immutable query object and runs it through the inherited
 * executeStatement, which calls setParameters to fill the placeholders. The migration variants
 * install an EnterpriseMigrationStatementExecutor as this thread's default for that single call.
 * The filter variants pass an ISQLExceptionFilter through to executeStatement with the same two
 * flags.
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

public final class UpdateBindingLocked extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {
		return s_SQL;
	}
	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(bind)set LOCKED=? where ACCOUNT_ID=? and DEVICE_ID=?");
	static final private String s_SQL = "UPDATE bind SET LOCKED=? WHERE ACCOUNT_ID=? AND DEVICE_ID=?";

	/**
	 * Returns whatever executeStatement reports for the update; both boolean flags are false in
	 * all four entry points, so they differ only in executer and filter.
	 */
	public static int execute(Timestamp locked,long accountId,long deviceId) throws PersistenceException {
		UpdateBindingLocked q = new UpdateBindingLocked(locked,accountId,deviceId);
		return q.executeStatement(false, false);
	}
	public static int executeEnterpriseMigration(Timestamp locked,long accountId,long deviceId) throws PersistenceException {
		// The executer is installed before the query runs so executeStatement uses it; the finally
		// block resets it even when executeStatement throws, so later statements on this thread go
		// back to the default executer.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateBindingLocked q = new UpdateBindingLocked(locked,accountId,deviceId);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	public static int execute(Timestamp locked,long accountId,long deviceId,ISQLExceptionFilter filter) throws PersistenceException {
		UpdateBindingLocked q = new UpdateBindingLocked(locked,accountId,deviceId);
		return q.executeStatement(filter, false, false);
	}
	public static int executeEnterpriseMigration(Timestamp locked,long accountId,long deviceId,ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateBindingLocked q = new UpdateBindingLocked(locked,accountId,deviceId);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * The Timestamp reference is kept as passed, so the bound value is whatever that object holds
	 * when setParameters runs.
	 */
	private final Timestamp m_locked;
	private final long m_accountId;
	private final long m_deviceId;

	public UpdateBindingLocked(Timestamp locked,long accountId,long deviceId) {
		m_locked = locked;
		m_accountId = accountId;
		m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Indexes follow the placeholders in s_SQL: 1 is the new LOCKED value, and 2 and 3 are the
		// ACCOUNT_ID and DEVICE_ID keys; reordering either side alone would write a key into
		// LOCKED.
		statement.setTimestamp(1,m_locked);
		statement.setLong(2,m_accountId);
		statement.setLong(3,m_deviceId);
	}
}
