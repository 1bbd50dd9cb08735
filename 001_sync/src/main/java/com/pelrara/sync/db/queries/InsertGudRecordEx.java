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
 * Insert statement for one ts_gud_record_ex row. TS_SEQ and TS_VALUE sit alongside the account and
 * gud record ids, and the value is stored as raw bytes.
 */
public final class InsertGudRecordEx extends AbstractUpdateStatement
	{

	/**
	 * Bind indexes follow this column order: 1 is the account id, 2 is the gud record id, 3 is seq
	 * and 4 is the byte value.
	 */
	private static final String s_SQL = "INSERT INTO ts_gud_record_ex (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ,TS_VALUE)VALUES(?,?,?,?)";
	private static final String tableName = SqlCalendarUtils
				.getTableNameFromSQL( "insert into @tab(ts_gud_record_ex)(ts_account_id,ts_gud_record_id,ts_seq,ts_value)values(?,?,?,?)" );

	@Override
    public String getSqlString()
		{
		return s_SQL;
		}

	/**
	 * Executes the given query.
	 *
	 * @param accountId (may not be null)
	 * @param gudRecordId (may not be null)
	 * @param seq (may not be null)
	 * @param value (may not be null)
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int execute(final long accountId, final long gudRecordId, final int seq, final byte[] value) throws PersistenceException
		{
		InsertGudRecordEx q = new InsertGudRecordEx(accountId, gudRecordId, seq, value);
		// Runs under the current thread default executer without an error filter.
		return q.executeStatement(false, false);
		}

	/**
	 * Executes the given query using an alternate {@code StatementExecuter}.
	 * <p>
	 * The difference between this method and {@link #execute(long, long, int, byte[])} is that
	 * an {@code EnterpriseMigrationStatementExecutor} is set as the thread's default
	 * {@code StatementExecuter} for the duration of the call and reset afterwards.
	 *
	 * @param accountId (may not be null)
	 * @param gudRecordId (may not be null)
	 * @param seq (may not be null)
	 * @param value (may not be null)
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeEnterpriseMigration(final long accountId, final long gudRecordId, final int seq, final byte[] value) throws PersistenceException
		{
		// The migration executer is installed before the try block. Only executeStatement is
		// covered by the reset.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		InsertGudRecordEx q = new InsertGudRecordEx(accountId, gudRecordId, seq, value);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			// Always restores the thread default, including when the insert throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
		}

	/**
	 * Executes the given query.
	 *
	 * @param accountId (may not be null)
	 * @param gudRecordId (may not be null)
	 * @param seq (may not be null)
	 * @param value (may not be null)
	 * @param filter An object that can filter SQL errors, ignoring those that should not cause a rollback.
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int execute( final long accountId, final long gudRecordId, final int seq, final byte[] value, final ISQLExceptionFilter filter) throws PersistenceException
		{
		InsertGudRecordEx q = new InsertGudRecordEx(accountId, gudRecordId, seq, value);
		return q.executeStatement(filter, false, false);
		}

	/**
	 * Executes the given query using an alternate {@code StatementExecuter}.
	 * <p>
	 * The difference between this method and {@link #execute(long, long, int, byte[], ISQLExceptionFilter)} is that
	 * an {@code EnterpriseMigrationStatementExecutor} is set as the thread's default
	 * {@code StatementExecuter} for the duration of the call and reset afterwards.
	 *
	 * @param accountId (may not be null)
	 * @param gudRecordId (may not be null)
	 * @param seq (may not be null)
	 * @param value (may not be null)
	 * @param filter An object that can filter SQL errors, ignoring those that should not cause a rollback.
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeEnterpriseMigration( final long accountId, final long gudRecordId, final int seq, final byte[] value, final ISQLExceptionFilter filter) throws PersistenceException
		{
		// The filter variant keeps the same set, try, reset-in-finally order.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		InsertGudRecordEx q = new InsertGudRecordEx(accountId, gudRecordId, seq, value);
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
	 * @param accountId (may not be null)
	 * @param gudRecordId (may not be null)
	 * @param seq (may not be null)
	 * @param value (may not be null)
	 */
	public InsertGudRecordEx(final long accountId, final long gudRecordId, final int seq, final byte[] value)
		{
		m_accountId = accountId;
		m_gudRecordId = gudRecordId;
		m_seq = seq;
		// The byte array is stored by reference, not copied. Later changes by the caller before
		// execution change the inserted value.
		m_value = value;
		}


	@Override
    protected void setParameters(PreparedStatement statement) throws SQLException
		{
		// Indexes must track the column order in s_SQL. Moving a column there means renumbering
		// these calls.
		statement.setLong( 1, m_accountId );
		statement.setLong( 2, m_gudRecordId );
		statement.setInt( 3, m_seq );
		// TS_VALUE is bound as raw bytes at index 4.
		statement.setBytes( 4, m_value );
		}


	private final long	m_accountId;
	private final long	m_gudRecordId;
	private final int	m_seq;
	private final byte[] m_value;

	}
