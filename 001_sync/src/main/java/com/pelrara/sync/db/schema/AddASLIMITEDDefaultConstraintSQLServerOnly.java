/*
 * Adds the default constraint DF__DEVICE__ASLIMITE to the ASLIMITED column of the device table,
 * using the ADD CONSTRAINT ... DEFAULT ... FOR form of SQL Server. Each static entry point builds
 * a fresh instance and runs it through the inherited executeStatement, which takes the text from
 * getSqlString and binds via setParameters. The enterprise-migration variants make an
 * EnterpriseMigrationStatementExecutor the thread default for the call and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddASLIMITEDDefaultConstraintSQLServerOnly extends
		AbstractUpdateStatement {
	/**
	 * The text is not branched by database type, so it relies on being run against SQL Server.
	 */
	private static final String s_SQL = "ALTER TABLE device ADD CONSTRAINT DF__DEVICE__ASLIMITE DEFAULT''FOR ASLIMITED";

	/**
	 * No placeholders in the DDL, so no binding is needed.
	 */
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
	}

	public String getSqlString() {
		return s_SQL;
	}

	public static int execute() throws PersistenceException {
		AddASLIMITEDDefaultConstraintSQLServerOnly stmt = new AddASLIMITEDDefaultConstraintSQLServerOnly();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// The thread default is replaced before the try; the finally below puts it back even if
		// executeStatement throws.
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddASLIMITEDDefaultConstraintSQLServerOnly stmt = new AddASLIMITEDDefaultConstraintSQLServerOnly();
		int ret;
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(ISQLExceptionFilter filter)
			throws PersistenceException {
		AddASLIMITEDDefaultConstraintSQLServerOnly stmt = new AddASLIMITEDDefaultConstraintSQLServerOnly();
		// The filter goes to executeStatement along with the same flags as the no-argument
		// execute.
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddASLIMITEDDefaultConstraintSQLServerOnly stmt = new AddASLIMITEDDefaultConstraintSQLServerOnly();
		int ret;
		try {
			ret = stmt.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

}
