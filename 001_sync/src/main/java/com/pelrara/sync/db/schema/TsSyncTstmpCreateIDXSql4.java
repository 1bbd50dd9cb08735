/*
 * Adds an index on ts_sync_timestamp keyed first by TS_DEVICE_TYPE_GENERIC and then by
 * TS_DEVICE_TYPE_SPECIFIC. A query that filters on the generic type alone can therefore use the
 * index's leading column. getSqlString chooses the dialect text from the inherited database
 * checks, and the static methods run a new instance through executeStatement. The migration
 * variants install a migration executor as the thread default only while the statement runs.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsSyncTstmpCreateIDXSql4 extends AbstractUpdateStatement
{
  /**
   * PCTFREE 10 on DB2 and fill factor 90 on SQL Server express the same free-space setting of
   * about ten percent per page. AS/400, Cloudscape and MySQL get the plain form.
   */
  private static final String s_SQLDB2 = "CREATE INDEX IDX_TS_SYNC_TSTMP_4 ON ts_sync_timestamp (TS_DEVICE_TYPE_GENERIC,TS_DEVICE_TYPE_SPECIFIC) PCTFREE 10 ";
  
  private static final String s_SQLServer = "CREATE INDEX IDX_TS_SYNC_TSTMP_4 ON ts_sync_timestamp (TS_DEVICE_TYPE_GENERIC,TS_DEVICE_TYPE_SPECIFIC) with fillfactor = 90";
  
  private static final String s_MySQL = "CREATE INDEX IDX_TS_SYNC_TSTMP_4 ON ts_sync_timestamp (TS_DEVICE_TYPE_GENERIC,TS_DEVICE_TYPE_SPECIFIC)";
  
  private static final String s_SQLCloudscape = "CREATE INDEX IDX_TS_SYNC_TSTMP_4 ON ts_sync_timestamp (TS_DEVICE_TYPE_GENERIC,TS_DEVICE_TYPE_SPECIFIC)";
  
  private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_TS_SYNC_TSTMP_4 ON ts_sync_timestamp (TS_DEVICE_TYPE_GENERIC,TS_DEVICE_TYPE_SPECIFIC)";


  /**
   * Order matters because the first true check returns: AS/400 DB2 is tested before generic DB2,
   * and anything unrecognised falls through to SQL Server syntax.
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
   * Creates a throwaway instance and executes it with the flags false, true.
   */
  public static int execute() throws PersistenceException
  {
    TsSyncTstmpCreateIDXSql4 stmt = new TsSyncTstmpCreateIDXSql4();
    return stmt.executeStatement(false, true);
  }
  
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    // The executor swap happens before construction and execution. The reset sits in finally, so
    // it also runs when a PersistenceException propagates.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    TsSyncTstmpCreateIDXSql4 stmt = new TsSyncTstmpCreateIDXSql4();
    int ret;
    // Here the second flag is false, unlike the other three entry points, which pass true.
    try {  ret = stmt.executeStatement(false, false);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }

  /**
   * Passes the caller's exception filter through to executeStatement with the same flags as
   * execute().
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    TsSyncTstmpCreateIDXSql4 stmt = new TsSyncTstmpCreateIDXSql4();
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Same executor swap and reset as the no-filter migration method, but with flags false, true and
   * the filter forwarded.
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    TsSyncTstmpCreateIDXSql4 stmt = new TsSyncTstmpCreateIDXSql4();
    int ret;
    try {  ret = stmt.executeStatement(filter, false, true);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }
  
  
  /**
   * The statement text is fixed DDL, so there are no parameters to set.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
  }
}
