/*
 * Deletes every ts_gud_record_ex row whose TS_ACCOUNT_ID equals a given account id. The static
 * entry points build an immutable instance holding the id, and the inherited executeStatement runs
 * s_SQL with it bound by setParameters. The executeEnterpriseMigration forms make an
 * EnterpriseMigrationStatementExecutor the thread's default executer for that call only. The
 * filter overloads pass an ISQLExceptionFilter through.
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

public final class TsGudRecordExDeleteUserSql extends AbstractUpdateStatement {

   /**
    * The key column here is TS_ACCOUNT_ID, not ACCOUNT_ID as in ts_filters.
    */
   private final static String s_SQL = "DELETE FROM ts_gud_record_ex WHERE TS_ACCOUNT_ID=?";

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "delete from @tab(TS_GUD_RECORD_EX)where ts_account_id=?");

   public String getSqlString() {
      return s_SQL;
   }

   public static int execute(long accountid) throws PersistenceException {
      TsGudRecordExDeleteUserSql q = new TsGudRecordExDeleteUserSql(accountid);
      // As in the ts_filters delete, the second flag is true.
      return q.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration(long accountid) 
   throws PersistenceException {
      // The executer is set before the try, so the finally reset covers the whole statement run,
      // including a failing one.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudRecordExDeleteUserSql q = new TsGudRecordExDeleteUserSql(accountid);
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
      TsGudRecordExDeleteUserSql q = new TsGudRecordExDeleteUserSql(accountid);
      return q.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(long accountid, ISQLExceptionFilter filter) 
   throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudRecordExDeleteUserSql q = new TsGudRecordExDeleteUserSql(accountid);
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

   public TsGudRecordExDeleteUserSql(long accountid) {
      m_accountid = accountid;
   }

   protected void setParameters(PreparedStatement statement) 
   throws SQLException {
      // It binds the single TS_ACCOUNT_ID placeholder.
      statement.setLong(1, m_accountid);
   }
}
