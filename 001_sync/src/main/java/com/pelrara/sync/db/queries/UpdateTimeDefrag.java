/*
 * Writes one string into the TIMEDEFRAG column of dbmaintenance. The statement has no WHERE
 * clause, so every row of that table receives the value, and an empty table is left unchanged. The
 * static entry points construct an instance, and executeStatement binds the value through
 * setParameters. The migration forms wrap the call in a thread-default
 * EnterpriseMigrationStatementExecutor that is reset in finally.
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

public final class UpdateTimeDefrag extends AbstractUpdateStatement {
	
	private static final String s_SQL = "UPDATE dbmaintenance SET TIMEDEFRAG=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DBMAINTENANCE)SET TIMEDEFRAG=?");

	private final String m_timeDefrag;

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute(String timeDefrag) 
		throws PersistenceException {
		UpdateTimeDefrag q = new UpdateTimeDefrag(timeDefrag);
		// Unlike the ts_record_mapping and ts_sync_timestamp_folder updates alongside it, this
		// class passes true as the second flag to executeStatement, in all four entry points.
		return q.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration(String timeDefrag) 
		throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateTimeDefrag q = new UpdateTimeDefrag(timeDefrag);
		try {
			return q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(String timeDefrag, ISQLExceptionFilter filter) 
		throws PersistenceException {
		UpdateTimeDefrag q = new UpdateTimeDefrag(timeDefrag);
		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(String timeDefrag, ISQLExceptionFilter filter) 
		throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateTimeDefrag q = new UpdateTimeDefrag(timeDefrag);
		try {
			return q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public UpdateTimeDefrag(String timeDefrag) {
		m_timeDefrag = timeDefrag;
	}

	@Override
	protected void setParameters(PreparedStatement statement)
		throws SQLException {
		// This is the statement's single placeholder, and the string is bound to it as given.
		statement.setString(1, m_timeDefrag);
	}
}
