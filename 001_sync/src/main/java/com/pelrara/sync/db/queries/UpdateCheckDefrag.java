/*
 * Sets the CHECKDEFRAG string in dbmaintenance; the statement has no WHERE clause, so every row of
 * that table receives the value. Static entry points build the query and run it through
 * executeStatement, optionally under an EnterpriseMigrationStatementExecutor installed for the
 * thread and reset afterwards, or with an ISQLExceptionFilter.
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

public final class UpdateCheckDefrag extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {
		return s_SQL;
	}
	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DBMAINTENANCE)SET CHECKDEFRAG=?");
	static final private String s_SQL = "UPDATE dbmaintenance SET CHECKDEFRAG=?";

	public static int execute(String CheckDefrag) throws PersistenceException {
		UpdateCheckDefrag q = new UpdateCheckDefrag(CheckDefrag);
		// Unlike the other statements here, the second flag passed to executeStatement is true;
		// all four entry points in this class use the same false/true pair, so they stay
		// consistent with each other.
		return q.executeStatement(false, true);
	}
	public static int executeEnterpriseMigration(String CheckDefrag) throws PersistenceException {
		// The executer swap brackets only this call, and the finally block restores the thread
		// default even when the update throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateCheckDefrag q = new UpdateCheckDefrag(CheckDefrag);
		int ret;
		try {
			ret = q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	public static int execute(String CheckDefrag,ISQLExceptionFilter filter) throws PersistenceException {
		UpdateCheckDefrag q = new UpdateCheckDefrag(CheckDefrag);
		return q.executeStatement(filter, false, true);
	}
	public static int executeEnterpriseMigration(String CheckDefrag,ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateCheckDefrag q = new UpdateCheckDefrag(CheckDefrag);
		int ret;
		try {
			ret = q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * The string is stored as given; any format rules for CHECKDEFRAG are left to the callers.
	 */
	private final String m_CheckDefrag;

	public UpdateCheckDefrag(String CheckDefrag) {
		m_CheckDefrag = CheckDefrag;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// The single placeholder takes the CHECKDEFRAG text; because there is no key to bind, the
		// same value goes into all rows.
		statement.setString(1,m_CheckDefrag);
	}
}
