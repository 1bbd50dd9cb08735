package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Add DEVPWPPWEXPIRATION column to default settings table 
 */
public final class AdminWPDefaultSettings6 extends AbstractUpdateStatement {
  
  /**
   * One SQL text serves all databases. Existing rows take 90 through the column default.
   */
  private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPWPPWEXPIRATION INTEGER DEFAULT 90"; //$NON-NLS-1$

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
    AdminWPDefaultSettings6 stmt = new AdminWPDefaultSettings6();
    return stmt.executeStatement(false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration() throws PersistenceException {
    // The thread default executor is replaced only for this call, and finally always restores it,
    // even when the statement throws.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings6 stmt = new AdminWPDefaultSettings6();
      // The second flag is false on this path, unlike the filtered migration overload, which
      // passes true.
      return stmt.executeStatement(false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
  
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    AdminWPDefaultSettings6 stmt = new AdminWPDefaultSettings6();
    // The filter is handed to executeStatement with the same flags as execute().
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Execute this upgrade step with a migration executor
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try {
      AdminWPDefaultSettings6 stmt = new AdminWPDefaultSettings6();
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
