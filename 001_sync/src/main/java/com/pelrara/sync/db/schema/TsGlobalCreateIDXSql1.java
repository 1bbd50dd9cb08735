package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates a non-unique index on DOMNAME of ts_global, with the same SQL on every database.
 */
public final class TsGlobalCreateIDXSql1 extends AbstractUpdateStatement {

	/**
	 * A second run fails because the index name already exists.
	 */
	private static final String s_SQL = "CREATE INDEX IDX_TS_GLOBAL_1"
		+ " ON ts_global"
		+ " (DOMNAME)"
		;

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
	    TsGlobalCreateIDXSql1 stmt = new TsGlobalCreateIDXSql1();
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
	    // Set before running and reset in finally, so the migration executor does not outlive this
	    // call on the thread.
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		TsGlobalCreateIDXSql1 stmt = new TsGlobalCreateIDXSql1();
		int ret;
		try {
			// The unfiltered migration call turns retry off.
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
	    TsGlobalCreateIDXSql1 stmt = new TsGlobalCreateIDXSql1();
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
		TsGlobalCreateIDXSql1 stmt = new TsGlobalCreateIDXSql1();
		int ret;
		try {
			// The filtered migration call leaves retry on.
			ret = stmt.executeStatement( filter, false, true );
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;

	}

}
