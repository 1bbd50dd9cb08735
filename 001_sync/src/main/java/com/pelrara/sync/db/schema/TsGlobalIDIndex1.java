/*
 * Adds the non-unique index TS_GLOBAL_ID_INDEX1 on ts_global_id(DOMNAME), so the table must
 * already have been created by TsGlobalIDCreateSql. The static methods run it as a one-off
 * AbstractUpdateStatement. They can also run it with an ISQLExceptionFilter, or with an
 * EnterpriseMigrationStatementExecutor set as the thread's default for the length of the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGlobalIDIndex1 extends AbstractUpdateStatement {
   private static final String s_SQL = "CREATE INDEX TS_GLOBAL_ID_INDEX1 ON ts_global_id (DOMNAME)";

   /**
    * No dialect check is made; every database gets this text. Without UNIQUE, repeated DOMNAME
    * values are allowed.
    */
   public String getSqlString() {
      return "CREATE INDEX TS_GLOBAL_ID_INDEX1 ON ts_global_id (DOMNAME)";
   }

   /**
    * No placeholders, so nothing to bind.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   public static int execute() throws PersistenceException {
      TsGlobalIDIndex1 stmt = new TsGlobalIDIndex1();
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalIDIndex1 stmt = new TsGlobalIDIndex1();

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
      TsGlobalIDIndex1 stmt = new TsGlobalIDIndex1();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalIDIndex1 stmt = new TsGlobalIDIndex1();

      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }
}
