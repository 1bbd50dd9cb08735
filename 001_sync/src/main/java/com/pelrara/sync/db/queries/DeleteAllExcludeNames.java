/*
 * Deletes all rows of the excludenames table. The static methods each build a fresh instance and
 * return the result of executeStatement. The enterprise migration variants wrap that call between
 * setting an EnterpriseMigrationStatementExecutor as the thread default and resetting it. The
 * filter variants forward their ISQLExceptionFilter to executeStatement without change.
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

public final class DeleteAllExcludeNames extends AbstractUpdateStatement {

    /**
     * No WHERE clause, so the whole table is emptied; running it twice in a row deletes nothing
     * the second time.
     */
    private static final String s_SQL = "DELETE FROM excludenames ";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(EXCLUDENAMES)");

    @Override public String getSqlString() { return s_SQL; }

    /**
     * Batch or single execution version.
     *
     * @throws PersistenceException
     */
	public static int execute() throws PersistenceException {
		DeleteAllExcludeNames q = new DeleteAllExcludeNames();
		// Both flags false, matching the other three entry points of this class.
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteAllExcludeNames q = new DeleteAllExcludeNames();
			ret = q.executeStatement(false, false);
		} finally {
			// In finally so the thread's default executer is reset whether the delete succeeds or
			// throws.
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
		DeleteAllExcludeNames q = new DeleteAllExcludeNames();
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
			DeleteAllExcludeNames q = new DeleteAllExcludeNames();
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * Nothing to bind because the statement has no placeholders.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {

    }
}
