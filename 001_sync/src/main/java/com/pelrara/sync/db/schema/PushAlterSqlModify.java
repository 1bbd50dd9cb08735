/*
 * Changes the CHANGE_FLAGS column of PUSH to a binary VARCHAR(32672) using ALTER ... SET DATA
 * TYPE. getSqlString picks the text by database kind at run time, but only the AS/400 DB2 variant
 * differs, by adding a CCSID 1208 clause. No parameters are bound. Four static entry points run it
 * with or without an ISQLExceptionFilter, and the enterprise migration forms swap this thread's
 * default statement executor for the duration of the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class PushAlterSqlModify extends AbstractUpdateStatement
{
	/**
	 * The DB2, SQL Server, MySQL and Cloudscape strings hold identical text and are kept as
	 * separate constants for each database.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE PUSH ALTER CHANGE_FLAGS SET DATA TYPE VARCHAR(32672)FOR BIT DATA";
	private static final String s_SQLServer = "ALTER TABLE PUSH ALTER CHANGE_FLAGS SET DATA TYPE VARCHAR(32672)FOR BIT DATA";
	private static final String s_MySQL = "ALTER TABLE PUSH ALTER CHANGE_FLAGS SET DATA TYPE VARCHAR(32672)FOR BIT DATA";
	private static final String s_SQLCloudscape ="ALTER TABLE PUSH ALTER CHANGE_FLAGS SET DATA TYPE VARCHAR(32672)FOR BIT DATA";
	/**
	 * Differs from the others only by the CCSID 1208 clause placed before FOR BIT DATA.
	 */
	private static final String s_SQLDB2AS400 = "ALTER TABLE PUSH ALTER CHANGE_FLAGS SET DATA TYPE VARCHAR(32672)  CCSID 1208 FOR BIT DATA";

	protected void setParameters( PreparedStatement statement ) throws SQLException 
	{

	}
	public String getSqlString()
	{      
		// AS/400 is tested before general DB2, so it wins if both checks report true. Any database
		// that matches none of the checks falls through to the s_SQLServer text.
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
		PushAlterSqlModify stmt = new PushAlterSqlModify();
		return stmt.executeStatement(false, true  );
	}

	public static int executeEnterpriseMigration() throws PersistenceException
	{
		// The finally block restores the thread default even if executeStatement throws, keeping
		// the migration executor from leaking into later statements on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		PushAlterSqlModify stmt = new PushAlterSqlModify();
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
		PushAlterSqlModify stmt = new PushAlterSqlModify();
		return stmt.executeStatement(filter, false, true  );
	}

	public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		PushAlterSqlModify stmt = new PushAlterSqlModify();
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
