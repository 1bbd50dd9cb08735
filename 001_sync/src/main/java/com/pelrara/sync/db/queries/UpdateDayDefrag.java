package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateDayDefrag extends AbstractUpdateStatement
{
	/**
	 * The SQL text is fixed at class load; getSqlString returns it for every database type because
	 * the statement uses no dialect-specific functions.
	 */
	private static final String s_SQL;
	private static final String tableName;
	
	private final String m_DayDefrag;
	
	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * Uses the thread's default statement executor to prepare and execute the {@code UPDATE} statement.
	 * <p>
	 * {@code UPDATE DBMAINTENANCE SET DAYDEFRAG = ? ;}
	 * </p>
	 */
	public static int execute(String DayDefrag) throws PersistenceException {
		UpdateDayDefrag q = new UpdateDayDefrag(DayDefrag);
		return q.executeStatement(false, true);
	}

	/**
	 * Uses the enterprise migration statement executor to prepare and execute the {@code UPDATE} statement.
	 * The thread's default statement executor is reset afterwards.
	 * <p>
	 * {@code UPDATE DBMAINTENANCE SET DAYDEFRAG = ? ;}
	 * </p>
	 */
	public static int executeEnterpriseMigration(String DayDefrag) throws PersistenceException {
		// The executor is installed before the statement is built, and the finally block restores
		// the thread default whether execution succeeds or throws, so later statements on this
		// thread don't run through the migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateDayDefrag q = new UpdateDayDefrag(DayDefrag);
		int ret;
		try {
			ret = q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	/**
	 * Uses the thread's default statement executor to prepare and execute the {@code UPDATE} statement,
	 * passing the given {@code ISQLExceptionFilter} to the execution.
	 * <p>
	 * {@code UPDATE DBMAINTENANCE SET DAYDEFRAG = ? ;}
	 * </p>
	 */
	public static int execute(String DayDefrag, ISQLExceptionFilter filter) throws PersistenceException {
		UpdateDayDefrag q = new UpdateDayDefrag(DayDefrag);
		// Same statement as the no-filter overload; the filter is handed to executeStatement along
		// with the same two flags.
		return q.executeStatement(filter, false, true);
	}

	/**
	 * Uses the enterprise migration statement executor to prepare and execute the {@code UPDATE} statement,
	 * passing the given {@code ISQLExceptionFilter} to the execution. The thread's default statement executor
	 * is reset afterwards.
	 * <p>
	 * {@code UPDATE DBMAINTENANCE SET DAYDEFRAG = ? ;}
	 * </p>
	 */
	public static int executeEnterpriseMigration(String DayDefrag, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateDayDefrag q = new UpdateDayDefrag(DayDefrag);
		int ret;
		try {
			ret = q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	/**
	 * Creates an {@code UPDATE} statement instance for the given value.
	 * <p>
	 * {@code UPDATE DBMAINTENANCE SET DAYDEFRAG = ? ;}
	 * </p>
	 */
	public UpdateDayDefrag(String DayDefrag) {
		m_DayDefrag = DayDefrag;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// The single placeholder takes the value as given; a null sets DAYDEFRAG to SQL NULL.
		statement.setString(1, m_DayDefrag);
	}
	
	static {
		// There is no WHERE clause, so every row of dbmaintenance is overwritten and the returned
		// count is the number of rows in that table.
		s_SQL = "UPDATE dbmaintenance SET DAYDEFRAG=?";
		// tableName comes from the templated form of the statement, separate from the executable
		// SQL text, and is not read elsewhere in this class.
		tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DBMAINTENANCE)" + "SET DAYDEFRAG=?");
	}

}
