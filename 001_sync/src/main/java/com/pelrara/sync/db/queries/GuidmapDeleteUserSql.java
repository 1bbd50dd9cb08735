/*
 * Deletes the guidmap rows of one account, up to 5000 rows per statement where the dialect string
 * carries a cap. getSqlString picks the string for the current database and setParameters binds
 * the account id held by the instance. The static helpers build an instance, run executeStatement
 * and return the Integer it yields. The EnterpriseMigration variants wrap that run in setting and
 * resetting the thread default statement executer, and the filter variants pass an
 * ISQLExceptionFilter on to executeStatement.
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

public final class GuidmapDeleteUserSql extends AbstractUpdateStatement {
   /**
    * The DB2, MySQL and SQL Server forms stop at 5000 deleted rows per call, so on those databases
    * one call can leave rows of the account behind; the AS400 and Cloudscape forms have no cap and
    * remove all of them at once.
    */
   private static final String s_SQLDB2 =
      "DELETE FROM guidmap WHERE TS_ACCOUNT_ID=? limit 5000";

   private static final String s_SQLServer =
      "DELETE TOP(5000) FROM guidmap WHERE TS_ACCOUNT_ID=? ";

   private static final String s_SQLCloudscape =
      "DELETE FROM guidmap WHERE TS_ACCOUNT_ID=? ";

   private static final String s_MySQL =
      "DELETE FROM guidmap WHERE TS_ACCOUNT_ID=? limit 5000";

   private static final String s_SQLDB2AS400 =
      "DELETE FROM guidmap WHERE TS_ACCOUNT_ID=? ";

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "delete @top(5000)from @tab(guidmap)where TS_ACCOUNT_ID=? @limit(5000)");

   @Override
   public String getSqlString() {
      // AS400 is tested before Cloudscape, and anything unmatched falls back to the DB2 string
      // with its limit clause.
      if (isSQLServer()) {
         return s_SQLServer;
      }
      else if (isMySQL()) {
         return s_MySQL;
      }
      else if (isAS400DB2()) {
          return s_SQLDB2AS400; 
      }
      else if (isCloudscape()) {
         return s_SQLCloudscape;
      }
      else {
         return s_SQLDB2;
      }
   }

   private final long m_accountid;

   public static int execute(long accountid) throws PersistenceException {
      GuidmapDeleteUserSql q = new GuidmapDeleteUserSql(accountid);
      // executeStatement returns an Object, which is cast to Integer and unboxed; that cast throws
      // ClassCastException if the result is of another type.
      return ((Integer)q.executeStatement(false, true)).intValue();
   }
   
   public static int executeEnterpriseMigration(long accountid) throws PersistenceException {
      // Set before executeStatement and reset in finally, so the executer is removed from the
      // thread whether the delete succeeds or throws.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      GuidmapDeleteUserSql q = new GuidmapDeleteUserSql(accountid);
      int ret;
      try {
         ret = ((Integer)q.executeStatement(false, true)).intValue();
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   public static int execute(long accountid, ISQLExceptionFilter filter) throws PersistenceException {
      GuidmapDeleteUserSql q = new GuidmapDeleteUserSql(accountid);
      // Same as the one-argument form, but the filter is passed to executeStatement along with the
      // same two flags.
      return ((Integer)q.executeStatement(filter, false, true)).intValue();
   }

   public static int executeEnterpriseMigration(long accountid, ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      GuidmapDeleteUserSql q = new GuidmapDeleteUserSql(accountid);
      int ret;
      try {
         ret = ((Integer)q.executeStatement(filter, false, true)).intValue();
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   public GuidmapDeleteUserSql(long accountid) {
      m_accountid = accountid;
   }

   @Override
   protected void setParameters(PreparedStatement statement) throws java.sql.SQLException {
      statement.setLong(1, m_accountid);
   }
}
