/*
 * Upgrade step that adds the DEVPWPPWCOMPLEX column to defaultsettings with an ALTER TABLE text
 * picked per database type. Each static entry point builds a fresh statement object and passes it
 * to the inherited executeStatement, returning that call's result unchanged. The two migration
 * entry points put a thread-level migration executor in place for just that call and reset it
 * afterwards.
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
 * Add DEVPWPPWCOMPLEX column to default settings table 
 */
public final class AdminWPDefaultSettings3 extends AbstractUpdateStatement {
  
  /**
   * The DB2, SQL Server, MySQL and Cloudscape texts are identical. Only the AS/400 text differs,
   * by adding a CCSID clause to the new column.
   */
  private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPWPPWCOMPLEX VARCHAR(1)DEFAULT''"; //$NON-NLS-1$
  private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPWPPWCOMPLEX VARCHAR(1)DEFAULT''"; //$NON-NLS-1$
  private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPWPPWCOMPLEX VARCHAR(1)DEFAULT''"; //$NON-NLS-1$
  private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPWPPWCOMPLEX VARCHAR(1)DEFAULT''"; //$NON-NLS-1$
  private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPWPPWCOMPLEX VARCHAR(1)  CCSID 1208 DEFAULT''"; //$NON-NLS-1$

  

  /**
   * The choice depends only on the inherited database-type checks, since this class keeps no
   * fields of its own.
   */
  public String getSqlString() {
    // AS/400 is tested before plain DB2, so its CCSID form is returned before isDB2 is ever
    // consulted.
    if(isAS400DB2())
        return s_SQLDB2AS400;
    // Any database that none of the checks matches falls through to the SQL Server text at the
    // end.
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
    AdminWPDefaultSettings3 stmt = new AdminWPDefaultSettings3();
    return stmt.executeStatement(false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration() throws PersistenceException {
    // The executor is set as the thread's default, so it is used only by work on this thread until
    // the reset below.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings3 stmt = new AdminWPDefaultSettings3();
      return stmt.executeStatement(false, false);
    } finally {
      // This runs in finally, so the default is reset even when executeStatement throws, and later
      // steps on this thread leave the migration executor.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
  /**
   * Like execute(), but the caller's filter is passed to executeStatement along with the same two
   * flags.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    AdminWPDefaultSettings3 stmt = new AdminWPDefaultSettings3();
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings3 stmt = new AdminWPDefaultSettings3();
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
