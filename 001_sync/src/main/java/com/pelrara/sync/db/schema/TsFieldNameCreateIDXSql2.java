package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates a non-unique composite index on ts_field_name; the same SQL text is used for every
 * database type.
 */
public final class TsFieldNameCreateIDXSql2 extends AbstractUpdateStatement {

	/**
	 * Name plus id lets a lookup by name be answered from the index alone; a second run fails
	 * because the index name already exists.
	 */
	private static final String s_SQL = "CREATE INDEX IDX_TS_FIELD_NAME_2"
		+ " ON ts_field_name"
		+ " (TS_FIELD_NAME ASC,TS_FIELD_NAME_ID ASC)"
		;

	/**
	 * The DDL has no placeholders, so there is nothing to bind.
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
	    TsFieldNameCreateIDXSql2 stmt = new TsFieldNameCreateIDXSql2();
	    // No filter, retry enabled; the two boolean flags are passed straight to the base class.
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
	    // The executor is installed per thread, so it must be set before the statement runs and
	    // cleared in finally, or later statements on this thread would still use it.
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		TsFieldNameCreateIDXSql2 stmt = new TsFieldNameCreateIDXSql2();
		int ret;
		try {
			// Unlike the filtered variant, this passes false for the retry flag, matching the
			// comment's promise of no retry.
			ret = stmt.executeStatement( false, false );
		} finally {
		    // Runs even when the statement throws, so the thread default is always restored.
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
	    TsFieldNameCreateIDXSql2 stmt = new TsFieldNameCreateIDXSql2();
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
		TsFieldNameCreateIDXSql2 stmt = new TsFieldNameCreateIDXSql2();
		int ret;
		try {
			ret = stmt.executeStatement( filter, false, true );
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;

	}

}
