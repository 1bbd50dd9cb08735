/*
 * Adds a composite index on ts_sync_timestamp over TS_ACCOUNT_ID and then TS_DEVICE_NAME, as a
 * parameterless DDL statement built on AbstractUpdateStatement. getSqlString picks one of five
 * dialect strings using the inherited database checks. Every static entry point builds a fresh
 * instance and passes it to executeStatement. The two enterprise-migration entry points install an
 * EnterpriseMigrationStatementExecutor as the thread default around that call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsSyncTstmpCreateIDXSql3 extends AbstractUpdateStatement
{
  /**
   * Only the DB2 and SQL Server texts reserve space: PCTFREE 10 and fill factor 90 both leave
   * about a tenth of each index page free. The other three use the database default.
   */
  private static final String s_SQLDB2 = "CREATE INDEX IDX_TS_SYNC_TSTMP_3 ON ts_sync_timestamp (TS_ACCOUNT_ID,TS_DEVICE_NAME) PCTFREE 10 ";
  
  private static final String s_SQLServer = "CREATE INDEX IDX_TS_SYNC_TSTMP_3 ON ts_sync_timestamp (TS_ACCOUNT_ID,TS_DEVICE_NAME) with fillfactor = 90";
  
  private static final String s_MySQL = "CREATE INDEX IDX_TS_SYNC_TSTMP_3 ON ts_sync_timestamp (TS_ACCOUNT_ID,TS_DEVICE_NAME)";
  
  private static final String s_SQLCloudscape = "CREATE INDEX IDX_TS_SYNC_TSTMP_3 ON ts_sync_timestamp (TS_ACCOUNT_ID,TS_DEVICE_NAME)";
  
  private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_TS_SYNC_TSTMP_3 ON ts_sync_timestamp (TS_ACCOUNT_ID,TS_DEVICE_NAME)";


  /**
   * The first check that matches wins, so AS/400 DB2 is tested before plain DB2. A database that
   * fails all four checks gets the SQL Server text.
   */
  public String getSqlString()
  {
    if (isAS400DB2())
      return s_SQLDB2AS400;
    if (isDB2())
      return s_SQLDB2;
    if (isCloudscape())
      return s_SQLCloudscape;
    if (isMySQL())
      return s_MySQL;

    return s_SQLServer;
  }

  
  /**
   * Runs a one-off instance with the flags false, true.
   */
  public static int execute() throws PersistenceException
  {
    TsSyncTstmpCreateIDXSql3 stmt = new TsSyncTstmpCreateIDXSql3();
    return stmt.executeStatement(false, true);
  }
  
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    // The thread default is swapped before the statement is built and run. The finally block
    // resets it even if executeStatement throws, so a failed run does not leave the migration
    // executor installed on this thread.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    TsSyncTstmpCreateIDXSql3 stmt = new TsSyncTstmpCreateIDXSql3();
    int ret;
    // This no-filter migration call passes false as the second flag, where execute() passes true.
    try {  ret = stmt.executeStatement(false, false);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }

  /**
   * Same flags as execute(), but the caller's ISQLExceptionFilter is forwarded to
   * executeStatement.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    TsSyncTstmpCreateIDXSql3 stmt = new TsSyncTstmpCreateIDXSql3();
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Unlike the no-filter migration call, this one passes true as the second flag.
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    TsSyncTstmpCreateIDXSql3 stmt = new TsSyncTstmpCreateIDXSql3();
    int ret;
    try {  ret = stmt.executeStatement(filter, false, true);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }
  
  
  /**
   * The DDL has no ? placeholders, so nothing is bound.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
  }
}
