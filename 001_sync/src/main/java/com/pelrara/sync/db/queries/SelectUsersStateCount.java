/*
 * Counts users in one organization whose name matches a case-insensitive LIKE pattern and whose
 * USTATE equals a given value. The constructor stores the three filter values, setParameters binds
 * them in placeholder order, and getSqlString picks a dialect-specific text that sets how locking
 * is handled on read. Static helpers build, execute and return the result; since COUNT without
 * GROUP BY yields exactly one row, getOneRow is the natural entry and the list forms hold a single
 * element. EnterpriseMigration variants run under a temporarily installed thread executor.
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

public final class SelectUsersStateCount extends AbstractListSelectStatement<SelectUsersStateCount.ResultRow> {
   private static final String s_SQLDB2 = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND USTATE=? AND ORGID=? WITH UR ";
   private static final String s_SQLServer = "SELECT COUNT(*)FROM users WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND USTATE=? AND ORGID=? ";
   private static final String s_SQLCloudscape = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND USTATE=? AND ORGID=? WITH UR ";
   private static final String s_MySQL = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND USTATE=? AND ORGID=? ";
   private static final String tableName;

   /**
    * Cursor for nextRow, created on first use and advanced on each call.
    */
   private Iterator<ResultRow> s_it = null;
   private final String m_username;
   private final int m_ustate;
   private final long m_orgID;

   /**
    * SQL Server gets the NOLOCK table hint and MySQL gets no hint; every other database,
    * Cloudscape included, gets the WITH UR uncommitted-read clause, since both ternary arms are
    * identical.
    */
   public String getSqlString() {
      if (this.isSQLServer()) {
         return "SELECT COUNT(*)FROM users WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND USTATE=? AND ORGID=? ";
      } else if (this.isMySQL()) {
         return "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND USTATE=? AND ORGID=? ";
      } else {
         return this.isCloudscape() ? "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND USTATE=? AND ORGID=? WITH UR "
               : "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND USTATE=? AND ORGID=? WITH UR ";
      }
   }

   /**
    * Reads the single COUNT(*) column as a long; a null ResultSet yields null.
    */
   protected SelectUsersStateCount.ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
      SelectUsersStateCount.ResultRow rrow = new SelectUsersStateCount.ResultRow();
      if (rs == null) {
         return null;
      } else {
         rrow.count = rs.getLong(1);
         return rrow;
      }
   }

   /**
    * Returns a row with count 0, not null, when nothing matches, because COUNT always produces one
    * row.
    */
   public static SelectUsersStateCount.ResultRow getOneRow(String username, int ustate, long orgID) throws PersistenceException {
      SelectUsersStateCount q = new SelectUsersStateCount(username, ustate, orgID);
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      return q.nextRow();
   }

   public static SelectUsersStateCount.ResultRow getOneRowEnterpriseMigration(String username, int ustate, long orgID) throws PersistenceException {
      // The thread default executor is replaced before the query is built and run and reset in
      // finally, so a failed execution does not leave it installed.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      SelectUsersStateCount q = new SelectUsersStateCount(username, ustate, orgID);
      try {
         q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      // Reading happens after the reset; only execution uses the migration executor.
      return q.nextRow();
   }

   public static SelectUsersStateCount.ResultRow[] getArray(String username, int ustate, long orgID) throws PersistenceException {
      List<ResultRow> v = getArrayList(username, ustate, orgID);
      return v.toArray(new SelectUsersStateCount.ResultRow[v.size()]);
   }

   public static List<ResultRow> getArrayList(String username, int ustate, long orgID) throws PersistenceException {
      SelectUsersStateCount q = new SelectUsersStateCount(username, ustate, orgID);
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      return q.getResults();
   }

   public void execute() throws PersistenceException {
      this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
   }

   public static List<ResultRow> getArrayListEnterpriseMigration(String username, int ustate, long orgID) throws PersistenceException {
      // Same swap-and-restore as getOneRowEnterpriseMigration, returning the one-element list.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      SelectUsersStateCount q = new SelectUsersStateCount(username, ustate, orgID);
      try {
         q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return q.getResults();
   }

   public SelectUsersStateCount(String username, int ustate, long orgID) {
      this.m_username = username;
      this.m_ustate = ustate;
      this.m_orgID = orgID;
   }

   /**
    * Index order must follow the placeholders: pattern, state, organization. Because both sides
    * are upper-cased, a pattern "ab%" matches "ABC" and "abd"; wildcards are not escaped, so they
    * come from the caller.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
      statement.setString(1, this.m_username);
      statement.setInt(2, this.m_ustate);
      statement.setLong(3, this.m_orgID);
   }

   /**
    * Yields the count row on the first call and null afterwards.
    */
   public SelectUsersStateCount.ResultRow nextRow() {
      if (this.s_it == null) {
         this.s_it = this.getResults().iterator();
      }

      return !this.s_it.hasNext() ? null : this.s_it.next();
   }

   static {
      tableName = SqlCalendarUtils.getTableNameFromSQL(
            "SELECT COUNT(*)FROM @tab(USERS)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND USTATE=? AND ORGID=? @notsql(WITH UR)");
   }

   public static final class ResultRow implements Cloneable {
      /**
       * Number of matching users from COUNT(*).
       */
      public long count;

      public String toString() {
         return "count=" + this.count;
      }

      /**
       * Shallow copy via clone, which succeeds because the class implements Cloneable.
       */
      public SelectUsersStateCount.ResultRow copy() {
         try {
            return (SelectUsersStateCount.ResultRow)this.clone();
         } catch (CloneNotSupportedException e) {
            return null;
         }
      }
   }
}
