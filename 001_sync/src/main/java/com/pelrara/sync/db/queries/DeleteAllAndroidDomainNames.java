/*
 * Removes every row from the excludedomainnames table through the inherited update-statement
 * machinery. Each static entry point builds a fresh instance, calls executeStatement and returns
 * its int result unchanged. The migration variants first install an
 * EnterpriseMigrationStatementExecutor as the thread's default executer and reset it afterwards,
 * so the order set, execute, reset must hold. The filter overloads pass the caller's
 * ISQLExceptionFilter straight through to executeStatement.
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

public final class DeleteAllAndroidDomainNames extends AbstractUpdateStatement {

    /**
     * There is no WHERE clause and no placeholder, so one call clears the whole table; on an
     * already empty table the delete simply removes zero rows.
     */
    private static final String s_SQL = "DELETE FROM excludedomainnames ";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(EXCLUDEDOMAINNAMES)");

    @Override public String getSqlString() { return s_SQL; }

    /**
     * Batch or single execution version.
     *
     * @throws PersistenceException
     */
	public static int execute() throws PersistenceException {
		DeleteAllAndroidDomainNames q = new DeleteAllAndroidDomainNames();
		// Both flags are passed as false, the same as in the migration and filter variants below.
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteAllAndroidDomainNames q = new DeleteAllAndroidDomainNames();
			ret = q.executeStatement(false, false);
		} finally {
			// Runs in finally so the migration executer does not stay installed on this thread
			// when executeStatement throws; otherwise later statements on the same thread would
			// also run through it.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * Execute with ISQLExceptionFilter, batch or single execution version.
     *
     * @param  filter ISQLExceptionFilter object
     * @throws PersistenceException
     */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		DeleteAllAndroidDomainNames q = new DeleteAllAndroidDomainNames();
		return q.executeStatement(filter, false, false);
	}

	/**
	 * Execute with ISQLExceptionFilter, batch or single for the enterprise migration execution version.
	 *
	 * @param  filter ISQLExceptionFilter object
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteAllAndroidDomainNames q = new DeleteAllAndroidDomainNames();
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * Left empty because the SQL has no ? placeholders; adding one to s_SQL means binding it here.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {

    }
}
