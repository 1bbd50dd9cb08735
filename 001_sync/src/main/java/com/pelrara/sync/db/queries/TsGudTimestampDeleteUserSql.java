/*
 * Deletes ts_gud_timestamp rows for one account id, choosing the SQL text for the database in use.
 * getSqlString tests for SQL Server, then MySQL, then AS400 DB2, and then Cloudscape; the first
 * match wins, and anything else falls to s_SQLDB2. The static entry points build an immutable
 * instance that is run through the inherited executeStatement, with the id bound by setParameters.
 * The executeEnterpriseMigration forms make an EnterpriseMigrationStatementExecutor the thread's
 * default executer for that call, and the filter overloads pass an ISQLExceptionFilter through.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGudTimestampDeleteUserSql extends AbstractUpdateStatement {

   /**
    * The default branch; its text carries limit 5000.
    */
   private final static String s_SQLDB2 = "DELETE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? limit 5000";

   /**
    * TOP(5000) caps one execution at 5000 rows.
    */
   private final static String s_SQLServer = "DELETE TOP(5000) FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? ";

   /**
    * Neither the Cloudscape text nor the AS400 one has a row cap, so one run removes all of the
    * account's rows.
    */
   private final static String s_SQLCloudscape = "DELETE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? ";

   /**
    * LIMIT caps one execution at 5000 rows; for example, an account with 12000 rows on MySQL loses
    * at most 5000 per call.
    */
   private final static String s_MySQL = "DELETE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? limit 5000";

   private final static String s_SQLDB2AS400 = "DELETE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? ";

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "delete @top(5000)from @tab(TS_GUD_TIMESTAMP)where ts_account_id=? @limit(5000)");

   public String getSqlString() {
      if (isSQLServer()) {
         return s_SQLServer;
      }
      if (isMySQL()) {
         return s_MySQL;
      }
      if (isAS400DB2()) {
         return s_SQLDB2AS400;
      }
      // Cloudscape is tested only after the other three checks have failed.
      return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
   }

   public static int execute(long accountid) throws PersistenceException {
      TsGudTimestampDeleteUserSql q = new TsGudTimestampDeleteUserSql(accountid);
      return q.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration(long accountid) 
   throws PersistenceException {
      // The reset in finally runs whichever SQL variant was chosen and whether or not it throws.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudTimestampDeleteUserSql q = new TsGudTimestampDeleteUserSql(accountid);
      int ret;
      try {
         ret = q.executeStatement(false, true);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   public static int execute(long accountid, ISQLExceptionFilter filter) 
   throws PersistenceException {
      TsGudTimestampDeleteUserSql q = new TsGudTimestampDeleteUserSql(accountid);
      return q.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(long accountid, ISQLExceptionFilter filter) 
   throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudTimestampDeleteUserSql q = new TsGudTimestampDeleteUserSql(accountid);
      int ret;
      try {
         ret = q.executeStatement(filter, false, true);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   private final long m_accountid;

   public TsGudTimestampDeleteUserSql(long accountid) {
      m_accountid = accountid;
   }

   protected void setParameters(PreparedStatement statement) 
   throws SQLException {
      // Every variant has exactly one placeholder, so the same binding serves all five texts.
      statement.setLong(1, m_accountid);
   }
}
