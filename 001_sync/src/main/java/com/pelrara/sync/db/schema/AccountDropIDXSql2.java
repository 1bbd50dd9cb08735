/*
 * Drops the IDX_ACCOUNT_2 index from the account table, using the index-naming syntax each
 * database expects. There is no separate AS/400 branch, so such a database takes the DB2 text only
 * if isDB2 reports true for it, and otherwise takes the fallback. The static methods mirror the
 * create statements: a fresh instance per call, an optional ISQLExceptionFilter, and a migration
 * executor installed on the thread and reset in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AccountDropIDXSql2 extends AbstractUpdateStatement {
   private static final String s_SQLDB2 = "DROP INDEX IDX_ACCOUNT_2";
   /**
    * SQL Server names the index as table.index. MySQL names the table with ON account. DB2 and
    * Cloudscape give the index name alone.
    */
   private static final String s_SQLServer = "DROP INDEX account.IDX_ACCOUNT_2";
   private static final String s_MySQL = "DROP INDEX IDX_ACCOUNT_2 on account";
   private static final String s_SQLCloudscape = "DROP INDEX IDX_ACCOUNT_2";

   public String getSqlString() {
      if (this.isDB2()) {
         return "DROP INDEX IDX_ACCOUNT_2";
      } else if (this.isCloudscape()) {
         return "DROP INDEX IDX_ACCOUNT_2";
      } else {
         // Anything not DB2, Cloudscape or MySQL gets the table.index form.
         return this.isMySQL() ? "DROP INDEX IDX_ACCOUNT_2 on account" : "DROP INDEX account.IDX_ACCOUNT_2";
      }
   }

   /**
    * DROP INDEX takes no parameters, so there is nothing to bind.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   public static int execute() throws PersistenceException {
      AccountDropIDXSql2 stmt = new AccountDropIDXSql2();
      // Returns executeStatement's result for a new instance.
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      // The thread default executor is replaced before the drop runs and restored in the finally
      // below.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      int ret;
      try {
         AccountDropIDXSql2 stmt = new AccountDropIDXSql2();
         // The second flag is false here, while execute() passes true.
         ret = stmt.executeStatement(false, false);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      AccountDropIDXSql2 stmt = new AccountDropIDXSql2();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      int ret;
      try {
         AccountDropIDXSql2 stmt = new AccountDropIDXSql2();
         // The filtered migration call keeps the false, true flags.
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }
}
