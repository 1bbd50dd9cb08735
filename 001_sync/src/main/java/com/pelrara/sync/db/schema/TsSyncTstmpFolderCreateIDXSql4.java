/*
 * Creates an index on ts_sync_timestamp_folder over TS_LAST_SYNC_TIME_HR and then TS_ACCOUNT_ID,
 * both ascending. Rows are ordered by the sync-time column first, with account as the tie-breaker.
 * Each static entry point constructs an instance whose getSqlString selects the dialect text
 * through the inherited database checks, then calls executeStatement. The migration entry points
 * wrap that call with a temporary thread-default EnterpriseMigrationStatementExecutor and reset it
 * in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsSyncTstmpFolderCreateIDXSql4 extends AbstractUpdateStatement
{
  /**
   * Every dialect lists the same columns in the same order with explicit ASC. Only DB2 (PCTFREE
   * 10) and SQL Server (fill factor 90) add page free-space settings.
   */
  private static final String s_SQLDB2 = "CREATE INDEX IDX_TS_SYNC_TSP_F_4 ON ts_sync_timestamp_folder (TS_LAST_SYNC_TIME_HR ASC,TS_ACCOUNT_ID ASC) PCTFREE 10 ";
  
  private static final String s_SQLServer = "CREATE INDEX IDX_TS_SYNC_TSP_F_4 ON ts_sync_timestamp_folder (TS_LAST_SYNC_TIME_HR ASC,TS_ACCOUNT_ID ASC) with fillfactor = 90";
  
  private static final String s_MySQL = "CREATE INDEX IDX_TS_SYNC_TSP_F_4 ON ts_sync_timestamp_folder (TS_LAST_SYNC_TIME_HR ASC,TS_ACCOUNT_ID ASC)";
  
  private static final String s_SQLCloudscape = "CREATE INDEX IDX_TS_SYNC_TSP_F_4 ON ts_sync_timestamp_folder (TS_LAST_SYNC_TIME_HR ASC,TS_ACCOUNT_ID ASC)";
  
  private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_TS_SYNC_TSP_F_4 ON ts_sync_timestamp_folder (TS_LAST_SYNC_TIME_HR ASC,TS_ACCOUNT_ID ASC)";


  /**
   * Checks are tried from most specific to default. AS/400 DB2 must come before DB2 for its text
   * to be returned whenever both checks hold, and SQL Server is the fallback.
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
   * One fresh instance per call, executed with flags false, true.
   */
  public static int execute() throws PersistenceException
  {
    TsSyncTstmpFolderCreateIDXSql4 stmt = new TsSyncTstmpFolderCreateIDXSql4();
    return stmt.executeStatement(false, true);
  }
  
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    // The migration executor is installed before the statement is created. The finally block
    // resets the thread default even on failure, so later statements on this thread are not routed
    // through it.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    TsSyncTstmpFolderCreateIDXSql4 stmt = new TsSyncTstmpFolderCreateIDXSql4();
    int ret;
    // The second flag is false on this path only; the other entry points pass true.
    try {  ret = stmt.executeStatement(false, false);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }

  /**
   * Identical to execute() except that the supplied ISQLExceptionFilter is handed to
   * executeStatement.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    TsSyncTstmpFolderCreateIDXSql4 stmt = new TsSyncTstmpFolderCreateIDXSql4();
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Combines the filter forwarding of execute(filter) with the executor swap of the migration
   * path, using flags false, true.
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    TsSyncTstmpFolderCreateIDXSql4 stmt = new TsSyncTstmpFolderCreateIDXSql4();
    int ret;
    try {  ret = stmt.executeStatement(filter, false, true);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }
  
  
  /**
   * Nothing to bind, because the index DDL has no placeholders.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
  }
}
