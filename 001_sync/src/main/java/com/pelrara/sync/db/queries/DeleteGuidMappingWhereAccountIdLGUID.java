/*
 * Deletes guidmap rows whose TS_ACCOUNT_ID and CAF_GUID equal the given account id and lguid. Each
 * static entry point constructs an instance and hands it to the inherited executeStatement, which
 * draws the SQL from getSqlString and the bound values from setParameters. All four entry points
 * pass false, true as the trailing flags. The executeEnterpriseMigration pair runs under a
 * temporary EnterpriseMigrationStatementExecutor set as the thread default.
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

public final class DeleteGuidMappingWhereAccountIdLGUID extends AbstractUpdateStatement {

	private final static String s_SQL = 
	   "DELETE FROM guidmap "
	 + "WHERE TS_ACCOUNT_ID=? AND CAF_GUID=?"; 


	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"DELETE FROM @tab(guidmap)where TS_ACCOUNT_ID=? and CAF_GUID=?");

	public String getSqlString() {
		return s_SQL;
	}

	public static int execute(long accountId, long lguid) throws PersistenceException {
		DeleteGuidMappingWhereAccountIdLGUID q = new DeleteGuidMappingWhereAccountIdLGUID(accountId, lguid);
		// Every entry point in this class passes false, true. A new overload should keep the same
		// pair so that all paths run the delete identically.
		return q.executeStatement(false, true);
	}

    public static int executeEnterpriseMigration(long accountId, long lguid) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteGuidMappingWhereAccountIdLGUID q = new DeleteGuidMappingWhereAccountIdLGUID(accountId, lguid);
		int ret;
		try {
			ret = q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
    }

	public static int execute(long accountId, long lguid, ISQLExceptionFilter filter) throws PersistenceException {
		DeleteGuidMappingWhereAccountIdLGUID q = new DeleteGuidMappingWhereAccountIdLGUID(accountId, lguid);
		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(long accountId, long lguid, ISQLExceptionFilter filter)
			throws PersistenceException {
		// The migration executer is scoped to this one call: the finally block resets the thread
		// default whether executeStatement returns or throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteGuidMappingWhereAccountIdLGUID q = new DeleteGuidMappingWhereAccountIdLGUID(accountId, lguid);
		int ret;
		try {
			ret = q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final long m_accountId;
	private final long m_lguid;

	public DeleteGuidMappingWhereAccountIdLGUID(long accountId, long lguid) {
		m_accountId = accountId;
		m_lguid = lguid;
	}

	/**
	 * lguid is bound with setLong into CAF_GUID after the account id. For example, arguments (5,
	 * 900) give index 1 = 5 and index 2 = 900.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		int parameterIndex = 1;
		statement.setLong(parameterIndex++, m_accountId);
		statement.setLong(parameterIndex++, m_lguid);
	}
}
