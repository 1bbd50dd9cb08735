/*
 * Upgrade step that changes the ASLIMITED column of the device table to VARCHAR(5), using the
 * ALTER syntax of each database type. getSqlString chooses among five constants. The four static
 * entry points create a new instance and delegate to the inherited executeStatement. The migration
 * ones set the thread's default executor first and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Unlike the column-adding steps, this one alters an existing column's type, so the syntax differs
 * by database.
 */
public final class AlterASLIMITEDLength extends AbstractUpdateStatement {
  
  /**
   * DB2 and Cloudscape use the SET DATA TYPE form of ALTER COLUMN.
   */
  private static final String s_SQLDB2 = "ALTER TABLE device ALTER COLUMN ASLIMITED SET DATA TYPE VARCHAR(5)"; //$NON-NLS-1$
  /**
   * SQL Server names the new type straight after ALTER COLUMN.
   */
  private static final String s_SQLServer = "ALTER TABLE device ALTER COLUMN ASLIMITED VARCHAR(5)"; //$NON-NLS-1$
  /**
   * MySQL redefines the column with MODIFY instead of ALTER COLUMN.
   */
  private static final String s_MySQL = "ALTER TABLE device MODIFY ASLIMITED VARCHAR(5)"; //$NON-NLS-1$
  private static final String s_SQLCloudscape = "ALTER TABLE device ALTER COLUMN ASLIMITED SET DATA TYPE VARCHAR(5)"; //$NON-NLS-1$
  /**
   * The AS/400 text repeats the DB2 form and adds a CCSID clause.
   */
  private static final String s_SQLDB2AS400 = "ALTER TABLE device ALTER COLUMN ASLIMITED SET DATA TYPE VARCHAR(5)  CCSID 1208 "; //$NON-NLS-1$

  
  public String getSqlString() {
    // Tested before isDB2, so AS/400 gets its own text. Anything not matched by any check falls
    // through to the SQL Server syntax.
    if(isAS400DB2())
        return s_SQLDB2AS400;
    if(isDB2())
        return s_SQLDB2;
    else 
      if(isCloudscape())
        return s_SQLCloudscape;
    else   
      if(isMySQL())
       return s_MySQL;
      else
          return s_SQLServer;
  }
  
  public static int execute() throws PersistenceException {
    AlterASLIMITEDLength stmt = new AlterASLIMITEDLength();
    return stmt.executeStatement(false, true);
  }
  
  public static int executeEnterpriseMigration() throws PersistenceException {
    // The migration executor becomes the default for this thread only, until the reset below.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AlterASLIMITEDLength stmt = new AlterASLIMITEDLength();
      return stmt.executeStatement(false, false);
    } finally {
      // The reset runs in finally, so an exception cannot leave the migration executor in place
      // for later steps.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
  /**
   * Same as execute(), with the caller's filter passed to executeStatement.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    AlterASLIMITEDLength stmt = new AlterASLIMITEDLength();
    return stmt.executeStatement(filter, false, true);
  }
  
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AlterASLIMITEDLength stmt = new AlterASLIMITEDLength();
      return stmt.executeStatement(filter, false, true);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
  /**
   * Sets the parameters for the statement
   * 
   * @param ps the prepared statement to use when setting parameters
   */
  protected void setParameters(PreparedStatement ps) throws SQLException {
    // No parameters
  }
  
 
}
