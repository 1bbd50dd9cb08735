package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the SITE column to ts_global with a single statement for all databases.
 */
public final class TsGlobalAddSite extends AbstractUpdateStatement {

	/**
	 * NOT NULL needs the DEFAULT so that existing rows receive 1 and the ALTER succeeds on a
	 * non-empty table; running it again fails because the column already exists.
	 */
	private static final String s_SQL = "ALTER TABLE ts_global"
		+ " ADD SITE INTEGER NOT NULL DEFAULT 1"
		;

	/**
	 * Fixed DDL with nothing to bind.
	 */
	protected void setParameters( PreparedStatement stmt ) throws SQLException {
	}

	public String getSqlString(){
		return s_SQL ;
	}

	/**
	 * Execute statement
	 * Execute the statement in auto initiate retry.
	 * @return the number of rows affected - -1 means DDL statements which do
	 * not support report the number of rows affected.
         * @throws PersistenceException (usually a wrapper for an SQLException)
	 */
	static public int execute() throws PersistenceException {
	    TsGlobalAddSite stmt = new TsGlobalAddSite();
	    // Retry enabled, no exception filter.
	    return stmt.executeStatement( false, true );
	}

	/**
	 * Execute statement
	 * Take the client connection specified on the query object and execute
	 * the statement using this connection within a temporary connection associated
	 * with the current thread.
	 * Do not initiate a retry if the statement fails.
	 * @return the number of rows affected - -1 means DDL statements which do
	 * not support report the number of rows affected.
         * @throws PersistenceException (usually a wrapper for an SQLException)
	 */
	static public int executeEnterpriseMigration() throws PersistenceException {
	    // The thread default must be reset in finally, or it would stay in effect after this call.
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		TsGlobalAddSite stmt = new TsGlobalAddSite();
		int ret;
		try {
			// No retry on failure for this overload.
			ret = stmt.executeStatement( false, false );
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;

	}

	/**
	 * Execute statement
     * Execute the statement in auto initiate retry, use the passed in ISQLExceptionFilter
	 * @return The number of rows affected - -1 means DDL statements which
     * do not support report the number of rows affected.
     * @throws PersistenceException (usually a wrapper for an SQLException)
	 */
	static public int execute( ISQLExceptionFilter filter ) throws PersistenceException {
	    TsGlobalAddSite stmt = new TsGlobalAddSite();
	    return stmt.executeStatement( filter, false, true );
	}

	/**
	 * Execute statement
	 * Take the client connection specified on the query object and execute
	 * the statement using this connection within a temporary connection associated
	 * with the current thread.
	 * @return the number of rows affected - -1 means DDL statements which do
	 * not support report the number of rows affected.
         * @throws PersistenceException (usually a wrapper for an SQLException)
	 */
	static public int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException {
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		TsGlobalAddSite stmt = new TsGlobalAddSite();
		int ret;
		try {
			// The filtered overload still asks for retry.
			ret = stmt.executeStatement( filter, false, true );
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;

	}

}
