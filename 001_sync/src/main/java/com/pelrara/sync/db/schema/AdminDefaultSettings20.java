package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds DEVPANDROIDAPPPW as a one-character column with default '0' to defaultsettings. No bind
 * parameters are used.
 */
public final class AdminDefaultSettings20 extends AbstractUpdateStatement {

	/**
	 * No space separates VARCHAR(1) from DEFAULT'0'. The shared text depends on each listed
	 * database accepting that form.
	 */
	private final static String s_SQLDB2
		= "ALTER TABLE defaultsettings ADD DEVPANDROIDAPPPW VARCHAR(1)DEFAULT'0'";
	private final static String s_SQLServer
		= "ALTER TABLE defaultsettings ADD DEVPANDROIDAPPPW VARCHAR(1)DEFAULT'0'";
	private final static String s_MySQL
		= "ALTER TABLE defaultsettings ADD DEVPANDROIDAPPPW VARCHAR(1)DEFAULT'0'";
	private final static String s_SQLCloudscape
		= "ALTER TABLE defaultsettings ADD DEVPANDROIDAPPPW VARCHAR(1)DEFAULT'0'";
	/**
	 * On AS400, CCSID 1208 is placed between the type and the DEFAULT clause.
	 */
	private final static String s_SQLDB2AS400
		= "ALTER TABLE defaultsettings ADD DEVPANDROIDAPPPW VARCHAR(1)  "
			+ "CCSID 1208 DEFAULT'0'";

	/* (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
	 */
	public String getSqlString() {
		// This check must come before isDB2(), so that AS400 gets the CCSID variant.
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
    	AdminDefaultSettings20 stmt =
    		new AdminDefaultSettings20();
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
		AdminDefaultSettings20 stmt =  new AdminDefaultSettings20();
		// The -1 survives only if executeStatement returns normally.
		int result = -1;
		try
		{
			// This call passes false for the second flag, whereas the filtered overload passes
			// true.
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
	 	AdminDefaultSettings20 stmt = new AdminDefaultSettings20();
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
		AdminDefaultSettings20 stmt = new AdminDefaultSettings20();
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
