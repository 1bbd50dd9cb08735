package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates ts_filters, one row per account id holding a binary filter list.
 */
public final class TsFiltersCreateSql extends AbstractUpdateStatement {

	/**
	 * 5242880 bytes is 5 MiB, 5 * 1024 * 1024, the size cap of the BLOB on DB2, MySQL, Cloudscape
	 * and AS400.
	 */
	private static final String s_SQLDB2 = "CREATE TABLE ts_filters"
		+ " (ACCOUNT_ID BIGINT NOT NULL"
		+ ",FILTER_LIST BLOB(5242880))"
		+ " IN TRAVELERTS "

		;

	/**
	 * SQL Server uses varbinary(MAX), so it has no 5 MiB cap, and values larger than the other
	 * databases accept can be stored here.
	 */
	private static final String s_SQLServer = "CREATE TABLE ts_filters"
		+ " (ACCOUNT_ID BIGINT NOT NULL"
		+ ",FILTER_LIST varbinary(MAX))"

		;

	private static final String s_MySQL = "CREATE TABLE ts_filters"
		+ " (ACCOUNT_ID BIGINT NOT NULL"
		+ ",FILTER_LIST BLOB(5242880))"

		;

	private static final String s_SQLCloudscape = "CREATE TABLE ts_filters"
		+ " (ACCOUNT_ID BIGINT NOT NULL"
		+ ",FILTER_LIST BLOB(5242880))"

		;

	private static final String s_SQLDB2AS400 = "CREATE TABLE ts_filters"
		+ " (ACCOUNT_ID BIGINT NOT NULL"
		+ ",FILTER_LIST BLOB(5242880))"

		;

	protected void setParameters( PreparedStatement stmt ) throws SQLException {
	}

	/**
	 * The AS400 test comes before the DB2 test; anything not matched falls through to SQL Server.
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
	    TsFiltersCreateSql stmt = new TsFiltersCreateSql();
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
	    // Installed per thread and reset in finally, so only this statement runs through the
	    // migration executor.
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		TsFiltersCreateSql stmt = new TsFiltersCreateSql();
		int ret;
		try {
			// The retry flag is false on this overload.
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
	    TsFiltersCreateSql stmt = new TsFiltersCreateSql();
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
		TsFiltersCreateSql stmt = new TsFiltersCreateSql();
		int ret;
		try {
			// Retry stays enabled when a filter is given.
			ret = stmt.executeStatement( filter, false, true );
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;

	}

}
