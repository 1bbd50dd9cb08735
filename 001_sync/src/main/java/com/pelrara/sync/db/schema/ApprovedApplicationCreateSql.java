/*
 * Creates the approvedapps table using DDL chosen for the current database product. getSqlString
 * picks one of five fixed CREATE TABLE strings, and the static helpers build a fresh statement and
 * hand it to the inherited executeStatement. The enterprise-migration helpers install an
 * EnterpriseMigrationStatementExecutor as the thread's default executor for that one call, then
 * restore the default.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class ApprovedApplicationCreateSql extends AbstractUpdateStatement {
	/**
	 * Only the DB2 text ends with an IN clause, which places the table in tablespace
	 * TRAVELERADMINTS. The SQL Server, MySQL and Cloudscape strings are otherwise the same, column
	 * for column.
	 */
	private final static String s_SQLDB2 = "CREATE TABLE approvedapps (ORGID BIGINT NOT NULL DEFAULT 0,APPID VARCHAR(255)NOT NULL,OSTYPE VARCHAR(2)NOT NULL DEFAULT'0',NAME VARCHAR(255)DEFAULT'',VERSION VARCHAR(1024)DEFAULT'',VERSIONSTATE VARCHAR(2)DEFAULT'',APPSTATE VARCHAR(2)NOT NULL DEFAULT'1',SIGNATURE VARCHAR(2024)) IN TRAVELERADMINTS ";
	private final static String s_SQLServer =  "CREATE TABLE approvedapps (ORGID BIGINT NOT NULL DEFAULT 0,APPID VARCHAR(255)NOT NULL,OSTYPE VARCHAR(2)NOT NULL DEFAULT'0',NAME VARCHAR(255)DEFAULT'',VERSION VARCHAR(1024)DEFAULT'',VERSIONSTATE VARCHAR(2)DEFAULT'',APPSTATE VARCHAR(2)NOT NULL DEFAULT'1',SIGNATURE VARCHAR(2024))";
	private final static String s_MySQL =  "CREATE TABLE approvedapps (ORGID BIGINT NOT NULL DEFAULT 0,APPID VARCHAR(255)NOT NULL,OSTYPE VARCHAR(2)NOT NULL DEFAULT'0',NAME VARCHAR(255)DEFAULT'',VERSION VARCHAR(1024)DEFAULT'',VERSIONSTATE VARCHAR(2)DEFAULT'',APPSTATE VARCHAR(2)NOT NULL DEFAULT'1',SIGNATURE VARCHAR(2024))";
	private final static String s_SQLCloudscape =  "CREATE TABLE approvedapps (ORGID BIGINT NOT NULL DEFAULT 0,APPID VARCHAR(255)NOT NULL,OSTYPE VARCHAR(2)NOT NULL DEFAULT'0',NAME VARCHAR(255)DEFAULT'',VERSION VARCHAR(1024)DEFAULT'',VERSIONSTATE VARCHAR(2)DEFAULT'',APPSTATE VARCHAR(2)NOT NULL DEFAULT'1',SIGNATURE VARCHAR(2024))";
	/**
	 * The AS400 text adds CCSID 1208 to every character column and has no IN clause. Defaults and
	 * nullability match the other variants.
	 */
	private final static String s_SQLDB2AS400 = "CREATE TABLE approvedapps (ORGID BIGINT NOT NULL DEFAULT 0,APPID VARCHAR(255)  CCSID 1208 NOT NULL,OSTYPE VARCHAR(2)  CCSID 1208 NOT NULL DEFAULT'0',NAME VARCHAR(255)  CCSID 1208 DEFAULT'',VERSION VARCHAR(1024)  CCSID 1208 DEFAULT'',VERSIONSTATE VARCHAR(2)  CCSID 1208 DEFAULT'',APPSTATE VARCHAR(2)  CCSID 1208 NOT NULL DEFAULT'1',SIGNATURE VARCHAR(2024)  CCSID 1208 )";
  
	public ApprovedApplicationCreateSql() {
	}

	public String getSqlString() {
	  // AS400 is tested before isDB2, so if both report true the AS400 text wins. A product that
	  // matches none of the four tests falls through to the SQL Server text.
	  if(this.isAS400DB2()){
		  return s_SQLDB2AS400;
	  } else if(this.isDB2()){
	   return s_SQLDB2;
	  } else if(this.isCloudscape()) {
	   return s_SQLCloudscape;
	  } else if(this.isMySQL()) {
	   return s_MySQL;
	  } else {
	   return s_SQLServer;
	  }
	}

	/**
	 * None of the strings has a placeholder, so there is nothing to bind.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}
	
	public static int execute() throws PersistenceException {
		ApprovedApplicationCreateSql stmt = new ApprovedApplicationCreateSql();
		return(stmt.executeStatement(false,true));
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// This is set outside the try. The finally below restores the thread default even if
		// executeStatement throws, so later statements on this thread do not keep the migration
		// executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		ApprovedApplicationCreateSql stmt = new ApprovedApplicationCreateSql();
		try {
			// The second flag is false here, while execute() and the filter overload pass true.
			ret = (stmt.executeStatement(false,false));
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return(ret);
	}
	/**
	 * This works like execute(), except that the filter is passed to executeStatement along with
	 * the same two flags.
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		ApprovedApplicationCreateSql stmt = new ApprovedApplicationCreateSql();
		return(stmt.executeStatement(filter, false,true));
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		ApprovedApplicationCreateSql stmt = new ApprovedApplicationCreateSql();
		try {
			ret = (stmt.executeStatement(filter, false,true));
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return(ret);
	}
}
