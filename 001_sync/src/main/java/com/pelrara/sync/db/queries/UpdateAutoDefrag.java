/*
 * Writes one AUTODEFRAG value into the dbmaintenance table through the AbstractUpdateStatement
 * base class. The static methods wrap the value in an instance and run it through
 * executeStatement, with optional ISQLExceptionFilter handling. The EnterpriseMigration variants
 * set an EnterpriseMigrationStatementExecutor as the thread default for that call and reset it in
 * finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

public final class UpdateAutoDefrag extends AbstractUpdateStatement {

	/**
	 * The statement has no WHERE clause, so every row of dbmaintenance gets the same value.
	 */
	private static final String s_SQL = "UPDATE dbmaintenance SET AUTODEFRAG=?";
	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("UPDATE @tab(DBMAINTENANCE)SET AUTODEFRAG=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute(String AutoDefrag) throws PersistenceException {
		UpdateAutoDefrag q = new UpdateAutoDefrag(AutoDefrag);
		return q.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration(String AutoDefrag) throws PersistenceException {
		// The thread-wide executor is in place only between this call and the reset in finally, so
		// later statements on the thread are unaffected even if this one fails.
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateAutoDefrag q = new UpdateAutoDefrag(AutoDefrag);
		int ret;
		try {
			ret = q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(String AutoDefrag, ISQLExceptionFilter filter) throws PersistenceException {
		UpdateAutoDefrag q = new UpdateAutoDefrag(AutoDefrag);
		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(String AutoDefrag, ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateAutoDefrag q = new UpdateAutoDefrag(AutoDefrag);
		int ret;
		try {
			ret = q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final String m_AutoDefrag;

	public UpdateAutoDefrag(String AutoDefrag)

	{
		m_AutoDefrag = AutoDefrag;

	}

	@Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
		// The single placeholder receives the string as given.
		statement.setString(1, m_AutoDefrag);

	}

}
