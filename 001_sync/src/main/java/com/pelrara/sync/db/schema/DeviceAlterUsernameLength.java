package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Sets the max length of the username column of the device table to 514
 */
public final class DeviceAlterUsernameLength extends AbstractUpdateStatement {
   /**
    * Every dialect widens USERNAME to 514 characters, so values that fit before still fit
    * afterwards.
    */
   private static final String s_SQLDB2 =
   "ALTER TABLE device ALTER COLUMN USERNAME SET DATA TYPE VARCHAR(514)";

   /**
    * SQL Server restates NOT NULL here, and the type becomes NVARCHAR, while the other dialects
    * use VARCHAR.
    */
   private static final String s_SQLServer =
   "ALTER TABLE device ALTER COLUMN USERNAME NVARCHAR(514)NOT NULL ";

   private static final String s_MySQL =
   "ALTER TABLE device MODIFY USERNAME VARCHAR(514) NOT NULL";

   private static final String s_SQLCloudscape =
   "ALTER TABLE device ALTER COLUMN USERNAME SET DATA TYPE VARCHAR(514)";

   /**
    * AS400 also sets CCSID 1208 on the column, which is the UTF-8 coded character set.
    */
   private static final String s_SQLDB2AS400 =
   "ALTER TABLE device ALTER COLUMN USERNAME SET DATA TYPE VARCHAR(514)  CCSID 1208 ";

   /**
    * @return the sql string to execute
    */
   public String getSqlString() {
      // The AS400 test comes first so that the CCSID form is chosen ahead of the generic DB2 form.
      if(isAS400DB2()) {
         return s_SQLDB2AS400;
      }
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
      DeviceAlterUsernameLength stmt = new DeviceAlterUsernameLength();
      return stmt.executeStatement(false, true);
   }

   static public int executeEnterpriseMigration()
    throws PersistenceException
   {
      // The thread executor is replaced only for the duration of this call and is restored in
      // finally, even if the ALTER fails.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      DeviceAlterUsernameLength stmt = new DeviceAlterUsernameLength();
      int ret;
      try {
         // The second flag is false here, while the filtered migration variant passes true.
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
      DeviceAlterUsernameLength stmt = new DeviceAlterUsernameLength();
      return stmt.executeStatement(filter, false, true);
   }

   static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
    throws PersistenceException
   {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      DeviceAlterUsernameLength stmt = new DeviceAlterUsernameLength();
      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

}
