/*
 * Builds the IDX_DEVICE_WO index over the DEVICE_WIPE_OPTIONS column of the device table. Control
 * runs from a static entry point, which creates an instance, to the inherited executeStatement.
 * getSqlString returns the CREATE INDEX text suited to the connected database. The two migration
 * entry points bracket that call by setting and then resetting the thread's default
 * StatementExecuter.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DeviceCreateDWOIdx extends AbstractUpdateStatement
{
  private static final String s_SQLDB2 = "CREATE INDEX IDX_DEVICE_WO ON device (DEVICE_WIPE_OPTIONS) PCTFREE 10 ";
  /**
   * The fillfactor of 90 here and PCTFREE 10 on DB2 each reserve roughly 10% of every index page
   * as free space.
   */
  private static final String s_SQLServer = "CREATE INDEX IDX_DEVICE_WO ON device (DEVICE_WIPE_OPTIONS) with fillfactor = 90";
  private static final String s_MySQL = "CREATE INDEX IDX_DEVICE_WO ON device (DEVICE_WIPE_OPTIONS)";
  private static final String s_SQLCloudscape = "CREATE INDEX IDX_DEVICE_WO ON device (DEVICE_WIPE_OPTIONS)";
  private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_DEVICE_WO ON device (DEVICE_WIPE_OPTIONS)";

  public String getSqlString()
  {
    // The AS/400 check comes first; moving it below isDB2 would give that server the PCTFREE form
    // whenever isDB2 is also true there.
    if (isAS400DB2())
      return s_SQLDB2AS400;
    if (isDB2())
      return s_SQLDB2;
    if (isCloudscape())
      return s_SQLCloudscape;
    if(isMySQL())
      return s_MySQL;
    // Any database not matched above, SQL Server included, falls through to this text.
    return s_SQLServer;
  }

  /**
   * No ? markers appear in the SQL, so this binds nothing.
   */
  protected void setParameters(PreparedStatement ps) throws SQLException
  {
  }

  public static int execute() throws PersistenceException
  {
    DeviceCreateDWOIdx ps = new DeviceCreateDWOIdx();
    return ps.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration() throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try
    {
      DeviceCreateDWOIdx ps = new DeviceCreateDWOIdx();
      return ps.executeStatement(false, false);
    }
    finally
    {
      // The finally block puts the default back even if the statement fails.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    DeviceCreateDWOIdx ps = new DeviceCreateDWOIdx();
    return ps.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    try
    {
      DeviceCreateDWOIdx ps = new DeviceCreateDWOIdx();
      return ps.executeStatement(filter, false, true);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
}
