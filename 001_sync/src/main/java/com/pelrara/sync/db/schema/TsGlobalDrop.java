/*
 * Drops the TS_GLOBAL table through the same AbstractUpdateStatement path the create uses.
 * getSqlString returns one DROP TABLE text for every database. The static entry points run it
 * directly, with an ISQLExceptionFilter, or under an EnterpriseMigrationStatementExecutor set on
 * the current thread and reset afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGlobalDrop extends AbstractUpdateStatement {
   private static final String s_SQL = "DROP TABLE TS_GLOBAL";

   /**
    * No dialect check is made; every database gets this one text.
    */
   public String getSqlString() {
      return "DROP TABLE TS_GLOBAL";
   }

   /**
    * Nothing to bind, since the statement has no placeholders.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   public static int execute() throws PersistenceException {
      TsGlobalDrop stmt = new TsGlobalDrop();
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalDrop stmt = new TsGlobalDrop();

      int ret;
      try {
         ret = stmt.executeStatement(false, false);
      } finally {
         // Reset in finally so the thread does not keep the migration executer if the drop throws.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      TsGlobalDrop stmt = new TsGlobalDrop();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalDrop stmt = new TsGlobalDrop();

      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }
}
