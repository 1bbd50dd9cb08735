/*
 * Runs the SYSCS_UTIL.SYSCS_COMPRESS_TABLE system procedure on a table in schema APP, with the
 * table name bound as the one parameter. Static methods create an instance carrying the name and
 * call the inherited executeStatement. Migration variants switch the default StatementExecuter to
 * an EnterpriseMigrationStatementExecutor for the call, and filter variants forward an
 * ISQLExceptionFilter.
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

public final class CompressTable extends AbstractUpdateStatement 
{
	/**
	 * The schema is fixed to 'APP' and only the table name varies. getSqlString returns this text
	 * for every database, with no dialect branch.
	 */
	private static final String s_SQL = "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP',?,1)";
	/**
	 * This static field is derived from the statement text at class load. It is separate from
	 * m_tableName, which each call binds.
	 */
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL( "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP',?,1)" );

	public String getSqlString() 
	{
		return s_SQL;
	}

	/**
	 * Inside these static methods the parameter hides the static tableName field, so the value
	 * passed in is the one bound.
	 */
	public static int execute(
		final String tableName	)
			throws PersistenceException {
		final CompressTable q = new CompressTable(tableName);
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(
		final String tableName	)
			throws PersistenceException {
		// The executer is reset in finally, so the migration executer is removed even when the
		// call fails.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		final CompressTable q = new CompressTable(tableName);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(
		final String tableName, 
		final ISQLExceptionFilter filter	)
			throws PersistenceException {
		final CompressTable q = new CompressTable(tableName);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(
		final String tableName, 
		final ISQLExceptionFilter filter	)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		final CompressTable q = new CompressTable(tableName);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}


	// Internal Data members
	private final String m_tableName;

	public CompressTable(
		final String tableName)
	{
		super();
		m_tableName = tableName;
	}

	protected void setParameters(final PreparedStatement statement)
		throws SQLException
	{
			// The name is bound as a string value rather than spliced into the SQL text.
			statement.setString(1, m_tableName);
	}
}
