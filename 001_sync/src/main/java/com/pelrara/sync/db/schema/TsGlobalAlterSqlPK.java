package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds primary key PK_TS_GLOBAL on LID; this fails if LID holds duplicates or nulls, or if the key
 * already exists.
 */
public final class TsGlobalAlterSqlPK extends AbstractUpdateStatement {

	/**
	 * DB2 leaves 10 percent of each index page free, which matches fill factor 90 on SQL Server.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE ts_global ADD CONSTRAINT PK_TS_GLOBAL PRIMARY KEY("
		+ "LID) "
		+ "PCTFREE 10 "

		;

	/**
	 * SQL Server fill factor 90 fills index pages to 90 percent, leaving room for inserts.
	 */
	private static final String s_SQLServer = "ALTER TABLE ts_global ADD CONSTRAINT PK_TS_GLOBAL PRIMARY KEY("
		+ "LID) "
		+ "with fillfactor = 90"

		;

	/**
	 * MySQL, Cloudscape and AS400 get no page-fill option.
	 */
	private static final String s_MySQL = "ALTER TABLE ts_global ADD CONSTRAINT PK_TS_GLOBAL PRIMARY KEY("
		+ "LID)"

		;

	private static final String s_SQLCloudscape = "ALTER TABLE ts_global ADD CONSTRAINT PK_TS_GLOBAL PRIMARY KEY("
		+ "LID)"

		;

	private static final String s_SQLDB2AS400 = "ALTER TABLE ts_global ADD CONSTRAINT PK_TS_GLOBAL PRIMARY KEY("
		+ "LID)"

		;

	protected void setParameters( PreparedStatement stmt ) throws SQLException {
	}

	/**
	 * Test order matters: AS400 before DB2, and SQL Server is the default.
	 */
	public String getSqlString(){
		if( isAS400DB2() ){
			return s_SQLDB2AS400 ;
		}else if( isDB2() ){
			return s_SQLDB2 ;
		}else if( isCloudscape() ){
			return s_SQLCloudscape ;
                } else if( isMySQL() ) {
                        return s_MySQL;
		}else{
			return s_SQLServer ;
		}
	}

	/**
	 * Execute statement
	 * Execute the statement in auto initiate retry.
	 * @return the number of rows affected - -1 means DDL statements which do
	 * not support report the number of rows affected.
         * @throws PersistenceException (usually a wrapper for an SQLException)
	 */
	static public int execute() throws PersistenceException {
	    TsGlobalAlterSqlPK stmt = new TsGlobalAlterSqlPK();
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
	    // The executor is thread-scoped, so it is cleared in finally whatever the outcome.
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		TsGlobalAlterSqlPK stmt = new TsGlobalAlterSqlPK();
		int ret;
		try {
			// Retry is off for this overload only.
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
	    TsGlobalAlterSqlPK stmt = new TsGlobalAlterSqlPK();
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
		TsGlobalAlterSqlPK stmt = new TsGlobalAlterSqlPK();
		int ret;
		try {
			// Retry stays on when a filter is supplied.
			ret = stmt.executeStatement( filter, false, true );
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;

	}

}
