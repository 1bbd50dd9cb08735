/*
 * Lowers SERVER_VERSION to a given ceiling on every bind row whose version is above it, with no
 * account or device restriction. A single value fills both placeholders, so rows at or below the
 * ceiling are left alone. Static entry points build the query and run it through executeStatement,
 * with optional migration-executer and exception-filter variants.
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

public final class UpdateBindingVersionForCodeRollback extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {
		return s_SQL;
	}
	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(bind)set SERVER_VERSION=? where SERVER_VERSION>?");
	static final private String s_SQL = "UPDATE bind SET SERVER_VERSION=? WHERE SERVER_VERSION>?";

	/**
	 * With version 5, rows holding 7 and 9 become 5, while rows holding 5 or 3 are not matched.
	 * The result is whatever executeStatement reports for that update.
	 */
	public static int execute(long version) throws PersistenceException {
		UpdateBindingVersionForCodeRollback q = new UpdateBindingVersionForCodeRollback(version);
		return q.executeStatement(false, false);
	}
	public static int executeEnterpriseMigration(long version) throws PersistenceException {
		// The executer is installed for this thread only for the one call; the finally block
		// resets it even if the update fails.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateBindingVersionForCodeRollback q = new UpdateBindingVersionForCodeRollback(version);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	public static int execute(long version,ISQLExceptionFilter filter) throws PersistenceException {
		UpdateBindingVersionForCodeRollback q = new UpdateBindingVersionForCodeRollback(version);
		return q.executeStatement(filter, false, false);
	}
	public static int executeEnterpriseMigration(long version,ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateBindingVersionForCodeRollback q = new UpdateBindingVersionForCodeRollback(version);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final long m_version;

	public UpdateBindingVersionForCodeRollback(long version) {
		m_version = version;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// The same value is bound as the new SERVER_VERSION and as the lower bound in the WHERE
		// clause; binding different values here would either raise versions or leave rows above
		// the ceiling.
		statement.setLong(1,m_version);
		statement.setLong(2,m_version);
	}
}
