/*
 * Creates the account table, which has seven BIGINT or VARCHAR columns, and varies the text per
 * database through the inherited type checks. The DB2 text places the table in the TRAVELERTS
 * tablespace. The AS/400 text marks the two VARCHAR columns CCSID 1208 (UTF-8), and the fallback
 * text makes LOGIN_NAME an NVARCHAR. The static methods construct a fresh instance and call
 * executeStatement. The enterprise-migration variants run that call under a thread-default
 * EnterpriseMigrationStatementExecutor, which a finally block removes.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AccountCreateSql extends AbstractUpdateStatement {
   /**
    * ACCOUNT_ID and FLAGS are the only NOT NULL columns in every dialect. FLAGS defaults to 0, so
    * inserts that omit it still succeed. Only this DB2 text names a tablespace, by ending with IN
    * TRAVELERTS.
    */
   private static final String s_SQLDB2 = "CREATE TABLE account (ACCOUNT_ID BIGINT NOT NULL,LOGIN_NAME VARCHAR(514),LOGIN_NAME_HASH BIGINT,LAST_TIME_LOGIN BIGINT,FAILED_LOGIN BIGINT,REPLICA_ID VARCHAR(50),FLAGS BIGINT NOT NULL DEFAULT 0) IN TRAVELERTS ";
   private static final String s_SQLServer = "CREATE TABLE account (ACCOUNT_ID BIGINT NOT NULL,LOGIN_NAME NVARCHAR(514),LOGIN_NAME_HASH BIGINT,LAST_TIME_LOGIN BIGINT,FAILED_LOGIN BIGINT,REPLICA_ID VARCHAR(50),FLAGS BIGINT NOT NULL DEFAULT 0)";
   private static final String s_MySQL = "CREATE TABLE account (ACCOUNT_ID BIGINT NOT NULL,LOGIN_NAME VARCHAR(514),LOGIN_NAME_HASH BIGINT,LAST_TIME_LOGIN BIGINT,FAILED_LOGIN BIGINT,REPLICA_ID VARCHAR(50),FLAGS BIGINT NOT NULL DEFAULT 0)";
   private static final String s_SQLCloudscape = "CREATE TABLE account (ACCOUNT_ID BIGINT NOT NULL,LOGIN_NAME VARCHAR(514),LOGIN_NAME_HASH BIGINT,LAST_TIME_LOGIN BIGINT,FAILED_LOGIN BIGINT,REPLICA_ID VARCHAR(50),FLAGS BIGINT NOT NULL DEFAULT 0)";
   /**
    * CCSID 1208 stores LOGIN_NAME and REPLICA_ID as UTF-8 on AS/400. The numeric columns are
    * unchanged.
    */
   private static final String s_SQLDB2AS400 = "CREATE TABLE account (ACCOUNT_ID BIGINT NOT NULL,LOGIN_NAME VARCHAR(514)  CCSID 1208 ,LOGIN_NAME_HASH BIGINT,LAST_TIME_LOGIN BIGINT,FAILED_LOGIN BIGINT,REPLICA_ID VARCHAR(50)  CCSID 1208 ,FLAGS BIGINT NOT NULL DEFAULT 0)";

   public String getSqlString() {
      // AS/400 is checked first, so its CCSID variant wins even if isDB2 would also be true.
      if (this.isAS400DB2()) {
         return "CREATE TABLE account (ACCOUNT_ID BIGINT NOT NULL,LOGIN_NAME VARCHAR(514)  CCSID 1208 ,LOGIN_NAME_HASH BIGINT,LAST_TIME_LOGIN BIGINT,FAILED_LOGIN BIGINT,REPLICA_ID VARCHAR(50)  CCSID 1208 ,FLAGS BIGINT NOT NULL DEFAULT 0)";
      } else if (this.isDB2()) {
         return "CREATE TABLE account (ACCOUNT_ID BIGINT NOT NULL,LOGIN_NAME VARCHAR(514),LOGIN_NAME_HASH BIGINT,LAST_TIME_LOGIN BIGINT,FAILED_LOGIN BIGINT,REPLICA_ID VARCHAR(50),FLAGS BIGINT NOT NULL DEFAULT 0) IN TRAVELERTS ";
      } else if (this.isCloudscape()) {
         return "CREATE TABLE account (ACCOUNT_ID BIGINT NOT NULL,LOGIN_NAME VARCHAR(514),LOGIN_NAME_HASH BIGINT,LAST_TIME_LOGIN BIGINT,FAILED_LOGIN BIGINT,REPLICA_ID VARCHAR(50),FLAGS BIGINT NOT NULL DEFAULT 0)";
      } else {
         // In the fallback text only LOGIN_NAME becomes NVARCHAR(514). REPLICA_ID stays
         // VARCHAR(50) in every dialect.
         return this.isMySQL() ? "CREATE TABLE account (ACCOUNT_ID BIGINT NOT NULL,LOGIN_NAME VARCHAR(514),LOGIN_NAME_HASH BIGINT,LAST_TIME_LOGIN BIGINT,FAILED_LOGIN BIGINT,REPLICA_ID VARCHAR(50),FLAGS BIGINT NOT NULL DEFAULT 0)" : "CREATE TABLE account (ACCOUNT_ID BIGINT NOT NULL,LOGIN_NAME NVARCHAR(514),LOGIN_NAME_HASH BIGINT,LAST_TIME_LOGIN BIGINT,FAILED_LOGIN BIGINT,REPLICA_ID VARCHAR(50),FLAGS BIGINT NOT NULL DEFAULT 0)";
      }
   }

   /**
    * CREATE TABLE has no placeholders, so this method binds nothing.
    */
   protected void setParameters(PreparedStatement statement) throws SQLException {
   }

   public static int execute() throws PersistenceException {
      AccountCreateSql stmt = new AccountCreateSql();
      // Each call builds a new statement object and returns whatever count executeStatement
      // reports.
      return stmt.executeStatement(false, true);
   }

   public static int executeEnterpriseMigration() throws PersistenceException {
      // The migration executor becomes this thread's default before the statement is built, so
      // executeStatement runs through it.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      int ret;
      try {
         AccountCreateSql stmt = new AccountCreateSql();
         // The second flag is false here, whereas execute() passes true.
         ret = stmt.executeStatement(false, false);
      } finally {
         // The reset in finally keeps a failed create from leaving the migration executor
         // installed on this thread.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }

   public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      AccountCreateSql stmt = new AccountCreateSql();
      return stmt.executeStatement(filter, false, true);
   }

   public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

      int ret;
      try {
         AccountCreateSql stmt = new AccountCreateSql();
         // The filtered migration call passes false, true, matching execute(filter).
         ret = stmt.executeStatement(filter, false, true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }

      return ret;
   }
}
