/*
 * Sets SERVER_VERSION on the bind row(s) for one account and device. Static entry points create an
 * immutable query and run it through the inherited executeStatement, which binds values via
 * setParameters in placeholder order. The migration variants swap in an
 * EnterpriseMigrationStatementExecutor as this thread's default for one call and restore it
 * afterwards. The filter variants forward an ISQLExceptionFilter to executeStatement.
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

public final class UpdateBindingVersion extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {
		return s_SQL;
	}
	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(bind)set SERVER_VERSION=? where ACCOUNT_ID=? and DEVICE_ID=?");
	static final private String s_SQL = "UPDATE bind SET SERVER_VERSION=? WHERE ACCOUNT_ID=? AND DEVICE_ID=?";

	/**
	 * All three arguments are primitives, so no null can reach the statement; the version value is
	 * written as given, with no check that it is larger than the stored one.
	 */
	public static int execute(long version,long accountId,long deviceId) throws PersistenceException {
		UpdateBindingVersion q = new UpdateBindingVersion(version,accountId,deviceId);
		return q.executeStatement(false, false);
	}
	public static int executeEnterpriseMigration(long version,long accountId,long deviceId) throws PersistenceException {
		// The set-then-reset pair must bracket executeStatement; the reset sits in finally so an
		// exception from the update cannot leave the migration executer attached to this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateBindingVersion q = new UpdateBindingVersion(version,accountId,deviceId);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	public static int execute(long version,long accountId,long deviceId,ISQLExceptionFilter filter) throws PersistenceException {
		UpdateBindingVersion q = new UpdateBindingVersion(version,accountId,deviceId);
		return q.executeStatement(filter, false, false);
	}
	public static int executeEnterpriseMigration(long version,long accountId,long deviceId,ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateBindingVersion q = new UpdateBindingVersion(version,accountId,deviceId);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final long m_version;
	private final long m_accountId;
	private final long m_deviceId;

	public UpdateBindingVersion(long version,long accountId,long deviceId) {
		m_version = version;
		m_accountId = accountId;
		m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Parameter 1 is the new SERVER_VERSION and parameters 2 and 3 are the ACCOUNT_ID and
		// DEVICE_ID keys, matching the order of the question marks in s_SQL.
		statement.setLong(1,m_version);
		statement.setLong(2,m_accountId);
		statement.setLong(3,m_deviceId);
	}
}
