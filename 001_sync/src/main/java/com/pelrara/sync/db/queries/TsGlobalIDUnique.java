/*
 * Creates the unique index TS_GLOBAL_UNIQUE on the UID_OFFSET column of ts_global_id. Each static
 * entry point builds a stateless instance and runs the fixed DDL through the inherited
 * executeStatement. The executeEnterpriseMigration forms make an
 * EnterpriseMigrationStatementExecutor the thread's default executer for that call and reset it in
 * finally. The filter overloads pass an ISQLExceptionFilter along with the call.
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

public final class TsGlobalIDUnique extends AbstractUpdateStatement {

   /**
    * A database refuses to build a unique index while two rows share a UID_OFFSET, so this fails
    * on such data.
    */
   private final static String s_SQL = "CREATE UNIQUE INDEX TS_GLOBAL_UNIQUE ON ts_global_id (UID_OFFSET)";

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "CREATE UNIQUE INDEX @index(TS_GLOBAL_UNIQUE)ON @tab(TS_GLOBAL_ID)(UID_OFFSET)");

   public String getSqlString() {
      return s_SQL;
   }

   public static int execute() throws PersistenceException {
      TsGlobalIDUnique q = new TsGlobalIDUnique();
      return q.executeStatement(false, false);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      // Because the reset is in finally, a failed index build still resets the thread's executer
      // setting.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalIDUnique q = new TsGlobalIDUnique();
      int ret;
      try {
         ret = q.executeStatement(false, false);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      TsGlobalIDUnique q = new TsGlobalIDUnique();
      return q.executeStatement(filter, false, false);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) 
   throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalIDUnique q = new TsGlobalIDUnique();
      int ret;
      try {
         ret = q.executeStatement(filter, false, false);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   /**
    * The DDL has no placeholders, so nothing is bound.
    */
   protected void setParameters(PreparedStatement statement) 
   throws SQLException {
   }
}
