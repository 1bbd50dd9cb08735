/*
 * Upgrade step that adds the DEVPWPPWREQALPHANUMERIC VARCHAR(1) column to defaultsettings.
 * getSqlString returns one of five constant texts by testing the database type in a fixed order,
 * and setParameters binds nothing. Each static method creates a new instance and returns the
 * result of the inherited executeStatement. The migration variants wrap that call in setting and
 * resetting the current thread's default statement executor.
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
 * Add DEVPWPPWREQALPHANUMERIC column to default settings table 
 */
public final class AdminWPDefaultSettings9 extends AbstractUpdateStatement {
  
  /**
   * DB2, SQL Server, MySQL and Cloudscape share this exact text. Only the AS/400 constant differs,
   * by its CCSID clause.
   */
  private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPWPPWREQALPHANUMERIC VARCHAR(1)DEFAULT''"; //$NON-NLS-1$
  private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPWPPWREQALPHANUMERIC VARCHAR(1)DEFAULT''"; //$NON-NLS-1$
  private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPWPPWREQALPHANUMERIC VARCHAR(1)DEFAULT''"; //$NON-NLS-1$
  private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPWPPWREQALPHANUMERIC VARCHAR(1)DEFAULT''"; //$NON-NLS-1$
  private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPWPPWREQALPHANUMERIC VARCHAR(1)  CCSID 1208 DEFAULT''"; //$NON-NLS-1$

  
  /**
   * Example: on a database that is not AS/400, DB2, Cloudscape or MySQL, all four checks are
   * false, so s_SQLServer is returned.
   */
  public String getSqlString() {
    // Checked first, so an AS/400 connection gets the CCSID text and never reaches the isDB2 test.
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
  
  /**
   * Execute this upgrade step
   */
  public static int execute() throws PersistenceException {
    AdminWPDefaultSettings9 stmt = new AdminWPDefaultSettings9();
    // A new instance per call is enough, because the statement carries no state between runs.
    return stmt.executeStatement(false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration() throws PersistenceException {
    // This changes the default executor for the current thread only, and it stays in force until
    // the reset in finally.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings9 stmt = new AdminWPDefaultSettings9();
      return stmt.executeStatement(false, false);
    } finally {
      // Without this reset, a failure in executeStatement would leave later statements on this
      // thread using the migration executor.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
  /**
   * Passes the caller's filter to executeStatement along with the two flags that the filtered
   * migration call also uses.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    AdminWPDefaultSettings9 stmt = new AdminWPDefaultSettings9();
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    // As in the no-filter variant, the thread default is swapped only for the duration of this one
    // statement.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings9 stmt = new AdminWPDefaultSettings9();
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
