/*
 * Adds the PK_PUSH primary key on push over the pair TS_ACCOUNT_ID, TS_DEVICE_ID. As with any
 * primary key, the database rejects the statement if existing rows repeat a pair or hold nulls in
 * those columns. getSqlString returns a dialect chosen by database kind, and the dialects differ
 * only in their free-space clause. Four static entry points run it plain or under the enterprise
 * migration executor, each with or without an ISQLExceptionFilter.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class PushCreatePK extends AbstractUpdateStatement
{
	/**
	 * PCTFREE 10 on DB2 and fillfactor = 90 on SQL Server both reserve roughly 10% free space per
	 * page of the key's index. The other three dialects omit the clause.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE push ADD CONSTRAINT PK_PUSH PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID) PCTFREE 10 ";
	private static final String s_SQLServer = "ALTER TABLE push ADD CONSTRAINT PK_PUSH PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID) with fillfactor = 90";
	private static final String s_MySQL = "ALTER TABLE push ADD CONSTRAINT PK_PUSH PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID)";
	private static final String s_SQLCloudscape = "ALTER TABLE push ADD CONSTRAINT PK_PUSH PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID)";
	private static final String s_SQLDB2AS400 = "ALTER TABLE push ADD CONSTRAINT PK_PUSH PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID)";

    /**
     * The ALTER text has no ? placeholders, so there is nothing to bind.
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException 
	{

	}
	public String getSqlString()
	{      
		// The AS/400 check comes first so it takes precedence over the plain DB2 branch. Databases
		// matching no check receive the SQL Server syntax.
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
		PushCreatePK stmt = new PushCreatePK();
		return stmt.executeStatement(false, true  );
	}

	public static int executeEnterpriseMigration() throws PersistenceException
	{
		// Installed before the statement is built and removed in finally, so the thread returns to
		// its default executor on both success and failure.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		PushCreatePK stmt = new PushCreatePK();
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
		PushCreatePK stmt = new PushCreatePK();
		return stmt.executeStatement(filter, false, true  );
	}

	public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		PushCreatePK stmt = new PushCreatePK();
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
