/*
 * Drops the IDX_ACCOUNT_3 index. getSqlString returns a single DROP INDEX text with no
 * per-database variant. The static entry points instantiate the class and run it through the
 * inherited executeStatement, and the migration ones do so under a migration executor set as the
 * thread's default.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropAccountCreateIDXSql3 extends AbstractUpdateStatement
{
  /**
   * Only the index name is given, with no table, and the text goes as is to whatever database is
   * connected.
   */
  private static final String s_SQL = "DROP INDEX IDX_ACCOUNT_3 ";

  public String getSqlString()
  {
    return s_SQL;
  }

  /**
   * The statement has no parameters to set.
   */
  protected void setParameters(PreparedStatement ps) throws SQLException
  {
  }

  public static int execute() throws PersistenceException
  {
    DropAccountCreateIDXSql3 ps = new DropAccountCreateIDXSql3();
    return ps.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration() throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try
    {
      DropAccountCreateIDXSql3 ps = new DropAccountCreateIDXSql3();
      return ps.executeStatement(false, false);
    }
    finally
    {
      // The finally block restores the thread default whether or not the drop succeeds.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    DropAccountCreateIDXSql3 ps = new DropAccountCreateIDXSql3();
    return ps.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try
    {
      DropAccountCreateIDXSql3 ps = new DropAccountCreateIDXSql3();
      return ps.executeStatement(filter, false, true);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
}
