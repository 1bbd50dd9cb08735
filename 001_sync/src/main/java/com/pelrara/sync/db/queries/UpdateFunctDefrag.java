/*
 * Writes one string into the FUNCTDEFRAG column of dbmaintenance. The static execute overloads
 * create an instance and pass it to the inherited executeStatement, optionally with an
 * ISQLExceptionFilter. The executeEnterpriseMigration overloads run the same statement while an
 * EnterpriseMigrationStatementExecutor is the thread default, resetting that default in finally.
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

public final class UpdateFunctDefrag extends AbstractUpdateStatement
{
	/**
	 * There is no WHERE clause, so every row in dbmaintenance receives the value; if the table has
	 * several rows, they all end up with the same FUNCTDEFRAG.
	 */
	private static final String s_SQL =
		"UPDATE dbmaintenance " + "SET FUNCTDEFRAG=?";

	private static final String tableName =
		SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DBMAINTENANCE)SET FUNCTDEFRAG=?");

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Method to execute.
	 * 
	 * @param functdefrag
	 */
	public static int execute(String functdefrag) throws PersistenceException
	{
		UpdateFunctDefrag q = new UpdateFunctDefrag(functdefrag);

		return q.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration(String functdefrag) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateFunctDefrag q = new UpdateFunctDefrag(functdefrag);
		int ret = 0;
		try
		{
			ret = q.executeStatement(false, true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Method to execute.
	 * 
	 * @param functdefrag
	 * @param filter The ISQLExceptionFilter to use to determine if an error should be logged, ignored, or triggered as an
	 *        alert. May be null.
	 */
	public static int execute(String functdefrag, ISQLExceptionFilter filter)
		throws PersistenceException
	{
		UpdateFunctDefrag q = new UpdateFunctDefrag(functdefrag);

		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(
		String functdefrag,
		ISQLExceptionFilter filter)
		throws PersistenceException
	{
		// Set before the try, so the reset in finally runs whether executeStatement returns or
		// throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateFunctDefrag q = new UpdateFunctDefrag(functdefrag);
		int ret = 0;
		try
		{
			ret = q.executeStatement(filter, false, true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Create a new UpdateFunctDefrag instance.
	 * 
	 * @param functdefrag
	 */
	public UpdateFunctDefrag(String functdefrag)
	{
		m_functdefrag = functdefrag;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// The only placeholder is the SET value, so this field is the only thing bound.
		statement.setString(1, m_functdefrag);
	}

	private final String m_functdefrag;
}
