/*
 * Creates the ts_global table with a CREATE TABLE statement worded for the database the statement
 * runs against. getSqlString picks the text by asking the AbstractUpdateStatement base which
 * database is in use. The static entry points build a fresh instance and hand it to
 * executeStatement, with or without an ISQLExceptionFilter. The migration entry points install an
 * EnterpriseMigrationStatementExecutor as the thread's default StatementExecuter around that call
 * and reset it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGlobalCreateSql extends AbstractUpdateStatement {
   /**
    * DB2 text; the trailing IN TRAVELERTS clause places the table in that tablespace, which has to
    * exist already for the create to succeed.
    */
   private static final String s_SQLDB2 = "CREATE TABLE ts_global (DOMNAME VARCHAR(256)NOT NULL,HOSTNAME VARCHAR(256),IP VARCHAR(15),PORT INTEGER,SERVLET_PORT INTEGER NOT NULL DEFAULT 0,LID BIGINT NOT NULL,START_UP_TIME timestamp NOT NULL,HEART_BEAT timestamp NOT NULL,DBVERSION BIGINT NOT NULL DEFAULT 0,BUILD_LEVEL VARCHAR(50),STATUS BIGINT NOT NULL DEFAULT 0,AI INTEGER NOT NULL DEFAULT 0,NUM_USERS BIGINT NOT NULL DEFAULT 0,NUM_DEVICES BIGINT NOT NULL DEFAULT 0,SITE INTEGER NOT NULL DEFAULT 1) IN TRAVELERTS ";
   /**
    * SQL Server text: DOMNAME is NVARCHAR so it can hold Unicode, and the two time columns use
    * datetime2.
    */
   private static final String s_SQLServer = "CREATE TABLE ts_global (DOMNAME NVARCHAR(256)NOT NULL,HOSTNAME VARCHAR(256),IP VARCHAR(15),PORT INTEGER,SERVLET_PORT INTEGER NOT NULL DEFAULT 0,LID BIGINT NOT NULL,START_UP_TIME datetime2 NOT NULL,HEART_BEAT datetime2 NOT NULL,DBVERSION BIGINT NOT NULL DEFAULT 0,BUILD_LEVEL VARCHAR(50),STATUS BIGINT NOT NULL DEFAULT 0,AI INTEGER NOT NULL DEFAULT 0,NUM_USERS BIGINT NOT NULL DEFAULT 0,NUM_DEVICES BIGINT NOT NULL DEFAULT 0,SITE INTEGER NOT NULL DEFAULT 1)";
   /**
    * MySQL text, where datetime(6) keeps START_UP_TIME and HEART_BEAT to microsecond precision.
    */
   private static final String s_MySQL = "CREATE TABLE ts_global (DOMNAME VARCHAR(256)NOT NULL,HOSTNAME VARCHAR(256),IP VARCHAR(15),PORT INTEGER,SERVLET_PORT INTEGER NOT NULL DEFAULT 0,LID BIGINT NOT NULL,START_UP_TIME datetime(6) NOT NULL,HEART_BEAT datetime(6) NOT NULL,DBVERSION BIGINT NOT NULL DEFAULT 0,BUILD_LEVEL VARCHAR(50),STATUS BIGINT NOT NULL DEFAULT 0,AI INTEGER NOT NULL DEFAULT 0,NUM_USERS BIGINT NOT NULL DEFAULT 0,NUM_DEVICES BIGINT NOT NULL DEFAULT 0,SITE INTEGER NOT NULL DEFAULT 1)";
   /**
    * Cloudscape text, identical to the DB2 one except that it has no tablespace clause.
    */
   private static final String s_SQLCloudscape = "CREATE TABLE ts_global (DOMNAME VARCHAR(256)NOT NULL,HOSTNAME VARCHAR(256),IP VARCHAR(15),PORT INTEGER,SERVLET_PORT INTEGER NOT NULL DEFAULT 0,LID BIGINT NOT NULL,START_UP_TIME timestamp NOT NULL,HEART_BEAT timestamp NOT NULL,DBVERSION BIGINT NOT NULL DEFAULT 0,BUILD_LEVEL VARCHAR(50),STATUS BIGINT NOT NULL DEFAULT 0,AI INTEGER NOT NULL DEFAULT 0,NUM_USERS BIGINT NOT NULL DEFAULT 0,NUM_DEVICES BIGINT NOT NULL DEFAULT 0,SITE INTEGER NOT NULL DEFAULT 1)";
   /**
    * AS/400 DB2 text, which adds CCSID 1208 to each character column (DOMNAME, HOSTNAME, IP,
    * BUILD_LEVEL) and has no tablespace clause.
    */
   private static final String s_SQLDB2AS400 = "CREATE TABLE ts_global (DOMNAME VARCHAR(256)  CCSID 1208 NOT NULL,HOSTNAME VARCHAR(256)  CCSID 1208 ,IP VARCHAR(15)  CCSID 1208 ,PORT INTEGER,SERVLET_PORT INTEGER NOT NULL DEFAULT 0,LID BIGINT NOT NULL,START_UP_TIME timestamp NOT NULL,HEART_BEAT timestamp NOT NULL,DBVERSION BIGINT NOT NULL DEFAULT 0,BUILD_LEVEL VARCHAR(50)  CCSID 1208 ,STATUS BIGINT NOT NULL DEFAULT 0,AI INTEGER NOT NULL DEFAULT 0,NUM_USERS BIGINT NOT NULL DEFAULT 0,NUM_DEVICES BIGINT NOT NULL DEFAULT 0,SITE INTEGER NOT NULL DEFAULT 1)";

   public String getSqlString() {
      if (this.isAS400DB2()) {
         return "CREATE TABLE ts_global (DOMNAME VARCHAR(256)  CCSID 1208 NOT NULL,HOSTNAME VARCHAR(256)  CCSID 1208 ,IP VARCHAR(15)  CCSID 1208 ,PORT INTEGER,SERVLET_PORT INTEGER NOT NULL DEFAULT 0,LID BIGINT NOT NULL,START_UP_TIME timestamp NOT NULL,HEART_BEAT timestamp NOT NULL,DBVERSION BIGINT NOT NULL DEFAULT 0,BUILD_LEVEL VARCHAR(50)  CCSID 1208 ,STATUS BIGINT NOT NULL DEFAULT 0,AI INTEGER NOT NULL DEFAULT 0,NUM_USERS BIGINT NOT NULL DEFAULT 0,NUM_DEVICES BIGINT NOT NULL DEFAULT 0,SITE INTEGER NOT NULL DEFAULT 1)";
      } else if (this.isDB2()) {
         return "CREATE TABLE ts_global (DOMNAME VARCHAR(256)NOT NULL,HOSTNAME VARCHAR(256),IP VARCHAR(15),PORT INTEGER,SERVLET_PORT INTEGER NOT NULL DEFAULT 0,LID BIGINT NOT NULL,START_UP_TIME timestamp NOT NULL,HEART_BEAT timestamp NOT NULL,DBVERSION BIGINT NOT NULL DEFAULT 0,BUILD_LEVEL VARCHAR(50),STATUS BIGINT NOT NULL DEFAULT 0,AI INTEGER NOT NULL DEFAULT 0,NUM_USERS BIGINT NOT NULL DEFAULT 0,NUM_DEVICES BIGINT NOT NULL DEFAULT 0,SITE INTEGER NOT NULL DEFAULT 1) IN TRAVELERTS ";
      } else if (this.isCloudscape()) {
         return "CREATE TABLE ts_global (DOMNAME VARCHAR(256)NOT NULL,HOSTNAME VARCHAR(256),IP VARCHAR(15),PORT INTEGER,SERVLET_PORT INTEGER NOT NULL DEFAULT 0,LID BIGINT NOT NULL,START_UP_TIME timestamp NOT NULL,HEART_BEAT timestamp NOT NULL,DBVERSION BIGINT NOT NULL DEFAULT 0,BUILD_LEVEL VARCHAR(50),STATUS BIGINT NOT NULL DEFAULT 0,AI INTEGER NOT NULL DEFAULT 0,NUM_USERS BIGINT NOT NULL DEFAULT 0,NUM_DEVICES BIGINT NOT NULL DEFAULT 0,SITE INTEGER NOT NULL DEFAULT 1)";
      } else {
         // Any database that is none of AS/400 DB2, DB2, Cloudscape or MySQL falls through to the
         // SQL Server text.
         return this.isMySQL() ? "CREATE TABLE ts_global (DOMNAME VARCHAR(256)NOT NULL,HOSTNAME VARCHAR(256),IP VARCHAR(15),PORT INTEGER,SERVLET_PORT INTEGER NOT NULL DEFAULT 0,LID BIGINT NOT NULL,START_UP_TIME datetime(6) NOT NULL,HEART_BEAT datetime(6) NOT NULL,DBVERSION BIGINT NOT NULL DEFAULT 0,BUILD_LEVEL VARCHAR(50),STATUS BIGINT NOT NULL DEFAULT 0,AI INTEGER NOT NULL DEFAULT 0,NUM_USERS BIGINT NOT NULL DEFAULT 0,NUM_DEVICES BIGINT NOT NULL DEFAULT 0,SITE INTEGER NOT NULL DEFAULT 1)" : "CREATE TABLE ts_global (DOMNAME NVARCHAR(256)NOT NULL,HOSTNAME VARCHAR(256),IP VARCHAR(15),PORT INTEGER,SERVLET_PORT INTEGER NOT NULL DEFAULT 0,LID BIGINT NOT NULL,START_UP_TIME datetime2 NOT NULL,HEART_BEAT datetime2 NOT NULL,DBVERSION BIGINT NOT NULL DEFAULT 0,BUILD_LEVEL VARCHAR(50),STATUS BIGINT NOT NULL DEFAULT 0,AI INTEGER NOT NULL DEFAULT 0,NUM_USERS BIGINT NOT NULL DEFAULT 0,NUM_DEVICES BIGINT NOT NULL DEFAULT 0,SITE INTEGER NOT NULL DEFAULT 1)";
      }
   }

   /**
    * The statement has no ? placeholders, so there is nothing to bind.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   /**
    * Runs the create once with a new instance and returns the int that executeStatement gives
    * back.
    */
   public static int execute() throws PersistenceException {
      TsGlobalCreateSql stmt = new TsGlobalCreateSql();
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      // The executer is installed before the statement is built and run, and the finally block
      // below undoes it.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalCreateSql stmt = new TsGlobalCreateSql();

      int ret;
      try {
         ret = stmt.executeStatement(false, false);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   /**
    * Same as execute() but hands the filter to executeStatement together with the same two flags.
    */
   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      TsGlobalCreateSql stmt = new TsGlobalCreateSql();
      return stmt.executeStatement(filter, false, true);
   }

   /**
    * Filtered form of the migration run: it passes the filter with the flags false, true and
    * resets the thread's executer in the same way.
    */
   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      TsGlobalCreateSql stmt = new TsGlobalCreateSql();

      int ret;
      try {
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }
}
