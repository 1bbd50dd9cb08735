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
 * Insert into ts_gud_record_ex with the same SQL as InsertGudRecordEx. This class adds a move
 * manager executer variant alongside the enterprise migration variant.
 */
public final class InsertGudRecordExMove extends AbstractUpdateStatement
	{

	/**
	 * Identical to InsertGudRecordEx's insert. A column change to ts_gud_record_ex must be made in
	 * both classes.
	 */
	private static final String s_SQL = "INSERT INTO ts_gud_record_ex (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_SEQ,TS_VALUE)VALUES(?,?,?,?)";

	@Override
    protected String getSqlString()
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
		InsertGudRecordExMove q = new InsertGudRecordExMove(accountId, gudRecordId, seq, value);
		// Uses the executer that is already the thread default.
		return q.executeStatement(false, false);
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
		InsertGudRecordExMove q = new InsertGudRecordExMove(accountId, gudRecordId, seq, value);
		return q.executeStatement(filter, false, false);
		}

	/**
	 * Executes this query with the executer returned by {@code MoveManagerStatementExecuter.getExecuter()}
	 * set as the thread's default {@code StatementExecuter}; the default is reset afterwards.
	 *
	 * @param accountId (may not be null)
	 * @param gudRecordId (may not be null)
	 * @param seq (may not be null)
	 * @param value (may not be null)
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeMoveManager(final long accountId, final long gudRecordId, final int seq, final byte[] value) throws PersistenceException
		{
        // Installed before the try block. A failure in getExecuter or the set call skips the
        // reset. Only the execution is guarded.
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
		InsertGudRecordExMove q = new InsertGudRecordExMove(accountId, gudRecordId, seq, value);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			// Restores the thread default in finally, so a failed insert does not leave the move
			// manager executer in place for later statements.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
		}

	/**
	 * Executes this query with the executer returned by {@code MoveManagerStatementExecuter.getExecuter()}
	 * set as the thread's default {@code StatementExecuter}; the default is reset afterwards.
	 *
	 * @param accountId (may not be null)
	 * @param gudRecordId (may not be null)
	 * @param seq (may not be null)
	 * @param value (may not be null)
	 * @param filter An object that can filter SQL errors, ignoring those that should not cause a rollback.
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeMoveManager( final long accountId, final long gudRecordId, final int seq, final byte[] value, final ISQLExceptionFilter filter) throws PersistenceException
		{
        // The filter variant follows the same install, execute in try, reset in finally order.
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
		InsertGudRecordExMove q = new InsertGudRecordExMove(accountId, gudRecordId, seq, value);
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
		// A new migration executer is created for each call and becomes the thread default only
		// for this execution.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		InsertGudRecordExMove q = new InsertGudRecordExMove(accountId, gudRecordId, seq, value);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			// The reset must stay in finally to undo the set above on every exit path.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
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
		// Set before try. The constructor only assigns fields, so the reset cannot be skipped
		// between the set and the guarded call.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		InsertGudRecordExMove q = new InsertGudRecordExMove(accountId, gudRecordId, seq, value);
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
	public InsertGudRecordExMove(final long accountId, final long gudRecordId, final int seq, final byte[] value)
		{
		m_accountId = accountId;
		m_gudRecordId = gudRecordId;
		m_seq = seq;
		// The value array is kept by reference, so the caller should not change it before
		// execution.
		m_value = value;
		}


	@Override
    protected void setParameters(PreparedStatement statement) throws SQLException
		{
		// The bind order matches s_SQL: account id, gud record id, seq, then value.
		statement.setLong( 1, m_accountId );
		statement.setLong( 2, m_gudRecordId );
		statement.setInt( 3, m_seq );
		statement.setBytes( 4, m_value );
		}


	private final long	m_accountId;
	private final long	m_gudRecordId;
	private final int	m_seq;
	private final byte[] m_value;

	}
