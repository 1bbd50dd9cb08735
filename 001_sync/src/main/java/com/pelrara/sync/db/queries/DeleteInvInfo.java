/*
 * Deletes inv_map rows matching an account id and a device id string. The static methods wrap both
 * values in an instance whose setParameters fills the two placeholders of s_SQL, then return the
 * int produced by the inherited executeStatement. The filter overloads forward an
 * ISQLExceptionFilter, and the migration overloads temporarily switch the thread's default
 * statement executer.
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

public final class DeleteInvInfo extends AbstractUpdateStatement {

	private final static String s_SQL = 
	   "DELETE FROM inv_map "
	 + "WHERE TS_ACCOUNT_ID=? AND DEVUID=?"; 


	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"delete from @tab(inv_map)where ts_account_id=? and DEVUID=?");

	public String getSqlString() {
		return s_SQL;
	}

	public static int execute(long accountId, String devuid) throws PersistenceException {
		DeleteInvInfo q = new DeleteInvInfo(accountId, devuid);
		return q.executeStatement(false, false);
	}

    public static int executeEnterpriseMigration(long accountId, String devuid) throws PersistenceException {
		// The new migration executer is installed before the statement is built and is removed in
		// the finally block, so the thread default never outlives this call.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteInvInfo q = new DeleteInvInfo(accountId, devuid);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
    }

	/**
	 * Same delete and same false, false flags as the two-argument execute, with the filter handed
	 * to executeStatement.
	 */
	public static int execute(long accountId, String devuid, ISQLExceptionFilter filter) throws PersistenceException {
		DeleteInvInfo q = new DeleteInvInfo(accountId, devuid);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long accountId, String devuid, ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteInvInfo q = new DeleteInvInfo(accountId, devuid);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final long m_accountId;
	private final String m_devuid;

	public DeleteInvInfo(long accountId, String devuid) {
		m_accountId = accountId;
		m_devuid = devuid;
	}

	/**
	 * The account id is bound with setLong and the device id with setString, in the placeholder
	 * order of s_SQL. If devuid is null and the driver binds it as SQL NULL, DEVUID=? matches no
	 * rows, because NULL never compares equal.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		int parameterIndex = 1;
		statement.setLong(parameterIndex++, m_accountId);
		statement.setString(parameterIndex++, m_devuid);
	}
}
