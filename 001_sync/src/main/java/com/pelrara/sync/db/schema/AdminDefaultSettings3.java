/*
 * Adds the one-character text column OFFPEAKOPERATIONTYPEHA to defaultsettings, with no default,
 * choosing the ALTER TABLE text by database type in getSqlString. Each static method creates an
 * instance and returns the result of the inherited executeStatement. The migration methods make an
 * EnterpriseMigrationStatementExecutor the thread's default executor while the statement runs and
 * reset it in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettings3 extends AbstractUpdateStatement {
    
	/**
	 * No DEFAULT clause, so the column holds NULL until a value is written; the DB2, SQL Server,
	 * MySQL and Cloudscape texts are identical.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD OFFPEAKOPERATIONTYPEHA VARCHAR(1)"; //$NON-NLS-1$
	
	private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD OFFPEAKOPERATIONTYPEHA VARCHAR(1)"; //$NON-NLS-1$
	
	private static final String s_MySQL = "ALTER TABLE defaultsettings ADD OFFPEAKOPERATIONTYPEHA VARCHAR(1)"; //$NON-NLS-1$
	
	private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD OFFPEAKOPERATIONTYPEHA VARCHAR(1)"; //$NON-NLS-1$

    /**
     * The AS/400 DB2 form adds CCSID 1208, IBM's identifier for UTF-8, to set the column's
     * encoding.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD OFFPEAKOPERATIONTYPEHA VARCHAR(1)  CCSID 1208 ";    //$NON-NLS-1$
	
    /**
     * AS/400 is tested before plain DB2 so its CCSID variant wins if both checks match; anything
     * matching none of the four tests falls back to the SQL Server text.
     */
    @Override
	public String getSqlString()
	{
		if(isAS400DB2())
			return s_SQLDB2AS400;
		else
		if(isDB2())
			return s_SQLDB2;
		else if(isCloudscape())
			return s_SQLCloudscape;
		else if(isMySQL())
			return s_MySQL;
		return s_SQLServer;
	}
	
	public static int execute() throws PersistenceException
	{
		AdminDefaultSettings3 execute = new AdminDefaultSettings3();
		return execute.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration() throws PersistenceException{
		// Set outside the try, so the reset in the finally runs whether executeStatement returns
		// or throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings3 execute = new AdminDefaultSettings3();
		try {
			ret = execute.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	/**
	 * Passes the filter to executeStatement together with the flags used by execute().
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AdminDefaultSettings3 execute = new AdminDefaultSettings3();
		return execute.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings3 execute = new AdminDefaultSettings3();
		try {
			ret = execute.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;

	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}
}
