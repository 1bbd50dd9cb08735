/*
 * Finds the login names of accounts that have at least one folder sync timestamp older than a
 * given hour value, running one SQL query through AbstractListSelectStatement. Callers either use
 * the static helpers, which build an instance, execute it and return the first row, a list or an
 * array, or construct an instance, call execute and then read rows with nextRow. The hour cutoff
 * passed to the constructor is bound as the only parameter by setParameters. The
 * EnterpriseMigration variants run the same query with a thread-wide statement executor swapped
 * in, then restored.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectUsersNotPrimeSyncedSince extends AbstractListSelectStatement<SelectUsersNotPrimeSyncedSince.ResultRow> {
   private static final String s_SQLDB2 = "SELECT LOGIN_NAME FROM account WHERE ACCOUNT_ID IN(SELECT DISTINCT TS_ACCOUNT_ID FROM ts_sync_timestamp_folder WHERE TS_LAST_SYNC_TIME_HR<?)";
   private static final String s_SQLServer = "SELECT LOGIN_NAME FROM account WHERE ACCOUNT_ID IN(SELECT DISTINCT TS_ACCOUNT_ID FROM ts_sync_timestamp_folder WHERE TS_LAST_SYNC_TIME_HR<?)";
   private static final String s_SQLCloudscape;
   private static final String s_MySQL = "SELECT LOGIN_NAME FROM account WHERE ACCOUNT_ID IN(SELECT DISTINCT TS_ACCOUNT_ID FROM ts_sync_timestamp_folder WHERE TS_LAST_SYNC_TIME_HR<?)";
   private static final String tableName;

   /**
    * Per-instance cursor over getResults, null until the first nextRow call; once set, each later
    * call continues where the previous one stopped.
    */
   private Iterator<ResultRow> s_it = null;
   private final long m_timeOfLastPrimesyncHr;

   /**
    * SQL Server, MySQL and the default branch all return identical text; only Cloudscape gets the
    * variant carrying an index override.
    */
   public String getSqlString() {
      if (this.isSQLServer()) {
         return "SELECT LOGIN_NAME FROM account WHERE ACCOUNT_ID IN(SELECT DISTINCT TS_ACCOUNT_ID FROM ts_sync_timestamp_folder WHERE TS_LAST_SYNC_TIME_HR<?)";
      } else if (this.isMySQL()) {
         return "SELECT LOGIN_NAME FROM account WHERE ACCOUNT_ID IN(SELECT DISTINCT TS_ACCOUNT_ID FROM ts_sync_timestamp_folder WHERE TS_LAST_SYNC_TIME_HR<?)";
      } else {
         return this.isCloudscape() ? s_SQLCloudscape : "SELECT LOGIN_NAME FROM account WHERE ACCOUNT_ID IN(SELECT DISTINCT TS_ACCOUNT_ID FROM ts_sync_timestamp_folder WHERE TS_LAST_SYNC_TIME_HR<?)";
      }
   }

   /**
    * Copies column 1, LOGIN_NAME, into a new ResultRow; a null ResultSet yields null instead of a
    * row.
    */
   protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
      ResultRow rrow = new ResultRow();
      if (rs == null) {
         return null;
      } else {
         rrow.userId = rs.getString(1);
         return rrow;
      }
   }

   /**
    * Returns the first login name, or null when no account qualifies, because nextRow yields null
    * on an empty result.
    */
   public static ResultRow getOneRow(long timeOfLastPrimesyncHr) throws PersistenceException {
      SelectUsersNotPrimeSyncedSince q = new SelectUsersNotPrimeSyncedSince(timeOfLastPrimesyncHr);
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      return q.nextRow();
   }

   public static SelectUsersNotPrimeSyncedSince.ResultRow getOneRowEnterpriseMigration(long timeOfLastPrimesyncHr) throws PersistenceException {
      // The migration executor is installed for this thread before the statement is built and run;
      // the finally block restores the default even when execution throws.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      SelectUsersNotPrimeSyncedSince q = new SelectUsersNotPrimeSyncedSince(timeOfLastPrimesyncHr);
      try {
         q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      // Rows are read after the reset, so only executeStatement runs under the migration executor.
      return q.nextRow();
   }

   public static SelectUsersNotPrimeSyncedSince.ResultRow[] getArray(long timeOfLastPrimesyncHr) throws PersistenceException {
      List<ResultRow> v = getArrayList(timeOfLastPrimesyncHr);
      // An empty result gives a zero-length array, never null.
      return v.toArray(new SelectUsersNotPrimeSyncedSince.ResultRow[v.size()]);
   }

   public static List<ResultRow> getArrayList(long timeOfLastPrimesyncHr) throws PersistenceException {
      SelectUsersNotPrimeSyncedSince q = new SelectUsersNotPrimeSyncedSince(timeOfLastPrimesyncHr);
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      return q.getResults();
   }

   public void execute() throws PersistenceException {
      this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
   }

   public static List<ResultRow> getArrayListEnterpriseMigration(long timeOfLastPrimesyncHr) throws PersistenceException {
      // Same executor swap and restore as getOneRowEnterpriseMigration, but every row is returned.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      SelectUsersNotPrimeSyncedSince q = new SelectUsersNotPrimeSyncedSince(timeOfLastPrimesyncHr);
      try {
         q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return q.getResults();
   }

   public SelectUsersNotPrimeSyncedSince(long timeOfLastPrimesyncHr) {
      this.m_timeOfLastPrimesyncHr = timeOfLastPrimesyncHr;
   }

   /**
    * Binds the cutoff to the single placeholder: with 500, an account qualifies if any folder row
    * has TS_LAST_SYNC_TIME_HR of 499 or less, and an account with several such rows still appears
    * once, since the outer query reads account through IN.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
      statement.setLong(1, this.m_timeOfLastPrimesyncHr);
   }

   /**
    * Returns rows one per call in result order and null once they run out, or at once if the query
    * matched nothing.
    */
   public SelectUsersNotPrimeSyncedSince.ResultRow nextRow() {
      if (this.s_it == null) {
         this.s_it = this.getResults().iterator();
      }

      return !this.s_it.hasNext() ? null : this.s_it.next();
   }

   static {
      // The Derby optimizer-override comment forces index IDX_TS_SYNC_TSP_F_4 for the subquery;
      // the carriage return ends that SQL comment so the WHERE clause is still parsed.
      s_SQLCloudscape = "SELECT LOGIN_NAME FROM account WHERE ACCOUNT_ID IN(SELECT DISTINCT TS_ACCOUNT_ID FROM ts_sync_timestamp_folder  --DERBY-PROPERTIES index=IDX_TS_SYNC_TSP_F_4 \r WHERE TS_LAST_SYNC_TIME_HR<?)";
      tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT LOGIN_NAME FROM @tab(ACCOUNT)where ACCOUNT_ID IN(SELECT DISTINCT TS_ACCOUNT_ID FROM @tab(TS_SYNC_TIMESTAMP_FOLDER)@derbyindex(IDX_TS_SYNC_TSP_F_4)where TS_LAST_SYNC_TIME_HR<?)");
   }

   public static final class ResultRow implements Cloneable {
      /**
       * Holds LOGIN_NAME from the account table.
       */
      public String userId;

      public String toString() {
         return "userId=" + this.userId;
      }

      /**
       * Since ResultRow implements Cloneable, clone does not throw here, and the result is a
       * shallow copy sharing the same String.
       */
      public SelectUsersNotPrimeSyncedSince.ResultRow copy() {
         try {
            return (SelectUsersNotPrimeSyncedSince.ResultRow)this.clone();
         } catch (CloneNotSupportedException e) {
            return null;
         }
      }
   }
}
