/*
 * Deletes the guidmap rows of one account whose TYPE is not -27, up to 5000 rows per statement
 * where the dialect string carries a cap. getSqlString picks the string for the current database
 * and setParameters binds the stored account id. The static helpers build an instance, run
 * executeStatement and return the Integer it yields. The EnterpriseMigration variants set and
 * reset the thread default statement executer around that run, and the filter variants pass an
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

public final class GuidmapKeepFoldersDeleteUserSql extends AbstractUpdateStatement {
   /**
    * None of the five strings deletes rows whose TYPE is -27. Rows whose TYPE is NULL also stay,
    * since NULL <> -27 is not true in SQL. The DB2, MySQL and SQL Server forms stop at 5000 rows
    * per call, while the AS400 and Cloudscape forms have no cap.
    */
   private static final String s_SQLDB2 =
      "DELETE FROM guidmap WHERE TS_ACCOUNT_ID=? AND TYPE<>-27 limit 5000";

   private static final String s_SQLServer =
      "DELETE TOP(5000) FROM guidmap WHERE TS_ACCOUNT_ID=? AND TYPE<>-27 ";

   private static final String s_SQLCloudscape =
      "DELETE FROM guidmap WHERE TS_ACCOUNT_ID=? AND TYPE<>-27 ";

   private static final String s_MySQL =
      "DELETE FROM guidmap WHERE TS_ACCOUNT_ID=? AND TYPE<>-27 limit 5000";

   private static final String s_SQLDB2AS400 =
		      "DELETE FROM guidmap WHERE TS_ACCOUNT_ID=? AND TYPE<>-27 ";
   

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "delete @top(5000)from @tab(guidmap)where TS_ACCOUNT_ID=? and TYPE<>-27 @limit(5000)");

   @Override
   public String getSqlString() {
      // The first true check wins, AS400 before Cloudscape, and anything unmatched gets the capped
      // DB2 string.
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
      GuidmapKeepFoldersDeleteUserSql q = new GuidmapKeepFoldersDeleteUserSql(accountid);
      // The Object from executeStatement is cast to Integer and unboxed, so a result of another
      // type throws ClassCastException.
      return ((Integer)q.executeStatement(false, true)).intValue();
   }

   public static int executeEnterpriseMigration(long accountid) throws PersistenceException {
      // Reset in finally so the executer never stays on the thread, even when the delete throws.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      GuidmapKeepFoldersDeleteUserSql q = new GuidmapKeepFoldersDeleteUserSql(accountid);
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
      GuidmapKeepFoldersDeleteUserSql q = new GuidmapKeepFoldersDeleteUserSql(accountid);
      // The filter goes to executeStatement together with the same two flags as the plain form.
      return ((Integer)q.executeStatement(filter, false, true)).intValue();
   }

   public static int executeEnterpriseMigration(long accountid, ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      GuidmapKeepFoldersDeleteUserSql q = new GuidmapKeepFoldersDeleteUserSql(accountid);
      int ret;
      try {
         ret = ((Integer)q.executeStatement(filter, false, true)).intValue();
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   public GuidmapKeepFoldersDeleteUserSql(long accountid) {
      m_accountid = accountid;
   }

   @Override
   protected void setParameters(PreparedStatement statement) throws java.sql.SQLException {
      statement.setLong(1, m_accountid);
   }
}
