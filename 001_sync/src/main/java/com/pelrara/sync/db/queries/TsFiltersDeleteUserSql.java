/*
 * Deletes every ts_filters row that belongs to one account id. The static entry points build an
 * immutable instance, and the inherited executeStatement runs s_SQL with the id bound by
 * setParameters. The executeEnterpriseMigration forms make an EnterpriseMigrationStatementExecutor
 * the thread's default executer for that call only, and the filter overloads pass an
 * ISQLExceptionFilter through.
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

public final class TsFiltersDeleteUserSql extends AbstractUpdateStatement {

   private final static String s_SQL = "DELETE FROM ts_filters WHERE ACCOUNT_ID=?";

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "delete from @tab(TS_FILTERS)where ACCOUNT_ID=?");

   public String getSqlString() {
      return s_SQL;
   }

   public static int execute(long accountid) throws PersistenceException {
      TsFiltersDeleteUserSql q = new TsFiltersDeleteUserSql(accountid);
      // This delete passes true as the second flag, while the insert, update and index classes
      // pass false.
      return q.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration(long accountid) 
   throws PersistenceException {
      // The reset in finally keeps the migration executer from staying the thread's default if the
      // delete throws.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsFiltersDeleteUserSql q = new TsFiltersDeleteUserSql(accountid);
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
      TsFiltersDeleteUserSql q = new TsFiltersDeleteUserSql(accountid);
      return q.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(long accountid, ISQLExceptionFilter filter) 
   throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsFiltersDeleteUserSql q = new TsFiltersDeleteUserSql(accountid);
      int ret;
      try {
         ret = q.executeStatement(filter, false, true);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   /**
    * This is the only bound value; an account with no rows simply deletes nothing.
    */
   private final long m_accountid;

   public TsFiltersDeleteUserSql(long accountid) {
      m_accountid = accountid;
   }

   protected void setParameters(PreparedStatement statement) 
   throws SQLException {
      // It binds the single ACCOUNT_ID placeholder in s_SQL.
      statement.setLong(1, m_accountid);
   }
}
