package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Add DEVPWPPWHISTORY column to default settings table 
 */
public final class AdminWPDefaultSettings7 extends AbstractUpdateStatement {
  
  /**
   * This is shared by all database types. The default of 0 applies to rows that already exist.
   */
  private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPWPPWHISTORY INTEGER DEFAULT 0"; //$NON-NLS-1$

  /* (non-Javadoc)
   * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
   */
  public String getSqlString() {
    return s_SQL;
  }
  
  /**
   * Execute this upgrade step
   */
  public static int execute() throws PersistenceException {
    AdminWPDefaultSettings7 stmt = new AdminWPDefaultSettings7();
    return stmt.executeStatement(false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration() throws PersistenceException {
    // The migration executor is bound to this thread, and the finally block always unbinds it so
    // later statements do not inherit it.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings7 stmt = new AdminWPDefaultSettings7();
      // This path passes false as the second flag, while the filtered migration variant passes
      // true.
      return stmt.executeStatement(false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    AdminWPDefaultSettings7 stmt = new AdminWPDefaultSettings7();
    // The filter is passed through to executeStatement with the flags used by execute().
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings7 stmt = new AdminWPDefaultSettings7();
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
