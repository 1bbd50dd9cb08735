/*
 * Adds the composite primary key PK_BANNED on (TS_ACCOUNT_ID, BACKEND_GUID) to the banneddoc
 * table. getSqlString chooses ALTER TABLE text for the current database product, and the static
 * helpers run it through the inherited executeStatement. The table must already exist, as created
 * by BannedDocCreateSql, where both key columns are NOT NULL. Any rows that share a key pair would
 * make the ALTER fail.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class BannedDocConstraintSql extends AbstractUpdateStatement {
	  /**
	   * PCTFREE 10 on DB2 and fillfactor = 90 on SQL Server both leave about a tenth of each index
	   * page free. The other three products get the plain constraint.
	   */
	  private final static String s_SQLDB2 = "ALTER TABLE banneddoc ADD CONSTRAINT PK_BANNED PRIMARY KEY(TS_ACCOUNT_ID,BACKEND_GUID) PCTFREE 10 ";
	  private final static String s_SQLServer = "ALTER TABLE banneddoc ADD CONSTRAINT PK_BANNED PRIMARY KEY(TS_ACCOUNT_ID,BACKEND_GUID) with fillfactor = 90";
	  private final static String s_MySQL =  "ALTER TABLE banneddoc ADD CONSTRAINT PK_BANNED PRIMARY KEY(TS_ACCOUNT_ID,BACKEND_GUID)";
	  private final static String s_SQLCloudscape = "ALTER TABLE banneddoc ADD CONSTRAINT PK_BANNED PRIMARY KEY(TS_ACCOUNT_ID,BACKEND_GUID)";
      private final static String s_SQLDB2AS400 = "ALTER TABLE banneddoc ADD CONSTRAINT PK_BANNED PRIMARY KEY(TS_ACCOUNT_ID,BACKEND_GUID)";
	  
	  public BannedDocConstraintSql() {
	  }

	  public String getSqlString() {
		  // AS400 is tested before DB2, so if both report true the AS400 text is used. Products
		  // that match none of the tests get the SQL Server text.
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

	  protected void setParameters(PreparedStatement statement) throws SQLException {
	  }
	  
  public static int execute() throws PersistenceException {
    BannedDocConstraintSql stmt = new BannedDocConstraintSql();
    return(stmt.executeStatement(false,true));
  }

  public static int executeEnterpriseMigration() throws PersistenceException {
    // The migration executor stays the thread's default only until the finally block resets it,
    // even when executeStatement throws.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    int ret;
    BannedDocConstraintSql stmt = new BannedDocConstraintSql();
    try {
      ret = (stmt.executeStatement(false,false));
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return(ret);
  }
  
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    BannedDocConstraintSql stmt = new BannedDocConstraintSql();
    return(stmt.executeStatement(filter, false,true));
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    int ret;
    BannedDocConstraintSql stmt = new BannedDocConstraintSql();
    try {
      ret = (stmt.executeStatement(filter, false,true));
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return(ret);
  }
}
