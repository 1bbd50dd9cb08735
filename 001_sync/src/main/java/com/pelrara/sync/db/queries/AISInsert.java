/*
 * Inserts one graduated_sync row holding an account id, PIM type, state and start time. The static
 * execute methods build an instance and call executeStatement with batch and retry both false. The
 * overloads that take an ISQLExceptionFilter pass that filter along as well. The
 * executeEnterpriseMigration methods set an EnterpriseMigrationStatementExecutor as the thread
 * default before the insert and reset it in a finally block.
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

public final class AISInsert extends AbstractUpdateStatement
{
	/**
	 * Unlike the AFS update, the INSERT text has no database-specific parts, so getSqlString
	 * returns it for every database.
	 */
	private static final String s_SQL = "INSERT INTO graduated_sync (TS_ACCOUNT_ID,PIM_TYPE,GS_STATE,START_TIME)VALUES(?,?,?,?)";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(GRADUATED_SYNC)(TS_ACCOUNT_ID,PIM_TYPE,GS_STATE,START_TIME)VALUES(?,?,?,?)");

	private final long m_accountId;
	private final int m_pimType;
	private final int m_aisState;
	private final long m_startTime;

	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * execute plain update statement
	 */
	public static int execute(long accountId, int pimType, int aisState, long startTime )
	throws PersistenceException {
		AISInsert q = new AISInsert(accountId, pimType, aisState, startTime);
		return q.executeStatement(false/*for_batch*/, false/*retry*/);
	}
	
	/**
	 * execute plain update statement using special EnterpriseMigrationStatementExecuter
	 */
	public static int executeEnterpriseMigration(long accountId, int pimType, int aisState, long startTime )
	throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
		try {
			AISInsert q = new AISInsert(accountId, pimType, aisState, startTime);
			return q.executeStatement(false/*for_batch*/, false/*retry*/);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * execute update statement user results from passed in filter.
	 */
	public static int execute( long accountId, int pimType, int aisState, long startTime, ISQLExceptionFilter filter )
		throws PersistenceException {
			AISInsert q = new AISInsert(accountId, pimType, aisState, startTime);
			return q.executeStatement(filter, false/*for_batch*/, false/*retry*/);
	}

	/**
	 * execute update statement using special EnterpriseMigrationStatementExecuter, results from passed in filter.
	 */
	public static int executeEnterpriseMigration( long accountId, int pimType, int aisState, long startTime, ISQLExceptionFilter filter )
		throws PersistenceException {
			// The migration executor is set before the try block. From then on, the finally block
			// resets the thread default even when the insert throws.
			StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
			try {
				AISInsert q = new AISInsert(accountId, pimType, aisState, startTime);
				return q.executeStatement(filter, false/*for_batch*/, false/*retry*/);
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
	}

	public AISInsert( long accountId, int pimType, int aisState, long startTime ) {
		super();
		m_accountId = accountId;
		m_pimType = pimType;
		m_aisState = aisState;
		m_startTime = startTime;
	}

	protected void setParameters(PreparedStatement statement)
			throws SQLException {
		// Bind positions follow the column list: account id 1, PIM type 2, state 3, start time 4.
		// START_TIME is a long supplied by the caller, whereas in the AFS update the database
		// fills LAST_UPDATED.
		statement.setLong	( 1, m_accountId);
		statement.setInt	( 2, m_pimType);
		statement.setInt	( 3, m_aisState);
		statement.setLong	( 4, m_startTime);
	}
}
