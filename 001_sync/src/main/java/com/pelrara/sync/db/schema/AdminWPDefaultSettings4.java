package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Add DEVPWPPWCOMPLEXNUM column to default settings table 
 */
public final class AdminWPDefaultSettings4 extends AbstractUpdateStatement {
  
  /**
   * One statement serves every database type, so no database check is made. Existing rows get 2
   * through the column default.
   */
  private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPWPPWCOMPLEXNUM INTEGER DEFAULT 2"; //$NON-NLS-1$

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
    AdminWPDefaultSettings4 stmt = new AdminWPDefaultSettings4();
    return stmt.executeStatement(false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration() throws PersistenceException {
    // The migration executor is installed for this thread only, and the finally block always
    // removes it, even on failure.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings4 stmt = new AdminWPDefaultSettings4();
      // The no-filter migration path passes false as the second flag, while the filtered migration
      // path passes true.
      return stmt.executeStatement(false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    AdminWPDefaultSettings4 stmt = new AdminWPDefaultSettings4();
    // The filter is handed to executeStatement with the same flags as execute().
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings4 stmt = new AdminWPDefaultSettings4();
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
