package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates ts_field_name with the column types chosen by database type.
 */
public final class TsFieldNameCreateSql extends AbstractUpdateStatement {

	/**
	 * DB2 places the table in the TRAVELERTS tablespace; the other dialects use the server
	 * default.
	 */
	private static final String s_SQLDB2 = "CREATE TABLE ts_field_name"
		+ " (TS_FIELD_NAME_ID BIGINT NOT NULL"
		+ ",TS_FIELD_NAME VARCHAR(754)"
		+ "NOT NULL)"
		+ " IN TRAVELERTS "

		;

	private static final String s_SQLServer = "CREATE TABLE ts_field_name"
		+ " (TS_FIELD_NAME_ID BIGINT NOT NULL"
		+ ",TS_FIELD_NAME VARCHAR(754)"
		+ "NOT NULL)"

		;

	private static final String s_MySQL = "CREATE TABLE ts_field_name"
		+ " (TS_FIELD_NAME_ID BIGINT NOT NULL"
		+ ",TS_FIELD_NAME VARCHAR(754)"
		+ "NOT NULL)"

		;

	private static final String s_SQLCloudscape = "CREATE TABLE ts_field_name"
		+ " (TS_FIELD_NAME_ID BIGINT NOT NULL"
		+ ",TS_FIELD_NAME VARCHAR(754)"
		+ "NOT NULL)"

		;

	/**
	 * On AS400 DB2, CCSID 1208 stores the name column as UTF-8 text.
	 */
	private static final String s_SQLDB2AS400 = "CREATE TABLE ts_field_name"
		+ " (TS_FIELD_NAME_ID BIGINT NOT NULL"
		+ ",TS_FIELD_NAME VARCHAR(754) "
		+ " CCSID 1208 NOT NULL)"

		;

	protected void setParameters( PreparedStatement stmt ) throws SQLException {
	}

	/**
	 * AS400 must be tested before generic DB2, since an AS400 connection may also report as DB2;
	 * SQL Server is the fallback for any unmatched type.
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
	    TsFieldNameCreateSql stmt = new TsFieldNameCreateSql();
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
	    // The thread-local executor must be reset in finally; otherwise it stays in force for
	    // later statements on this thread.
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		TsFieldNameCreateSql stmt = new TsFieldNameCreateSql();
		int ret;
		try {
			// No retry on failure for the unfiltered migration path.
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
	    TsFieldNameCreateSql stmt = new TsFieldNameCreateSql();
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
		TsFieldNameCreateSql stmt = new TsFieldNameCreateSql();
		int ret;
		try {
			// The filtered migration path keeps retry enabled.
			ret = stmt.executeStatement( filter, false, true );
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;

	}

}
