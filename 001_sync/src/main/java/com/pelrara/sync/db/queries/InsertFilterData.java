package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Insert statement for one row of ts_filters, keyed by account id, with the filter list stored as
 * raw bytes.
 */
public final class InsertFilterData extends AbstractUpdateStatement
	{

	/**
	 * Parameter 1 is ACCOUNT_ID and parameter 2 is FILTER_LIST. setParameters must follow this
	 * order.
	 */
	private static final String s_SQL = "INSERT INTO ts_filters (ACCOUNT_ID,FILTER_LIST)VALUES(?,?)";
	private static final String tableName = SqlCalendarUtils
				.getTableNameFromSQL( "INSERT INTO @tab(TS_FILTERS)(ACCOUNT_ID,FILTER_LIST)VALUES(?,?)" );

	@Override
    public String getSqlString()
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
		InsertFilterData q = new InsertFilterData(tsAccountID, filterList);
		// Runs without an error filter, so any SQL error is reported as a PersistenceException.
		return q.executeStatement(false, false);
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
		// The thread default is replaced before the try block. Only the statement execution is
		// covered by the reset in finally.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		InsertFilterData q = new InsertFilterData(tsAccountID, filterList);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			// Always runs, even when executeStatement throws, so the thread returns to its
			// previous default executer.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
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
		InsertFilterData q = new InsertFilterData(tsAccountID, filterList);
		return q.executeStatement(filter, false, false);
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
		// Same set, try, reset pattern as the variant without a filter. The filter only changes
		// error handling, not which executer runs.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		InsertFilterData q = new InsertFilterData(tsAccountID, filterList);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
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
	public InsertFilterData(final long tsAccountID, final byte[] filterList)
		{
		m_tsAccountID = tsAccountID;
		// The array reference is stored, not copied. Changes the caller makes to the array before
		// execution show up in the inserted bytes.
		m_filterList = filterList;
		}


	@Override
    protected void setParameters(PreparedStatement statement) throws SQLException
		{
		statement.setLong( 1, m_tsAccountID );
		// The byte array is bound as-is to FILTER_LIST at index 2, matching the order in s_SQL.
		statement.setBytes( 2, m_filterList );
		}


	private final long	m_tsAccountID;
	private final byte[] m_filterList;

	}
