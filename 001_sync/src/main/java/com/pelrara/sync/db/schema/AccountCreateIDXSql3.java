/*
 * Builds and runs a CREATE INDEX statement on the LOGIN_NAME_HASH column of the account table.
 * getSqlString picks the dialect text from the database-type checks inherited from
 * AbstractUpdateStatement. Each static entry point creates a fresh instance and calls
 * executeStatement, passing any ISQLExceptionFilter straight through. The enterprise-migration
 * variants first install an EnterpriseMigrationStatementExecutor as the thread's default executor
 * and restore the default in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AccountCreateIDXSql3 extends AbstractUpdateStatement {
   /**
    * PCTFREE 10 leaves a tenth of each DB2 index page free, which is the same space the SQL Server
    * text reserves with fillfactor = 90.
    */
   private static final String s_SQLDB2 = "CREATE INDEX IDX_ACCOUNT_3 ON account (LOGIN_NAME_HASH) PCTFREE 10 ";
   private static final String s_SQLServer = "CREATE INDEX IDX_ACCOUNT_3 ON account (LOGIN_NAME_HASH) with fillfactor = 90";
   private static final String s_MySQL = "CREATE INDEX IDX_ACCOUNT_3 ON account (LOGIN_NAME_HASH)";
   private static final String s_SQLCloudscape = "CREATE INDEX IDX_ACCOUNT_3 ON account (LOGIN_NAME_HASH)";
   private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_ACCOUNT_3 ON account (LOGIN_NAME_HASH)";

   public String getSqlString() {
      // AS/400 is tested before the general DB2 check, so AS/400 gets the plain form even if isDB2
      // also reports true for it.
      if (this.isAS400DB2()) {
         return "CREATE INDEX IDX_ACCOUNT_3 ON account (LOGIN_NAME_HASH)";
      } else if (this.isDB2()) {
         return "CREATE INDEX IDX_ACCOUNT_3 ON account (LOGIN_NAME_HASH) PCTFREE 10 ";
      } else if (this.isCloudscape()) {
         return "CREATE INDEX IDX_ACCOUNT_3 ON account (LOGIN_NAME_HASH)";
      } else {
         // Any database that is not AS/400, DB2, Cloudscape or MySQL falls through to the
         // fillfactor form.
         return this.isMySQL() ? "CREATE INDEX IDX_ACCOUNT_3 ON account (LOGIN_NAME_HASH)" : "CREATE INDEX IDX_ACCOUNT_3 ON account (LOGIN_NAME_HASH) with fillfactor = 90";
      }
   }

   /**
    * The index text has no ? placeholders, so there is nothing to bind.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   public static int execute() throws PersistenceException {
      AccountCreateIDXSql3 stmt = new AccountCreateIDXSql3();
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      // The executor is set before the try, so the finally reset runs only once the migration
      // executor is in place.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      int ret;
      try {
         AccountCreateIDXSql3 stmt = new AccountCreateIDXSql3();
         // Unlike execute(), this call passes false as the second flag.
         ret = stmt.executeStatement(false, false);
      } finally {
         // Resetting in finally means a thrown PersistenceException cannot leave later statements
         // on this thread running through the migration executor.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      AccountCreateIDXSql3 stmt = new AccountCreateIDXSql3();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      int ret;
      try {
         AccountCreateIDXSql3 stmt = new AccountCreateIDXSql3();
         // This filtered variant passes the same false, true flags as execute(filter), not the
         // false, false of the unfiltered migration call.
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }
}
