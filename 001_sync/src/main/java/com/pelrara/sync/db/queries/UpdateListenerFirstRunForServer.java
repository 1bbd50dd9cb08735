/*
 * Sets FIRST_RUNS to a given value on every push row of one server whose current value differs
 * from a comparison value. Each static execute overload builds an instance and calls the inherited
 * executeStatement, which uses getSqlString for the text and setParameters for the three values.
 * The EnterpriseMigration overloads wrap the same call: they install an
 * EnterpriseMigrationStatementExecutor as StatementExecuter's default first and reset it in
 * finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateListenerFirstRunForServer extends AbstractUpdateStatement {

	/**
	 * Rows that already hold firstRunsCompare are skipped. With firstRuns 5 and compare 5, a row
	 * holding 5 is not rewritten, while a row holding 2 becomes 5. Under standard SQL, a NULL
	 * FIRST_RUNS also fails the != test and is left unchanged.
	 */
	private static final String s_SQL = "UPDATE push SET FIRST_RUNS=? WHERE SERVER_ID=? AND FIRST_RUNS!=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)"+"SET FIRST_RUNS=? where SERVER_ID=? and FIRST_RUNS!=?");	

	public String getSqlString() {
		return s_SQL;
	}
	
	
	public static int execute(int firstRuns, long serverId, int firstRunsCompare) throws PersistenceException {
		UpdateListenerFirstRunForServer q = new UpdateListenerFirstRunForServer(firstRuns, serverId, firstRunsCompare);
		return q.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration(int firstRuns, long serverId, int firstRunsCompare) throws PersistenceException {
		// Installed before the try block, so the finally reset covers both a normal return and an
		// exception from executeStatement.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor()); 
		UpdateListenerFirstRunForServer q = new UpdateListenerFirstRunForServer(firstRuns, serverId, firstRunsCompare);
		try {
			return q.executeStatement(false, true);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * Passes filter to executeStatement together with the same flags as the unfiltered overload.
	 */
	public static int execute(int firstRuns, long serverId, int firstRunsCompare, ISQLExceptionFilter filter) throws PersistenceException {
		UpdateListenerFirstRunForServer q = new UpdateListenerFirstRunForServer(firstRuns, serverId, firstRunsCompare);
		return q.executeStatement(filter, false, true);
	}
	
	public static int executeEnterpriseMigration(int firstRuns, long serverId, int firstRunsCompare, ISQLExceptionFilter filter) throws PersistenceException {
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor()); 
		UpdateListenerFirstRunForServer q = new UpdateListenerFirstRunForServer(firstRuns, serverId, firstRunsCompare);
		try {
			return q.executeStatement(filter, false, true);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	private final int m_firstRuns;
	private final long m_serverId;
	private final int m_firstRunsCompare;

	public UpdateListenerFirstRunForServer(int firstRuns, long serverId, int firstRunsCompare) {
		m_firstRuns = firstRuns;
		m_serverId = serverId;
		m_firstRunsCompare = firstRunsCompare;
	}

	/**
	 * The bind types must match the fields: int, long, int, in the order firstRuns, serverId,
	 * firstRunsCompare that the placeholders appear.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setInt(1, m_firstRuns);
		statement.setLong(2, m_serverId);
		statement.setInt(3, m_firstRunsCompare);
	}

}
