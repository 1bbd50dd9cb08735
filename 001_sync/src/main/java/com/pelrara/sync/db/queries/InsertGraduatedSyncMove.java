package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Insert statement for one graduated_sync row: account id, PIM type, state and start time. It can
 * run under the default, move manager or enterprise migration executer.
 */
public final class InsertGraduatedSyncMove extends AbstractUpdateStatement
	{

	/**
	 * The column order sets the bind indexes. Indexes 1 and 4 are longs, and indexes 2 and 3 are
	 * ints.
	 */
	private static final String s_SQL = "INSERT INTO graduated_sync (TS_ACCOUNT_ID,PIM_TYPE,GS_STATE,START_TIME)VALUES(?,?,?,?)";

	@Override
    protected String getSqlString()
		{
		return s_SQL;
		}

	/**
	 * Executes the given query.
	 *
	 * @param tsAccountId (may not be null)
	 * @param pimType (may not be null)
	 * @param gsState (may not be null)
	 * @param startTime (may not be null)
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int execute(final long tsAccountId, final int pimType, final int gsState, final long startTime) throws PersistenceException
		{
		InsertGraduatedSyncMove q = new InsertGraduatedSyncMove(tsAccountId, pimType, gsState, startTime);
		// Uses the current thread default executer unchanged.
		return q.executeStatement(false, false);
		}

	/**
	 * Executes the given query.
	 *
	 * @param tsAccountId (may not be null)
	 * @param pimType (may not be null)
	 * @param gsState (may not be null)
	 * @param startTime (may not be null)
	 * @param filter An object that can filter SQL errors, ignoring those that should not cause a rollback.
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int execute( final long tsAccountId, final int pimType, final int gsState, final long startTime, final ISQLExceptionFilter filter) throws PersistenceException
		{
		InsertGraduatedSyncMove q = new InsertGraduatedSyncMove(tsAccountId, pimType, gsState, startTime);
		// The filter decides which SQL errors are ignored instead of causing a rollback. The
		// executer stays the current default.
		return q.executeStatement(filter, false, false);
		}

	/**
	 * Executes this query with the executer returned by {@code MoveManagerStatementExecuter.getExecuter()}
	 * set as the thread's default {@code StatementExecuter}; the default is reset afterwards.
	 *
	 * @param tsAccountId (may not be null)
	 * @param pimType (may not be null)
	 * @param gsState (may not be null)
	 * @param startTime (may not be null)
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeMoveManager(final long tsAccountId, final int pimType, final int gsState, final long startTime) throws PersistenceException
		{
        // Installed before try, so a failure here skips the reset. Only the execution itself is
        // guarded.
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
		InsertGraduatedSyncMove q = new InsertGraduatedSyncMove(tsAccountId, pimType, gsState, startTime);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			// Runs whether or not the insert succeeds, restoring the thread's default executer.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
		}

	/**
	 * Executes this query with the executer returned by {@code MoveManagerStatementExecuter.getExecuter()}
	 * set as the thread's default {@code StatementExecuter}; the default is reset afterwards.
	 *
	 * @param tsAccountId (may not be null)
	 * @param pimType (may not be null)
	 * @param gsState (may not be null)
	 * @param startTime (may not be null)
	 * @param filter An object that can filter SQL errors, ignoring those that should not cause a rollback.
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeMoveManager( final long tsAccountId, final int pimType, final int gsState, final long startTime, final ISQLExceptionFilter filter) throws PersistenceException
		{
        // Same ordering as the variant without a filter. The filter affects only error handling.
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
		InsertGraduatedSyncMove q = new InsertGraduatedSyncMove(tsAccountId, pimType, gsState, startTime);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
		}

	/**
	 * Executes the given query using an alternate {@code StatementExecuter}.
	 * <p>
	 * The difference between this method and {@link #execute(long, int, int, long)} is that
	 * an {@code EnterpriseMigrationStatementExecutor} is set as the thread's default
	 * {@code StatementExecuter} for the duration of the call and reset afterwards.
	 *
	 * @param tsAccountId (may not be null)
	 * @param pimType (may not be null)
	 * @param gsState (may not be null)
	 * @param startTime (may not be null)
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeEnterpriseMigration(final long tsAccountId, final int pimType, final int gsState, final long startTime) throws PersistenceException
		{
		// Creates a fresh migration executer for this one call and sets it as the thread default
		// before the guarded execution.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		InsertGraduatedSyncMove q = new InsertGraduatedSyncMove(tsAccountId, pimType, gsState, startTime);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			// Keeps the migration executer from staying installed after an exception in
			// executeStatement.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
		}

	/**
	 * Executes the given query using an alternate {@code StatementExecuter}.
	 * <p>
	 * The difference between this method and {@link #execute(long, int, int, long, ISQLExceptionFilter)} is that
	 * an {@code EnterpriseMigrationStatementExecutor} is set as the thread's default
	 * {@code StatementExecuter} for the duration of the call and reset afterwards.
	 *
	 * @param tsAccountId (may not be null)
	 * @param pimType (may not be null)
	 * @param gsState (may not be null)
	 * @param startTime (may not be null)
	 * @param filter An object that can filter SQL errors, ignoring those that should not cause a rollback.
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeEnterpriseMigration( final long tsAccountId, final int pimType, final int gsState, final long startTime, final ISQLExceptionFilter filter) throws PersistenceException
		{
		// Set before try. Constructing the query only assigns fields, so nothing can throw between
		// here and the guarded call.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		InsertGraduatedSyncMove q = new InsertGraduatedSyncMove(tsAccountId, pimType, gsState, startTime);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			// The reset in finally pairs with the set above. Each set must be matched by exactly
			// one reset.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
		}


	/**
	 * Constructor
	 *
	 * @param tsAccountId (may not be null)
	 * @param pimType (may not be null)
	 * @param gsState (may not be null)
	 * @param startTime (may not be null)
	 */
	public InsertGraduatedSyncMove(final long tsAccountId, final int pimType, final int gsState, final long startTime)
		{
		// All four values are primitives and are copied into final fields. The instance is
		// immutable once built.
		m_tsAccountId = tsAccountId;
		m_pimType = pimType;
		m_gsState = gsState;
		m_startTime = startTime;
		}


	@Override
    protected void setParameters(PreparedStatement statement) throws SQLException
		{
		// The order must match the column order in s_SQL: TS_ACCOUNT_ID, PIM_TYPE, GS_STATE,
		// START_TIME.
		statement.setLong( 1, m_tsAccountId );
		statement.setInt( 2, m_pimType );
		statement.setInt( 3, m_gsState );
		// START_TIME is bound as a long, unconverted from what the caller passed in.
		statement.setLong( 4, m_startTime );
		}


	private final long	m_tsAccountId;
	private final int	m_pimType;
	private final int	m_gsState;
	private final long	m_startTime;

	}
