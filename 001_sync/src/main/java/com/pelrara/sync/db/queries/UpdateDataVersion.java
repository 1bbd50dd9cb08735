/*
 * Writes a DATAVERSION string into schemaversion; with no WHERE clause, every row in that table is
 * set to the same value. Static entry points build an immutable query and run it through the
 * inherited executeStatement, either directly, with an ISQLExceptionFilter, or under an
 * EnterpriseMigrationStatementExecutor set as the thread default for one call.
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

public final class UpdateDataVersion extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {
		return s_SQL;
	}
	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(schemaversion)set dataversion=?");
	static final private String s_SQL = "UPDATE schemaversion SET DATAVERSION=?";

	/**
	 * Both flags passed to executeStatement are false here, as in the other overloads of this
	 * class; the return value is whatever executeStatement reports.
	 */
	public static int execute(String dataVersion) throws PersistenceException {
		UpdateDataVersion q = new UpdateDataVersion(dataVersion);
		return q.executeStatement(false, false);
	}
	public static int executeEnterpriseMigration(String dataVersion) throws PersistenceException {
		// The migration executer is set before the update and reset in finally, so it is never
		// left on the thread after this method returns or throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateDataVersion q = new UpdateDataVersion(dataVersion);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	/**
	 * Behaves like the plain overload but forwards the filter to executeStatement.
	 */
	public static int execute(String dataVersion,ISQLExceptionFilter filter) throws PersistenceException {
		UpdateDataVersion q = new UpdateDataVersion(dataVersion);
		return q.executeStatement(filter, false, false);
	}
	public static int executeEnterpriseMigration(String dataVersion,ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateDataVersion q = new UpdateDataVersion(dataVersion);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final String m_dataVersion;

	public UpdateDataVersion(String dataVersion) {
		m_dataVersion = dataVersion;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// The only placeholder is the new DATAVERSION text, bound as a string exactly as passed
		// in.
		statement.setString(1,m_dataVersion);
	}
}
