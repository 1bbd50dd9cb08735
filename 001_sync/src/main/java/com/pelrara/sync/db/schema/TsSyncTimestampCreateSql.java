/*
 * Creates the ts_sync_timestamp table, which stores device details and sync counters in rows
 * carrying account and device id columns. Five dialect-specific CREATE TABLE texts are kept as
 * constants. getSqlString picks one by asking the base class which database is in use. Each static
 * entry point builds a fresh instance and hands it to executeStatement, either directly, with an
 * exception filter, or under a migration executor bound to the current thread.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsSyncTimestampCreateSql extends AbstractUpdateStatement
{
	/**
	 * DB2 text. The trailing IN clause places the table in the TRAVELERTS tablespace, so that
	 * tablespace must already exist or the statement fails.
	 */
	private static final String s_SQLDB2 =
		"CREATE TABLE ts_sync_timestamp (" 
		+ "TS_ACCOUNT_ID BIGINT NOT NULL" 
		+ ",TS_DEVICE_ID BIGINT NOT NULL" 
		+ ",TS_DEVICE_TYPE_GENERIC INTEGER NOT NULL DEFAULT 0" 
		+ ",TS_DEVICE_TYPE_SPECIFIC INTEGER NOT NULL DEFAULT 0" 
		+ ",TS_SYNC_PROTOCOL_VERSION VARCHAR(5)" + "DEFAULT''" 
		+ ",TS_DEVICE_NAME VARCHAR(754)" 
		+ ",TS_DEVICE_DESCRIPTION VARCHAR(754)" 
		+ ",TS_TIME_SYNC_IN_GUD BIGINT" 
		+ ",TS_SYNC_COUNT BIGINT" 
		+ ")"
		+ " IN TRAVELERTS "
	;

	/**
	 * Also serves as the fallback for every database that none of the checks in getSqlString
	 * recognise.
	 */
	private static final String s_SQLServer =
		"CREATE TABLE ts_sync_timestamp (" 
		+ "TS_ACCOUNT_ID BIGINT NOT NULL" 
		+ ",TS_DEVICE_ID BIGINT NOT NULL" 
		+ ",TS_DEVICE_TYPE_GENERIC INTEGER NOT NULL DEFAULT 0" 
		+ ",TS_DEVICE_TYPE_SPECIFIC INTEGER NOT NULL DEFAULT 0" 
		+ ",TS_SYNC_PROTOCOL_VERSION VARCHAR(5)" + "DEFAULT''" 
		+ ",TS_DEVICE_NAME VARCHAR(754)" 
		+ ",TS_DEVICE_DESCRIPTION VARCHAR(754)" 
		+ ",TS_TIME_SYNC_IN_GUD BIGINT" 
		+ ",TS_SYNC_COUNT BIGINT" 
		+ ")"
	;

	private static final String s_MySQL =
		"CREATE TABLE ts_sync_timestamp (" 
		+ "TS_ACCOUNT_ID BIGINT NOT NULL" 
		+ ",TS_DEVICE_ID BIGINT NOT NULL" 
		+ ",TS_DEVICE_TYPE_GENERIC INTEGER NOT NULL DEFAULT 0" 
		+ ",TS_DEVICE_TYPE_SPECIFIC INTEGER NOT NULL DEFAULT 0" 
		+ ",TS_SYNC_PROTOCOL_VERSION VARCHAR(5)" + "DEFAULT''" 
		+ ",TS_DEVICE_NAME VARCHAR(754)" 
		+ ",TS_DEVICE_DESCRIPTION VARCHAR(754)" 
		+ ",TS_TIME_SYNC_IN_GUD BIGINT" 
		+ ",TS_SYNC_COUNT BIGINT" 
		+ ")"
	;

	private static final String s_SQLCloudscape =
		"CREATE TABLE ts_sync_timestamp (" 
		+ "TS_ACCOUNT_ID BIGINT NOT NULL" 
		+ ",TS_DEVICE_ID BIGINT NOT NULL" 
		+ ",TS_DEVICE_TYPE_GENERIC INTEGER NOT NULL DEFAULT 0" 
		+ ",TS_DEVICE_TYPE_SPECIFIC INTEGER NOT NULL DEFAULT 0" 
		+ ",TS_SYNC_PROTOCOL_VERSION VARCHAR(5)" + "DEFAULT''" 
		+ ",TS_DEVICE_NAME VARCHAR(754)" 
		+ ",TS_DEVICE_DESCRIPTION VARCHAR(754)" 
		+ ",TS_TIME_SYNC_IN_GUD BIGINT" 
		+ ",TS_SYNC_COUNT BIGINT" 
		+ ")"
	;

	/**
	 * AS/400 text. Its three VARCHAR columns carry CCSID 1208, so their character data is stored
	 * in that coded character set, and no tablespace clause is given.
	 */
	private static final String s_SQLDB2AS400 =
		"CREATE TABLE ts_sync_timestamp (" 
		+ "TS_ACCOUNT_ID BIGINT NOT NULL" 
		+ ",TS_DEVICE_ID BIGINT NOT NULL" 
		+ ",TS_DEVICE_TYPE_GENERIC INTEGER NOT NULL DEFAULT 0" 
		+ ",TS_DEVICE_TYPE_SPECIFIC INTEGER NOT NULL DEFAULT 0" 
		+ ",TS_SYNC_PROTOCOL_VERSION VARCHAR(5)" + "  CCSID 1208" + " DEFAULT''" 
		+ ",TS_DEVICE_NAME VARCHAR(754)" + " "
			+ " CCSID 1208 " 
		+ ",TS_DEVICE_DESCRIPTION VARCHAR(754)" + " "
			+ " CCSID 1208 " 
		+ ",TS_TIME_SYNC_IN_GUD BIGINT" 
		+ ",TS_SYNC_COUNT BIGINT" 
		+ ")"
	;
	
	/**
	 * The DDL has no ? placeholders, so there is nothing to bind.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}


	public String getSqlString()
	{
		String sql;
		
		// Order matters here. The AS/400 check runs before the plain DB2 one, so its variant wins
		// whenever both would be true, and anything left unmatched gets the SQL Server text.
		if (isAS400DB2())
		{
			sql = s_SQLDB2AS400;
		}
		else
		if (isDB2())
		{
			sql = s_SQLDB2;
		}
		else
		if (isCloudscape())
		{
			sql = s_SQLCloudscape;
		}
		else if (isMySQL())
		{
			sql = s_MySQL;
		}
		else
		{
			sql = s_SQLServer;
		}
		
		return sql;
	}


	/**
	 * A new statement is built per call, so runs share no instance state.
	 */
	public static int execute() throws PersistenceException
	{
		TsSyncTimestampCreateSql stmt = new TsSyncTimestampCreateSql();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException
	{
		// The executor is set per thread, so only statements run on this thread before the reset
		// below go through the migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		TsSyncTimestampCreateSql stmt = new TsSyncTimestampCreateSql();
		int ret;
		try{
			ret = stmt.executeStatement(false, false);
		}finally{
			// The reset sits in finally so that a failed CREATE does not leave the migration
			// executor installed for later work on this thread.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	
	/**
	 * The filter goes to executeStatement together with the same two flags that execute() passes.
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException
	{
		TsSyncTimestampCreateSql stmt = new TsSyncTimestampCreateSql();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		TsSyncTimestampCreateSql stmt = new TsSyncTimestampCreateSql();
		int ret;
		try{
			ret = stmt.executeStatement(filter, false, true);
		}finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	

	
}
