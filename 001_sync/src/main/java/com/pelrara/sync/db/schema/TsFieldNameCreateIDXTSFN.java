package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Enforces that each TS_FIELD_NAME occurs at most once; creating it fails if duplicate names
 * already exist in the table.
 */
public final class TsFieldNameCreateIDXTSFN extends AbstractUpdateStatement {

	/**
	 * The unique index is on the name only; the id column is not covered.
	 */
	private static final String s_SQL = "CREATE UNIQUE INDEX IDX_TS_FIELD_NAME_FN"
		+ " ON ts_field_name"
		+ " (TS_FIELD_NAME)"
		;

	/**
	 * No parameters, since the DDL is a fixed string.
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
	    TsFieldNameCreateIDXTSFN stmt = new TsFieldNameCreateIDXTSFN();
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
	    // Set before the statement and reset in finally, so the migration executor never leaks to
	    // other work on this thread.
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		TsFieldNameCreateIDXTSFN stmt = new TsFieldNameCreateIDXTSFN();
		int ret;
		try {
			// The retry flag is false here, while the filtered migration overload passes true.
			ret = stmt.executeStatement( false, false );
		} finally {
		    // Restores the thread default even on failure.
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
	    TsFieldNameCreateIDXTSFN stmt = new TsFieldNameCreateIDXTSFN();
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
		TsFieldNameCreateIDXTSFN stmt = new TsFieldNameCreateIDXTSFN();
		int ret;
		try {
			// This overload keeps retry enabled despite being a migration call.
			ret = stmt.executeStatement( filter, false, true );
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;

	}

}
