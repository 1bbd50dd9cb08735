/*
 * Empties the includenames table. Each static method constructs a new instance and returns what
 * executeStatement gives back. For enterprise migration, the thread's default executer is switched
 * to an EnterpriseMigrationStatementExecutor just before the call and reset afterwards, even on
 * failure. The ISQLExceptionFilter overloads differ only in passing that filter to
 * executeStatement.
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

public final class DeleteAllIncludeNames extends AbstractUpdateStatement {

    /**
     * Whole-table delete with no parameters; an empty table is not an error and just removes zero
     * rows.
     */
    private static final String s_SQL = "DELETE FROM includenames ";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(INCLUDENAMES)");

    @Override public String getSqlString() { return s_SQL; }

    /**
     * Batch or single execution version.
     *
     * @throws PersistenceException
     */
	public static int execute() throws PersistenceException {
		DeleteAllIncludeNames q = new DeleteAllIncludeNames();
		// The int from executeStatement is returned as is.
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteAllIncludeNames q = new DeleteAllIncludeNames();
			ret = q.executeStatement(false, false);
		} finally {
			// Because this is in finally, an exception from the delete still leaves the thread's
			// default executer reset for the next statement.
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
		DeleteAllIncludeNames q = new DeleteAllIncludeNames();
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
			DeleteAllIncludeNames q = new DeleteAllIncludeNames();
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * No placeholders exist in s_SQL, so no values are bound.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {

    }
}
