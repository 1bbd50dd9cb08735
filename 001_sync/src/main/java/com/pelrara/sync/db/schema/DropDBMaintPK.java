/*
 * Drops the PK_DBMAINT constraint from the dbmaintenance table by running a constant ALTER TABLE
 * statement through the inherited executeStatement. The static methods create an instance per
 * call. The enterprise-migration variants swap in an EnterpriseMigrationStatementExecutor as the
 * thread default only around the call, resetting it in finally. The filter overloads forward their
 * ISQLExceptionFilter.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropDBMaintPK extends AbstractUpdateStatement
{
  /**
   * Fixed text, the same on every database, with nothing to bind.
   */
  private static final String s_SQL =         "ALTER TABLE dbmaintenance DROP CONSTRAINT PK_DBMAINT"; 



  public DropDBMaintPK(){

  }

  public String getSqlString()
  {
    return s_SQL;
  }

  public static int execute() throws PersistenceException
  {
    DropDBMaintPK stmt = new DropDBMaintPK();
    return stmt.executeStatement(false, true);
  }

  /**
   * Passes false as the second flag, where the other three entry points pass true.
   */
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DropDBMaintPK stmt = new DropDBMaintPK();
    int ret;
    try
    {
      ret = stmt.executeStatement(false, false);
    }
    finally
    {
      // Restores the thread default even if the drop throws.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    DropDBMaintPK stmt = new DropDBMaintPK();
    return stmt.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DropDBMaintPK stmt = new DropDBMaintPK();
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
   * Has no body since the SQL has no ? markers.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
  }
}
