/*
 * Empties the defaultsettings table with an unconditional DELETE. The plain execute methods run it
 * on the current thread default executer. The enterprise migration methods make an
 * EnterpriseMigrationStatementExecutor the thread default and reset it in finally, and the
 * filtered variants also hand an ISQLExceptionFilter to executeStatement.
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

public final class DeleteOldDefaultSettings extends AbstractUpdateStatement
{
	
	
	/**
	 * There is no WHERE clause, so every row of defaultsettings is removed each time this runs.
	 */
	private final static String s_SQL = "DELETE FROM defaultsettings ";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(DEFAULTSETTINGS)");

	public String getSqlString() {
		return s_SQL;
	}
	
	public static int execute() throws PersistenceException
	{
		DeleteOldDefaultSettings q = new DeleteOldDefaultSettings();
		return q.executeStatement(false, true);
	}
	
	/**
	 * Takes no arguments because nothing is bound; the executer reset in finally runs even if the
	 * delete throws.
	 */
	public static int executeEnterpriseMigration() throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteOldDefaultSettings q = new DeleteOldDefaultSettings();
		try
		{
			return q.executeStatement(false, true);
		}
		finally
		{
			// remember to return to normal executer
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException
	{
		DeleteOldDefaultSettings q = new DeleteOldDefaultSettings();
		return q.executeStatement(filter, false, true);
	}
	
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteOldDefaultSettings q = new DeleteOldDefaultSettings();
		try
		{
			return q.executeStatement(filter, false, true);
		}
		finally
		{
			// remember to return to normal executer
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	public DeleteOldDefaultSettings()
	{
	}

	/**
	 * Left empty because the SQL has no placeholders to bind.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}

}
