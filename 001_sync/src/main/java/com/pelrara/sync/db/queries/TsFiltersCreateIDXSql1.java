/*
 * Creates the index IDX_TS_FILTERS_1 on the ACCOUNT_ID column of ts_filters. Each static entry
 * point builds a stateless instance and runs the fixed DDL through the inherited executeStatement.
 * The executeEnterpriseMigration forms make an EnterpriseMigrationStatementExecutor the thread's
 * default executer for that call and reset it in finally. The filter overloads hand the caller's
 * ISQLExceptionFilter to executeStatement.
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

public final class TsFiltersCreateIDXSql1 extends AbstractUpdateStatement {

   private final static String s_SQL = "CREATE INDEX IDX_TS_FILTERS_1 ON ts_filters (ACCOUNT_ID)";

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "CREATE INDEX @index(IDX_TS_FILTERS_1)ON @tab(TS_FILTERS)(ACCOUNT_ID)");

   public String getSqlString() {
      return s_SQL;
   }

   public static int execute() throws PersistenceException {
      TsFiltersCreateIDXSql1 q = new TsFiltersCreateIDXSql1();
      return q.executeStatement(false, false);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      // The reset in finally restores the thread's executer setting even when the DDL throws, for
      // example because the index already exists.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsFiltersCreateIDXSql1 q = new TsFiltersCreateIDXSql1();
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
      TsFiltersCreateIDXSql1 q = new TsFiltersCreateIDXSql1();
      return q.executeStatement(filter, false, false);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) 
   throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsFiltersCreateIDXSql1 q = new TsFiltersCreateIDXSql1();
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
    * The DDL has no placeholders, so there is nothing to bind.
    */
   protected void setParameters(PreparedStatement statement) 
   throws SQLException {
   }
}
