/*
 * Creates the adaptive_filter_sync table, which holds account and device ids, a PIM type, a state,
 * a day count and a last-updated time, with dialect-specific text. The dialects differ only in the
 * LAST_UPDATED type and the DB2 tablespace clause. LAST_UPDATED is timestamp on DB2, AS/400 and
 * Cloudscape, datetime(6) on MySQL, and datetime2 in the fallback. The static methods construct a
 * new instance per call and run executeStatement. The enterprise-migration pair does so under a
 * thread-default EnterpriseMigrationStatementExecutor that is reset in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdaptiveFilterSyncCreateSql extends AbstractUpdateStatement {
   /**
    * AFS_STATE defaults to 0 and FILTER_DAYS to 1. LAST_UPDATED is NOT NULL with no default, so
    * every insert must supply it. No primary key or unique constraint is declared here.
    */
   private static final String s_SQLDB2 = "CREATE TABLE adaptive_filter_sync (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,AFS_STATE INTEGER NOT NULL DEFAULT 0,FILTER_DAYS INTEGER NOT NULL DEFAULT 1,LAST_UPDATED timestamp NOT NULL) IN TRAVELERTS ";
   private static final String s_SQLServer = "CREATE TABLE adaptive_filter_sync (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,AFS_STATE INTEGER NOT NULL DEFAULT 0,FILTER_DAYS INTEGER NOT NULL DEFAULT 1,LAST_UPDATED datetime2 NOT NULL)";
   /**
    * datetime(6) keeps fractional seconds down to microseconds. A plain MySQL DATETIME would round
    * to whole seconds.
    */
   private static final String s_MySQL = "CREATE TABLE adaptive_filter_sync (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,AFS_STATE INTEGER NOT NULL DEFAULT 0,FILTER_DAYS INTEGER NOT NULL DEFAULT 1,LAST_UPDATED datetime(6) NOT NULL)";
   private static final String s_SQLCloudscape = "CREATE TABLE adaptive_filter_sync (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,AFS_STATE INTEGER NOT NULL DEFAULT 0,FILTER_DAYS INTEGER NOT NULL DEFAULT 1,LAST_UPDATED timestamp NOT NULL)";
   private static final String s_SQLDB2AS400 = "CREATE TABLE adaptive_filter_sync (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,AFS_STATE INTEGER NOT NULL DEFAULT 0,FILTER_DAYS INTEGER NOT NULL DEFAULT 1,LAST_UPDATED timestamp NOT NULL)";

   public String getSqlString() {
      // AS/400 is tested before DB2, so it gets the text without IN TRAVELERTS even if isDB2 is
      // also true.
      if (this.isAS400DB2()) {
         return "CREATE TABLE adaptive_filter_sync (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,AFS_STATE INTEGER NOT NULL DEFAULT 0,FILTER_DAYS INTEGER NOT NULL DEFAULT 1,LAST_UPDATED timestamp NOT NULL)";
      } else if (this.isDB2()) {
         // Only the DB2 form places the table in the TRAVELERTS tablespace.
         return "CREATE TABLE adaptive_filter_sync (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,AFS_STATE INTEGER NOT NULL DEFAULT 0,FILTER_DAYS INTEGER NOT NULL DEFAULT 1,LAST_UPDATED timestamp NOT NULL) IN TRAVELERTS ";
      } else if (this.isCloudscape()) {
         return "CREATE TABLE adaptive_filter_sync (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,AFS_STATE INTEGER NOT NULL DEFAULT 0,FILTER_DAYS INTEGER NOT NULL DEFAULT 1,LAST_UPDATED timestamp NOT NULL)";
      } else {
         // MySQL gets datetime(6). Every database not matched earlier gets the datetime2 form.
         return this.isMySQL() ? "CREATE TABLE adaptive_filter_sync (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,AFS_STATE INTEGER NOT NULL DEFAULT 0,FILTER_DAYS INTEGER NOT NULL DEFAULT 1,LAST_UPDATED datetime(6) NOT NULL)" : "CREATE TABLE adaptive_filter_sync (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,AFS_STATE INTEGER NOT NULL DEFAULT 0,FILTER_DAYS INTEGER NOT NULL DEFAULT 1,LAST_UPDATED datetime2 NOT NULL)";
      }
   }

   /**
    * The statement has no ? markers, so no parameters are set.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   public static int execute() throws PersistenceException {
      AdaptiveFilterSyncCreateSql stmt = new AdaptiveFilterSyncCreateSql();
      // Passes false, true to executeStatement and returns its result.
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      // This installs the migration executor for the current thread only, before the statement
      // object is built.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      int ret;
      try {
         AdaptiveFilterSyncCreateSql stmt = new AdaptiveFilterSyncCreateSql();
         // The second flag is false here, unlike in execute().
         ret = stmt.executeStatement(false, false);
      } finally {
         // The finally reset restores the thread's default executor even when the create fails.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      AdaptiveFilterSyncCreateSql stmt = new AdaptiveFilterSyncCreateSql();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      int ret;
      try {
         AdaptiveFilterSyncCreateSql stmt = new AdaptiveFilterSyncCreateSql();
         // The filtered migration variant passes false, true, the same flags as execute(filter).
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }
}
