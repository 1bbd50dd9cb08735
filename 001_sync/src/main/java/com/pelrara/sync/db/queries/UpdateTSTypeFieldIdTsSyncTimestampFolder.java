/*
 * Rewrites TS_TYPE_FIELD_ID in ts_sync_timestamp_folder from an old value to a new one, across
 * every row that holds the old value. Each static entry point builds an instance holding the two
 * ids. The inherited executeStatement then runs s_SQL from getSqlString and binds the ids through
 * setParameters. The migration variants install an EnterpriseMigrationStatementExecutor as the
 * thread's default executer for that one call and reset it in finally, so the override is gone
 * again whether the statement succeeds or throws.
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

public final class UpdateTSTypeFieldIdTsSyncTimestampFolder extends AbstractUpdateStatement {
	
	private static final String s_SQL = "UPDATE ts_sync_timestamp_folder SET TS_TYPE_FIELD_ID=? WHERE TS_TYPE_FIELD_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_sync_timestamp_folder)set ts_type_field_id=? where ts_type_field_id=?");

	private final long m_ts_type_field_id;
	private final long m_ts_type_field_idOld;

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * The new value comes first and the old value second. For example, execute(7, 3) retags rows
	 * holding 3 so they hold 7, and swapping the arguments reverses the move.
	 */
	public static int execute(long ts_type_field_id, long ts_type_field_idOld) 
		throws PersistenceException {
		UpdateTSTypeFieldIdTsSyncTimestampFolder q = new UpdateTSTypeFieldIdTsSyncTimestampFolder(ts_type_field_id, ts_type_field_idOld);
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(long ts_type_field_id, long ts_type_field_idOld) 
		throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateTSTypeFieldIdTsSyncTimestampFolder q = new UpdateTSTypeFieldIdTsSyncTimestampFolder(ts_type_field_id, ts_type_field_idOld);
		try {
			return q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Same as the two-argument execute, except that the filter is handed through to
	 * executeStatement.
	 */
	public static int execute(long ts_type_field_id, long ts_type_field_idOld, ISQLExceptionFilter filter) 
		throws PersistenceException {
		UpdateTSTypeFieldIdTsSyncTimestampFolder q = new UpdateTSTypeFieldIdTsSyncTimestampFolder(ts_type_field_id, ts_type_field_idOld);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long ts_type_field_id, long ts_type_field_idOld, ISQLExceptionFilter filter) 
		throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateTSTypeFieldIdTsSyncTimestampFolder q = new UpdateTSTypeFieldIdTsSyncTimestampFolder(ts_type_field_id, ts_type_field_idOld);
		try {
			return q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public UpdateTSTypeFieldIdTsSyncTimestampFolder(long ts_type_field_id, long ts_type_field_idOld) {
		m_ts_type_field_id = ts_type_field_id;
		m_ts_type_field_idOld = ts_type_field_idOld;
	}

	@Override
	protected void setParameters(PreparedStatement statement)
		throws SQLException {
		// Index 1 fills the SET value and index 2 the WHERE value, matching the placeholder order
		// in s_SQL.
		statement.setLong(1, m_ts_type_field_id);
		statement.setLong(2, m_ts_type_field_idOld);
	}
}
