/*
 * Drops the change_history table with one constant DROP TABLE statement, run by the inherited
 * executeStatement. The static entry points build a new instance each time and return
 * executeStatement's result. The enterprise-migration entry points set an
 * EnterpriseMigrationStatementExecutor as the thread default before running and reset it in
 * finally. The filter overloads pass their ISQLExceptionFilter through.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropChangeHistoryTable extends AbstractUpdateStatement
{
  /**
   * Constant DDL with no placeholders; the trailing space is part of the literal.
   */
  private static final String s_SQL =         "DROP TABLE change_history "; 



  public DropChangeHistoryTable(){

  }

  public String getSqlString()
  {
    return s_SQL;
  }

  public static int execute() throws PersistenceException
  {
    DropChangeHistoryTable stmt = new DropChangeHistoryTable();
    return stmt.executeStatement(false, true);
  }

  /**
   * The only variant that passes false as the second flag.
   */
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DropChangeHistoryTable stmt = new DropChangeHistoryTable();
    int ret;
    try
    {
      ret = stmt.executeStatement(false, false);
    }
    finally
    {
      // Placed in finally so the thread default is restored whether the drop succeeds or throws.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    DropChangeHistoryTable stmt = new DropChangeHistoryTable();
    return stmt.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DropChangeHistoryTable stmt = new DropChangeHistoryTable();
    int ret;
    try
    {
      ret = stmt.executeStatement(filter, false, true);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }
  /**
   * Empty since the DROP TABLE text has no ? markers.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
  }
}
