/*
 * Adds primary key PK_BIND on (ACCOUNT_ID, DEVICE_ID) to the bind table. The ALTER needs that
 * table to exist, and it fails if existing rows repeat a key pair or hold nulls in those columns.
 * getSqlString picks text by database product, and the static helpers construct the statement and
 * run it through the inherited executeStatement. The migration variants install a thread-default
 * executor around the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class BindCreateConstraintSql extends AbstractUpdateStatement {
	  /**
	   * Only DB2 and SQL Server carry an index fill setting, PCTFREE 10 and fillfactor = 90, and
	   * each leaves roughly a tenth of every page free.
	   */
	  private final static String s_SQLDB2 = "ALTER TABLE bind ADD CONSTRAINT PK_BIND PRIMARY KEY(ACCOUNT_ID,DEVICE_ID) PCTFREE 10 ";
	  private final static String s_SQLServer = "ALTER TABLE bind ADD CONSTRAINT PK_BIND PRIMARY KEY(ACCOUNT_ID,DEVICE_ID) with fillfactor = 90";
	  private final static String s_MySQL =  "ALTER TABLE bind ADD CONSTRAINT PK_BIND PRIMARY KEY(ACCOUNT_ID,DEVICE_ID)";
      private final static String s_SQLCloudscape = "ALTER TABLE bind ADD CONSTRAINT PK_BIND PRIMARY KEY(ACCOUNT_ID,DEVICE_ID)";
      private final static String s_SQLDB2AS400 = "ALTER TABLE bind ADD CONSTRAINT PK_BIND PRIMARY KEY(ACCOUNT_ID,DEVICE_ID)";
	  
	  public BindCreateConstraintSql() {
	  }

	  public String getSqlString() {
		  // AS400 wins over DB2 when both report true. Products that match none of the four tests
		  // get the SQL Server text.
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
	   * Empty because the statement has no parameters to bind.
	   */
	  protected void setParameters(PreparedStatement statement) throws SQLException {
	  }
	  
  public static int execute() throws PersistenceException {
    BindCreateConstraintSql stmt = new BindCreateConstraintSql();
    return(stmt.executeStatement(false,true));
  }

  public static int executeEnterpriseMigration() throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    int ret;
    BindCreateConstraintSql stmt = new BindCreateConstraintSql();
    try {
      ret = (stmt.executeStatement(false,false));
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return(ret);
  }
  
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    BindCreateConstraintSql stmt = new BindCreateConstraintSql();
    return(stmt.executeStatement(filter, false,true));
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    // The reset in the finally block stops the migration executor from staying the thread default
    // after this call, including when the call throws.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    int ret;
    BindCreateConstraintSql stmt = new BindCreateConstraintSql();
    try {
      ret = (stmt.executeStatement(filter, false,true));
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return(ret);
  }
}
