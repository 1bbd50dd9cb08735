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
 * Insert statement for one row of ts_field_name. Each instance binds one id and name pair. The
 * static helpers build an instance and run it once.
 */
public final class InsertFieldName extends AbstractUpdateStatement
	{

	/**
	 * The column order here fixes the parameter indexes used in setParameters. Index 1 is the id
	 * and index 2 is the name.
	 */
	private static final String s_SQL = "INSERT INTO ts_field_name (TS_FIELD_NAME_ID,TS_FIELD_NAME)VALUES(?,?)";
	private static final String tableName = SqlCalendarUtils
				.getTableNameFromSQL( "insert into @tab(ts_field_name)(ts_field_name_id,ts_field_name)values(?,?)" );

	@Override
    public String getSqlString()
		{
		return s_SQL;
		}

	/**
	 * Executes the given query.
	 *
	 * @param fieldNameId (may not be null)
	 * @param fieldName (may not be null)
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int execute(final long fieldNameId, final String fieldName) throws PersistenceException
		{
		// The instance is used for a single execution and then dropped. Nothing is cached between
		// calls.
		InsertFieldName q = new InsertFieldName(fieldNameId, fieldName);
		return q.executeStatement(false, false);
		}

	/**
	 * Executes the given query using an alternate {@code StatementExecuter}.
	 * <p>
	 * The difference between this method and {@link #execute(long, String)} is that
	 * an {@code EnterpriseMigrationStatementExecutor} is set as the thread's default
	 * {@code StatementExecuter} for the duration of the call and reset afterwards.
	 *
	 * @param fieldNameId (may not be null)
	 * @param fieldName (may not be null)
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeEnterpriseMigration(final long fieldNameId, final String fieldName) throws PersistenceException
		{
		// The thread default is set before the try block, so if setting it throws, no reset runs.
		// Only the executeStatement call is guarded by the finally.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		// Construction only assigns fields, so nothing between setting the default and the try can
		// throw and skip the reset.
		InsertFieldName q = new InsertFieldName(fieldNameId, fieldName);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			// Resetting in finally keeps the migration executer from leaking into later statements
			// on the same thread, including when executeStatement throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
		}

	/**
	 * Executes the given query.
	 *
	 * @param fieldNameId (may not be null)
	 * @param fieldName (may not be null)
	 * @param filter An object that can filter SQL errors, ignoring those that should not cause a rollback.
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int execute( final long fieldNameId, final String fieldName, final ISQLExceptionFilter filter) throws PersistenceException
		{
		InsertFieldName q = new InsertFieldName(fieldNameId, fieldName);
		// The filter is passed through to executeStatement, which decides which SQL errors are
		// ignored rather than causing a rollback.
		return q.executeStatement(filter, false, false);
		}

	/**
	 * Executes the given query using an alternate {@code StatementExecuter}.
	 * <p>
	 * The difference between this method and {@link #execute(long, String, ISQLExceptionFilter)} is that
	 * an {@code EnterpriseMigrationStatementExecutor} is set as the thread's default
	 * {@code StatementExecuter} for the duration of the call and reset afterwards.
	 *
	 * @param fieldNameId (may not be null)
	 * @param fieldName (may not be null)
	 * @param filter An object that can filter SQL errors, ignoring those that should not cause a rollback.
	 * @return The number of rows inserted.
	 * @throws PersistenceException A database error occurred.
	 */
	public static int executeEnterpriseMigration( final long fieldNameId, final String fieldName, final ISQLExceptionFilter filter) throws PersistenceException
		{
		// This follows the same set, try, reset-in-finally order as the two-argument variant. Keep
		// the reset in finally if this is edited.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		InsertFieldName q = new InsertFieldName(fieldNameId, fieldName);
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
	 * @param fieldNameId (may not be null)
	 * @param fieldName (may not be null)
	 */
	public InsertFieldName(final long fieldNameId, final String fieldName)
		{
		m_fieldNameId = fieldNameId;
		m_fieldName = fieldName;
		}


	@Override
    protected void setParameters(PreparedStatement statement) throws SQLException
		{
		// The index must match the first placeholder in s_SQL, which is TS_FIELD_NAME_ID.
		// Reordering the columns in s_SQL requires reordering these calls.
		statement.setLong( 1, m_fieldNameId );
		statement.setString( 2, m_fieldName );
		}


	private final long	m_fieldNameId;
	private final String m_fieldName;

	}
