package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the one-character column LOGLHA to defaultsettings. The DDL takes no bind parameters.
 */
public final class AdminDefaultSettings18 extends AbstractUpdateStatement {

	private final static String s_SQLDB2
		= "ALTER TABLE defaultsettings ADD LOGLHA VARCHAR(1)";
	private final static String s_SQLServer
		= "ALTER TABLE defaultsettings ADD LOGLHA VARCHAR(1)";
	private final static String s_MySQL
		= "ALTER TABLE defaultsettings ADD LOGLHA VARCHAR(1)";
	private final static String s_SQLCloudscape
		= "ALTER TABLE defaultsettings ADD LOGLHA VARCHAR(1)";
	private final static String s_SQLDB2AS400
		= "ALTER TABLE defaultsettings ADD LOGLHA VARCHAR(1)  "
			+ "CCSID 1208 ";

	/* (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
	 */
	public String getSqlString() {
		// This check must stay ahead of isDB2(), because only the AS400 text carries CCSID 1208.
		if (isAS400DB2()) {
			return s_SQLDB2AS400;
		}
		if (isDB2()) {
			return s_SQLDB2;
		}
		else if (isCloudscape()) {
			return s_SQLCloudscape;
		}
		else if (isMySQL()) {
			return s_MySQL;
		}
		else {
			// Any platform not matched above receives the SQL Server text.
			return s_SQLServer;
		}
	}


	/* (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
	 */
	protected void setParameters(PreparedStatement paramPreparedStatement)
		throws SQLException
	{
	}

    /**
     * @return The number of updated records
     * @throws PersistenceException
     */
    public static int execute() throws PersistenceException {
    	AdminDefaultSettings18 stmt =
    		new AdminDefaultSettings18();
    	return stmt.executeStatement(false, true);
    }

    /**
	 * @return the number of records inserted/updated/deleted by this statement
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration() throws PersistenceException
	{
		// Sets a thread-local migration executor, which the finally block always clears.
		StatementExecuter.setThreadDefaultStatementExecuter(
			new EnterpriseMigrationStatementExecutor());
		AdminDefaultSettings18 stmt =  new AdminDefaultSettings18();
		// The -1 survives only if executeStatement returns normally; otherwise the exception
		// propagates.
		int result = -1;
		try
		{
			// Unlike the filtered overload, this call passes false for the second flag.
			result = stmt.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return result;
	}

	/**
	 * @param connectionErrorFilter If connection error filter
	 * @return the num of rows updated.
	 * @throws PersistenceException We should throw up all the persistence exception
	 */
	public static int execute(ISQLExceptionFilter connectionErrorFilter) throws PersistenceException {
	 	AdminDefaultSettings18 stmt = new AdminDefaultSettings18();
	 	return stmt.executeStatement(connectionErrorFilter, false, true);
	}

   /**
	 * @param connectionErrorFilter If connection error filter
	 * @return the num of rows updated.
	 * @throws PersistenceException We should throw up all the persistence exception
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter connectionErrorFilter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(
			new EnterpriseMigrationStatementExecutor());
		AdminDefaultSettings18 stmt = new AdminDefaultSettings18();
		int result = -1;
		try
		{
			result = stmt.executeStatement(connectionErrorFilter, false, true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return result;
	}

}
