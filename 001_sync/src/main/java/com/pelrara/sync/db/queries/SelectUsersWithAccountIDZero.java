/*
 * Lists the usernames of users rows whose ACCOUNT_ID is 0, using the same execute-then-read
 * pattern as the other query classes. The SQL has no placeholders, so the static helpers and
 * execute run one fixed statement, and setParameters binds nothing. Results come back as ResultRow
 * objects, either one at a time through nextRow or all at once as a list or array, with
 * EnterpriseMigration variants running under a temporarily installed thread executor.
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

public final class SelectUsersWithAccountIDZero extends AbstractListSelectStatement<SelectUsersWithAccountIDZero.ResultRow> {
   private static final String s_SQL = "SELECT USERNAME FROM users WHERE ACCOUNT_ID=0";
   private static final String tableName;

   /**
    * Iterator for nextRow, null until the first call.
    */
   private Iterator<ResultRow> s_it = null;

   /**
    * One statement text serves every database; no dialect branching is needed.
    */
   public String getSqlString() {
      return "SELECT USERNAME FROM users WHERE ACCOUNT_ID=0";
   }

   /**
    * Takes column 1, USERNAME, into user_name; a null ResultSet returns null.
    */
   protected SelectUsersWithAccountIDZero.ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
      SelectUsersWithAccountIDZero.ResultRow rrow = new SelectUsersWithAccountIDZero.ResultRow();
      if (rs == null) {
         return null;
      } else {
         rrow.user_name = rs.getString(1);
         return rrow;
      }
   }

   /**
    * Returns the first matching username row, or null when no user has ACCOUNT_ID 0.
    */
   public static SelectUsersWithAccountIDZero.ResultRow getOneRow() throws PersistenceException {
      SelectUsersWithAccountIDZero q = new SelectUsersWithAccountIDZero();
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      return q.nextRow();
   }

   public static SelectUsersWithAccountIDZero.ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
      // Installs the migration executor for this thread before building and running the query;
      // finally resets it whether or not execution fails.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      SelectUsersWithAccountIDZero q = new SelectUsersWithAccountIDZero();
      try {
         q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      // The row is read after the reset.
      return q.nextRow();
   }

   public static SelectUsersWithAccountIDZero.ResultRow[] getArray() throws PersistenceException {
      List<ResultRow> v = getArrayList();
      // A query with no matches gives an empty array.
      return v.toArray(new SelectUsersWithAccountIDZero.ResultRow[v.size()]);
   }

   public static List<ResultRow> getArrayList() throws PersistenceException {
      SelectUsersWithAccountIDZero q = new SelectUsersWithAccountIDZero();
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      return q.getResults();
   }

   public void execute() throws PersistenceException {
      this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
   }

   public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
      // Same executor handling as getOneRowEnterpriseMigration, returning all rows.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      SelectUsersWithAccountIDZero q = new SelectUsersWithAccountIDZero();
      try {
         q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return q.getResults();
   }

   /**
    * Left empty because the statement has no placeholders to bind.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   /**
    * Each call returns the next row in result order, then null once exhausted.
    */
   public SelectUsersWithAccountIDZero.ResultRow nextRow() {
      if (this.s_it == null) {
         this.s_it = this.getResults().iterator();
      }

      return !this.s_it.hasNext() ? null : this.s_it.next();
   }

   static {
      tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT username FROM @tab(USERS)WHERE account_id=0");
   }

   public static final class ResultRow implements Cloneable {
      public String user_name;

      public String toString() {
         return "user_name=" + this.user_name;
      }

      /**
       * Shallow copy; clone cannot throw since ResultRow implements Cloneable.
       */
      public SelectUsersWithAccountIDZero.ResultRow copy() {
         try {
            return (SelectUsersWithAccountIDZero.ResultRow)this.clone();
         } catch (CloneNotSupportedException e) {
            return null;
         }
      }
   }
}
