/*
 * Upgrade step that adds the DEVPWPPWENABLE column to defaultsettings with a default of '0'. The
 * ALTER text is chosen by database type in getSqlString. Plain and filtered entry points each
 * build a new statement and delegate to the inherited executeStatement. The migration entry points
 * install a migration executor as the current thread's default around that call and reset it in
 * finally.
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
 * Add DEVPWPPWENABLE column to default settings table 
 */
public final class AdminWPDefaultSettings5 extends AbstractUpdateStatement {
  
  /**
   * The four non-AS/400 texts are identical, so a change to the column type or default must be
   * made in all five constants.
   */
  private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPWPPWENABLE VARCHAR(1)DEFAULT'0'"; //$NON-NLS-1$
  private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPWPPWENABLE VARCHAR(1)DEFAULT'0'"; //$NON-NLS-1$
  private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPWPPWENABLE VARCHAR(1)DEFAULT'0'"; //$NON-NLS-1$
  private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPWPPWENABLE VARCHAR(1)DEFAULT'0'"; //$NON-NLS-1$
  /**
   * The AS/400 variant places a CCSID clause between the column type and the default.
   */
  private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPWPPWENABLE VARCHAR(1)  CCSID 1208 DEFAULT'0'"; //$NON-NLS-1$

  
  /**
   * Example: on MySQL, isAS400DB2, isDB2 and isCloudscape are false and isMySQL is true, so
   * s_MySQL is returned.
   */
  public String getSqlString() {
    // This check comes first so the AS/400 text wins before the general DB2 test.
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
    AdminWPDefaultSettings5 stmt = new AdminWPDefaultSettings5();
    // The statement has no parameters to bind, so the SQL text alone defines what runs.
    return stmt.executeStatement(false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration() throws PersistenceException {
    // Only the calling thread's default executor changes, so other threads running steps at the
    // same time are unaffected.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings5 stmt = new AdminWPDefaultSettings5();
      return stmt.executeStatement(false, false);
    } finally {
      // Resetting in finally keeps an exception from leaving the migration executor as this
      // thread's default.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
  /**
   * The filter is handed through to executeStatement unchanged, with the same flags as the
   * filtered migration call.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    AdminWPDefaultSettings5 stmt = new AdminWPDefaultSettings5();
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings5 stmt = new AdminWPDefaultSettings5();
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
