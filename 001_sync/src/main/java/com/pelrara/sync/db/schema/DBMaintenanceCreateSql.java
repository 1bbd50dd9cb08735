/*
 * Creates the dbmaintenance table using the SQL dialect of the connected database and runs it
 * through the executeStatement method inherited from AbstractUpdateStatement. getSqlString picks
 * one of five fixed CREATE TABLE strings by testing database-type predicates in a fixed order, and
 * setParameters binds nothing because the strings have no placeholders. Each static entry point
 * builds a fresh instance and executes it. The enterprise migration variants also install an
 * EnterpriseMigrationStatementExecutor as the thread's default executor around that call and reset
 * it afterwards in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * this is the DBMaintenance Table Create SQL
 */
public final class DBMaintenanceCreateSql extends AbstractUpdateStatement {

   /**
    * DB2 form: the only variant with an IN clause, which places the table in the TRAVELERTS
    * tablespace. All five strings declare the same eleven columns with the same defaults. ROW_ID
    * defaults to 1, so a row inserted without a value gets ROW_ID 1.
    */
   private static final String s_SQLDB2 =
      "CREATE TABLE dbmaintenance ("
      + "LASTDEFRAG timestamp "
      + ",INTERVALDEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",AUTODEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",TIMEDEFRAG TIME"
      + ",CHECKDEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",DAYDEFRAG SMALLINT NOT NULL DEFAULT -1"
      + ",PERCENTDEFRAG SMALLINT NOT NULL DEFAULT 30"
      + ",NUMBIDXDEFRAG SMALLINT NOT NULL DEFAULT 1"
      + ",FUNCTDEFRAG SMALLINT NOT NULL DEFAULT 2"
      + ",SERVERDEFRAG BIGINT NOT NULL DEFAULT -1"
      + ",ROW_ID INTEGER NOT NULL DEFAULT 1"
      + ") IN TRAVELERTS ";

   /**
    * SQL Server form: LASTDEFRAG is datetime2, while the DB2, Cloudscape and AS/400 forms use
    * timestamp.
    */
   private static final String s_SQLServer =
      "CREATE TABLE dbmaintenance ("
      + "LASTDEFRAG datetime2 "
      + ",INTERVALDEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",AUTODEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",TIMEDEFRAG TIME"
      + ",CHECKDEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",DAYDEFRAG SMALLINT NOT NULL DEFAULT -1"
      + ",PERCENTDEFRAG SMALLINT NOT NULL DEFAULT 30"
      + ",NUMBIDXDEFRAG SMALLINT NOT NULL DEFAULT 1"
      + ",FUNCTDEFRAG SMALLINT NOT NULL DEFAULT 2"
      + ",SERVERDEFRAG BIGINT NOT NULL DEFAULT -1"
      + ",ROW_ID INTEGER NOT NULL DEFAULT 1"
      + ")";

   /**
    * MySQL form: LASTDEFRAG is datetime(6), which keeps fractional seconds to six digits.
    */
   private static final String s_MySQL =
      "CREATE TABLE dbmaintenance ("
      + "LASTDEFRAG datetime(6) "
      + ",INTERVALDEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",AUTODEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",TIMEDEFRAG TIME"
      + ",CHECKDEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",DAYDEFRAG SMALLINT NOT NULL DEFAULT -1"
      + ",PERCENTDEFRAG SMALLINT NOT NULL DEFAULT 30"
      + ",NUMBIDXDEFRAG SMALLINT NOT NULL DEFAULT 1"
      + ",FUNCTDEFRAG SMALLINT NOT NULL DEFAULT 2"
      + ",SERVERDEFRAG BIGINT NOT NULL DEFAULT -1"
      + ",ROW_ID INTEGER NOT NULL DEFAULT 1"
      + ")";

   private static final String s_SQLCloudscape =
      "CREATE TABLE dbmaintenance ("
      + "LASTDEFRAG timestamp "
      + ",INTERVALDEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",AUTODEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",TIMEDEFRAG TIME"
      + ",CHECKDEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",DAYDEFRAG SMALLINT NOT NULL DEFAULT -1"
      + ",PERCENTDEFRAG SMALLINT NOT NULL DEFAULT 30"
      + ",NUMBIDXDEFRAG SMALLINT NOT NULL DEFAULT 1"
      + ",FUNCTDEFRAG SMALLINT NOT NULL DEFAULT 2"
      + ",SERVERDEFRAG BIGINT NOT NULL DEFAULT -1"
      + ",ROW_ID INTEGER NOT NULL DEFAULT 1"
      + ")";

   private static final String s_SQLDB2AS400 =
      "CREATE TABLE dbmaintenance ("
      + "LASTDEFRAG timestamp "
      + ",INTERVALDEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",AUTODEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",TIMEDEFRAG TIME"
      + ",CHECKDEFRAG SMALLINT NOT NULL DEFAULT 0"
      + ",DAYDEFRAG SMALLINT NOT NULL DEFAULT -1"
      + ",PERCENTDEFRAG SMALLINT NOT NULL DEFAULT 30"
      + ",NUMBIDXDEFRAG SMALLINT NOT NULL DEFAULT 1"
      + ",FUNCTDEFRAG SMALLINT NOT NULL DEFAULT 2"
      + ",SERVERDEFRAG BIGINT NOT NULL DEFAULT -1"
      + ",ROW_ID INTEGER NOT NULL DEFAULT 1"
      + ")";


   /**
    * @return the sql string to execute
    */
   public String getSqlString() {
      // The tests run in this order and the first match wins, so the AS/400 test is checked before
      // the general DB2 test.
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
      // A database that matches none of the tests above gets the SQL Server string.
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
      // Each call uses a new instance, so no statement state is shared between calls.
      DBMaintenanceCreateSql stmt = new DBMaintenanceCreateSql();
      return stmt.executeStatement(false, true);
   }

   static public int executeEnterpriseMigration()
    throws PersistenceException
   {
      // The executor is set as the thread default before executeStatement runs, so that call can
      // pick it up without it being passed in.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      DBMaintenanceCreateSql stmt = new DBMaintenanceCreateSql();
      int ret;
      try {
         ret = stmt.executeStatement(false, false);
      } finally {
         // The reset in finally runs even when executeStatement throws. Without it, later
         // statements on this thread would keep the migration executor as their default.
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
      DBMaintenanceCreateSql stmt = new DBMaintenanceCreateSql();
      // The filter is passed straight to executeStatement along with the same two flags used by
      // execute().
      return stmt.executeStatement(filter, false, true);
   }

   /**
    * Does the same as the filterless migration variant, but also hands the filter to
    * executeStatement.
    */
   static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
    throws PersistenceException
   {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      DBMaintenanceCreateSql stmt = new DBMaintenanceCreateSql();
      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         // The thread default is restored here on both the normal and the exception path, as in
         // the filterless variant.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return ret;
   }

}
