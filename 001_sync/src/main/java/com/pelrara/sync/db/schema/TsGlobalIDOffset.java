/*
 * Adds the non-unique index TS_GLOBAL_OFFSET_INDEX on ts_global_id(UID_OFFSET), so
 * TsGlobalIDCreateSql must have run first. The static methods run it as a one-off
 * AbstractUpdateStatement. They can also run it with an ISQLExceptionFilter, or with an
 * EnterpriseMigrationStatementExecutor set as the thread's default until the call returns or
 * throws.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGlobalIDOffset extends AbstractUpdateStatement {
   private static final String s_SQL = "CREATE INDEX TS_GLOBAL_OFFSET_INDEX ON ts_global_id (UID_OFFSET)";

   /**
    * The same text serves every database; as the index is not UNIQUE, several rows may share one
    * UID_OFFSET.
    */
   public String getSqlString() {
      return "CREATE INDEX TS_GLOBAL_OFFSET_INDEX ON ts_global_id (UID_OFFSET)";
   }

   /**
    * No placeholders, so nothing to bind.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   public static int execute() throws PersistenceException {
      TsGlobalIDOffset stmt = new TsGlobalIDOffset();
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalIDOffset stmt = new TsGlobalIDOffset();

      int ret;
      try {
         ret = stmt.executeStatement(false, false);
      } finally {
         // The finally resets the thread's executer even when index creation throws.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      TsGlobalIDOffset stmt = new TsGlobalIDOffset();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalIDOffset stmt = new TsGlobalIDOffset();

      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }
}
