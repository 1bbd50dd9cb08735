/*
 * Changes only the lock type of the bind row identified by account id and device id, leaving the
 * server id, version and lock timestamp as they are. The static helpers wrap the three values in a
 * single-use instance and run it through the inherited executeStatement, which takes the SQL from
 * getSqlString and has setParameters bind the values. The migration variants install a migration
 * executor as the thread default around the call and restore it in finally.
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

public final class UpdateBindingLockType extends AbstractUpdateStatement {

	/**
	 * A single text serves all databases. There is no guard on the current lock type, so the new
	 * value is written whatever the row held before.
	 */
	private final static String s_SQL = "UPDATE bind" + " SET LOCK_TYPE=?" + " WHERE" + " ACCOUNT_ID=? AND DEVICE_ID=?"; // $NON-NLS-1$

	/**
	 * Computed once at class initialisation from a placeholder template of the same update.
	 */
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(bind)" + "set LOCK_TYPE=?" + " where ACCOUNT_ID=? and DEVICE_ID=?"); // $NON-NLS-1$

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * Returns the result of executeStatement as is.
	 */
	public static int execute(int lockType, long accountId, long deviceId) throws PersistenceException {
		final UpdateBindingLockType q = new UpdateBindingLockType(lockType, accountId, deviceId);
		return q.executeStatement(false, false);
	}

	/**
	 * couple of methods for enterprise migration; they run with a different StatementExecutor
	 */
	public static int executeEnterpriseMigration(int lockType, long accountId, long deviceId) throws PersistenceException {
		// setup the StatementExecutor
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// Swapping the executor first and resetting it in finally keeps the migration executor
		// confined to this one call, even if executeStatement throws.
		final UpdateBindingLockType q = new UpdateBindingLockType(lockType, accountId, deviceId);
		try {
			return q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Filtered form; the filter is passed through to executeStatement.
	 */
	public static int execute(int lockType, long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
		final UpdateBindingLockType q = new UpdateBindingLockType(lockType, accountId, deviceId);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(int lockType, long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
		// setup the StatementExecutor
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final UpdateBindingLockType q = new UpdateBindingLockType(lockType, accountId, deviceId);
		try {
			return q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	private final int m_lockType;
	private final long m_accountId;
	private final long m_deviceId;

	public UpdateBindingLockType(int lockType, long accountId, long deviceId) {
		m_lockType = lockType;
		m_accountId = accountId;
		m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Index 1 is the new LOCK_TYPE, and 2 and 3 are ACCOUNT_ID and DEVICE_ID, in the order of
		// the placeholders.
		statement.setInt(1, m_lockType);
		statement.setLong(2, m_accountId);
		statement.setLong(3, m_deviceId);
	}

}
