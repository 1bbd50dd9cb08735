/*
 * Adds primary key PK_TST_F2 over TS_ACCOUNT_ID and TS_TYPE_FIELD_ID to ts_sync_timestamp_folder.
 * It must run after TsSyncTimestampFolderCreateSql has created the table. The ALTER fails if
 * existing rows repeat an account and type-field pair or if the constraint is already there.
 * Dialect choice and execution follow the same pattern as the other schema statements.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsSyncTimestampFolderAlterSqlPK extends AbstractUpdateStatement
{
	/**
	 * DB2 keeps 10 percent of each index page free (PCTFREE 10), which leaves room for inserts
	 * before pages must split.
	 */
	private static final String s_SQLDB2 =
		"ALTER TABLE ts_sync_timestamp_folder ADD CONSTRAINT "
			+ "PK_TST_F2 PRIMARY KEY(" 
			+ "TS_ACCOUNT_ID"
			+ ",TS_TYPE_FIELD_ID" 
			+ ")" + " PCTFREE 10 "
	;

	/**
	 * fillfactor = 90 fills index pages to 90 percent, the SQL Server counterpart of the DB2
	 * PCTFREE 10 setting.
	 */
	private static final String s_SQLServer =
		"ALTER TABLE ts_sync_timestamp_folder ADD CONSTRAINT "
			+ "PK_TST_F2 PRIMARY KEY(" 
			+ "TS_ACCOUNT_ID"
			+ ",TS_TYPE_FIELD_ID" 
			+ ")" + " with fillfactor = 90" 
	;

	private static final String s_MySQL =
		"ALTER TABLE ts_sync_timestamp_folder ADD CONSTRAINT "
			+ "PK_TST_F2 PRIMARY KEY(" 
			+ "TS_ACCOUNT_ID"
			+ ",TS_TYPE_FIELD_ID" 
			+ ")" 
	;

	private static final String s_SQLCloudscape =
		"ALTER TABLE ts_sync_timestamp_folder ADD CONSTRAINT "
			+ "PK_TST_F2 PRIMARY KEY(" 
			+ "TS_ACCOUNT_ID"
			+ ",TS_TYPE_FIELD_ID" 
			+ ")" 
	;

	/**
	 * The MySQL, Cloudscape and AS/400 texts carry no free-space option and are otherwise the same
	 * as the other two.
	 */
	private static final String s_SQLDB2AS400 =
		"ALTER TABLE ts_sync_timestamp_folder ADD CONSTRAINT "
			+ "PK_TST_F2 PRIMARY KEY(" 
			+ "TS_ACCOUNT_ID"
			+ ",TS_TYPE_FIELD_ID" 
			+ ")" 
	;
	
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}


	public String getSqlString()
	{
		String sql;
		
		// AS/400 is tested before DB2, so an AS/400 database gets the variant without PCTFREE.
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
		TsSyncTimestampFolderAlterSqlPK stmt = new TsSyncTimestampFolderAlterSqlPK();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		TsSyncTimestampFolderAlterSqlPK stmt = new TsSyncTimestampFolderAlterSqlPK();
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
		TsSyncTimestampFolderAlterSqlPK stmt = new TsSyncTimestampFolderAlterSqlPK();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
	{
		// The executor is installed on this thread only and is removed in the finally block even
		// when the ALTER throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		TsSyncTimestampFolderAlterSqlPK stmt = new TsSyncTimestampFolderAlterSqlPK();
		int ret;
		try{
			ret = stmt.executeStatement(filter, false, true);
		}finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	

	
}
