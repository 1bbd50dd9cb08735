package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates a constraint on the device table
 */
public final class DeviceCreateConstraintSql extends AbstractUpdateStatement {
   /**
    * The primary key is on USERNAME and DEVICEID, so duplicate pairs in device make this ALTER
    * fail.
    */
   private static final String s_SQLDB2 =
   "ALTER TABLE device ADD CONSTRAINT PK_DEVICE PRIMARY KEY(USERNAME,DEVICEID) PCTFREE 10 ";

   /**
    * A fill factor of 90 leaves 10 percent free per index page, which matches PCTFREE 10 in the
    * DB2 form.
    */
   private static final String s_SQLServer =
   "ALTER TABLE device ADD CONSTRAINT PK_DEVICE PRIMARY KEY(USERNAME,DEVICEID) with fillfactor = 90";

   /**
    * MySQL, Cloudscape and AS400 create the key with default index storage settings.
    */
   private static final String s_MySQL =
   "ALTER TABLE device ADD CONSTRAINT PK_DEVICE PRIMARY KEY(USERNAME,DEVICEID)";

   private static final String s_SQLCloudscape =
   "ALTER TABLE device ADD CONSTRAINT PK_DEVICE PRIMARY KEY(USERNAME,DEVICEID)";

   private static final String s_SQLDB2AS400 =
   "ALTER TABLE device ADD CONSTRAINT PK_DEVICE PRIMARY KEY(USERNAME,DEVICEID)";

   /**
    * @return the sql string to execute
    */
   public String getSqlString() {
      // The AS400 test comes first so that the AS400 form, without PCTFREE, is used there instead
      // of the DB2 form.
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
      DeviceCreateConstraintSql stmt = new DeviceCreateConstraintSql();
      return stmt.executeStatement(false, true);
   }

   static public int executeEnterpriseMigration()
    throws PersistenceException
   {
      // The migration executor applies only to this thread and only until the finally block resets
      // it.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      DeviceCreateConstraintSql stmt = new DeviceCreateConstraintSql();
      int ret;
      try {
         // Only this unfiltered migration variant passes false as the second flag. The others pass
         // true.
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
      DeviceCreateConstraintSql stmt = new DeviceCreateConstraintSql();
      return stmt.executeStatement(filter, false, true);
   }

   static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
    throws PersistenceException
   {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      DeviceCreateConstraintSql stmt = new DeviceCreateConstraintSql();
      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

}
