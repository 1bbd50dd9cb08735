/*
 * Deletes every row from sec_records. A fresh instance is created per static call and the int from
 * executeStatement is returned. The migration methods install an
 * EnterpriseMigrationStatementExecutor as the thread's default executer before executing and reset
 * it in finally, so the setting is scoped to that one delete. Filter overloads forward the
 * ISQLExceptionFilter to executeStatement.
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

public final class DeleteAllSecurityRecords extends AbstractUpdateStatement {

    /**
     * No WHERE clause and no placeholders: all records in the table are removed by one statement,
     * and none remain to delete on a repeat call.
     */
    private static final String s_SQL = "DELETE FROM sec_records ";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(SEC_RECORDS)");

    @Override public String getSqlString() { return s_SQL; }

    /**
     * Batch or single execution version.
     *
     * @throws PersistenceException
     */
	public static int execute() throws PersistenceException {
		DeleteAllSecurityRecords q = new DeleteAllSecurityRecords();
		// Both flags are false, as in the other entry points here.
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteAllSecurityRecords q = new DeleteAllSecurityRecords();
			ret = q.executeStatement(false, false);
		} finally {
			// Reset in finally so an exception thrown by the delete does not leave the migration
			// executer as the thread's default.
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
		DeleteAllSecurityRecords q = new DeleteAllSecurityRecords();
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
			DeleteAllSecurityRecords q = new DeleteAllSecurityRecords();
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * Empty because the statement binds no values.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {

    }
}
