/*
 * Creates ts_sync_timestamp_folder, which holds last sync times per account and type field as
 * BIGINT values. The table is created without any key. TsSyncTimestampFolderAlterSqlPK adds one
 * afterwards, and TsSyncTimestampFolderDB2VolatileSql can then alter the table on DB2, so this
 * statement must run before both. Dialect choice and execution follow the same pattern as the
 * other schema statements.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsSyncTimestampFolderCreateSql extends AbstractUpdateStatement
{
	/**
	 * Only the DB2 text names a tablespace (TRAVELERTS). In every variant TS_LAST_SYNC_TIME_HR
	 * defaults to 0, so inserts that omit it still satisfy NOT NULL, while TS_LAST_SYNC_TIME has
	 * no default and must always be supplied.
	 */
	private static final String s_SQLDB2 =
		"CREATE TABLE ts_sync_timestamp_folder (" 
		+ "TS_ACCOUNT_ID BIGINT NOT NULL" 
		+ ",TS_TYPE_FIELD_ID BIGINT NOT NULL" 
		+ ",TS_LAST_SYNC_TIME BIGINT NOT NULL" 
		+ ",TS_LAST_SYNC_TIME_HR BIGINT NOT NULL DEFAULT 0" 
		+ ")"
		+ " IN TRAVELERTS "
	;

	private static final String s_SQLServer =
		"CREATE TABLE ts_sync_timestamp_folder (" 
		+ "TS_ACCOUNT_ID BIGINT NOT NULL" 
		+ ",TS_TYPE_FIELD_ID BIGINT NOT NULL" 
		+ ",TS_LAST_SYNC_TIME BIGINT NOT NULL" 
		+ ",TS_LAST_SYNC_TIME_HR BIGINT NOT NULL DEFAULT 0" 
		+ ")"
	;

	private static final String s_MySQL =
		"CREATE TABLE ts_sync_timestamp_folder (" 
		+ "TS_ACCOUNT_ID BIGINT NOT NULL" 
		+ ",TS_TYPE_FIELD_ID BIGINT NOT NULL" 
		+ ",TS_LAST_SYNC_TIME BIGINT NOT NULL" 
		+ ",TS_LAST_SYNC_TIME_HR BIGINT NOT NULL DEFAULT 0" 
		+ ")"
	;

	private static final String s_SQLCloudscape =
		"CREATE TABLE ts_sync_timestamp_folder (" 
		+ "TS_ACCOUNT_ID BIGINT NOT NULL" 
		+ ",TS_TYPE_FIELD_ID BIGINT NOT NULL" 
		+ ",TS_LAST_SYNC_TIME BIGINT NOT NULL" 
		+ ",TS_LAST_SYNC_TIME_HR BIGINT NOT NULL DEFAULT 0" 
		+ ")"
	;

	/**
	 * The AS/400 text matches the generic ones and needs no CCSID clauses, because every column is
	 * numeric.
	 */
	private static final String s_SQLDB2AS400 =
		"CREATE TABLE ts_sync_timestamp_folder (" 
		+ "TS_ACCOUNT_ID BIGINT NOT NULL" 
		+ ",TS_TYPE_FIELD_ID BIGINT NOT NULL" 
		+ ",TS_LAST_SYNC_TIME BIGINT NOT NULL" 
		+ ",TS_LAST_SYNC_TIME_HR BIGINT NOT NULL DEFAULT 0" 
		+ ")"
	;
	
	/**
	 * The DDL has no placeholders, so the prepared statement needs no values.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}


	public String getSqlString()
	{
		String sql;
		
		// Checks run in the order AS/400, DB2, Cloudscape, MySQL, with SQL Server as the catch-all
		// for any other database.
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


	public static int execute() throws PersistenceException
	{
		TsSyncTimestampFolderCreateSql stmt = new TsSyncTimestampFolderCreateSql();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		TsSyncTimestampFolderCreateSql stmt = new TsSyncTimestampFolderCreateSql();
		int ret;
		try{
			ret = stmt.executeStatement(false, false);
		}finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException
	{
		TsSyncTimestampFolderCreateSql stmt = new TsSyncTimestampFolderCreateSql();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
	{
		// The thread default executor is swapped in before the statement is built and restored in
		// finally, so a failing CREATE cannot leak it to later statements on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		TsSyncTimestampFolderCreateSql stmt = new TsSyncTimestampFolderCreateSql();
		int ret;
		try{
			ret = stmt.executeStatement(filter, false, true);
		}finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	

	
}
