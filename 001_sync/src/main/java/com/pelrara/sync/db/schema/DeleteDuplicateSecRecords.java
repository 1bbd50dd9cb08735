package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes duplicate sec_records rows, keeping the newest one per user and device
 */
public final class DeleteDuplicateSecRecords extends AbstractUpdateStatement {

   /**
    * Rows are numbered within each USER_ID and DEVICE_ID pair, newest CREATION_TIME first. For
    * example, three rows for one pair get RN 1, 2 and 3, and the two with RN above 1 are deleted.
    */
   private static final String s_SQLDB2 =
   "DELETE FROM (SELECT ROWNUMBER() OVER (PARTITION BY USER_ID,DEVICE_ID ORDER BY CREATION_TIME DESC)"
   + " AS RN FROM sec_records )AS T WHERE RN > 1" ;

   /**
    * SQL Server needs the alias after DELETE to delete through the derived table.
    */
   private static final String s_SQLServer =
   "DELETE T FROM (SELECT ROW_NUMBER() OVER (PARTITION BY USER_ID,DEVICE_ID ORDER BY CREATION_TIME DESC)"
   + " AS RN FROM sec_records )AS T WHERE RN > 1" ;

   /**
    * MySQL and Cloudscape get an empty statement, so the delete is not carried out on those
    * databases.
    */
   private static final String s_MySQL = "";   //can not do this on mysql
   private static final String s_SQLCloudscape = ""; //can not do this in Cloudscape

   /**
    * @return the sql string to execute
    */
   public String getSqlString() {
      // Unlike the other schema classes, this has no AS400 branch, so an AS400 database takes
      // whichever later branch its checks match.
      if(isDB2()) {
         return s_SQLDB2;
      }
      if(isCloudscape()) {
         return s_SQLCloudscape;
      }
      if(isMySQL()) {
         return s_MySQL;
      }
      return s_SQLServer;
   }

   /**
    * Sets all SQL parameters prior to execution of the SQL statement
    *
    * @param stmt The prepared statement to be executed
    *
    * @throws SQLException if a error occurs
    */
   protected void setParameters(PreparedStatement stmt)
     throws SQLException
   {
   }

   /**
    * Executes this statement with automatic retry/recovery
    * on DBConnection objects.
    * @return number of rows affected
    * @throws PersistenceException
    */
   static public int execute()
    throws PersistenceException
   {
      DeleteDuplicateSecRecords stmt = new DeleteDuplicateSecRecords();
      return stmt.executeStatement(false, true);
   }

   static public int executeEnterpriseMigration()
    throws PersistenceException
   {
      // The migration executor stays installed on this thread just for this statement, and the
      // finally block always removes it.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      DeleteDuplicateSecRecords stmt = new DeleteDuplicateSecRecords();
      int ret;
      try {
         // Only this unfiltered migration variant passes false as the second flag.
         ret = stmt.executeStatement(false, false);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

   /**
    * Executes this statement with automatic retry/recovery
    * on DBConnection objects.
    * @param filter the <code>ISQLExceptionFilter</code> to use during the statement execution.
    * @return number of rows affected
    * @throws PersistenceException
    */
   static public int execute(ISQLExceptionFilter filter)
    throws PersistenceException
   {
      DeleteDuplicateSecRecords stmt = new DeleteDuplicateSecRecords();
      return stmt.executeStatement(filter, false, true);
   }

   static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
    throws PersistenceException
   {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      DeleteDuplicateSecRecords stmt = new DeleteDuplicateSecRecords();
      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

}
