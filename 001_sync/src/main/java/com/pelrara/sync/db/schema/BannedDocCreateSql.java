/*
 * Creates the banneddoc table, which holds an account id, a backend GUID, a type, two counters and
 * a last-updated time. getSqlString selects the text for the current database product, and the
 * static helpers run it through the inherited executeStatement. The migration variants run it
 * under an EnterpriseMigrationStatementExecutor, set as the thread default for that one call. The
 * primary key is added separately by BannedDocConstraintSql once the table exists.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class BannedDocCreateSql extends AbstractUpdateStatement {
	  /**
	   * Only DB2 adds the TRAVELERTS tablespace clause. Otherwise the variants differ only in the
	   * LASTUPDATED type: DB2, Cloudscape and AS400 use timestamp, SQL Server uses datetime2, and
	   * MySQL uses datetime(6), which keeps six fractional-second digits.
	   */
	  private final static String s_SQLDB2 = "CREATE TABLE banneddoc (CAF_GUID BIGINT NOT NULL DEFAULT 0,BACKEND_GUID CHAR(32)NOT NULL,TS_ACCOUNT_ID BIGINT NOT NULL,TYPE INTEGER DEFAULT 0 NOT NULL,PCOUNT INTEGER DEFAULT 0,FCOUNT INTEGER DEFAULT 0,LASTUPDATED timestamp NOT NULL) IN TRAVELERTS ";
	  private final static String s_SQLServer = "CREATE TABLE banneddoc (CAF_GUID BIGINT NOT NULL DEFAULT 0,BACKEND_GUID CHAR(32)NOT NULL,TS_ACCOUNT_ID BIGINT NOT NULL,TYPE INTEGER DEFAULT 0 NOT NULL,PCOUNT INTEGER DEFAULT 0,FCOUNT INTEGER DEFAULT 0,LASTUPDATED datetime2 NOT NULL)";
	  private final static String s_MySQL =  "CREATE TABLE banneddoc (CAF_GUID BIGINT NOT NULL DEFAULT 0,BACKEND_GUID CHAR(32)NOT NULL,TS_ACCOUNT_ID BIGINT NOT NULL,TYPE INTEGER DEFAULT 0 NOT NULL,PCOUNT INTEGER DEFAULT 0,FCOUNT INTEGER DEFAULT 0,LASTUPDATED datetime(6) NOT NULL)";
      private final static String s_SQLCloudscape = "CREATE TABLE banneddoc (CAF_GUID BIGINT NOT NULL DEFAULT 0,BACKEND_GUID CHAR(32)NOT NULL,TS_ACCOUNT_ID BIGINT NOT NULL,TYPE INTEGER DEFAULT 0 NOT NULL,PCOUNT INTEGER DEFAULT 0,FCOUNT INTEGER DEFAULT 0,LASTUPDATED timestamp NOT NULL)";
      private final static String s_SQLDB2AS400 = "CREATE TABLE banneddoc (CAF_GUID BIGINT NOT NULL DEFAULT 0,BACKEND_GUID CHAR(32)NOT NULL,TS_ACCOUNT_ID BIGINT NOT NULL,TYPE INTEGER DEFAULT 0 NOT NULL,PCOUNT INTEGER DEFAULT 0,FCOUNT INTEGER DEFAULT 0,LASTUPDATED timestamp NOT NULL)";
	  
	  public BannedDocCreateSql() {
	  }

	  public String getSqlString() {
		  // Order matters here: AS400 is checked before DB2, and anything the four tests do not
		  // match is treated as SQL Server.
		  if(this.isAS400DB2()){
			  return s_SQLDB2AS400;
		  }else if(this.isDB2()){
	      return s_SQLDB2;
	    } else if (this.isCloudscape()) {
	      return s_SQLCloudscape;
	    } else if (this.isMySQL()) {
	      return s_MySQL;
	    } else {
	      return s_SQLServer;
	    }
	  }

	  /**
	   * The DDL has no placeholders, so no parameters are bound.
	   */
	  protected void setParameters(PreparedStatement statement) throws SQLException {
	  }
	  
  public static int execute() throws PersistenceException {
    BannedDocCreateSql stmt = new BannedDocCreateSql();
    return(stmt.executeStatement(false,true));
  }

  public static int executeEnterpriseMigration() throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    int ret;
    BannedDocCreateSql stmt = new BannedDocCreateSql();
    try {
      ret = (stmt.executeStatement(false,false));
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return(ret);
  }
  
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    BannedDocCreateSql stmt = new BannedDocCreateSql();
    return(stmt.executeStatement(filter, false,true));
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    // The executor is switched for this one statement only. The finally block puts the thread's
    // default executor back whether or not the call throws.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    int ret;
    BannedDocCreateSql stmt = new BannedDocCreateSql();
    try {
      ret = (stmt.executeStatement(filter, false,true));
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return(ret);
  }
}
