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
 * Insert into ts_filters with the same SQL as InsertFilterData. This class adds variants that run
 * the statement under the move manager executer or the enterprise migration executer.
 */
public final class InsertFilterDataMove extends AbstractUpdateStatement
	{

	/**
	 * The text is identical to InsertFilterData's insert. Both classes write the same table and
	 * columns, so a schema change must update both.
	 */
	private static final String s_SQL = "INSERT INTO ts_filters (ACCOUNT_ID,FILTER_LIST)VALUES(?,?)";

	@Override
    protected String getSqlString()
		{
		return s_SQL;
		}

	/**
	 * Executes the given query.
	 *
	 * @param tsAccountID (may not be null)
	 * @param filterList (may not be null)
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int execute(final long tsAccountID, final byte[] filterList) throws PersistenceException
		{
		InsertFilterDataMove q = new InsertFilterDataMove(tsAccountID, filterList);
		// Runs with whatever executer is currently the thread default. This method does not change
		// it.
		return q.executeStatement(false, false);
		}

	/**
	 * Executes the given query.
	 *
	 * @param tsAccountID (may not be null)
	 * @param filterList (may not be null)
	 * @param filter An object that can filter SQL errors, ignoring those that should not cause a rollback.
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int execute( final long tsAccountID, final byte[] filterList, final ISQLExceptionFilter filter) throws PersistenceException
		{
		InsertFilterDataMove q = new InsertFilterDataMove(tsAccountID, filterList);
		return q.executeStatement(filter, false, false);
		}

	/**
	 * Executes this query with the executer returned by {@code MoveManagerStatementExecuter.getExecuter()}
	 * set as the thread's default {@code StatementExecuter}; the default is reset afterwards.
	 *
	 * @param tsAccountID (may not be null)
	 * @param filterList (may not be null)
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeMoveManager(final long tsAccountID, final byte[] filterList) throws PersistenceException
		{
        // The move manager executer is obtained and installed before the try block. If getExecuter
        // or the set call throws, no reset happens. Only executeStatement is protected by finally.
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
		InsertFilterDataMove q = new InsertFilterDataMove(tsAccountID, filterList);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			// Restores the thread default even on failure, so later statements on this thread do
			// not run through the move manager executer.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
		}

	/**
	 * Executes this query with the executer returned by {@code MoveManagerStatementExecuter.getExecuter()}
	 * set as the thread's default {@code StatementExecuter}; the default is reset afterwards.
	 *
	 * @param tsAccountID (may not be null)
	 * @param filterList (may not be null)
	 * @param filter An object that can filter SQL errors, ignoring those that should not cause a rollback.
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeMoveManager( final long tsAccountID, final byte[] filterList, final ISQLExceptionFilter filter) throws PersistenceException
		{
        // The filter variant follows the same order: install the executer, build the query,
        // execute inside try, reset in finally.
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
		InsertFilterDataMove q = new InsertFilterDataMove(tsAccountID, filterList);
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
	 * The difference between this method and {@link #execute(long, byte[])} is that
	 * an {@code EnterpriseMigrationStatementExecutor} is set as the thread's default
	 * {@code StatementExecuter} for the duration of the call and reset afterwards.
	 *
	 * @param tsAccountID (may not be null)
	 * @param filterList (may not be null)
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeEnterpriseMigration(final long tsAccountID, final byte[] filterList) throws PersistenceException
		{
		// A new EnterpriseMigrationStatementExecutor is created on every call. None is shared
		// between calls.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		InsertFilterDataMove q = new InsertFilterDataMove(tsAccountID, filterList);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
		}

	/**
	 * Executes the given query using an alternate {@code StatementExecuter}.
	 * <p>
	 * The difference between this method and {@link #execute(long, byte[], ISQLExceptionFilter)} is that
	 * an {@code EnterpriseMigrationStatementExecutor} is set as the thread's default
	 * {@code StatementExecuter} for the duration of the call and reset afterwards.
	 *
	 * @param tsAccountID (may not be null)
	 * @param filterList (may not be null)
	 * @param filter An object that can filter SQL errors, ignoring those that should not cause a rollback.
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeEnterpriseMigration( final long tsAccountID, final byte[] filterList, final ISQLExceptionFilter filter) throws PersistenceException
		{
		// The thread default is set before the try block. Only the executeStatement call is
		// covered by the reset below.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		InsertFilterDataMove q = new InsertFilterDataMove(tsAccountID, filterList);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			// The reset must stay in finally. Otherwise a failed insert would leave the migration
			// executer as this thread's default.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
		}


	/**
	 * Constructor
	 *
	 * @param tsAccountID (may not be null)
	 * @param filterList (may not be null)
	 */
	public InsertFilterDataMove(final long tsAccountID, final byte[] filterList)
		{
		m_tsAccountID = tsAccountID;
		// The filter list array is kept by reference, so later changes by the caller before
		// execution affect what is written.
		m_filterList = filterList;
		}


	@Override
    protected void setParameters(PreparedStatement statement) throws SQLException
		{
		statement.setLong( 1, m_tsAccountID );
		// Binds FILTER_LIST at index 2, in the same order as the column list in s_SQL.
		statement.setBytes( 2, m_filterList );
		}


	private final long	m_tsAccountID;
	private final byte[] m_filterList;

	}
