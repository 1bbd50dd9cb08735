/*
 * Adds the primary key PK_TS_GLOBAL_ID on ts_global_id(LID) with ALTER TABLE, so the table must
 * exist first. The static methods run it as a one-off AbstractUpdateStatement, optionally with an
 * ISQLExceptionFilter or under a thread-wide EnterpriseMigrationStatementExecutor that is reset
 * afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGlobalIDPK extends AbstractUpdateStatement {
   private static final String s_SQL = "ALTER TABLE ts_global_id ADD CONSTRAINT PK_TS_GLOBAL_ID PRIMARY KEY(LID)";

   /**
    * Adding the key fails if the table already holds two rows with the same LID; LID is NOT NULL
    * in the create, so nulls cannot block it.
    */
   public String getSqlString() {
      return "ALTER TABLE ts_global_id ADD CONSTRAINT PK_TS_GLOBAL_ID PRIMARY KEY(LID)";
   }

   /**
    * No placeholders, so nothing to bind.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   public static int execute() throws PersistenceException {
      TsGlobalIDPK stmt = new TsGlobalIDPK();
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalIDPK stmt = new TsGlobalIDPK();

      int ret;
      try {
         ret = stmt.executeStatement(false, false);
      } finally {
         // The finally resets the thread's executer even when adding the key throws.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      TsGlobalIDPK stmt = new TsGlobalIDPK();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalIDPK stmt = new TsGlobalIDPK();

      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }
}
