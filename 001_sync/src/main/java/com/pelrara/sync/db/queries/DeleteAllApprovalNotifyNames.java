/*
 * Clears the approvalnotifynames table. Every static method creates a new instance and returns the
 * int that executeStatement yields. The migration variants make an
 * EnterpriseMigrationStatementExecutor the thread's default executer for the duration of that one
 * call and reset it in a finally block. The filter overloads hand the given ISQLExceptionFilter to
 * executeStatement untouched.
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

public final class DeleteAllApprovalNotifyNames extends AbstractUpdateStatement {

    /**
     * Unconditional delete with no placeholders: all rows go in a single statement, and an empty
     * table just yields zero deleted rows.
     */
    private static final String s_SQL = "DELETE FROM approvalnotifynames ";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(APPROVALNOTIFYNAMES)");

    @Override public String getSqlString() { return s_SQL; }

    /**
     * Batch or single execution version.
     *
     * @throws PersistenceException
     */
	public static int execute() throws PersistenceException {
		DeleteAllApprovalNotifyNames q = new DeleteAllApprovalNotifyNames();
		// A new instance per call, so no state carries over between executions.
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteAllApprovalNotifyNames q = new DeleteAllApprovalNotifyNames();
			ret = q.executeStatement(false, false);
		} finally {
			// The reset sits in finally so a failing delete cannot leave the migration executer
			// set as this thread's default for unrelated later statements.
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
		DeleteAllApprovalNotifyNames q = new DeleteAllApprovalNotifyNames();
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
			DeleteAllApprovalNotifyNames q = new DeleteAllApprovalNotifyNames();
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * Empty because nothing is bound; any ? added to s_SQL must get a matching set call here.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {

    }
}
