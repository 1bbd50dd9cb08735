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
 * Sets SERVERDEFRAG in dbmaintenance. The statement has no WHERE clause, so every row in the table
 * is changed.
 */
public final class UpdateServerDefrag
	extends AbstractUpdateStatement
{
	private static final String s_SQL = "UPDATE dbmaintenance SET SERVERDEFRAG=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DBMAINTENANCE)SET SERVERDEFRAG=?");
	private final String m_serverDefrag;

	@Override
	public final String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Executes the statement
	 */
	public static int execute(
				String serverDefrag)
		throws PersistenceException
	{
		UpdateServerDefrag q = new UpdateServerDefrag(serverDefrag);
		// Unlike the other statements here, this passes true as the second flag to
		// executeStatement.
		return q.executeStatement(false,true);
	}

	/**
	 * Executes the statement against the enterprise server if appropriate.
	 * This must only be used during migrations or similar activities.
	 */

	public static int executeEnterpriseMigration(
				String serverDefrag)
		throws PersistenceException
	{
		// Set the thread executor first; the finally below always resets it, even when the update
		// throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateServerDefrag q = new UpdateServerDefrag(serverDefrag);
		try {
			return q.executeStatement(false,true);
		}
		finally {
			 StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Executes the statement with an exception filter
	 */
	public static int execute(
				String serverDefrag, 
				ISQLExceptionFilter filter)
		throws PersistenceException
	{
		UpdateServerDefrag q = new UpdateServerDefrag(serverDefrag);
		return q.executeStatement(filter,false,true);
	}

	/**
	 * Executes the statement against the enterprise server if appropriate and with an exception filter.
	 * This must only be used during migrations or similar activities.
	 */
	public static int executeEnterpriseMigration(
				String serverDefrag, 
				ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateServerDefrag q = new UpdateServerDefrag(serverDefrag);
		try {
			return q.executeStatement(filter,false,true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	/**
	 * Constructor.
	 */
	public UpdateServerDefrag(
				String serverDefrag)
	{
		// Stored as given, including null, and bound unchanged when the statement runs.
		m_serverDefrag=serverDefrag;
	}

	@Override
	protected final void setParameters(PreparedStatement statement)
		throws SQLException
	{
		statement.setString(1,m_serverDefrag);
	}
}
