package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the integer column DEVPANDROIDAPPPWWIPECOUNT with default 7. One statement text serves
 * every database.
 */
public final class AdminDefaultSettings22 extends AbstractUpdateStatement {

	/**
	 * The text has no platform branch and no CCSID clause, because it declares no character
	 * column.
	 */
	private final static String s_SQL
		= "ALTER TABLE defaultsettings ADD DEVPANDROIDAPPPWWIPECOUNT INTEGER DEFAULT 7";

	/* (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
	 */
	public String getSqlString()
	{
		return s_SQL;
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
    	AdminDefaultSettings22 stmt =
    		new AdminDefaultSettings22();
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
		AdminDefaultSettings22 stmt =  new AdminDefaultSettings22();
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
	 	AdminDefaultSettings22 stmt = new AdminDefaultSettings22();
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
		AdminDefaultSettings22 stmt = new AdminDefaultSettings22();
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
