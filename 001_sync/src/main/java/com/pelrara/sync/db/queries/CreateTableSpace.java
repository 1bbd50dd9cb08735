/*
 * Creates the DB2 tablespace TRAVELERTS with an 8K page size in buffer pool TRAVELERBP, using the
 * shared update-statement base class. Each static entry point builds a fresh instance and calls
 * executeStatement. The EnterpriseMigration variants first install an
 * EnterpriseMigrationStatementExecutor as the thread's default executer and reset it afterwards.
 * The filter variants hand an ISQLExceptionFilter on to executeStatement.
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

public final class CreateTableSpace extends AbstractUpdateStatement {

	/**
	 * Fixed DDL with no placeholders, which is why setParameters binds nothing.
	 */
	private static final String s_SQL = "CREATE REGULAR TABLESPACE TRAVELERTS PAGESIZE 8K BUFFERPOOL TRAVELERBP";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(s_SQL);

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}

	public static int execute() throws PersistenceException {
		CreateTableSpace q = new CreateTableSpace();
		return q.executeStatement(false, false);
	}

	/**
	 * The executer is set before the try, and the finally block resets it even when
	 * executeStatement throws, so the thread is not left on the migration executer.
	 */
	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CreateTableSpace q = new CreateTableSpace();
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		CreateTableSpace q = new CreateTableSpace();
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CreateTableSpace q = new CreateTableSpace();
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

}
