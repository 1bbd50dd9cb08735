/*
 * Creates the IDX_ACCOUNT_LOGIN index on the LOGIN_NAME column of the account table, choosing
 * dialect text through the inherited database-type checks. The static methods each construct a new
 * instance and call executeStatement, with or without an ISQLExceptionFilter. The two
 * enterprise-migration methods swap the thread's default StatementExecuter for an
 * EnterpriseMigrationStatementExecutor around that call and always reset it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AccountCreateLoginIndex extends AbstractUpdateStatement {
   /**
    * On DB2, PCTFREE 10 keeps a tenth of each index page free. The SQL Server form expresses the
    * same reserve as fillfactor = 90.
    */
   private static final String s_SQLDB2 = "CREATE INDEX IDX_ACCOUNT_LOGIN ON account (LOGIN_NAME) PCTFREE 10 ";
   private static final String s_SQLServer = "CREATE INDEX IDX_ACCOUNT_LOGIN ON account (LOGIN_NAME) with fillfactor = 90";
   private static final String s_MySQL = "CREATE INDEX IDX_ACCOUNT_LOGIN ON account (LOGIN_NAME)";
   private static final String s_SQLCloudscape = "CREATE INDEX IDX_ACCOUNT_LOGIN ON account (LOGIN_NAME)";
   private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_ACCOUNT_LOGIN ON account (LOGIN_NAME)";

    public String getSqlString() {
        // The AS/400 check must stay ahead of isDB2, so AS/400 still gets the plain text if isDB2
        // also holds for it.
        if (this.isAS400DB2()) {
            return "CREATE INDEX IDX_ACCOUNT_LOGIN ON account (LOGIN_NAME)";
        } else if (this.isDB2()) {
            return "CREATE INDEX IDX_ACCOUNT_LOGIN ON account (LOGIN_NAME) PCTFREE 10 ";
        } else if (this.isCloudscape()) {
            return "CREATE INDEX IDX_ACCOUNT_LOGIN ON account (LOGIN_NAME)";
        } else {
            // MySQL gets the plain form. Every other database not matched above gets the
            // fillfactor form.
            return this.isMySQL() ? "CREATE INDEX IDX_ACCOUNT_LOGIN ON account (LOGIN_NAME)" : "CREATE INDEX IDX_ACCOUNT_LOGIN ON account (LOGIN_NAME) with fillfactor = 90";
        }
    }

   /**
    * There is nothing to bind, since the statement has no parameters.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   public static int execute() throws PersistenceException {
      AccountCreateLoginIndex stmt = new AccountCreateLoginIndex();
      // A new instance per call means no statement state carries over between calls.
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      // The executor is swapped only for the current thread's default, so other threads keep their
      // own executor.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      int ret;
      try {
         AccountCreateLoginIndex stmt = new AccountCreateLoginIndex();
         // Here the second flag is false, where execute() passes true.
         ret = stmt.executeStatement(false, false);
      } finally {
         // The reset sits in finally, so it still runs when executeStatement throws.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      AccountCreateLoginIndex stmt = new AccountCreateLoginIndex();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      int ret;
      try {
         AccountCreateLoginIndex stmt = new AccountCreateLoginIndex();
         // With a filter, the flags stay false, true.
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }
}
