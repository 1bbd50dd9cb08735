package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettings17 extends AbstractUpdateStatement {

	private final static String s_SQLDB2
		= "ALTER TABLE defaultsettings ADD TODOFHA VARCHAR(1)";
	private final static String s_SQLServer
		= "ALTER TABLE defaultsettings ADD TODOFHA VARCHAR(1)";
	private final static String s_MySQL
		= "ALTER TABLE defaultsettings ADD TODOFHA VARCHAR(1)";
	private final static String s_SQLCloudscape
		= "ALTER TABLE defaultsettings ADD TODOFHA VARCHAR(1)";
	private final static String s_SQLDB2AS400
		= "ALTER TABLE defaultsettings ADD TODOFHA VARCHAR(1)  "
			+ "CCSID 1208 ";

	/* (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
	 */
	public String getSqlString() {
		// The AS400 check must come first, because only that variant appends CCSID 1208 to the
		// column definition. If it is moved below isDB2(), AS400 would get the plain DB2 text.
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
			// Any platform that is not DB2, Cloudscape or MySQL falls through to the SQL Server
			// text.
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
    	AdminDefaultSettings17 stmt =
    		new AdminDefaultSettings17();
    	return stmt.executeStatement(false, true);
    }

    /**
	 * @return the number of records inserted/updated/deleted by this statement
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration() throws PersistenceException
	{
		// Installs a migration executor for this thread only. The finally block below always
		// resets it, even when executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(
			new EnterpriseMigrationStatementExecutor());
		AdminDefaultSettings17 stmt =  new AdminDefaultSettings17();
		// The -1 is only returned if executeStatement returns normally, because an exception skips
		// the return.
		int result = -1;
		try
		{
			// This overload passes false as its second flag, whereas every other entry point here
			// passes true.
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
	 	AdminDefaultSettings17 stmt = new AdminDefaultSettings17();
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
		AdminDefaultSettings17 stmt = new AdminDefaultSettings17();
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
