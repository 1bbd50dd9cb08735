/*
 * Creates the IDX_PUSH_3 index on push over SERVER_ID followed by TS_ACCOUNT_ID. getSqlString
 * chooses a dialect by database kind, and the variants differ only in their free-space clause. The
 * statement takes no parameters. The four static entry points choose between the plain and
 * enterprise migration executor paths, each with or without an ISQLExceptionFilter.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class PushCreateIDXSql3 extends AbstractUpdateStatement
{
	/**
	 * PCTFREE 10 here and fillfactor = 90 on SQL Server both leave about 10% of each index page
	 * free. The MySQL, Cloudscape and AS/400 variants leave this to the engine default.
	 */
	private static final String s_SQLDB2 = "CREATE INDEX IDX_PUSH_3 ON push (SERVER_ID,TS_ACCOUNT_ID) PCTFREE 10 ";
	private static final String s_SQLServer = "CREATE INDEX IDX_PUSH_3 ON push (SERVER_ID,TS_ACCOUNT_ID) with fillfactor = 90";
	private static final String s_MySQL = "CREATE INDEX IDX_PUSH_3 ON push (SERVER_ID,TS_ACCOUNT_ID)";
	private static final String s_SQLCloudscape ="CREATE INDEX IDX_PUSH_3 ON push (SERVER_ID,TS_ACCOUNT_ID)";
	private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_PUSH_3 ON push (SERVER_ID,TS_ACCOUNT_ID)";

	protected void setParameters( PreparedStatement statement ) throws SQLException 
	{

	}
	public String getSqlString()
	{      
		// The checks run in a fixed order: AS/400 before DB2, then Cloudscape, then MySQL.
		// Anything else, including an unrecognised database, gets the SQL Server form with its
		// fillfactor clause.
		if(isAS400DB2())
			return s_SQLDB2AS400;
		else if (isDB2())
			return s_SQLDB2;
		else if (isCloudscape())
			return s_SQLCloudscape;
		else if (isMySQL())
			return s_MySQL;
		else
			return s_SQLServer;
	}

	public static int execute() throws PersistenceException
	{
		PushCreateIDXSql3 stmt = new PushCreateIDXSql3();
		return stmt.executeStatement(false, true  );
	}

	public static int executeEnterpriseMigration() throws PersistenceException
	{
		// The migration executor applies to this thread only until the finally block resets it,
		// which also happens when executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		PushCreateIDXSql3 stmt = new PushCreateIDXSql3();
		try
		{
			return stmt.executeStatement(false, false  );
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute( ISQLExceptionFilter filter ) throws PersistenceException
	{
		PushCreateIDXSql3 stmt = new PushCreateIDXSql3();
		return stmt.executeStatement(filter, false, true  );
	}

	public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		PushCreateIDXSql3 stmt = new PushCreateIDXSql3();
		try
		{
			return stmt.executeStatement(filter, false, true  );
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
}
