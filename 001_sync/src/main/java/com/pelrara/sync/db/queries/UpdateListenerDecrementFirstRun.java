/*
 * Decrements the FIRST_RUNS counter on the push rows for one account and device pair. Each static
 * execute overload builds an instance and calls the inherited executeStatement, which takes its
 * SQL from getSqlString and binds the two ids through setParameters. The
 * executeEnterpriseMigration overloads first install an EnterpriseMigrationStatementExecutor as
 * StatementExecuter's default and call the reset in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateListenerDecrementFirstRun extends AbstractUpdateStatement {

	/**
	 * The database computes the new value from the stored one, so a row holding 3 ends at 2 with
	 * no prior read. The statement sets no lower bound, so a row holding 0 becomes -1.
	 */
	private static final String s_SQL = "UPDATE push SET FIRST_RUNS=FIRST_RUNS-1 WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)"+"SET FIRST_RUNS=FIRST_RUNS-1 where TS_ACCOUNT_ID=? and TS_DEVICE_ID=?");

	public String getSqlString() {
		return s_SQL;
	}
	
	
	public static int execute(long tsAccountId, long tsDeviceId) throws PersistenceException {
		UpdateListenerDecrementFirstRun q = new UpdateListenerDecrementFirstRun(tsAccountId, tsDeviceId);
		return q.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration(long tsAccountId, long tsDeviceId) throws PersistenceException {
		// The executor is installed before the try block, so the reset in finally runs whether
		// executeStatement returns or throws.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor()); 
		UpdateListenerDecrementFirstRun q = new UpdateListenerDecrementFirstRun(tsAccountId, tsDeviceId);
		try {
			return q.executeStatement(false, true);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * Same as the two-argument execute, except that filter is passed to executeStatement ahead of
	 * the same two flags.
	 */
	public static int execute(long tsAccountId, long tsDeviceId, ISQLExceptionFilter filter) throws PersistenceException {
		UpdateListenerDecrementFirstRun q = new UpdateListenerDecrementFirstRun(tsAccountId, tsDeviceId);
		return q.executeStatement(filter, false, true);
	}
	
	public static int executeEnterpriseMigration(long tsAccountId, long tsDeviceId, ISQLExceptionFilter filter) throws PersistenceException {
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor()); 
		UpdateListenerDecrementFirstRun q = new UpdateListenerDecrementFirstRun(tsAccountId, tsDeviceId);
		try {
			return q.executeStatement(filter, false, true);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	private final long m_tsAccountId;
	private final long m_tsDeviceId;

	public UpdateListenerDecrementFirstRun(long tsAccountId, long tsDeviceId) {
		m_tsAccountId = tsAccountId;
		m_tsDeviceId = tsDeviceId;
	}

	/**
	 * Indexes 1 and 2 follow the placeholder order in s_SQL: the account id first, then the device
	 * id.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_tsAccountId);
		statement.setLong(2, m_tsDeviceId);
	}

}
