package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the one-character column PEAKOPERATIONTYPEHA to defaultsettings. The DDL takes no bind
 * parameters.
 */
public final class AdminDefaultSettings2 extends AbstractUpdateStatement
{
    private final static String s_SQLDB2
    	= "ALTER TABLE defaultsettings ADD PEAKOPERATIONTYPEHA VARCHAR(1)";
    private final static String s_SQLServer
    	= "ALTER TABLE defaultsettings ADD PEAKOPERATIONTYPEHA VARCHAR(1)";
    private final static String s_MySQL
    	= "ALTER TABLE defaultsettings ADD PEAKOPERATIONTYPEHA VARCHAR(1)";
    private final static String s_SQLCloudscape
    	= "ALTER TABLE defaultsettings ADD PEAKOPERATIONTYPEHA VARCHAR(1)";
    private static final String s_SQLDB2AS400
    	= "ALTER TABLE defaultsettings ADD PEAKOPERATIONTYPEHA VARCHAR(1)  "
    	+ "CCSID 1208 ";

    public String getSqlString() {
        // This check must precede isDB2(), because only the AS400 text appends CCSID 1208.
        if (isAS400DB2()) {
            return s_SQLDB2AS400;
        }
	    // Any platform not matched here falls through to the SQL Server text.
	    if (isDB2())
            return s_SQLDB2;
        else if (isCloudscape())
        	return s_SQLCloudscape;
        else if (isMySQL())
        	return s_MySQL;
        else
            return s_SQLServer;
    }


    protected void setParameters(PreparedStatement stmt) throws SQLException
    {
    }

	/**
	 * @return the number of records inserted/updated/deleted by this statement
	 * @throws PersistenceException
	 */
	public static int execute() throws PersistenceException
	{
		AdminDefaultSettings2 stmt =  new AdminDefaultSettings2();
		return stmt.executeStatement(false, true);
	}

    /**
	 * @return the number of records inserted/updated/deleted by this statement
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration() throws PersistenceException
	{
		// Sets a thread-local migration executor, which the finally block always clears even on
		// failure.
		StatementExecuter.setThreadDefaultStatementExecuter(
			new EnterpriseMigrationStatementExecutor());
		AdminDefaultSettings2 stmt =  new AdminDefaultSettings2();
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
	public static int execute(ISQLExceptionFilter connectionErrorFilter) throws PersistenceException
	{
	 	AdminDefaultSettings2 stmt = new AdminDefaultSettings2();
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
		AdminDefaultSettings2 stmt = new AdminDefaultSettings2();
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
