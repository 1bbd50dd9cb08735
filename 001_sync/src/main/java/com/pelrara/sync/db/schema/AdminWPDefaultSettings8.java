package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Add DEVPWPPWLENGTH column to default settings table 
 */
public final class AdminWPDefaultSettings8 extends AbstractUpdateStatement {
  
  /**
   * A single statement is used for every database. Existing rows receive 4 through the column
   * default.
   */
  private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPWPPWLENGTH INTEGER DEFAULT 4"; //$NON-NLS-1$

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
    AdminWPDefaultSettings8 stmt = new AdminWPDefaultSettings8();
    return stmt.executeStatement(false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration() throws PersistenceException {
    // The migration executor is set for this thread only and is always reset in finally, even if
    // executeStatement throws.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings8 stmt = new AdminWPDefaultSettings8();
      // The second flag is false here, whereas the filtered migration overload passes true.
      return stmt.executeStatement(false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    AdminWPDefaultSettings8 stmt = new AdminWPDefaultSettings8();
    // The filter is forwarded to executeStatement with the same flags as execute().
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings8 stmt = new AdminWPDefaultSettings8();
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
