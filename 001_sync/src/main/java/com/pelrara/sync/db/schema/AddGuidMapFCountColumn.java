/*
 * Adds the integer column FCOUNT, default 0, to the GUIDMAP table. Each static entry point builds
 * a fresh instance and passes it to the inherited executeStatement, which takes the text from
 * getSqlString and binds via setParameters. The enterprise-migration variants set an
 * EnterpriseMigrationStatementExecutor as the thread's default executer and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddGuidMapFCountColumn extends AbstractUpdateStatement {
	/**
	 * No NOT NULL here, so the column stays nullable; the default applies to inserts that give no
	 * value.
	 */
	private static final String s_SQL = "ALTER TABLE GUIDMAP ADD FCOUNT INTEGER DEFAULT 0";

	/**
	 * The DDL has no placeholders, so no binding is done.
	 */
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
	}

	public String getSqlString() {
		return s_SQL;
	}

	public static int execute() throws PersistenceException {
		AddGuidMapFCountColumn stmt = new AddGuidMapFCountColumn();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddGuidMapFCountColumn stmt = new AddGuidMapFCountColumn();
		int ret;
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			// In finally so the thread's default executer is restored even when the statement
			// throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(ISQLExceptionFilter filter)
			throws PersistenceException {
		AddGuidMapFCountColumn stmt = new AddGuidMapFCountColumn();
		// The filter is passed to executeStatement with the same flags as the no-argument execute.
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddGuidMapFCountColumn stmt = new AddGuidMapFCountColumn();
		int ret;
		try {
			ret = stmt.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
}
