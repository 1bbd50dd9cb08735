/*
 * Marks ts_gud_record_ex as VOLATILE, a DB2 setting that tells the optimizer the table's row count
 * can change sharply, so it favours index access over table scans. getSqlString returns the same
 * text on every platform, so running it only on DB2 is left to the caller. The static entry points
 * wrap executeStatement as the other statements in this package do. The migration variants set and
 * reset the thread's default executer around the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGudRecordExDB2VolatileSql extends AbstractUpdateStatement {
   private static final String s_SQL = "ALTER TABLE ts_gud_record_ex VOLATILE";

   @Override
   public String getSqlString() {
      return "ALTER TABLE ts_gud_record_ex VOLATILE";
   }

   public static int execute() throws PersistenceException {
      TsGudRecordExDB2VolatileSql stmt = new TsGudRecordExDB2VolatileSql();
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudRecordExDB2VolatileSql stmt = new TsGudRecordExDB2VolatileSql();

      int ret;
      try {
         ret = stmt.executeStatement(false, false);
      } finally {
         // Reset in finally so an exception from the statement does not leave the migration
         // executer set on this thread.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      TsGudRecordExDB2VolatileSql stmt = new TsGudRecordExDB2VolatileSql();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGudRecordExDB2VolatileSql stmt = new TsGudRecordExDB2VolatileSql();

      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   @Override
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }
}
