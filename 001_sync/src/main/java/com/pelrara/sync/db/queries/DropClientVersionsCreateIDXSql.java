/*
 * Removes the IDX_CV_CLIENTTYPES index from the client_versions table, picking a DROP INDEX text
 * that matches the connected database dialect. Every static method builds a new instance and hands
 * it to the inherited executeStatement, with or without an ISQLExceptionFilter. The
 * executeEnterpriseMigration overloads wrap that call: they install an
 * EnterpriseMigrationStatementExecutor as the thread default first and always reset it in finally,
 * so later statements on the same thread go back to the normal executor.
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

public final class DropClientVersionsCreateIDXSql extends AbstractUpdateStatement
{
	private static final String s_SQLDB2;
	private static final String s_SQLServer;
	private static final String s_SQLCloudscape;
	private static final String s_MySQL;
	private static final String tableName;

	static {
		// SQL Server needs the table-qualified index name and MySQL needs an ON clause, while
		// Cloudscape and DB2 accept the plain index name.
		s_SQLDB2 = "DROP INDEX IDX_CV_CLIENTTYPES";
		s_SQLServer = "DROP INDEX client_versions.IDX_CV_CLIENTTYPES";
		s_SQLCloudscape = "DROP INDEX IDX_CV_CLIENTTYPES";
		s_MySQL = "DROP INDEX IDX_CV_CLIENTTYPES on client_versions";
		tableName = SqlCalendarUtils.getTableNameFromSQL("@dropindex(IDX_CV_CLIENTTYPES;client_versions)");
	}

	@Override
	public String getSqlString() {
		// The first dialect check that is true decides the text, and DB2 is the fallback; on SQL
		// Server, for example, this returns "DROP INDEX client_versions.IDX_CV_CLIENTTYPES".
		if (isSQLServer())
			return s_SQLServer;
		else if (isMySQL())
			return s_MySQL;
		else 
			return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

	public static int execute()
	  throws PersistenceException
	{
		DropClientVersionsCreateIDXSql q = new DropClientVersionsCreateIDXSql();
		return q.executeStatement(false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DropClientVersionsCreateIDXSql q = new DropClientVersionsCreateIDXSql();
		// ret is declared outside the try so the value can outlive the finally block that restores
		// the executor.
		int ret;
		try {
			ret = q.executeStatement(false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(ISQLExceptionFilter filter)
	  throws PersistenceException
	{
		DropClientVersionsCreateIDXSql q = new DropClientVersionsCreateIDXSql();
		return q.executeStatement(filter, false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DropClientVersionsCreateIDXSql q = new DropClientVersionsCreateIDXSql();
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * The statement has no "?" placeholders, so there are no values to bind.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}

}
